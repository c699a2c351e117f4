package unnamed;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;

/**
 * A panel of w x h showing its formatted text, wrapped to the panel from its middle down. The title is the panel's
 * category, which the scene's hit test filters on.
 */
public class Tooltip extends Widget {

	private final int width;
	private final int height;
	private final TextUtil format;

	public Tooltip(int depth, String name, int width, int height, TextUtil format) {
		super(depth, name);
		this.width = width;
		this.height = height;
		this.format = format;
	}

	public void setTitle(String title) {
		// Stored as the command, so getValue returns the title.
		this.command = title;
	}

	protected void paint(RenderContext ctx) {
		Graphics2D g = ctx.getGraphics();
		g.setFont(ColorUtil.getFont(false, false, 12));
		FontMetrics fm = g.getFontMetrics();
		// The first line's middle sits at the panel's middle; further lines go down from there.
		int y = height / 2 - fm.getHeight() / 2 + fm.getAscent();
		// Shows the format applied to an empty text, so only its prefix and suffix. A 10 px margin
		// on each side gives width - 20.
		for (String line : ScrollPane.wrap(format.apply(""), fm, width - 20)) {
			TextRenderer.drawLine(g, ctx.getAlpha(), line, 10, y, 1, Color.WHITE, Color.BLACK);
			y += fm.getHeight();
		}
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
}
