package unnamed;

import static org.junit.Assert.*;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import standin.GameServer;

/**
 * The board's jobs: what the server sends appears on it, a unit is selected, moved and attacks. The stand-in's map
 * has 12 columns and 10 rows; the player's units 1, 2, ... stand at (1, 2), (1, 3), ..., the opponent's two units
 * (ids after the player's) at the other side. Unit type 2: damage 40, 150 hit points, 4 move points, range 1.
 */
public class BoardJobTest {

	private static final String SEP = StringTable.get(1966);

	/** The board, which listens to the canvas's mouse. */
	private static GameScreen2 board(GameRun run) {
		// get() throws when no listener is a GameScreen2, as on the standard board.
		return (GameScreen2) Arrays.stream(run.canvas().getMouseListeners()).filter(l -> l instanceof GameScreen2).findFirst().get();
	}

	/** The unit standing on the cell as the board holds it (what its badge and figures are drawn from), or null. */
	private static UnitGroup unitAt(GameRun run, Point cell) {
		// getUnit() is null on an empty cell.
		return GameRun.onEdt(() -> board(run).findAt(cell).getUnit());
	}

	/** The point on the board layer where the cell is drawn. */
	private static Point pixel(Point cell) {
		// Columns and rows run diagonally on screen: (1, 2) is drawn at (108, 38).
		return new Point(36 * (cell.x + cell.y), 38 * (cell.y - cell.x));
	}

	private static Point placed(Widget w) {
		return GameRun.onEdt(() -> new Point(w.getPlacement().x, w.getPlacement().y));
	}

	/** The texts of the TextBoxes under the parent. */
	private static List<String> texts(GameRun run, String parent) {
		List<String> texts = new ArrayList<String>();
		for (Widget w : run.children(parent))
			if (w instanceof TextBox)
				texts.add(((TextBox) w).getText());
		return texts;
	}

	/** Clicks the unit's cell until the board has selected it (the board takes no click in the 2 s after a phase begins). */
	private static UnitGroup select(GameRun run, Point cell) {
		UnitGroup unit = unitAt(run, cell);
		// The click is repeated because the board ignores clicks for 2 s after a phase begins.
		// isReversed marks the selection.
		run.until("the unit at " + cell + " selected", unit::isReversed, () -> run.clickCell(cell.x, cell.y, MouseEvent.BUTTON1));
		return unit;
	}

	@Test
	public void theServersMapCitiesAndUnitsAppearOnTheBoardAndFollowItsUpdates() throws Exception {
		try (GameRun run = new GameRun(true, null, false)) {
			run.toBoard(2);
			// every cell of the map is a tile that takes clicks, and in sight: its fog mask is lifted
			for (int column = 0; column < 12; column++)
				for (int row = 0; row < 10; row++) {
					Point cell = GameServer.cell(column, row);
					assertEquals(StringTable.get(-21787), run.widget(cell.x + SEP + cell.y).getValue());
					// Visible cells have no fog-mask widget.
					assertNull(run.canvas().findWidget(cell.x + SEP + cell.y + StringTable.get(31545)));
				}
			// the cities at both sides, the units on their cells
			Point city = GameServer.cell(11, 5);
			assertEquals(pixel(city), placed(run.widget(StringTable.get(-23739) + city)));
			assertEquals(pixel(new Point(1, 2)), placed(run.widget("1")));
			Point start = run.server.position(2);
			// The opponent's units may be placed after the map, so this waits.
			run.waitFor("the opponent's unit 2 on its cell", () -> placed(run.widget("2")).equals(pixel(start)));
			assertEquals(2, unitAt(run, start).getId());
			// the server moves the opponent's units at the end of the turn; the board follows
			run.endTurn();
			// Waits for both the server's move and the board's follow-up.
			run.waitFor("unit 2 moved", () -> !run.server.position(2).equals(start) && placed(run.widget("2")).equals(pixel(run.server.position(2))));
			assertNull(unitAt(run, start));
			assertEquals(2, unitAt(run, run.server.position(2)).getId());
		}
	}

