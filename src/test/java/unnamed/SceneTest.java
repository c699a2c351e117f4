package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class SceneTest {

	private final List<ActionEvent> events = new ArrayList<ActionEvent>();

	private Container scene() {
		Container scene = new Container();
		scene.setSize(200, 200);
		scene.setListener(events::add);
		return scene;
	}

	private static Button button(int depth, String name, String command) {
		Button b = new Button(depth, name, Color.RED, new Rectangle(40, 40), false, command);
		b.setBounds(new Bounds(100, 100));
		return b;
	}

	private static void click(Container scene, int x, int y) {
		for (int id : new int[] { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED })
			scene.dispatchEvent(new MouseEvent(scene, id, 0, 0, x, y, 1, false, MouseEvent.BUTTON1));
	}

	@Test
	public void clickSendsTheWidgetsCommandToTheListener() {
		Container scene = scene();
		Button b = button(10, "b", "go");
		scene.addWidget(b);
		click(scene, 105, 95);
		assertEquals(1, events.size());
		assertEquals("go", events.get(0).getActionCommand());
		assertEquals(b, events.get(0).getSource());
		click(scene, 10, 10);
		assertEquals(1, events.size());
	}

	@Test
	public void theDeepestWidgetUnderTheMouseGetsTheClick() {
		Container scene = scene();
		scene.addWidget(button(20, "top", "top"));
		scene.addWidget(button(10, "below", "below"));
		click(scene, 100, 100);
		assertEquals("top", events.get(0).getActionCommand());
		scene.removeWidget("top");
		click(scene, 100, 100);
		assertEquals("below", events.get(1).getActionCommand());
	}

	@Test
	public void aKeyframeMovesTheWidgetOverItsDuration() {
		Container scene = scene();
		Button b = button(10, "b", null);
		b.setBounds(new Bounds(1000, 200, 0));
		scene.addWidget(b);
		scene.update(5000);
		scene.update(5500);
		assertEquals(150, b.getPlacement().x);
		assertEquals(50, b.getPlacement().y);
		scene.update(6000);
		assertEquals(200, b.getPlacement().x);
		assertEquals(0, b.getPlacement().y);
		assertEquals(false, b.isBusy());
		assertNull(b.getValue());
	}
}
