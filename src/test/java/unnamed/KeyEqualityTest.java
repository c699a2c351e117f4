/*
 * Checks, by lookups in hash sets, which fields decide equality for TileKey, SeatKey and UnitInfo:
 * both coordinates for tiles, number and point for seats, and the name for players.
 */
package unnamed;

import static org.junit.Assert.*;

import java.awt.Point;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class KeyEqualityTest {

	@Test
	public void overlaySetsMatchTileAndSeatKeysByPositionOnly() {
		Set<TileKey> tiles = new HashSet<>();
		tiles.add(new TileKey(3, 4, true));
		// Only the boolean differs, yet the key is found.
		assertTrue(tiles.contains(new TileKey(3, 4, false)));
		assertFalse(tiles.contains(new TileKey(4, 3, true)));

		Set<SeatKey> seats = new HashSet<>();
		seats.add(new SeatKey(7, new Point(1, 2), (byte) 0));
		// The last byte differs, 0 against 3, and still matches.
		assertTrue(seats.contains(new SeatKey(7, new Point(1, 2), (byte) 3)));
		assertFalse(seats.contains(new SeatKey(8, new Point(1, 2), (byte) 0)));
		assertFalse(seats.contains(new SeatKey(7, new Point(2, 1), (byte) 0)));
	}

	@Test
	public void hashedPlayersMatchByName() {
		Set<UnitInfo> players = new HashSet<>();
		players.add(new UnitInfo("guest"));
		assertTrue(players.contains(new UnitInfo("guest")));
		assertFalse(players.contains(new UnitInfo("opponent")));
	}
}
