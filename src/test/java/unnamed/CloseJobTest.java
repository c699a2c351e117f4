package unnamed;

import static org.junit.Assert.*;

import java.awt.Frame;
import java.awt.event.WindowEvent;

import org.junit.Test;

import standin.GameServer;

/** Leaving the game: the window, the connection, the board or results, the caches and the host's listeners all go. */
public class CloseJobTest {

	/**
	 * shownWidget must be a widget that was on the canvas before closing; after closing it must be
	 * gone.
	 */
	private static void assertClosed(GameRun run, String shownWidget) {
		Game game = run.game();
		run.waitFor("the window to close", () -> !game.getFrame().isDisplayable());
		run.waitFor("the connection to close", () -> !game.getGameClient().isConnected());
		assertNull(game.getCanvas().findWidget(shownWidget));
		assertNull(game.getSoundCache());
		// the host's chat reaches the game no more
		assertFalse(run.host.command(StringTable.get(-25842), "hello", "hello"));
	}

	/** The server closes the game room (notice 10) after the results of a one-turn game. */
	@Test
	public void theServersCloseNoticeClosesTheResults() throws Exception {
		GameServer server = new GameServer(0, true, null, false);
		server.turns = 1;
		// The server's options are set before GameRun starts it.
		server.closing = true;
		GameRun run = new GameRun("guest", server);
		try {
			run.toBoard(0);
			// Each endTurn returns only once the server has counted one more end turn (-4).
			run.endTurn();
			run.endTurn();
			assertClosed(run, StringTable.get(-9001) + 0);
		} finally {
			run.close();
		}
	}

	/** The player closes the window on the (standard) board. */
	@Test
	public void closingTheWindowClosesTheBoard() throws Exception {
		GameRun run = new GameRun(false, null, false);
		try {
			run.toBoard(0);
			Frame frame = run.game().getFrame();
			String map = StringTable.get(-25708);
			run.widget(map);
			// The closing event is dispatched on the event thread, as the window system would
			// deliver it.
			GameRun.onEdt(() -> {
				frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
				return null;
			});
			assertClosed(run, map);
		} finally {
			run.close();
		}
	}
}
