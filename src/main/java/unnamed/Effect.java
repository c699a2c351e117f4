package unnamed;

/** A position keyframe eased in and out: easeIn/easeOut are the fractions of the duration spent speeding up and slowing down. */
public class Effect extends Bounds {

	public float easeIn;
	public float easeOut;

	public Effect(int duration, int x, int y, float easeIn, float easeOut) {
		super(duration, x, y);
		this.easeIn = easeIn;
		this.easeOut = easeOut;
	}

	public Effect(int duration, int x, int y, float easeIn, float easeOut, float scale, float rotation, int alpha, boolean removeAtEnd) {
		super(duration, x, y, scale, rotation, alpha, removeAtEnd);
		this.easeIn = easeIn;
		this.easeOut = easeOut;
	}

	/** Eased progress for linear progress t in [0,1] (constant acceleration, cruise, constant deceleration). */
	float ease(float t) {
		// Negative fractions count as 0. With no easing, or with fractions that add up to more
		// than the whole duration, progress stays linear.
		float a = Math.max(0f, easeIn), b = Math.max(0f, easeOut);
		if (a + b <= 0f || a + b > 1f)
			return t;
		// Cruise speed chosen so the curve ends exactly at 1. For example, a = b = 0.25 gives v =
		// 1 / 0.75 ≈ 1.33.
		float v = 1f / (1f - (a + b) / 2f);
		if (t < a)
			return v * t * t / (2f * a);
		if (t <= 1f - b)
			return v * (a / 2f + (t - a));
		float r = 1f - t;
		return 1f - v * r * r / (2f * b);
	}
}
