package unnamed;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;

/** Draws text with a halo (an outline of haloPx pixels) around it. */
public class TextRenderer {

	/**
	 * Draws the text (lines split at '\n') centred on x, the block's middle at y, and returns the block's bounds.
	 * A hovered text is underlined.
	 */
	public static Rectangle drawText(Graphics2D g, float alpha, String text, int x, int y, int haloPx, int size, boolean bold, boolean hover,
			Color fg, Color outline) {
		g.setFont(ColorUtil.getFont(bold, false, size));
		FontMetrics fm = g.getFontMetrics();
		String[] lines = text.split("\n", -1);
		int width = 0;
		for (String line : lines)
			width = Math.max(width, fm.stringWidth(line));
		int height = fm.getHeight() * lines.length;
		// The block is centred vertically. For example, 3 lines of 15 px at y 100 start at top 100
		// - 22 = 78.
		int top = y - height / 2;
		for (int i = 0; i < lines.length; i++) {
			// Each line is centred on x by itself.
			int lx = x - fm.stringWidth(lines[i]) / 2;
			int base = top + i * fm.getHeight() + fm.getAscent();
			drawLine(g, alpha, lines[i], lx, base, haloPx, fg, outline);
			if (hover)
				g.drawLine(lx, base + 1, lx + fm.stringWidth(lines[i]), base + 1);
		}
		return new Rectangle(x - width / 2, top, width, height);
	}

	/** Draws one line at the baseline (x, y): the halo, then the text; the composite is restored after. */
	static void drawLine(Graphics2D g, float alpha, String text, int x, int y, int haloPx, Color fg, Color outline) {
		Composite saved = g.getComposite();
		if (outline != null && haloPx > 0) {
			g.setColor(outline);
			// Cubing makes the halo fade faster than the text: at alpha 0.5 the halo gets 0.125.
			float alphaCubed = alpha * alpha * alpha;
			for (int dx = -haloPx; dx <= haloPx; dx++)
				for (int dy = -haloPx; dy <= haloPx; dy++) {
					if (dx == 0 && dy == 0)
						continue;
					// Corners are fainter than sides. With haloPx 1 and alpha 1, sides get 1 / 1.5
					// = 0.67 and corners 1 / 2.5 = 0.4.
					g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, Math.min(1f, alphaCubed / (1.5f + Math.abs(dx * dy)))));
					g.drawString(text, x + dx, y + dy);
				}
		}
		// Clamped because AlphaComposite.getInstance throws outside 0..1.
		g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, Math.max(0f, Math.min(1f, alpha))));
		g.setColor(fg);
		g.drawString(text, x, y);
		// Restored so the caller's composite survives the halo and text passes.
		g.setComposite(saved);
	}
}
