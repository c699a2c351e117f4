package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class SceneTest {

	private final List<ActionEvent> events = new ArrayList<ActionEvent>();

	/**
	 * Every fired command is collected in events. A click that fires nothing shows only as an
	 * unchanged count.
	 */
	private Container scene() {
		Container scene = new Container();
		scene.setSize(200, 200);
		scene.setListener(events::add);
		return scene;
	}

	/**
	 * Every button starts at (100, 100), so buttons added together overlap and their depth decides
	 * which takes the click.
	 */
	private static Button button(int depth, String name, String command) {
		Button b = new Button(depth, name, Color.RED, new Rectangle(40, 40), false, command);
		b.setBounds(new Bounds(100, 100));
		return b;
	}

	private static ImageWidget picture(String name, Bounds bounds) {
		ImageWidget w = new ImageWidget(20, name, new Sprite(new BufferedImage(40, 40, BufferedImage.TYPE_INT_ARGB)), null, null, null);
		w.setBounds(bounds);
		return w;
	}

	private static void click(Container scene, int x, int y) {
		// A command fires only when the press and the release land on the same widget.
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
		// A click away from the button fires nothing, so the count stays at 1.
		click(scene, 10, 10);
		assertEquals(1, events.size());
	}

	@Test
	public void theDeepestWidgetUnderTheMouseGetsTheClick() {
		Container scene = scene();
		// This button is added first but has the greater depth, so the order of adding does not
		// decide.
		scene.addWidget(button(20, "top", "top"));
		scene.addWidget(button(10, "below", "below"));
		click(scene, 100, 100);
		assertEquals("top", events.get(0).getActionCommand());
		// Removing by name uncovers the button below.
		scene.removeWidget("top");
		click(scene, 100, 100);
		assertEquals("below", events.get(1).getActionCommand());
	}

	/**
	 * A picture without a command lying on a button lets the click through to it, unless it has a hit area of its own
	 * (a clip, as the board's bar); a button without a command takes the click and fires nothing; a press on one
	 * button that ends on another fires nothing.
	 */
	@Test
	public void aPictureWithoutACommandLetsTheClickThroughUnlessItHasAHitArea() {
		Container scene = scene();
		scene.addWidget(button(10, "icon", "icon"));
		// The frame has no command and no hit area, so the click passes through to the icon.
		scene.addWidget(picture("frame", new Bounds(100, 100)));
		click(scene, 100, 100);
		assertEquals("icon", events.get(0).getActionCommand());
		scene.addWidget(picture("bar", new Bounds(100, 100, new Rectangle(-20, -20, 40, 10))));
		// The hit area (-20, -20, 40, 10) is taken from the bar's position: x 80..120, y 80..90.
		// So (100, 85) is swallowed, and (100, 100) reaches the icon as the second event.
		click(scene, 100, 85);
		click(scene, 100, 100);
		assertEquals(2, events.size());
		// At depth 30 the shade lies over everything; its null command takes the click and fires
		// nothing.
		scene.addWidget(button(30, "shade", null));
		click(scene, 100, 100);
		assertEquals(2, events.size());
		scene.removeWidget("shade");
		Button other = button(10, "other", "other");
		other.setBounds(new Bounds(160, 100));
		scene.addWidget(other);
		// The press is on the icon at x 100 and the release on other at x 160; two widgets means
		// no event.
		scene.dispatchEvent(new MouseEvent(scene, MouseEvent.MOUSE_PRESSED, 0, 0, 100, 100, 1, false, MouseEvent.BUTTON1));
		scene.dispatchEvent(new MouseEvent(scene, MouseEvent.MOUSE_RELEASED, 0, 0, 160, 100, 1, false, MouseEvent.BUTTON1));
		assertEquals(2, events.size());
	}

	/**
	 * Position and alpha keyframes move one alpha: a widget placed at 0 fades in by an alpha keyframe, one faded out
	 * shows again when a keyframe places it at full alpha, and a move that asks for the alpha it began with leaves a
	 * fade alone.
	 */
	@Test
	public void bothKindsOfKeyframeMoveTheOneAlpha() {
		Container scene = scene();
		Button b = button(10, "b", null);
		b.setBounds(new Bounds(0, 100, 100, 1f, 0f, 0, false));
		b.addEffect(new AlphaEffect(100, 255, false));
		scene.addWidget(b);
		// This first update starts the effect; 100 later, at 1100, the alpha must have reached
		// full.
		scene.update(1000);
		assertEquals(0f, b.alphaFactor(), 0f);
		scene.update(1100);
		assertEquals(1f, b.alphaFactor(), 0f);
		// This effect drops the alpha to 0 at once, so the keyframe below must bring it back to
		// full.
		b.addEffect(new AlphaEffect(0, 0, false));
		scene.update(1200);
		b.setBounds(new Bounds(120, 100));
		scene.update(1300);
		assertEquals(1f, b.alphaFactor(), 0f);
		b.setBounds(new Bounds(1000, 200, 100));
		// The move started at full alpha and asks for it again, so it must not undo this fade to
		// 0, which is over by 2000.
		b.addEffect(new AlphaEffect(100, 0, false));
		scene.update(1400);
		scene.update(1500);
		scene.update(2000);
		assertEquals(0f, b.alphaFactor(), 0f);
	}

	@Test
	public void aKeyframeMovesTheWidgetOverItsDuration() {
		Container scene = scene();
		Button b = button(10, "b", null);
		b.setBounds(new Bounds(1000, 200, 0));
		scene.addWidget(b);
		// This first update starts the move. At 5500, half of 1000, the widget is halfway from
		// (100, 100) to (200, 0), at (150, 50).
		scene.update(5000);
		scene.update(5500);
		assertEquals(150, b.getPlacement().x);
		assertEquals(50, b.getPlacement().y);
		scene.update(6000);
		assertEquals(200, b.getPlacement().x);
		assertEquals(0, b.getPlacement().y);
		// Once the duration is over the widget is no longer busy.
		assertEquals(false, b.isBusy());
		assertNull(b.getValue());
	}
}
