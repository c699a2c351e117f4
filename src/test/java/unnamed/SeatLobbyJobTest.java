package unnamed;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import standin.GameServer;

public class SeatLobbyJobTest {

	/** The answers (name: allowed) to watch requests the server received. */
	private static List<String> watcherAnswers(GameRun run) {
		List<String> answers = new ArrayList<String>();
		// received is a Collections.synchronizedList; iterating it must hold its lock, because the
		// server thread adds to it meanwhile.
		synchronized (run.server.received) {
			for (ProtocolMessage m : run.server.received)
				if (m.getName().equals(StringTable.get(-8577)))
					answers.add(m.getString(StringTable.get(35)) + ":" + m.getBoolean(StringTable.get(-8562)));
		}
		return answers;
	}

	private static String seatOf(GameRun run, String widget) {
		// getParent gives the parent's name, which is compared with the seat names.
		return run.widget(widget).getParent();
	}

	@Test
	public void seatColourPlayerButtonWatchersCountdownLeaveAndReady() throws Exception {
		GameServer server = new GameServer(0, false, null, false);
		server.teams = true;
		server.watchers = 4;
		try (GameRun run = new GameRun("guest", server)) {
			String seats = StringTable.get(-8461), colour = "guest" + StringTable.get(-8525);
			// the countdown counts down from the server's seconds
			run.waitFor("the countdown", () -> {
				for (Object w : run.canvas().findWidgetsAt(504, 65))
					if (w instanceof TimerBox && Integer.parseInt(((TimerBox) w).getText()) < 120)
						return true;
				return false;
			});

			// take the second seat: the server seats the player there and the colour strip follows
			run.click(StringTable.get(-8141) + 2);
			run.waitFor("the move to seat 2", () -> (seats + 2).equals(seatOf(run, colour + 0)));
			// Taking the seat is command -1, the first one sent.
			assertEquals(-1, (int) run.commands().get(0));

			// one's own colour sends nothing, another colour is sent and marked as one's own
			run.click(colour + 0);
			// The click on the colour the player already has sent nothing, so -4 follows -1 only
			// once.
			run.click(colour + 3);
			run.waitFor("colour 3", () -> (colour + 3).equals(seatOf(run, StringTable.get(-8469))));
			assertEquals(List.of(-1, -4), run.commands());

			// the other player's button
			run.click("opponent" + StringTable.get(-8935));
			run.waitFor("the player message", () -> run.received().contains(StringTable.get(-8268)));
			// received() lists names in the server's order, so the same index finds the message
			// itself.
			assertEquals("opponent", run.server.received.get(run.received().indexOf(StringTable.get(-8268))).getString(StringTable.get(35)));

			// three watch requests shown, the fourth queued and counted (once, if it asks again); an answer lets it in
			assertNull(run.canvas().findWidget("watcher4" + StringTable.get(4330)));
			run.game().showNotice((byte) 12, "watcher4");
			// The text must show 1 although watcher4 asked twice: a repeated request is counted
			// once.
			assertEquals(StringTable.get(18314) + 1 + StringTable.get(-8600), ((TextBox) run.widget(StringTable.get(-8624))).getText());
			run.click("watcher" + StringTable.get(4343));
			// Answering the first request frees a place, and the queued fourth takes it.
			run.widget("watcher4" + StringTable.get(4330));
			run.click("watcher2" + StringTable.get(4330));
			run.waitFor("two answers", () -> watcherAnswers(run).size() == 2);
			// Answers arrive in click order: watcher allowed first, then watcher2 refused.
			assertEquals(List.of("watcher:true", "watcher2:false"), watcherAnswers(run));
			assertNull(run.canvas().findWidget("watcher" + StringTable.get(4330)));
			assertNull(run.canvas().findWidget(StringTable.get(-8624)));

			// leave the seat, sit again, then ready: the server starts the army setup
			run.click(StringTable.get(-8456));
			PlayerRowPanel second = (PlayerRowPanel) run.widget(seats + 2);
			run.waitFor("leaving the seat", () -> second.indexOfItem(run.game().getLocalPlayer()) < 0);
			run.click(StringTable.get(-8141) + 1);
			run.waitFor("the seat again", () -> ((PlayerRowPanel) run.widget(seats + 1)).indexOfItem(run.game().getLocalPlayer()) >= 0);
			run.click(StringTable.get(-14574));
			run.waitFor("the army setup in place of the seats", () -> run.canvas().findWidget(seats + 1) == null);
			// The full order: seat, colour, leave, seat again, ready.
			assertEquals(List.of(-1, -4, -5, -1, -3), run.commands());
		}
	}

	/** One seat on a two-player map: a single panel holds both players, and each row leaves the panel's alpha as it found it. */
	@Test
	public void oneSeatPanelHoldsEveryPlayerAndPaintsAtFullAlpha() throws Exception {
		GameServer server = new GameServer(0, false, null, false);
		server.seats = 1;
		try (GameRun run = new GameRun("guest", server)) {
			PlayerRowPanel panel = (PlayerRowPanel) run.widget(StringTable.get(-8461));
			run.waitFor("both players in the panel", () -> panel.indexOfItem(run.game().getLocalPlayer()) >= 0
					&& panel.indexOfItem(run.game().findPlayer("opponent")) >= 0);
			// A fresh context begun at alpha 1 must end at 1; any row that lowers the alpha
			// without restoring it would leave less.
			float alpha = GameRun.onEdt(() -> {
				RenderContext context = new RenderContext(run.canvas());
				context.begin(panel, new java.awt.image.BufferedImage(300, 100, java.awt.image.BufferedImage.TYPE_INT_ARGB).createGraphics(), 1f);
				panel.paint(context);
				return context.getAlpha();
			});
			assertEquals(1f, alpha, 0f);
		}
	}
}
