/*
 * Pressing or dragging turns the pointer's local x into a value and tells the listener, while
 * paint reads the same value back to place the knob. The dragging flag links the two: handleMouse
 * sets it on press or drag and clears it on release, and paint uses it to pick the pressed skin.
 */
package unnamed;

import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.image.ImageObserver;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A horizontal track of w x h (three 3-slice skins: normal, hovered, pressed) with a knob. Pressing or dragging
 * on it moves the knob and sets the value (0..100), then tells the listener; setValue does not.
 */
public class Slider extends Widget {

	private final Sprite[] normal;
	private final Sprite[] hover;
	private final Sprite[] pressed;
	private final Sprite knob;
	private final int width;
	private final int height;
	private float value;
	private boolean dragging;
	private ChangeListener listener;

	public Slider(int depth, String name, Sprite[] normal, Sprite[] hover, Sprite[] pressed, Sprite knob, int width, int height) {
		super(depth, name);
		this.normal = normal;
		this.hover = hover;
		this.pressed = pressed;
		this.knob = knob;
		this.width = width;
		this.height = height;
	}

	/** The value, 0..100. */
	public Float getValue() {
		return value;
	}

	public void setValue(float value) {
		this.value = Math.max(0f, Math.min(100f, value));
		if (getContainer() != null)
			getContainer().requestRepaint();
	}

	public void setListener(ChangeListener listener) {
		this.listener = listener;
	}

	public void handleMouse(MouseEvent e) {
		if (e.getID() == MouseEvent.MOUSE_RELEASED) {
			dragging = false;
			return;
		}
		if (e.getID() != MouseEvent.MOUSE_PRESSED && e.getID() != MouseEvent.MOUSE_DRAGGED)
			return;
		dragging = true;
		Point2D p = toLocal(e.getX(), e.getY());
		// The knob's width is taken off the track so that 0 puts the knob's left edge at 0 and 100
		// puts its right edge at the track's end. A null observer asks for the size without a
		// callback.
		int kw = knobWidth(null);
		// Kept at least 1 so a knob as wide as the track cannot cause a division by zero.
		float range = Math.max(width - kw, 1);
		// For example, with a track 200 wide and a knob 20 wide the range is 180, so a pointer at
		// x 100 gives (100 - 10) * 100 / 180 = 50. Points past either end are clamped by setValue
		// to 0 or 100.
		setValue((float) (p.getX() - kw / 2.0) * 100f / range);
		if (listener != null)
			listener.stateChanged(new ChangeEvent(this));
	}

	protected void paint(RenderContext ctx) {
		ImageObserver obs = ctx.getObserver();
		// The pressed skin wins over the hovered one while a drag is in progress.
		ProgressBar.drawSlices(ctx.getGraphics(), dragging ? pressed : isHovered(ctx) ? hover : normal, width, height, false, obs);
		if (knob != null) {
			int kw = knobWidth(obs);
			// This is the inverse of the mapping in handleMouse, so the knob stays under the
			// pointer.
			int x = Math.round((width - kw) * value / 100f);
			knob.draw(ctx.getGraphics(), x, (height - Math.max(knob.getHeight(obs), 0)) / 2, obs);
		}
	}

	private int knobWidth(ImageObserver obs) {
		// A size of -1 (no image, or one not loaded yet) counts as 0.
		return knob == null ? 0 : Math.max(knob.getWidth(obs), 0);
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
}
