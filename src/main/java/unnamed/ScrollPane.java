package unnamed;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.util.ArrayList;
import java.util.List;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A text view of w x h over a ChatPanel (its own one when none is given): the lines, wrapped to the width,
 * newest at the bottom, scrolled back with the mouse wheel while the pane is enabled and open. A click or a scroll
 * tells the handler.
 */
public class ScrollPane extends Widget implements MouseWheelListener {

	private static final Color FRAME = new Color(0, 0, 0, 110);
	private final Container host;
	private final ChatPanel model;
	private final int width;
	private final int height;
	private int mode = 1;
	private Color textColor = Color.WHITE;
	private boolean framed = true;
	private boolean open = true;
	private int alignment = SwingConstants.LEFT;
	private int padding = 4;
	private ChangeListener handler;
	private boolean attached;

	public ScrollPane(int depth, ClientContext context, Container host, String name, int width, int height) {
		// With no model given, the pane makes its own ChatPanel.
		this(depth, context, host, name, width, height, new ChatPanel(context, 100, 0, true, false, false));
	}

	public ScrollPane(int depth, ClientContext context, Container host, String name, int width, int height, ChatPanel model) {
		super(depth, name);
		this.host = host;
		this.model = model;
		this.width = width;
		this.height = height;
		// The model calls refresh() on this pane when its text changes.
		model.setTarget(this);
		// Registered on the host when built, not when added to the scene. mouseWheelMoved drops
		// the listener once the pane has left the host.
		host.addMouseWheelListener(this);
	}

	public void setText(String text) {
		model.setText(text);
	}

	/** 0: the lines sit at the bottom of the pane; otherwise they start at its top. */
	public void setMode(int mode) {
		this.mode = mode;
	}

	public void setTextColor(Color textColor) {
		this.textColor = textColor;
	}

	/** Whether a translucent frame is drawn behind the text. */
	public void setFramed(boolean framed) {
		this.framed = framed;
	}

	public void setScrollable(boolean scrollable) {
		model.setScrollable(scrollable);
	}

	/** A closed pane goes back to the newest line and does not scroll. */
	public void setOpen(boolean open) {
		this.open = open;
		if (!open)
			model.reset();
	}

	/** SwingConstants.LEFT, CENTER or RIGHT. */
	public void setAlignment(int alignment) {
		this.alignment = alignment;
	}

	public void setPadding(int padding) {
		this.padding = padding;
	}

	public void setHandler(ChangeListener handler) {
		this.handler = handler;
	}

	public void scrollToTop() {
		model.scrollToTop(visibleLines());
	}

	/** Repaints the pane (the text changed). */
	void refresh() {
		if (getContainer() != null)
			getContainer().requestRepaint();
	}

	public void mouseWheelMoved(MouseWheelEvent e) {
		// Only a pane that has painted once (attached) was in the scene. Before that it keeps
		// listening, since it may not have been added yet.
		if (getContainer() != host) {
			// removed from the scene: stop listening
			if (attached)
				host.removeMouseWheelListener(this);
			return;
		}
		// Scrolls only when the mouse is over this pane.
		if (!isEnabled() || !open || !host.findWidgetsAt(e.getX(), e.getY()).contains(this))
			return;
		// Wheel rotation is negative when rolled away from the user. Negated, it scrolls back
		// towards older lines.
		model.scrollBy(-e.getWheelRotation(), visibleLines());
		changed();
	}

	public void handleMouse(MouseEvent e) {
		if (e.getID() == MouseEvent.MOUSE_PRESSED)
			changed();
	}

	private void changed() {
		if (handler != null)
			handler.stateChanged(new ChangeEvent(this));
	}

	private int visibleLines() {
		FontMetrics fm = ColorUtil.metrics(font());
		// Always at least one line. For example, height 20, padding 4 and a 15 px line give 12 /
		// 15 = 0, which is raised to 1.
		return Math.max((height - 2 * padding) / fm.getHeight(), 1);
	}

	private static java.awt.Font font() {
		return ColorUtil.getFont(false, false, 12);
	}

	protected void paint(RenderContext ctx) {
		// The first paint marks the pane as having been in the scene, for mouseWheelMoved.
		attached = true;
		Graphics2D g = ctx.getGraphics();
		if (framed) {
			g.setColor(FRAME);
			g.fillRoundRect(0, 0, width, height, 10, 10);
		}
		g.setFont(font());
		FontMetrics fm = g.getFontMetrics();
		List<String> shown = new ArrayList<String>();
		for (String line : model.getLines())
			shown.addAll(wrap(line, fm, width - 2 * padding));
		int visible = visibleLines();
		// The scroll is applied to the wrapped lines and capped so the view never goes above the
		// first line. For example, 30 lines, 10 visible and scroll 25 cap to 20, giving end 10 and
		// start 0.
		int end = shown.size() - Math.min(model.getScroll(), Math.max(shown.size() - visible, 0));
		int start = Math.max(end - visible, 0);
		int y = padding + fm.getAscent();
		if (mode == 0)
			y += (visible - (end - start)) * fm.getHeight();
		for (int i = start; i < end; i++) {
			String line = shown.get(i);
			int x = alignment == SwingConstants.CENTER ? (width - fm.stringWidth(line)) / 2
					: alignment == SwingConstants.RIGHT ? width - padding - fm.stringWidth(line) : padding;
			TextRenderer.drawLine(g, ctx.getAlpha(), line, x, y, 1, textColor, Color.BLACK);
			y += fm.getHeight();
		}
	}

	/** The text broken at spaces (or anywhere, for a long word) into lines of at most maxWidth pixels. */
	static List<String> wrap(String text, FontMetrics fm, int maxWidth) {
		List<String> lines = new ArrayList<String>();
		// Limit -1 keeps trailing empty parts, so a text ending in '\n' gets an empty last line.
		for (String para : text.split("\n", -1)) {
			String line = para;
			// A maxWidth of 0 or less leaves every line whole.
			while (maxWidth > 0 && fm.stringWidth(line) > maxWidth) {
				int cut = line.length();
				// Shrinks to the longest prefix that fits. It always keeps at least one character,
				// so each pass makes progress even when one glyph is wider than maxWidth.
				while (cut > 1 && fm.stringWidth(line.substring(0, cut)) > maxWidth)
					cut--;
				// Breaks at the last space at or before cut. A space at index 0 is ignored, since
				// cutting there would give an empty line.
				int space = line.lastIndexOf(' ', cut);
				if (space > 0)
					cut = space;
				lines.add(line.substring(0, cut));
				// trim drops the space at the break.
				line = line.substring(cut).trim();
			}
			lines.add(line);
		}
		return lines;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
}
