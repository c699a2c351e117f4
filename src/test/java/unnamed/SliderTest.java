/*
 * Checks that a press on a slider's track sets the value from the press position and tells the
 * listener once, while setValue from code tells it nothing.
 */
package unnamed;

import static org.junit.Assert.*;

import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class SliderTest {

	@Test
	public void pressingOnTheTrackSetsTheValueByPositionAndTellsTheListener() {
		Container scene = new Container();
		scene.setSize(400, 100);
		Slider slider = new Slider(1, "pool", null, null, null, null, 200, 20);
		slider.setBounds(new Bounds(110, 50)); // the track spans x 10..210
		scene.addWidget(slider);
		List<Float> seen = new ArrayList<Float>();
		slider.setListener(e -> seen.add(((Slider) e.getSource()).getValue()));

		scene.dispatchEvent(new MouseEvent(scene, MouseEvent.MOUSE_PRESSED, 0, 0, 160, 50, 1, false, MouseEvent.BUTTON1));

		// x 160 lies 150 of the track's 200 px in, three quarters of the way, hence 75.
		assertEquals(75f, slider.getValue(), 0.5f);
		assertEquals(1, seen.size());
		slider.setValue(20f);
		// The count stays 1, so setValue does not notify.
		assertEquals(1, seen.size());
	}
}
