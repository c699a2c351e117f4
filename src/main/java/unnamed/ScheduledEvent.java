package unnamed;

/** A task that runs the given action once the delay (ms) has passed. */
public class ScheduledEvent extends TimedTask {
	private final Runnable action;

	public ScheduledEvent(long delay, Runnable action) {
		// The delay is in ms and the deadline is in ns. For example, 250 ms adds 250,000,000. A
		// null key means no key to cancel by.
		super(ClientContext.nanoTime() + delay * 1000000L, null);
		this.action = action;
	}

	public void fire() {
		action.run();
	}
}
