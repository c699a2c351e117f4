package unnamed;

import static org.junit.Assert.*;

import java.awt.KeyboardFocusManager;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.util.Arrays;

import javax.swing.JTextField;

import org.junit.Test;

import standin.GameServer;

/** The board's camera (drag, minimap) and its toggles (sound, slide panel, pinned log, help), on the extended board and the standard one (BoardScreen). */
public class CameraJobTest {

	/** Where the widget's centre is on the scene now. */
	private static Point2D at(Widget w) {
		return GameRun.onEdt(() -> w.sceneTransform().transform(new Point2D.Double(), null));
	}

	private static void drag(GameRun run, int x, int y, int toX, int toY) {
		run.mouse(MouseEvent.MOUSE_MOVED, x, y);
		run.mouse(MouseEvent.MOUSE_PRESSED, x, y);
		for (int i = 1; i <= 10; i++)
			run.mouse(MouseEvent.MOUSE_DRAGGED, x + (toX - x) * i / 10, y + (toY - y) * i / 10);
		run.mouse(MouseEvent.MOUSE_RELEASED, toX, toY);
	}

	@Test
	public void aDragPansWithinTheMapAndAClickOnTheMinimapMovesTheView() throws Exception {
		GameRun run = new GameRun(true, null, false);
		try {
			run.toBoard(0);
			Widget map = run.widget(StringTable.get(-25708));
			// the view first centres on the player's unit
			run.waitFor("the view to settle", () -> !map.isBusy());
			Point2D start = at(map);
			drag(run, 400, 300, 300, 250);
			// The 100 px leftward drag moves the map 100 px. Its 50 px upward part is not applied,
			// since the rows fit.
			run.waitFor("the map to follow the mouse", () -> at(map).getX() == start.getX() - 100);
			// the map (12 columns of 72 px, wider than the 781 px view) is not dragged past its right edge, and rows
			// that all fit in the view are not panned
			drag(run, 400, 300, 0, 100);
			int mapWidth = run.game().getMapHeader().xSize * 72;
			// 12 * 72 = 864 px, so the right edge stops the map at x = 781 - 864 = -83.
			run.waitFor("the map to stop at its edge", () -> at(map).getX() == 781 - mapWidth);
			assertEquals(start.getY(), at(map).getY(), 0);
			drag(run, 100, 300, 700, 300);
			// The left edge is the starting x.
			run.waitFor("the map to stop at its other edge", () -> at(map).getX() == start.getX());
			// a click on the right of the minimap moves the view to the right of the map
			MiniMap minimap = (MiniMap) GameRun.onEdt(() -> run.canvas().findWidgetsAt(895, 111).stream().filter(w -> w instanceof MiniMap).findFirst().get());
			Point2D p = at(minimap);
			// The press is 80 px right of the minimap's centre.
			run.mouse(MouseEvent.MOUSE_PRESSED, (int) p.getX() + 80, (int) p.getY());
			run.mouse(MouseEvent.MOUSE_RELEASED, (int) p.getX() + 80, (int) p.getY());
			run.waitFor("the view to move", () -> at(map).getX() < start.getX());
		} finally {
			// The run is closed even when an assertion fails.
			run.close();
		}
	}

	/** Enter on the board fades the chat input in, with the keyboard's focus in it. */
	private static void openChat(GameRun run) {
		Widget input = run.widget(StringTable.get(-23988));
		run.widget(StringTable.get(-24155));
		run.key(KeyEvent.VK_ENTER, 0);
		run.waitFor("the chat input to show", () -> input.alphaFactor() == 1f);
		// Typing before both the fade and the focus are done would lose keys.
		run.waitFor("the focus in the input", () -> KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner() instanceof JTextField);
	}

	/** What the player's line, typed with the keyboard, adds to the host's chat panel. */
	private static String say(GameRun run, String line) {
		// Lines are counted first so only the new ones are returned.
		int before = run.host.getPanel().getLines().size();
		run.say(line);
		run.waitFor("the line in the chat", () -> run.host.getPanel().getLines().size() > before);
		java.util.List<String> lines = run.host.getPanel().getLines();
		return String.join("\n", lines.subList(before, lines.size()));
	}

	@Test
	public void soundTheSlidePanelThePinnedLogAndTheTeamChatToggle() throws Exception {
		GameServer server = new GameServer(0, true, null, false);
		server.ally = true;
		GameRun run = new GameRun("guest", server);
		try {
			run.toBoard(0);
			// sound: the button at the top left (placed from 8, 11) mutes the game's sounds and unmutes them
			Widget sound = run.widgetAt(12, 15, StringTable.get(-22397));
			run.click(sound);
			// While muted, the cache gives no sound.
			assertNull(run.game().getSoundCache().getOrCreate(StringTable.get(-22060)));
			run.click(sound);
			assertNotNull(run.game().getSoundCache().getOrCreate(StringTable.get(-22060)));
			// the slide panel comes down into view and goes up again
			Widget slideButton = run.widgetAt(635, 23, StringTable.get(-22164));
			Widget panel = run.widget(StringTable.get(-22146));
			assertTrue(at(panel).getY() < 0);
			run.click(slideButton);
			run.waitFor("the panel to come down", () -> at(panel).getY() > 0);
			run.click(slideButton);
			run.waitFor("the panel to go up", () -> at(panel).getY() < 0);
			// Ctrl+P pins the log, which shows it; its pin button unpins it, and it fades out
			Widget log = run.widget(StringTable.get(-23255));
			run.key(KeyEvent.VK_P, InputEvent.CTRL_MASK);
			run.waitFor("the pinned log to show", () -> log.alphaFactor() == 1f);
			run.click(StringTable.get(-23250));
			run.waitFor("the log to fade out", () -> log.alphaFactor() < 0.05f);
			// with a teammate in the seat, the player's lines go to the team (their prefix) until the help button turns
			// it off
			openChat(run);
			assertTrue(say(run, "hello").startsWith(StringTable.get(-15467)));
			run.click(StringTable.get(-24155));
			// The help button took the focus, so the input is clicked before typing.
			run.clickAt(run.centre(StringTable.get(-23988)));
			assertFalse(say(run, "all").startsWith(StringTable.get(-15467)));
		} finally {
			run.close();
		}
	}

	/** The standard board is a BoardScreen: with a teammate, its help puts the team prefix on the player's lines until Ctrl+T. */
	@Test
	public void theStandardBoardsHelpToggleMarksTheChat() throws Exception {
		GameServer server = new GameServer(0, false, null, false);
		server.ally = true;
		try (GameRun run = new GameRun("guest", server)) {
			run.toBoard(0);
			assertTrue(Arrays.stream(run.canvas().getMouseListeners()).anyMatch(l -> l instanceof BoardScreen));
			openChat(run);
			assertTrue(say(run, "hello").startsWith(StringTable.get(-15467)));
			// a click on the log gives the board the keys again
			run.click(StringTable.get(-23255));
			run.key(KeyEvent.VK_T, InputEvent.CTRL_MASK);
			run.clickAt(run.centre(StringTable.get(-23988)));
			assertFalse(say(run, "all").startsWith(StringTable.get(-15467)));
		}
	}
}
