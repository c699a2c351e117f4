/*
 * Each paint works out the remaining whole seconds from the wall-clock time since construction,
 * never going below end. The text changes only when that number changes, and the widget keeps
 * asking for frames until end is reached.
 */
package unnamed;

import java.awt.Color;

/** A text counting the seconds down from seconds to end, one a second from when it is made. */
public class TimerBox extends TextBox {

	private final int seconds;
	private final int end;
	private final long start = System.currentTimeMillis();

	public TimerBox(int depth, int seconds, int end, int size, int style, Color color) {
		this(null, depth, seconds, end, size, style, color, null, -1);
	}

	public TimerBox(String name, int depth, int seconds, int end, int size, int style, Color color, Color outlineColor, int wrapWidth) {
		super(name, depth, String.valueOf(seconds), size, style, color, outlineColor, wrapWidth);
		this.seconds = seconds;
		this.end = end;
	}

	protected void paint(RenderContext ctx) {
		// For example, with seconds 10, end 0 and 3.7 s elapsed, the division truncates to 3, so 7
		// is shown.
		int left = Math.max(end, seconds - (int) ((System.currentTimeMillis() - start) / 1000L));
		String text = String.valueOf(left);
		// setText re-wraps and re-measures the box, so it is skipped when the number has not
		// changed.
		if (!text.equals(getText()))
			setText(text);
		// Once end is shown, no more frames are requested and the timer stops updating itself.
		if (left > end)
			ctx.requestRepaint();
		super.paint(ctx);
	}
}
