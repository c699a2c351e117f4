package unnamed;

/** A one-shot task the scheduler fires once its deadline (on the ClientContext.nanoTime() scale) has passed; cancelled by key. */
public abstract class TimedTask {

	/**
	 * Nanoseconds on the ClientContext.nanoTime() scale, not ms. A null key cannot be cancelled by
	 * key.
	 */
	private final long deadline;
	private final String key;

	public TimedTask(long deadline, String key) {
		this.deadline = deadline;
		this.key = key;
	}

	public long getDeadline() {
		return deadline;
	}

	public String getKey() {
		return key;
	}

	public abstract void fire();
}
