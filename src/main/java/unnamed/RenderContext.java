package unnamed;

import java.awt.AlphaComposite;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.image.ImageObserver;

/** What a widget's paint hook is handed: the graphics (origin at the widget's top-left), its alpha, the mouse. */
public class RenderContext {

	private final Container host;
	private Graphics2D graphics;
	private float alpha = 1f;
	private Widget widget;

	RenderContext(Container host) {
		this.host = host;
	}

	/**
	 * Called before each widget's paint. One context is reused for all widgets, so the widget,
	 * graphics and alpha always belong to the widget being painted now.
	 */
	void begin(Widget widget, Graphics2D graphics, float alpha) {
		this.widget = widget;
		this.graphics = graphics;
		this.alpha = alpha;
		applyAlpha();
	}

	public Graphics2D getGraphics() {
		return graphics;
	}

	/** The observer that repaints the scene when the sprite's image finishes loading. */
	public ImageObserver getObserver(Sprite sprite) {
		return host;
	}

	public ImageObserver getObserver() {
		return host;
	}

	/** The widget's effective alpha, 0..1. */
	public float getAlpha() {
		return alpha;
	}

	public void setAlpha(float alpha) {
		// Clamped to 0..1 because AlphaComposite.getInstance throws for an alpha outside that
		// range.
		this.alpha = Math.max(0f, Math.min(1f, alpha));
		applyAlpha();
	}

	public void applyAlpha() {
		graphics.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
	}

	/** Asks for another frame soon (self-animating widgets call this on each paint). */
	public void requestRepaint() {
		host.requestRepaint();
	}

	public void setCursor(Cursor cursor) {
		// Before the first begin there is no widget, and the cursor is dropped.
		if (widget != null)
			widget.setCursor(cursor);
	}

	public int getMouseX() {
		return host.mouseX;
	}

	public int getMouseY() {
		return host.mouseY;
	}
}
