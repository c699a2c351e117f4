package unnamed;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

/** Ending the turn on the board: the end-turn button (-16409) and the two unit buttons beside it (-16318, -16286). */
public class EndTurnJobTest {

	private static final String END_TURN = StringTable.get(-16409);

	/**
	 * The result follows the order of the keys: end turn, then the two unit buttons. All three
	 * must be on the canvas, or findWidget's null throws here.
	 */
	private static boolean[] enabled(GameRun run) {
		boolean[] states = new boolean[3];
		int i = 0;
		for (int key : new int[] { -16409, -16318, -16286 })
			states[i++] = run.canvas().findWidget(StringTable.get(key)).isEnabled();
		return states;
	}

	@Test
	public void theEndTurnIsSentOnceAndThePhaseFromTheServerEnablesTheButtonsAgain() throws Exception {
		GameRun run = new GameRun(true, null, false);
		try {
			// Two units, of types 0 and 1, so the buttons start enabled, unlike the army of none
			// below.
			run.toBoard(0, 1);
			assertTrue(Arrays.toString(enabled(run)), Arrays.equals(new boolean[] { true, true, true }, enabled(run)));
			// a double click: the first click sends the end turn and disables the buttons, the second (on the disabled
			// button) sends nothing; the server is held meanwhile (its list of received messages locked), so its next
			// phase waits
			boolean[] afterClick;
			// Both clicks and the state read must stay inside the lock; once it is released the
			// server may send the next phase.
			synchronized (run.server.received) {
				run.click(END_TURN);
				afterClick = enabled(run);
				run.clickAt(run.centre(END_TURN));
			}
			assertTrue(Arrays.toString(afterClick), Arrays.equals(new boolean[] { false, false, false }, afterClick));
			// the server's next phase enables them again, and the next end turn goes out
			run.waitFor("the next phase", () -> enabled(run)[0]);
			assertEquals(1, Collections.frequency(run.commands(), -4));
			// in the first second of the phase a click ends nothing (a command sent after it arrives after it)
			run.click(END_TURN);
			// A later command with its own code (-8) marks the point by which everything the
			// earlier click sent has arrived, since one connection delivers in order.
			run.command(-8, 0, 0);
			run.waitFor("the later command", () -> run.commands().contains(-8));
			assertEquals(1, Collections.frequency(run.commands(), -4));
			// endTurn repeats the click until the second end turn arrives.
			run.endTurn();
			assertEquals(2, Collections.frequency(run.commands(), -4));
		} finally {
			run.close();
		}
	}

	/** With no unit left (here an army of none, on the standard board), the buttons are disabled and take no click. */
	@Test
	public void withNoUnitLeftTheTurnCannotBeEnded() throws Exception {
		GameRun run = new GameRun(false, null, false);
		try {
			run.toBoard();
			assertTrue(Arrays.toString(enabled(run)), Arrays.equals(new boolean[] { false, false, false }, enabled(run)));
			run.clickAt(run.centre(END_TURN));
			// a command sent after the click reaches the server after anything the click sent
			run.command(-8, 0, 0);
			run.waitFor("the later command", () -> run.commands().contains(-8));
			assertFalse(run.commands().contains(-4));
		} finally {
			run.close();
		}
	}
}
