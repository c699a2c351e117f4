package unnamed;

import static org.junit.Assert.*;

import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class ArmySetupRulesTest {

	/**
	 * A unit the pool offers once (type 4) is sent once however often it is clicked; a drag over the pool picks
	 * nothing, moves the pool with the mouse and stops where its last unit shows (7 units: 75 * 2 - 55 px); F1 is ready.
	 */
	@Test
	public void aUnitOfferedOnceIsPickedOnceAndADragScrollsWithoutPicking() throws Exception {
		try (GameRun run = new GameRun(false, null, false)) {
			run.click(StringTable.get(-14574));
			String pool = StringTable.get(-10062);
			// The second click must send nothing more.
			for (int i = 0; i < 2; i++)
				run.clickAt(run.centre(pool + 4));
			run.waitFor("unit 4", () -> run.game().getLocalPlayer().items.equals(Arrays.asList((byte) 4)));
			run.clickAt(run.centre(pool + 5));
			run.waitFor("unit 5", () -> run.game().getLocalPlayer().items.size() == 2);
			// Two picks so far, one per type.
			assertEquals(2, Collections.frequency(run.commands(), -2));

			Point from = run.centre(pool + 3);
			run.mouse(MouseEvent.MOUSE_MOVED, from.x, from.y);
			run.mouse(MouseEvent.MOUSE_PRESSED, from.x, from.y);
			for (int dx = 20; dx <= 200; dx += 20)
				run.mouse(MouseEvent.MOUSE_DRAGGED, from.x - dx, from.y);
			run.mouse(MouseEvent.MOUSE_RELEASED, from.x - 200, from.y);
			// 75 * 2 - 55 = 95 px.
			assertEquals(289 - 95, run.centre(StringTable.get(-15093)).x);
			// The drag began on unit 3 but picked nothing.
			assertEquals(2, Collections.frequency(run.commands(), -2));
			// F1 is ready, as the button is
			run.key(KeyEvent.VK_F1, 0);
			// The lobby's ready sent the first -3.
			run.waitFor("ready", () -> Collections.frequency(run.commands(), -3) == 2);
		}
	}
}
