package unnamed;

import static org.junit.Assert.*;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.util.Arrays;

import org.junit.Test;

public class ArmySetupJobTest {

	/**
	 * The share of the bar (points left, slots left) its clip shows, once its 100 ms slide to the expected share is over:
	 * the reader thread slides it after it has rebuilt the army, so it may not have begun yet when the army shows.
	 */
	private static float shown(GameRun run, int key, float expected) {
		Widget bar = run.widget(StringTable.get(key));
		// Both conditions are needed: the slide may not have begun yet, so an idle bar alone can
		// still show the old share.
		run.waitFor("the bar to settle at " + expected, () -> !bar.isBusy() && Math.abs(share(bar) - expected) < 0.02f);
		return GameRun.onEdt(() -> share(bar));
	}

	private static float share(Widget bar) {
		// The share is the clip's width over the bar's width; 4 of 6 slots left gives 4 / 6.
		return (float) bar.clip.getBounds().width / bar.getWidth();
	}

	/**
	 * Ready in the lobby opens army setup (event -2): the pool holds the seven unit types of the definitions, a pick and
	 * a removal go to the server and its answer sets the army, the points bar (1000) and the slots bar (6); hovering
	 * shows a unit's details, the slider scrolls the pool, the countdown runs, ready is sent.
	 */
	@Test
	public void poolPicksRemovalDetailsScrollCountdownAndReady() throws Exception {
		try (GameRun run = new GameRun(false, null, false)) {
			run.click(StringTable.get(-14574));
			for (int id = 0; id < 7; id++)
				run.widget(StringTable.get(-10062) + id);
			// Only ids 0 to 6 have pool entries; -100 has none.
			assertNull(run.canvas().findWidget(StringTable.get(-10062) + -100));
			TimerBox countdown = (TimerBox) run.widget(StringTable.get(-14594));
			assertTrue(Integer.parseInt(countdown.getText()) <= 120);

			String own = StringTable.get(-23321) + "guest" + StringTable.get(1966);
			run.clickAt(run.centre(StringTable.get(-10062) + 0));
			run.clickAt(run.centre(StringTable.get(-10062) + 2));
			run.waitFor("units 0 and 2", () -> run.game().getLocalPlayer().items.equals(Arrays.asList((byte) 0, (byte) 2)));
			run.widget(own + 2);
			// the slots bar follows the row of slots, laid out for both units (and centred) only then
			assertEquals(4 / 6f, shown(run, -13817, 4 / 6f), 0.02f);
			run.clickAt(run.centre(own + 0));
			run.waitFor("unit 0 taken out", () -> run.game().getLocalPlayer().items.equals(Arrays.asList((byte) 2)));
			run.waitFor("its slot gone", () -> run.canvas().findWidget(own + 0) == null);
			assertEquals(0.8f, shown(run, -13843, 0.8f), 0.02f);
			assertEquals(5 / 6f, shown(run, -13817, 5 / 6f), 0.02f);

			// the details of the unit under the mouse
			Point unit1 = run.centre(StringTable.get(-10062) + 1);
			run.mouse(MouseEvent.MOUSE_MOVED, unit1.x, unit1.y);
			assertTrue(run.children(StringTable.get(-24835)).stream().anyMatch(w -> w instanceof TextBox && ((TextBox) w).getText().equals("unit1")));

			// the slider's right end scrolls the pool by all that is hidden: 7 units of 75 px in a strip of 5, less 50
			Point slider = run.centre(StringTable.get(-15102));
			// The slider's right end is 212 px right of its centre.
			run.clickAt(new Point(slider.x + 212, slider.y));
			// The units take 7 * 75 = 525 px in a strip of 5 * 75 = 375 px. That hides 150 px,
			// less 50 leaves 100.
			assertEquals(289 - 100, run.centre(StringTable.get(-15093)).x, 1);

			run.click(StringTable.get(-14574));
			run.waitFor("ready", () -> run.commands().contains(-12));
			// The picks and the removal are each sent as -2. The lobby's ready sent the first -3.
			assertEquals(Arrays.asList(-3, -2, -2, -2, -3, -12), run.commands());
		}
	}
}
