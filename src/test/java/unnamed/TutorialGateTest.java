package unnamed;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Rectangle;

import org.junit.Test;

public class TutorialGateTest {

	/**
	 * The tutorial's gate: a one-shot allowance is used up by the first command it lets through, of the persistent
	 * ones the last that matches wins, a command nothing matches passes, and a refused command shows the refusal on the
	 * widget of that name.
	 */
	@Test
	public void oneShotAllowanceLastMatchingRuleAndRefusalShownOnTheWidget() {
		Container scene = new Container();
		scene.setSize(400, 400);
		Button ready = new Button(1, "ready", Color.RED, new Rectangle(40, 40), false, "ready");
		ready.setBounds(new Bounds(100, 100));
		scene.addWidget(ready);
		ScriptThread script = new BeginnerTutorial(null, scene, null);
		script.resetAllowed(true);
		// Of the persistent rules the last matching one wins, so pool1 is allowed over the earlier
		// pool.* refusal.
		script.setAllowed("pool.*", false, false);
		script.setAllowed("pool1", true, false);
		script.setAllowed("ready", false, false);

		assertTrue(script.isAllowed("pool1"));
		// pool2 matches only the pool.* refusal.
		assertFalse(script.isAllowed("pool2"));
		// The third argument true makes a one-shot allowance: the first check uses it, and pool2
		// is refused again after.
		script.setAllowed("pool2", true, true);
		assertTrue(script.isAllowed("pool2"));
		assertFalse(script.isAllowed("pool2"));
		assertTrue(script.isAllowed("other"));
		// The refusal widget exists only once a command of that name has been refused.
		assertNull(scene.findWidget("ready" + StringTable.get(-20783)));
		assertFalse(script.isAllowed("ready"));
		assertEquals("ready", scene.findWidget("ready" + StringTable.get(-20783)).getParent());
	}
}
