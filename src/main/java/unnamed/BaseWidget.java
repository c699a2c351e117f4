package unnamed;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.geom.RoundRectangle2D;
import java.util.ArrayList;
import java.util.List;

/**
 * A speech bubble or tooltip: a rounded box of wrapped text, paged when long, with a pointer on one side
 * (0 bottom, 1 left, 2 top, 3 right). A clickable bubble sends its style (setStyle) as the command.
 */
public class BaseWidget extends Widget {

	private static final int LINES_PER_PAGE = 6;
	private static final int PADDING = 8;

	protected Sprite[] frames;
	protected int arrowSide;

	private final List<List<String>> pages = new ArrayList<List<String>>();
	private int page;
	private final Font font;
	private final Rectangle minSize;
	private final int wrapWidth;
	private int alignment = 1;
	private Color background = new Color(255, 255, 225);
	private Color foreground = Color.BLACK;
	private int boxAlpha = 230;
	private int border = 1;
	private boolean clickable;
	private int offsetX;
	private int offsetY;
	private int animatePeriod;
	private int timedPeriod;
	private final long created = System.currentTimeMillis();

	/** The bubbles load no images, so the loader is not kept. */
	public static void setResources(ClientContext loader) {
	}

	public BaseWidget(int depth, String name, String text, byte arrowSide, int fontSize, int style, Rectangle minSize) {
		this(depth, name, text, arrowSide, null, fontSize, style, 30, minSize, null);
	}

	/** lineLength is the wrap width in characters; format, when given, is put around the text. */
	public BaseWidget(int depth, String name, String text, byte arrowSide, String key, int fontSize, int style, int lineLength, Rectangle minSize,
			TextUtil format) {
		super(depth, name);
		this.arrowSide = arrowSide;
		this.font = ColorUtil.getFont(style == 1, false, fontSize);
		this.minSize = minSize != null ? minSize : new Rectangle();
		this.wrapWidth = lineLength * fontSize / 2;
		setText(format != null ? format.apply(text) : text);
	}

	private void setText(String text) {
		FontMetrics fm = ColorUtil.metrics(font);
		List<String> lines = new ArrayList<String>();
		for (String para : (text == null ? "" : text).split("\n", -1))
			TextBox.wrapWords(para, fm, wrapWidth, lines);
		pages.clear();
		for (int i = 0; i < lines.size(); i += LINES_PER_PAGE)
			pages.add(lines.subList(i, Math.min(lines.size(), i + LINES_PER_PAGE)));
		page = 0;
	}

	/** The look of a tutorial hint: clickable, opaque, bordered. */
	public void applyDefaults() {
		clickable = true;
		boxAlpha = 255;
		border = 2;
	}

	/** The style is the category hit filters match and the command a click sends. */
	public void setStyle(String style) {
		command = style;
	}

	public Object getValue() {
		return clickable ? command : null;
	}

	public void setClickable(boolean clickable) {
		this.clickable = clickable;
	}

	/** 0 left, 1 centre, 2 right. */
	public void setAlignment(int alignment) {
		this.alignment = alignment;
	}

	public boolean isLastPage() {
		return page >= pages.size() - 1;
	}

	public void nextPage() {
		if (!isLastPage())
			page++;
	}

	/** Closes the bubble after ms: it fades out and is removed. */
	public void setDuration(int ms) {
		addEffect(new AlphaEffect(ms));
		addEffect(new AlphaEffect(300, 0, true));
	}

	/** Bobs the bubble by the offset (setOffset) every periodMs. */
	public void setAnimated(boolean on, int periodMs) {
		animatePeriod = on ? periodMs : 0;
	}

	/** Blinks the pointer every periodMs. */
	public void setTimed(boolean on, int periodMs) {
		timedPeriod = on ? periodMs : 0;
	}

	public void setOffset(int x, int y) {
		offsetX = x;
		offsetY = y;
	}

	/** The border's thickness in pixels. */
	public void setBorderWidth(int border) {
		this.border = border;
	}

	/** The box's opacity, 0..255. */
	public void setAlpha(int alpha) {
		boxAlpha = alpha;
	}

