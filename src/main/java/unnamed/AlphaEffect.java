package unnamed;

/** One alpha keyframe: fade to alpha (an unsigned byte, -1 is 255; a hold keeps the current alpha) over duration ms. */
public class AlphaEffect {

	public int duration;
	public int alpha = -1;
	public boolean removeAtEnd;
	boolean hold = true;
	boolean fadeIn;

	public AlphaEffect(int duration) {
		this.duration = duration;
	}

	public AlphaEffect(int duration, boolean removeAtEnd) {
		this(duration);
		this.removeAtEnd = removeAtEnd;
	}

	public AlphaEffect(int duration, int alpha, boolean removeAtEnd) {
		this(duration, removeAtEnd);
		this.alpha = alpha;
		this.hold = false;
	}
}
