package unnamed;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import org.junit.Test;

public class HitAreaTest {

	/**
	 * A clip only cuts a widget (a tutorial hint's 2000 px paint area takes no clicks beside it, a shrunk bar is hit
	 * only where it shows), and a widget placed under a parent that is not in the scene (the slot group of a player of
	 * another team) is not hit.
	 */
	@Test
	public void aClipCutsTheHitAreaButNeverWidensItAndAnOrphanIsNotHit() {
		Container scene = new Container();
		scene.setSize(400, 400);
		Button wide = new Button(2, "wide", Color.RED, new Rectangle(40, 40), false, "wide");
		// The clip reaches 1000 px each way around the widget at (100, 100), far beyond its 40 px
		// size, yet only the button takes clicks.
		wide.setBounds(new Bounds(100, 100, new Rectangle(-1000, -1000, 2000, 2000)));
		scene.addWidget(wide);
		Button bar = new Button(1, "bar", Color.RED, new Rectangle(100, 20), false, "bar");
		// The clip covers x from -50 to -25 of the 100 px bar at x 300, so clicks hit only from
		// 250 to 275: (260, 100) hits and (300, 100) does not.
		bar.setBounds(new Bounds(300, 100, new Rectangle(-50, -10, 25, 20)));
		scene.addWidget(bar);
		// The group is placed under a parent that no widget in this scene has.
		scene.addChildGroup("slots", "player of another team");
		Button slot = new Button(1, "slot", Color.RED, new Rectangle(40, 40), false, "slot");
		slot.setParent("slots");
		slot.setBounds(new Bounds(200, 300));
		scene.addWidget(slot);
		// painting places the widgets
		scene.paint(new BufferedImage(400, 400, BufferedImage.TYPE_INT_ARGB).createGraphics());

		assertEquals(wide, scene.findWidgetsAt(110, 110).get(0));
		// (200, 150) lies inside the wide clip but outside the 40 px button.
		assertTrue(scene.findWidgetsAt(200, 150).isEmpty());
		assertTrue(scene.findWidgetsAt(300, 100).isEmpty());
		assertEquals(bar, scene.findWidgetsAt(260, 100).get(0));
		assertTrue(scene.findWidgetsAt(200, 300).isEmpty());
	}
}
