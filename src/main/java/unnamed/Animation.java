package unnamed;

/**
 * A wobble added to a keyframe's movement: count half-waves of the given amplitude (a fraction of the
 * distance moved) over period ms, fading out when damped.
 */
public class Animation {

	private final int count;
	private final long period;
	private final float amplitude;
	private final boolean damped;

	public Animation(int count, long period, float amplitude, boolean damped) {
		this.count = count;
		this.period = period;
		this.amplitude = amplitude;
		this.damped = damped;
	}

	/** The offset to add to the keyframe's progress (0..1) after elapsed ms. */
	public float offset(long elapsed) {
		if (period <= 0 || elapsed < 0 || elapsed >= period)
			return 0f;
		double s = elapsed / (double) period;
		double wave = Math.sin(Math.PI * count * s) * amplitude;
		return (float) (damped ? wave * (1 - s) : wave);
	}
}
