package unnamed;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.List;

/** A text label: bold (style 1) or plain, with an optional outline, wrapped at wrapWidth pixels when that is positive. */
public class TextBox extends Widget {

	private String text;
	private final Font font;
	private Color color;
	private Color outlineColor;
	private int outline;
	private int alignment;
	private final int wrapWidth;
	private List<String> lines;
	private int width;
	private int height;

	public TextBox(int depth, String text, int size, int style, Color color) {
		this(null, depth, text, size, style, color, null, -1);
	}

	public TextBox(int depth, String text, int size, int style, Color color, Color outlineColor) {
		this(null, depth, text, size, style, color, outlineColor, -1);
	}

	public TextBox(String name, int depth, String text, int size, int style, Color color, Color outlineColor, int wrapWidth) {
		super(depth, name);
		// Only style 1 is bold; every other style is plain.
		this.font = ColorUtil.getFont(style == 1, false, size);
		this.color = color;
		this.outlineColor = outlineColor;
		// An outline colour implies a 1 px outline. Without one there is no outline margin.
		this.outline = outlineColor != null ? 1 : 0;
		this.wrapWidth = wrapWidth;
		setText(text);
	}

	public void setText(String text) {
		// Null becomes empty, which still makes one empty line one line high.
		this.text = text == null ? "" : text;
		FontMetrics fm = ColorUtil.metrics(font);
		lines = new ArrayList<String>();
		// Limit -1 keeps trailing empty lines, so a text ending in '\n' is one line taller.
		for (String para : this.text.split("\n", -1)) {
			if (wrapWidth <= 0)
				lines.add(para);
			else
				wrapWords(para, fm, wrapWidth, lines);
		}
		width = 0;
		for (String l : lines)
			width = Math.max(width, fm.stringWidth(l));
		// The outline adds its thickness on each side. For example, a 40 px line with outline 1 is
		// 42 wide.
		width += 2 * outline;
		// For example, 2 lines of a 15 px font with outline 1 give 2 * 15 + 2 = 32.
		height = lines.size() * fm.getHeight() + 2 * outline;
	}

	/** Adds a paragraph's words to lines, starting a new line where the next word would pass wrapWidth. */
	static void wrapWords(String para, FontMetrics fm, int wrapWidth, List<String> lines) {
		String line = "";
		// Words are never split: a word wider than wrapWidth gets a line of its own. Double spaces
		// give empty words, which keep the extra spaces.
		for (String word : para.split(" ")) {
			String next = line.isEmpty() ? word : line + " " + word;
			// The first word of a line is always taken, even when it alone is too wide.
			if (!line.isEmpty() && fm.stringWidth(next) > wrapWidth) {
				lines.add(line);
				line = word;
			} else
				line = next;
		}
		lines.add(line);
	}

	public String getText() {
		return text;
	}

	/** A heading is a bold (style 1) box, like the column titles of UnitPanels. */
	public boolean isHeading() {
		return font.isBold();
	}

	/** The outline's thickness in pixels (0: none). */
	public void setOutline(int outline) {
		this.outline = outline;
		// Re-measures, because width and height include the outline.
		setText(text);
	}

	public void setOutlineColor(Color outlineColor) {
		// Does not change the thickness. A box made without an outline colour also needs
		// setOutline to show one.
		this.outlineColor = outlineColor;
	}

	/** 0 left, 1 centre, 2 right (of the lines within the box). */
	public void setAlignment(int alignment) {
		this.alignment = alignment;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	protected void paint(RenderContext ctx) {
		Graphics2D g = ctx.getGraphics();
		g.setFont(font);
		FontMetrics fm = g.getFontMetrics();
		int y = outline + fm.getAscent();
		for (String line : lines) {
			int lw = fm.stringWidth(line);
			// Centring uses the whole width, outline margins included.
			int x = alignment == 1 ? (width - lw) / 2 : alignment == 2 ? width - outline - lw : outline;
			if (outline > 0 && outlineColor != null) {
				g.setColor(outlineColor);
				// Draws at every offset of the (2 * outline + 1) square except the centre. For
				// example, outline 1 means 8 draws.
				for (int dx = -outline; dx <= outline; dx++)
					for (int dy = -outline; dy <= outline; dy++)
						if (dx != 0 || dy != 0)
							g.drawString(line, x + dx, y + dy);
			}
			g.setColor(color);
			g.drawString(line, x, y);
			y += fm.getHeight();
		}
	}
}
