package unnamed;

import java.awt.Shape;

/**
 * One position keyframe of a widget: duration in ms (0 jumps), centre (x,y) relative to the parent's centre,
 * scale, rotation in turns, alpha (an unsigned byte: -1 is 255), remove-at-end and a clip (also the hit area).
 */
public class Bounds {

	public int duration;
	public int x;
	public int y;
	public float scale = 1f;
	public float rotation;
	public int alpha = 255;
	public boolean removeAtEnd;
	public Shape clip;
	ClickHandler callback;
	Animation animation;

	public Bounds(int x, int y) {
		this(0, x, y);
	}

	public Bounds(int duration, int x, int y) {
		this.duration = duration;
		this.x = x;
		this.y = y;
	}

	public Bounds(int x, int y, Shape clip) {
		this(0, x, y, clip);
	}

	public Bounds(int duration, int x, int y, int alpha) {
		this(duration, x, y);
		this.alpha = alpha & 0xFF;
	}

	public Bounds(int duration, int x, int y, Shape clip) {
		this(duration, x, y);
		this.clip = clip;
	}

	public Bounds(int duration, int x, int y, int alpha, boolean removeAtEnd) {
		this(duration, x, y, alpha);
		this.removeAtEnd = removeAtEnd;
	}

	public Bounds(int duration, int x, int y, float scale, float rotation, int alpha, boolean removeAtEnd) {
		this(duration, x, y, alpha, removeAtEnd);
		this.scale = scale;
		this.rotation = rotation;
	}

	public Bounds(int duration, int x, int y, float scale, float rotation, int alpha, boolean removeAtEnd, Shape clip) {
		this(duration, x, y, scale, rotation, alpha, removeAtEnd);
		this.clip = clip;
	}

	/** Runs the handler when the widget reaches this keyframe. */
	public Bounds setCallback(ClickHandler callback) {
		this.callback = callback;
		return this;
	}

	public void setAnimation(Animation animation) {
		this.animation = animation;
	}

	/** A copy of this keyframe with another duration and clip. */
	public Bounds withBounds(int duration, Shape clip) {
		Bounds b = new Bounds(duration, x, y, scale, rotation, alpha, removeAtEnd, clip);
		b.callback = callback;
		b.animation = animation;
		return b;
	}
}
