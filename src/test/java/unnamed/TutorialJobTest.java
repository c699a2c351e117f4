package unnamed;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

public class TutorialJobTest {

	private static final String HINT = StringTable.get(-13755) + StringTable.get(-20783), MARKER = StringTable.get(-17475),
			POOL = StringTable.get(-10062);

	/** Whether the tutorial's script thread runs. */
	private static boolean running(String script) {
		// The script is found by its thread's name, so this check depends on that name.
		return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals(script) && t.isAlive());
	}

	/** Clicks the speaker's hint (which goes on to the next) until the named marker shows, for up to 30 s. */
	private static void talkUntil(GameRun run, String marker) throws InterruptedException {
		long end = System.currentTimeMillis() + 30000;
		while (run.canvas().findWidget(marker) == null) {
			// The deadline fails the test instead of letting it hang.
			assertTrue("waited in vain for " + marker, System.currentTimeMillis() < end);
			Widget hint = run.canvas().findWidget(HINT);
			// A hint with a null value fires nothing, so it is clicked only when it has one.
			if (hint != null && hint.getValue() != null)
				run.click(hint);
			Thread.sleep(200);
		}
	}

	private static void pick(GameRun run, int... units) {
		for (int unit : units)
			run.clickAt(run.centre(POOL + unit));
	}

	private static void waitForArmy(GameRun run, Byte... units) {
		// items must equal the list in order, so the same units picked in another order do not
		// match.
		run.waitFor("the army " + Arrays.toString(units), () -> run.game().getLocalPlayer().items.equals(Arrays.asList(units)));
	}

	/**
	 * The beginner tutorial (notice 1 of army setup ends in -13796) shows its speaker, points at the units to pick while
	 * its hint stays open, waits for the army 0, 0, 2 and then 0, 0, 2, 1, and ends.
	 */
	@Test
	public void theBeginnerTutorialWaitsForEachStepAndEnds() throws Exception {
		try (GameRun run = new GameRun(false, StringTable.get(-13796), false)) {
			run.click(StringTable.get(-14574));
			run.widget(StringTable.get(-13755));
			assertTrue(running("BeginnerTutorial"));
			talkUntil(run, MARKER + StringTable.get(-13168));
			assertEquals(POOL + 0, run.widget(MARKER + StringTable.get(-13168)).getParent());
			pick(run, 0, 0, 2);
			waitForArmy(run, (byte) 0, (byte) 0, (byte) 2);
			talkUntil(run, MARKER + StringTable.get(-12741));
			assertEquals(POOL + 1, run.widget(MARKER + StringTable.get(-12741)).getParent());
			pick(run, 1);
			waitForArmy(run, (byte) 0, (byte) 0, (byte) 2, (byte) 1);
			// The script must end by itself once the second army is set.
			run.waitFor("the end of the script", () -> !running("BeginnerTutorial"));
			assertNull(run.canvas().findWidget(MARKER + StringTable.get(-12741)));
		}
	}

	/** The advanced tutorial (-15111) starts from its notice and stops when the window closes in the middle of it. */
	@Test
	public void theAdvancedTutorialStopsWhenTheWindowCloses() throws Exception {
		// This run is not in a try-with-resources, because the stop is checked only after close.
		GameRun run = new GameRun(false, StringTable.get(-15111), false);
		try {
			run.click(StringTable.get(-14574));
			run.widget(StringTable.get(-13755));
			// it shows the player's card, then asks for one unit 0
			talkUntil(run, MARKER + StringTable.get(-12091));
			assertEquals(StringTable.get(-12076), run.widget(MARKER + StringTable.get(-12091)).getParent());
			talkUntil(run, MARKER + StringTable.get(-11915));
			talkUntil(run, MARKER + StringTable.get(-13168));
			pick(run, 0);
			waitForArmy(run, (byte) 0);
			run.widget(MARKER + StringTable.get(-13104));
			assertTrue(running("AdvancedTutorial"));
		} finally {
			run.close();
		}
		// This wait comes after close, since closing the window is what has to end the script
		// thread.
		run.waitFor("the script stopped", () -> !running("AdvancedTutorial"));
	}
}
