package unnamed;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;

/** The context the host program hands the module: the shared clock and flags, image loading, the player, error logging. */
public abstract class ClientContext {

	public static boolean debug;
	public static boolean paused;
	public static boolean verbose;

	/** The module signals an event (e.g. a board made ready); nothing in the module waits on one. */
	public static void signal(String event) {
	}

	public static long nanoTime() {
		return System.nanoTime();
	}

	/** Sets the graphics to draw at the given opacity (0 transparent, 1 opaque). */
	public static void applyFade(Graphics2D g, float alpha) {
		g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, Math.max(0f, Math.min(1f, alpha))));
	}

	/** Loads an image by key; a missing image gives a blank placeholder of a fixed size. */
	public abstract Sprite loadImage(String key);

	public abstract String getPlayerName();

	public abstract void logError(String message, Throwable error, String detail);

	// The host's side: module registration, the server address, commands delivered to listeners,
	// events, sounds and the host's switches.

	public abstract void register(Class moduleClass);

	public abstract String getSocketName();

	public abstract void addListener(String key, ScriptHandler listener);

	public abstract void removeListener(String key, ScriptHandler listener);

	public abstract void fireEvent(String event);

	/** Loads a sound by key; a missing sound gives a silent clip. */
	public abstract java.applet.AudioClip getClip(String key);

	public abstract boolean isDevMode();

	public abstract boolean hasFeature(String feature);

	public abstract boolean isTracked(String name);

	// The scheduler of the module's timed tasks: each fires once on the Swing thread after its deadline.

	private final java.util.List<TimedTask> tasks = new java.util.ArrayList<TimedTask>();
	private javax.swing.Timer timer;

	public synchronized void schedule(TimedTask task) {
		tasks.add(task);
		if (timer == null) {
			timer = new javax.swing.Timer(10, e -> fireDue());
			timer.start();
		}
	}

	/** Drops the scheduled tasks with the key. */
	public synchronized void cancel(String key) {
		tasks.removeIf(task -> key.equals(task.getKey()));
	}

	private void fireDue() {
		java.util.List<TimedTask> due = new java.util.ArrayList<TimedTask>();
		synchronized (this) {
			for (TimedTask task : tasks) {
				if (task.getDeadline() <= nanoTime()) {
					due.add(task);
				}
			}
			tasks.removeAll(due);
		}
		for (TimedTask task : due) {
			task.fire();
		}
	}
}
