package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class MoveRulesTest {

	/**
	 * Tile takes the kind's id as its terrain byte, so the id must fit in a byte.
	 */
	private static Tile tile(int x, int y, TileKind kind) {
		return new Tile(x, y, (byte) kind.id());
	}

	@Test
	public void lastMatchingRuleWins() {
		// plain: everything forbidden, then road and forest allowed
		assertTrue(MoveRules.isAllowed(tile(0, 0, TileKind.PLAIN), tile(1, 0, TileKind.ROAD)));
		assertFalse(MoveRules.isAllowed(tile(0, 0, TileKind.PLAIN), tile(1, 0, TileKind.WATER)));
		// hill onto water is forbidden only towards north and east
		assertFalse(MoveRules.isAllowed(tile(0, 0, TileKind.HILL), tile(0, -1, TileKind.WATER)));
		// The same kinds with the target at (0, 1) are allowed, so the hill rule must depend on
		// direction, not only on the kinds.
		assertTrue(MoveRules.isAllowed(tile(0, 0, TileKind.HILL), tile(0, 1, TileKind.WATER)));
	}

	@Test
	public void noRulesAllow() {
		assertTrue(MoveRules.isAllowed(tile(0, 0, TileKind.BRIDGE), tile(1, 0, TileKind.WATER)));
	}
}