	@Test
	public void aClickOnAUnitSelectsItOrShowsTheOpponentsUnit() throws Exception {
		try (GameRun run = new GameRun(true, null, false)) {
			run.toBoard(2);
			String panel = StringTable.get(-17669);
			String reach = StringTable.get(11256);
			// There are no reach markers before a selection.
			assertNull(run.canvas().findWidget(5 + SEP + 6 + reach));
			UnitGroup unit = select(run, new Point(1, 2));
			// the selection ring, the unit panel with its owner, its kind and its stats (damage 40, range 1), and its
			// reach: (5, 6) 4 steps away is marked, (6, 7) 5 steps away is not
			List<String> texts = texts(run, panel);
			assertTrue(texts.toString(), texts.containsAll(Arrays.asList("guest", "unit2", "40", "1")));
			assertNotNull(run.canvas().findWidget(5 + SEP + 6 + reach));
			assertNull(run.canvas().findWidget(6 + SEP + 7 + reach));
			// a click on the opponent's unit shows its panel and selects nothing
			Point other = run.server.position(2);
			run.clickCell(other.x, other.y, MouseEvent.BUTTON1);
			run.waitFor("the opponent's panel", () -> texts(run, panel).contains("opponent"));
			assertFalse(unit.isReversed());
			assertFalse(unitAt(run, other).isReversed());
		}
	}

	@Test
	public void aConfirmedRightClickOnAReachableCellMovesTheUnitThere() throws Exception {
		try (GameRun run = new GameRun(true, null, false)) {
			run.toBoard(2);
			select(run, new Point(1, 2));
			// hovering (4, 5), 3 steps away, previews the path: 3 steps shown
			Point p = run.cellPoint(4, 5);
			run.mouse(MouseEvent.MOUSE_MOVED, p.x, p.y);
			run.waitFor("the path preview", () -> steps(run) == 3);
			// a right click on a cell out of reach sends nothing; a press on one cell and a release on another neither
			run.clickCell(7, 8, MouseEvent.BUTTON3);
			// A BUTTON3 press on one cell and release on another must not count as a click.
			Point from = run.cellPoint(4, 5), to = run.cellPoint(3, 4);
			run.mouse(MouseEvent.MOUSE_PRESSED, from.x, from.y, MouseEvent.BUTTON3);
			run.mouse(MouseEvent.MOUSE_RELEASED, to.x, to.y, MouseEvent.BUTTON3);
			run.clickCell(4, 5, MouseEvent.BUTTON3);
			run.waitFor("the move", () -> run.commands().contains(1));
			// Only the last click sent anything: the out-of-reach click and the split press sent
			// no 1.
			assertEquals(Arrays.asList(1), run.commands().subList(run.commands().indexOf(1), run.commands().size()));
			ProtocolMessage move = run.server.received.get(run.server.received.size() - 1);
			// The move carries the target cell, column 4 and row 5.
			assertEquals(4, move.getChild(StringTable.get(-31268)).getInt(StringTable.get(-31255)));
			assertEquals(5, move.getChild(StringTable.get(-31268)).getInt(StringTable.get(-31244)));
			// the server's new position moves the unit there
			run.waitFor("unit 1 on (4, 5)", () -> placed(run.widget("1")).equals(pixel(new Point(4, 5))));
			assertEquals(1, unitAt(run, new Point(4, 5)).getId());
			assertNull(unitAt(run, new Point(1, 2)));
		}
	}

