package unnamed;

import static org.junit.Assert.*;

import java.util.List;

import org.junit.Test;

import standin.Host;

public class ChatJobTest {

	@Test
	public void aTypedLineReachesTheServerComesBackInThePlayersColourAndUnsentTextSurvivesAScreenChange() throws Exception {
		try (GameRun run = new GameRun(false, null, false)) {
			// Waiting for the first seat panel makes sure the lobby is built before its chat field
			// is looked up and clicked.
			run.widget(StringTable.get(-8461) + 1);
			// Clicking the field gives it the keyboard focus, and the Robot's key presses go to
			// the focus owner.
			run.clickAt(run.centre(StringTable.get(-9498)));
			run.say("hello all");
			run.waitFor("the line at the server", () -> run.received().contains(StringTable.get(-25825)));
			// received() keeps the order of server.received, so indexOf finds the position of the
			// first message of this name in that list.
			ProtocolMessage sent = run.server.received.get(run.received().indexOf(StringTable.get(-25825)));
			assertEquals("guest", sent.getString(StringTable.get(35)));
			assertEquals("hello all", sent.getString(StringTable.get(1)));
			// the server's line shows in the log (wrapped to its width), in the player's colour (its colorIndex)
			run.waitFor("the line in the log", () -> String.join(" ", run.host.getPanel().getLines()).endsWith("hello all"));
			assertTrue(run.host.getPanel().getLines().get(0).startsWith(StringTable.get(-15198) + run.game().rgbString(run.game().getLocalPlayer().colorIndex)));
			// Sending the line empties the field.
			assertEquals("", ((TextInput) run.widget(StringTable.get(-9498))).getText());

			// text typed but not sent stays in the field when the army setup replaces the lobby
			run.type("half a line");
			// Kept so the army setup's field can be told apart from this one, which may still be
			// found until the lobby is gone.
			Widget lobbyField = run.widget(StringTable.get(-9498));
			run.click(StringTable.get(-14574));
			// The wait needs a field of that name that is a different instance, not just any field
			// of that name.
			run.waitFor("the army setup's chat field", () -> run.canvas().findWidget(StringTable.get(-9498)) != null && run.canvas().findWidget(StringTable.get(-9498)) != lobbyField);
			assertEquals("half a line", ((TextInput) run.widget(StringTable.get(-9498))).getText());
		}
	}

	@Test
	public void hostCommandsAndLinesOfOthers() throws Exception {
		try (GameRun run = new GameRun(false, null, false)) {
			// The seat panel being shown means the game is registered with the host before
			// host.command is called.
			run.widget(StringTable.get(-8461) + 1);
			Host host = run.host;
			// the special argument of a chat line is a command (-7), not a line
			assertTrue(host.command(StringTable.get(-25842), StringTable.get(-25837), StringTable.get(-25837)));
			// the prefix on the command key sends -11; on the two other keys it answers in the log; other input is not taken
			assertTrue(host.command(StringTable.get(-25744), "", StringTable.get(-25809) + " x"));
			assertFalse(host.command(StringTable.get(-25744), "", "x"));
			assertTrue(host.command(StringTable.get(4193), "", StringTable.get(-25809)));
			// Commands reach the server asynchronously, so the count is polled before their order
			// is compared.
			run.waitFor("both commands", () -> run.commands().size() == 2);
			assertEquals(List.of(-7, -11), run.commands());
			assertFalse(run.received().contains(StringTable.get(-25825)));
			assertEquals(List.of(StringTable.get(-25789)), host.getPanel().getLines());

			// a sender who is no player keeps the name, the separator replaced; a line's marker prefix is dropped
			Game game = run.game();
			String sep = StringTable.get(1966), marker = StringTable.get(-15217);
			assertEquals(StringTable.get(-15198) + "someone" + StringTable.get(-15244) + "hi", game.formatChatLine("someone", "hi", "someone" + sep + "hi", 0));
			assertEquals(StringTable.get(-15198) + "someone" + StringTable.get(-15244) + "waves", game.formatChatLine("someone", marker + "waves", "someone" + sep + marker + "waves", 0));
		}
	}
}
