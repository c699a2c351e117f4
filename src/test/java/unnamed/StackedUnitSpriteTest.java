package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

import standin.Host;

public class StackedUnitSpriteTest {

	/**
	 * The second attack (mode 5) resolves the facing against its own file list: eight files are taken by the full
	 * facing, fewer by the reduced one, whatever the length of the first attack's list.
	 */
	@Test
	public void secondAttackResolvesTheFacingAgainstItsOwnFiles() {
		Host host = new Host("guest");
		Game game = new Game(host, host, null);
		try {
			// Offset n is {n, 10 n}, so the array found shows which index the facing resolved to.
			int[][] offsets = new int[8][];
			for (int n = 0; n < 8; n++)
				offsets[n] = new int[] { n, 10 * n };
			int facing = TileRelation.NORTH.getCode();

			// Eight second-attack files against four first-attack ones: the full facing must be
			// used despite the shorter first list.
			EntityData kind = kind(new String[8], new String[4], offsets);
			StackedUnitSprite sprite = new StackedUnitSprite(2000001, "1", new UnitGroup(kind, 0, 0, 1, true), null, game);
			sprite.selectVariant(5, facing, game);
			assertArrayEquals(offsets[facing], sprite.offsets);

			// Swapped counts: four second-attack files take the reduced facing, though the first
			// attack has eight.
			kind = kind(new String[4], new String[8], offsets);
			sprite = new StackedUnitSprite(2000001, "1", new UnitGroup(kind, 0, 0, 1, true), null, game);
			sprite.selectVariant(5, facing, game);
			assertArrayEquals(offsets[TileRelation.NORTH.reducedValue()], sprite.offsets);
		} finally {
			game.getFrame().dispose();
		}
	}

	private static EntityData kind(String[] secondAttackFiles, String[] attackFiles, int[][] secondAttackOffsets) {
		java.util.Arrays.fill(secondAttackFiles, "second");
		java.util.Arrays.fill(attackFiles, "first");
		EntityData kind = new EntityData();
		kind.setDescription("idle");
		kind.setBase(new int[2]);
		kind.setOffset(new int[2]);
		kind.setExtra(new int[] { -1, -1 });
		kind.setSecondAttackFiles(secondAttackFiles);
		kind.setAttackFiles(attackFiles);
		kind.setSecondAttackOffsets(secondAttackOffsets);
		return kind;
	}
}
