package unnamed;

import static org.junit.Assert.*;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * Rules of the extended board (GameScreen2), each in a run on it: the player's units 1, 2, 3 stand at (1, 2),
 * (1, 3), (1, 4), the opponent's 4 (strikes) and 5 (shoots) on the other side. What the server would send beyond
 * the stand-in's plain rules is handed to the Game as its message handler hands it.
 */
public class BoardRulesTest {

	private static GameRun extendedBoard() throws Exception {
		GameRun run = new GameRun(true, null, false);
		run.toBoard(1, 1, 0);
		return run;
	}

	private static void notice(GameRun run, int type, String text) {
		GameRun.onEdt(() -> {
			run.game().showNotice((byte) type, text);
			return null;
		});
	}

	/** The units the client reported selecting (-7, in debug mode), as "id:flag". */
	private static List<String> selections(GameRun run) {
		List<String> list = new ArrayList<String>();
		// The server thread appends to received, so it is read under its lock.
		synchronized (run.server.received) {
			for (ProtocolMessage m : run.server.received)
				if (m.getName().equals(StringTable.get(-25832)) && m.getInt(StringTable.get(-26873)) == -7) {
					ProtocolMessage p = m.getChild(StringTable.get(-31268));
					list.add(p.getInt(StringTable.get(-31255)) + ":" + p.getInt(StringTable.get(-31244)));
				}
		}
		return list;
	}

	/**
	 * The unit classes of the start reach the game by class; notices name a unit by its id (its label, its
	 * selection); Space cycles through the units that can still act and passes over one that has acted.
	 */
	@Test
	public void unitsAreFoundByTheirIdAndSpaceSkipsASpentUnit() throws Exception {
		try (GameRun run = extendedBoard()) {
			// Class 1 of the start holds just unit 1.
			assertEquals(Arrays.asList((byte) 1), run.game().getItemGroup((byte) 1).items);

			notice(run, 18, StringTable.get(2017));
			notice(run, 16, 2 + StringTable.get(1669) + "scout");
			// Notice 18 goes first, then 16 labels unit 2 "scout", then 22 selects unit 2.
			notice(run, 22, "2");
			run.waitFor("unit 2 selected", () -> selections(run).equals(Arrays.asList("2:1")));
			// its details show the label the server gave it
			run.waitFor("the label", () -> {
				for (Widget w : run.children(StringTable.get(-17669)))
					if (w instanceof TextBox && ((TextBox) w).getText().equals("scout"))
						return true;
				return false;
			});

			run.key(KeyEvent.VK_SPACE, 0);
			// Space first reports unit 2 deselected (2:0), then unit 1 selected.
			run.waitFor("unit 1 selected", () -> selections(run).equals(Arrays.asList("2:1", "2:0", "1:1")));
			// unit 1 has acted
			GameRun.onEdt(() -> {
				// false marks unit 1 as having acted.
				run.game().updateUnitVisibility(Arrays.asList(new IntBoolPair(1, false)));
				return null;
			});
			run.key(KeyEvent.VK_SPACE, 0);
			run.waitFor("unit 2 selected again", () -> selections(run).size() == 5);
			// The next Space deselects unit 1 and selects unit 2 again.
			assertEquals(Arrays.asList("1:0", "2:1"), selections(run).subList(3, 5));
		}
	}

	/**
	 * The debug overlay (debug mode: Ctrl+F, then a digit for the facing) marks the board's cells in that facing from
	 * the selected unit, and not the filler cells of the ring around the board.
	 */
	@Test
	public void theOverlayMarksBoardCellsInTheFacingButNotTheRing() throws Exception {
		// This is a static flag. It is reset in finally so later tests do not run in debug mode.
		GameScreen2.debugMode = true;
		try (GameRun run = extendedBoard()) {
			notice(run, 22, "1");
			run.key(KeyEvent.VK_F, InputEvent.CTRL_DOWN_MASK);
			run.key(KeyEvent.VK_3, 0);
			String sep = StringTable.get(1966), mark = StringTable.get(11256);
			// facing 3 (down-right) of unit 1 at (1, 2): (0, 8) on the board, beyond the unit's reach, and (0, 10) in
			// the ring
			run.widget(0 + sep + 8 + mark);
			assertNull(run.canvas().findWidget(0 + sep + 10 + mark));
		} finally {
			GameScreen2.debugMode = false;
		}
	}

	/** A click on a hint the server pinned to a unit (notice 4) answers -6 with that unit's id. */
	@Test
	public void aClickOnAUnitsHintAnswersWithItsId() throws Exception {
		try (GameRun run = extendedBoard()) {
			notice(run, 4, "hint" + StringTable.get(1669) + 2);
			Widget hint = run.widget(2 + StringTable.get(-20783));
			// The hint may not take clicks until it has been placed, so the test waits until a hit
			// test at its centre finds it.
			run.waitFor("the hint to take clicks", () -> {
				Point2D p = hint.sceneTransform().transform(new Point2D.Double(), null);
				return run.canvas().findWidgetsAt((int) p.getX(), (int) p.getY()).contains(hint);
			});
			run.click(hint);
			run.waitFor("the answer", () -> run.commands().contains(-6));
			synchronized (run.server.received) {
				for (ProtocolMessage m : run.server.received)
					if (m.getName().equals(StringTable.get(-25832)) && m.getInt(StringTable.get(-26873)) == -6)
						assertEquals(2, m.getChild(StringTable.get(-31268)).getInt(StringTable.get(-31255)));
			}
		}
	}

	/**
	 * A shot leaves from the attacker's point for the sixth of a turn it flies in (the stand-in's six points are
	 * (n, 10 n)): a shot flying left takes point 3, one flying down point 1.
	 */
	@Test
	public void aShotLeavesFromThePointOfItsDirection() throws Exception {
		try (GameRun run = extendedBoard()) {
			// unit 1 at (1, 2) is hit by unit 5 (shoots) from (3, 4): the shot flies straight left on screen
			assertEquals(30, shot(run, 3, 4)[1], 0);
			// and from (2, 1): the shot flies straight down
			assertEquals(1, shot(run, 2, 1)[0], 0);
		}
	}

	/** Hands the game unit 5's hit on unit 1 from (column, row); the projectile's start minus its end. */
	private static double[] shot(GameRun run, int column, int row) {
		String board = StringTable.get(-25708);
		List<Widget> before = run.children(board);
		return GameRun.onEdt(() -> {
			run.game().updateHealth(Arrays.asList(new UnitEvent(1, 1, 5, column, row)));
			Widget rock = null;
			for (Widget w : run.children(board))
				if (!before.contains(w) && w.getName() != null && w.getName().startsWith(StringTable.get(-22067)))
					rock = w;
			assertNotNull("the projectile", rock);
			GameCanvas canvas = run.canvas();
			// A first update at now fixes the start. An update 60 s later lets the flight finish.
			long now = Container.now();
			canvas.update(now);
			double x = rock.x, y = rock.y;
			// The returned offsets are start minus end.
			canvas.update(now + 60000);
			return new double[] { x - rock.x, y - rock.y };
		});
	}
}