	public void setBackground(Color background) {
		this.background = background;
	}

	public void setForeground(Color foreground) {
		this.foreground = foreground;
	}

	/** Whether the mouse is in the scene. */
	public boolean isFocused() {
		Container c = getContainer();
		return c != null && c.mouseX >= 0;
	}

	/** Drops the child widgets. */
	public void release() {
		getWidgets().clear();
	}

	public int getWidth() {
		FontMetrics fm = ColorUtil.metrics(font);
		int w = 0;
		for (List<String> p : pages)
			for (String l : p)
				w = Math.max(w, fm.stringWidth(l));
		return Math.max(minSize.width, w + 2 * PADDING);
	}

	public int getHeight() {
		int lines = 0;
		for (List<String> p : pages)
			lines = Math.max(lines, p.size());
		return Math.max(minSize.height, lines * ColorUtil.metrics(font).getHeight() + 2 * PADDING);
	}

	protected void paint(RenderContext ctx) {
		Graphics2D g = ctx.getGraphics();
		long t = System.currentTimeMillis() - created;
		boolean shifted = animatePeriod > 0 && (t / animatePeriod) % 2 == 1;
		if (shifted)
			g.translate(offsetX, offsetY);
		int w = getWidth(), h = getHeight();
		RoundRectangle2D box = new RoundRectangle2D.Double(0, 0, w - 1, h - 1, 12, 12);
		g.setColor(new Color(background.getRed(), background.getGreen(), background.getBlue(), Math.max(0, Math.min(255, boxAlpha))));
		g.fill(box);
		if (border > 0) {
			g.setColor(foreground);
			g.setStroke(new BasicStroke(border));
			g.draw(box);
		}
		g.setFont(font);
		g.setColor(foreground);
		FontMetrics fm = g.getFontMetrics();
		List<String> lines = pages.isEmpty() ? new ArrayList<String>() : pages.get(page);
		int y = PADDING + fm.getAscent();
		for (String line : lines) {
			int lw = fm.stringWidth(line);
			int x = alignment == 0 ? PADDING : alignment == 2 ? w - PADDING - lw : (w - lw) / 2;
			g.drawString(line, x, y);
			y += fm.getHeight();
		}
		if (timedPeriod <= 0 || (t / timedPeriod) % 2 == 0)
			drawArrow(ctx, w, h);
		if (shifted)
			g.translate(-offsetX, -offsetY);
		if (animatePeriod > 0 || timedPeriod > 0)
			ctx.requestRepaint();
	}

	/** Draws the pointer on the side arrowSide names: the frame image if there is one, else a triangle. */
	protected void drawArrow(RenderContext ctx, int w, int h) {
		Graphics2D g = ctx.getGraphics();
		if (frames != null && arrowSide >= 0 && arrowSide < frames.length && frames[arrowSide] != null) {
			Sprite s = frames[arrowSide];
			s.draw(g, w / 2 - s.getWidth(ctx.getObserver(s)) / 2, h / 2 - s.getHeight(ctx.getObserver(s)) / 2, ctx.getObserver(s));
			return;
		}
		Polygon p = new Polygon();
		switch (arrowSide) {
		case 0:
			p.addPoint(w / 2 - 8, h - 1);
			p.addPoint(w / 2 + 8, h - 1);
			p.addPoint(w / 2, h + 10);
			break;
		case 1:
			p.addPoint(0, h / 2 - 8);
			p.addPoint(0, h / 2 + 8);
			p.addPoint(-11, h / 2);
			break;
		case 2:
			p.addPoint(w / 2 - 8, 0);
			p.addPoint(w / 2 + 8, 0);
			p.addPoint(w / 2, -11);
			break;
		case 3:
			p.addPoint(w - 1, h / 2 - 8);
			p.addPoint(w - 1, h / 2 + 8);
			p.addPoint(w + 10, h / 2);
			break;
		default:
			return;
		}
		g.setColor(new Color(background.getRed(), background.getGreen(), background.getBlue(), Math.max(0, Math.min(255, boxAlpha))));
		g.fill(p);
	}
}
