/*
 * Draws a box widget: the chosen skin stretched to the box, a one-pixel border, and text outlined
 * by offset copies in the outline colour, with each part switchable. Skins are resolved once, in
 * the constructor, through the static loader, so setContext must be called before boxes are built
 * or they get no images. The box is as wide as the text plus 20 pixels of padding, but never
 * narrower than the minimum width.
 */
package unnamed;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.util.Set;

/**
 * A skinned box (button, label or bar): the skin image stretched to the box, the hover skin while hovered,
 * a centred text, and a click command. The box is height high and at least width wide.
 */
public class LabelBox extends Widget {

	/**
	 * Shared by every box. While it is null, load returns null and boxes draw without a skin.
	 */
	private static ClientContext context;

	private final Sprite skin;
	private final Sprite hoverSkin;
	private final int boxHeight;
	private final int minWidth;
	private String text;
	private final int size;
	private final Color color;
	private final Color outlineColor;
	private boolean bordered = true;
	private boolean filled = true;
	private boolean hoverable = true;
	private boolean textVisible = true;
	private int textStyle;
	private int textAlign = 1;

	/** Sets the loader the skins come from. */
	public static void setContext(ClientContext loader) {
		context = loader;
	}

	public LabelBox(int depth, String name, String skin, String hoverSkin, int height, int width, String text, int size, Color color, Color outlineColor, String command) {
		super(depth, name);
		this.skin = load(skin);
		this.hoverSkin = load(hoverSkin);
		this.boxHeight = height;
		this.minWidth = width;
		// Null text is stored as "", so getWidth and paint never see null.
		this.text = text == null ? "" : text;
		this.size = size;
		this.color = color;
		this.outlineColor = outlineColor;
		this.command = command;
	}

	public LabelBox(int depth, String name, String skin, String hoverSkin, int height, int width, String text, int size, Color color, Color outlineColor, String command, boolean bordered) {
		this(depth, name, skin, hoverSkin, height, width, text, size, color, outlineColor, command);
		this.bordered = bordered;
	}

	private static Sprite load(String key) {
		// A null key or a missing loader gives a null sprite, and paint then skips the fill.
		return key == null || context == null ? null : context.loadImage(key);
	}

	public void setText(String text) {
		this.text = text == null ? "" : text;
	}

	public void setBordered(boolean bordered) {
		this.bordered = bordered;
	}

	public void setFilled(boolean filled) {
		this.filled = filled;
	}

	public void setHoverable(boolean hoverable) {
		this.hoverable = hoverable;
	}

	public void setTextVisible(boolean textVisible) {
		this.textVisible = textVisible;
	}

	/** 1 bold, 0 plain. */
	public void setTextStyle(int textStyle) {
		this.textStyle = textStyle;
	}

	/** 0 left, 1 centre, 2 right. */
	public void setTextAlign(int textAlign) {
		this.textAlign = textAlign;
	}

	private Font font() {
		return ColorUtil.getFont(textStyle == 1, false, size);
	}

	public int getWidth() {
		// For example, with minWidth 80, text 100 pixels wide gives 120 and text 40 pixels wide
		// gives 80. When the text is hidden the width is minWidth.
		return Math.max(minWidth, textVisible ? ColorUtil.metrics(font()).stringWidth(text) + 20 : 0);
	}

	public int getHeight() {
		return boxHeight;
	}

	protected void paint(RenderContext ctx) {
		Graphics2D g = ctx.getGraphics();
		int w = getWidth(), h = getHeight();
		// The hover skin is used only if hovering is allowed, the box is enabled, the hover skin
		// loaded, and the pointer is over the box.
		Sprite s = hoverable && isEnabled() && hoverSkin != null && isHovered(ctx) ? hoverSkin : skin;
		if (filled && s != null)
			g.drawImage(s.getImage(), 0, 0, w, h, ctx.getObserver(s));
		if (bordered) {
			g.setColor(outlineColor != null ? outlineColor : Color.BLACK);
			// Using w - 1 and h - 1 keeps the border inside the box, because drawRect covers one
			// extra pixel on the right and bottom.
			g.drawRect(0, 0, w - 1, h - 1);
		}
		if (!textVisible || text.isEmpty())
			return;
		g.setFont(font());
		FontMetrics fm = g.getFontMetrics();
		int tw = fm.stringWidth(text);
		// For example, with w 120 and tw 60: left gives 10, right gives 50, and centre gives 30.
		// Any align value other than 0 or 2 centres the text.
		int x = textAlign == 0 ? 10 : textAlign == 2 ? w - 10 - tw : (w - tw) / 2;
		// Centres the font's line height vertically and offsets by the ascent to get the baseline.
		// For example, h 30, height 16 and ascent 12 give y = 7 + 12 = 19.
		int y = (h - fm.getHeight()) / 2 + fm.getAscent();
		if (outlineColor != null) {
			g.setColor(outlineColor);
			// The 3 x 3 offsets draw the outline around the text. The centre copy is covered by
			// the main draw below.
			for (int dx = -1; dx <= 1; dx++)
				for (int dy = -1; dy <= 1; dy++)
					g.drawString(text, x + dx, y + dy);
		}
		// A disabled box draws its text in a darker shade of the colour.
		g.setColor(isEnabled() ? color : color.darker());
		g.drawString(text, x, y);
	}

	public void addImages(Set set) {
		addImage(set, skin, hoverSkin);
	}
}
