package unnamed;

import java.awt.Graphics2D;
import java.awt.image.ImageObserver;

/** A bar of w x h drawn from three images: a cap, a stretched middle and a cap (left to right, or top to bottom). */
public class ProgressBar extends Widget {

	private final Sprite[] parts;
	private final int width;
	private final int height;
	private final boolean vertical;

	public ProgressBar(int depth, String name, Sprite[] parts, int width, int height) {
		this(depth, name, parts, width, height, false);
	}

	public ProgressBar(int depth, String name, Sprite[] parts, int width, int height, boolean vertical) {
		super(depth, name);
		this.parts = parts;
		this.width = width;
		this.height = height;
		this.vertical = vertical;
	}

	protected void paint(RenderContext ctx) {
		// The bar keeps the size given at construction, whatever the image sizes are.
		drawSlices(ctx.getGraphics(), parts, width, height, vertical, ctx.getObserver());
	}

	/** Draws the three images over w x h: the caps at their own length, the middle stretched between them. */
	static void drawSlices(Graphics2D g, Sprite[] parts, int w, int h, boolean vertical, ImageObserver obs) {
		// Draws nothing unless all three images are present.
		if (parts == null || parts.length < 3 || parts[0] == null || parts[1] == null || parts[2] == null)
			return;
		if (vertical) {
			// Caps keep their own length. A negative size, reported while the size is still
			// unknown, counts as 0.
			int first = Math.max(parts[0].getHeight(obs), 0), last = Math.max(parts[2].getHeight(obs), 0);
			g.drawImage(parts[0].getImage(), 0, 0, w, first, obs);
			// The middle fills the rest, never less than 0. For example, h = 100 with caps of 8
			// gives 84 starting at 8. Caps longer than the bar overlap.
			g.drawImage(parts[1].getImage(), 0, first, w, Math.max(h - first - last, 0), obs);
			g.drawImage(parts[2].getImage(), 0, h - last, w, last, obs);
		} else {
			int first = Math.max(parts[0].getWidth(obs), 0), last = Math.max(parts[2].getWidth(obs), 0);
			g.drawImage(parts[0].getImage(), 0, 0, first, h, obs);
			g.drawImage(parts[1].getImage(), first, 0, Math.max(w - first - last, 0), h, obs);
			// The last cap is aligned to the far end.
			g.drawImage(parts[2].getImage(), w - last, 0, last, h, obs);
		}
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
}
