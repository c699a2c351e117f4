package unnamed;

import static org.junit.Assert.*;

import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;

import org.junit.Test;

import standin.GameServer;

/**
 * The results after a game of one turn: the player (guest, seat 0, one unit) keeps one unit, the opponent (seat 2)
 * two, so the opponent is placed first; no unit comes within reach, so the other stats are 0.
 */
public class ResultsJobTest {

	private static GameRun playOneTurn(boolean extended, boolean extraColumn) throws Exception {
		GameServer server = new GameServer(0, extended, null, false);
		server.turns = 1;
		server.extraColumn = extraColumn;
		GameRun run = new GameRun("guest", server);
		run.toBoard(0);
		// The first endTurn closes phase 0 and the second closes phase 1. With turns at 1 the game
		// is then over and the results are sent.
		run.endTurn();
		run.endTurn();
		// The returned widget is unused; the call only makes the opponent's row exist before any
		// test reads the table.
		run.widget(StringTable.get(-9001) + 1);
		return run;
	}

	private static Point2D at(Widget w) {
		// A new Point2D.Double is the origin of the widget's own space, so the result is where the
		// widget sits in the scene.
		return GameRun.onEdt(() -> w.sceneTransform().transform(new Point2D.Double(), null));
	}

	/** Whether the player's row (id 0) is drawn above the opponent's (id 1). */
	private static boolean playerFirst(GameRun run) {
		// A smaller y is higher on screen.
		return at(run.widget(StringTable.get(-9001) + 0)).getY() < at(run.widget(StringTable.get(-9001) + 1)).getY();
	}

	/** Points at the header's column whose title starts x px from the header's left, waits for it to take the pointer, and clicks. */
	private static void clickColumn(GameRun run, int x, int command) {
		ButtonRow header = (ButtonRow) run.widget(StringTable.get(-25601));
		// Widget space is centred, so subtracting half the width and half the height turns x and
		// 15 into offsets from the header's top-left corner.
		Point2D p = GameRun.onEdt(() -> header.sceneTransform().transform(new Point2D.Double(x - header.getWidth() / 2, 15 - header.getHeight() / 2), null));
		run.mouse(MouseEvent.MOUSE_MOVED, (int) p.getX(), (int) p.getY());
		// A press before the header reports the column under the pointer could land on the
		// previous column.
		run.waitFor("the header to point at the column", () -> StringTable.get(command).equals(header.getValue()));
		run.mouse(MouseEvent.MOUSE_PRESSED, (int) p.getX(), (int) p.getY());
		run.mouse(MouseEvent.MOUSE_RELEASED, (int) p.getX(), (int) p.getY());
	}

	@Test
	public void theTableShowsThePlayersSortsByAClickedColumnAndShowsTheLevel() throws Exception {
		GameRun run = playOneTurn(false, false);
		try {
			String[] row = ((ButtonRow) run.widget(StringTable.get(-9001) + 0)).getLabels();
			assertEquals("2", row[0]);
			assertTrue(row[1], row[1].endsWith("guest"));
			assertEquals("1", row[2]);
			// Column 7 holds the unit count; the opponent kept two units.
			assertEquals("2", ((ButtonRow) run.widget(StringTable.get(-9001) + 1)).getLabels()[7]);
			// sorted by seat at first; a click on the place column puts the first place on top, a second reverses it
			assertTrue(playerFirst(run));
			clickColumn(run, 45, -25446);
			run.waitFor("the opponent's row on top", () -> !playerFirst(run));
			// A second click on the same column reverses the order.
			clickColumn(run, 45, -25446);
			run.waitFor("the player's row on top", () -> playerFirst(run));
			// the level bar: level 1 and 2 at its ends, the experience the next level costs (standard table) below
			run.widget(StringTable.get(-9229));
			assertEquals(StringTable.get(-9177) + 1, ((TextBox) run.widget(StringTable.get(-9215))).getText());
			assertEquals(StringTable.get(-9177) + 2, ((TextBox) run.widget(StringTable.get(-9205))).getText());
			assertEquals("60", ((TextBox) run.widget(StringTable.get(-9197))).getText());
		} finally {
			run.close();
		}
	}

	/**
	 * With the extra column every later column moves one to the right, the lowest-wins units column too: it sorts
	 * ascending. The extended game counts levels by its own table.
	 */
	@Test
	public void withTheExtraColumnTheLastColumnSortsTheFewestUnitsFirst() throws Exception {
		GameRun run = playOneTurn(true, true);
		try {
			// With the extra column the unit count moves from column 7 to column 8.
			assertEquals("1", ((ButtonRow) run.widget(StringTable.get(-9001) + 0)).getLabels()[8]);
			// first by the extra column (army points, the opponent's 250 over the player's 100)
			assertFalse(playerFirst(run));
			// At 705 px from the left is the title of the last column, the units column, which
			// sorts ascending.
			clickColumn(run, 705, -25368);
			run.waitFor("the player's row (1 unit) on top", () -> playerFirst(run));
			// the extended game's level table: the next level costs 125
			assertEquals("125", ((TextBox) run.widget(StringTable.get(-9197))).getText());
		} finally {
			run.close();
		}
	}
}