	/**
	 * On the standard board, whose damage update carries no death flag: the player's two units of type 6 (damage 35,
	 * range 4) attack in each phase of attacks until one of them has killed the opponent's unit and the other has then
	 * attacked a live one (the server sends the targets again after the kill).
	 */
	@Test
	public void aConfirmedRightClickOnATargetAttacksAndADeadUnitIsRemoved() throws Exception {
		try (GameRun run = new GameRun(false, null, false)) {
			run.toBoard(6, 6);
			String board = StringTable.get(-25708);
			Point deadAt = null;
			int dead = 0;
			boolean attackAfterKill = false;
			// the opponent's units 3 and 4 come nearer at each end of turn; in each phase of attacks each of the
			// player's units hits the first of its targets that is alive
			for (int turn = 0; turn < 9 && !attackAfterKill; turn++) {
				run.endTurn();
				run.waitFor("the phase of attacks", () -> run.canvas().findWidget(StringTable.get(-16409)).isEnabled());
				for (int id = 1; id <= 2; id++) {
					Point cell = run.server.position(id);
					// The server drops a dead unit's position, so dead units and dead targets are
					// skipped.
					UnitGroup unit = cell == null ? null : unitAt(run, cell);
					UnitGroup target = unit == null ? null : GameRun.onEdt(() -> (UnitGroup) unit.getTargets().stream()
							.filter(t -> run.server.position(((UnitGroup) t).getId()) != null).findFirst().orElse(null));
					if (target == null)
						continue;
					Point at = target.getPosition();
					// Health and send count are taken before the attack, to measure its effect.
					int before = target.getHealth(), sent = Collections.frequency(run.commands(), id);
					select(run, cell);
					// This snapshot lets the damage text be found as a newly added child.
					List<Widget> shown = run.children(board);
					// the selected unit's targets and its range are marked
					run.widget(target.getId() + StringTable.get(26710));
					assertFalse(run.children(StringTable.get(-20977)).isEmpty());
					// a right click on the unit itself (no target) or on a free cell it could move to in the phase of moves
					// (not now) sends nothing
					run.clickCell(cell.x, cell.y, MouseEvent.BUTTON3);
					// Only one free cell is clicked. It must be in view, or the click would not
					// reach the board.
					for (Object free : unit.getPathNodes().keySet())
						if (unitAt(run, (Point) free) == null && inView(run.cellPoint(((Point) free).x, ((Point) free).y))) {
							run.clickCell(((Point) free).x, ((Point) free).y, MouseEvent.BUTTON3);
							break;
						}
					run.clickCell(at.x, at.y, MouseEvent.BUTTON3);
					// the hit lowers the target's hit points by the damage (35, or what it has left)
					String hit = Math.min(35, before) + StringTable.get(2299);
					run.waitFor("the hit", () -> target.getHealth() == Math.max(before - 35, 0));
					assertEquals(sent + 1, Collections.frequency(run.commands(), id));
					// the hit plays: its damage shows over the target
					run.waitFor("the damage shown", () -> run.children(board).stream()
							.anyMatch(w -> !shown.contains(w) && w instanceof TextBox && ((TextBox) w).getText().equals(hit)));
					// This is checked before deadAt is set, so the killing attack itself does not
					// count.
					attackAfterKill |= deadAt != null;
					if (target.getHealth() == 0 && deadAt == null) {
						deadAt = at;
						dead = target.getId();
					}
				}
				run.endTurn();
			}
			assertTrue("an attack after a kill", attackAfterKill);
			// the dead unit leaves its cell, and its figures leave the board once the next phase has begun
			String figures = dead + "";
			run.waitFor("the dead unit's figures removed", () -> run.canvas().findWidget(figures) == null);
			assertNull(unitAt(run, deadAt));
		}
	}

	/** Whether the scene point is on the board's view (where it takes clicks). */
	private static boolean inView(Point p) {
		// The view is 781 px wide and spans y 43 to 689.
		return p.x >= 0 && p.x < 781 && p.y >= 43 && p.y < 690;
	}

	/** The steps of the path preview shown (the step markers not faded out). */
	private static int steps(GameRun run) {
		int n = 0;
		for (int i = 0; i < 20; i++) {
			Widget step = run.canvas().findWidget(StringTable.get(-16832) + i);
			// Faded-out markers stay in the tree, so only those with alpha above 0 are counted.
			if (step != null && GameRun.onEdt(() -> step.alphaFactor()) > 0)
				n++;
		}
		return n;
	}
}
