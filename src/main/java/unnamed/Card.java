package unnamed;

import java.awt.Color;
import java.awt.event.MouseEvent;

/**
 * A strip of width x height drawn from three 3-slice skins (normal, hovered, pressed) with a label in its
 * middle; a click sends the command. A collapsible card folds to its two ends on a click and opens on the next.
 */
public class Card extends Widget {

	private final String text;
	private final int height;
	private final int halo;
	private final boolean bold;
	private final int width;
	private final Color color;
	private final Color outline;
	private final Sprite[] normal;
	private final Sprite[] hover;
	private final Sprite[] pressed;
	private boolean down;
	private boolean collapsible;
	private boolean collapsed;

	public Card(int depth, String name, String text, int height, int halo, boolean bold, int width, Color color, Color outline,
			Sprite[] normal, Sprite[] hover, Sprite[] pressed, String command) {
		super(depth, name);
		this.text = text;
		this.height = height;
		this.halo = halo;
		this.bold = bold;
		this.width = width;
		this.color = color;
		this.outline = outline;
		this.normal = normal;
		this.hover = hover;
		this.pressed = pressed;
		this.command = command;
	}

	public void setCollapsible(boolean collapsible) {
		this.collapsible = collapsible;
		if (!collapsible)
			collapsed = false;
	}

	public void handleMouse(MouseEvent e) {
		if (e.getID() == MouseEvent.MOUSE_PRESSED) {
			down = true;
		} else if (e.getID() == MouseEvent.MOUSE_RELEASED) {
			down = false;
			if (collapsible)
				collapsed = !collapsed;
		}
	}

	protected void paint(RenderContext ctx) {
		Sprite[] skin = down ? pressed : isHovered(ctx) ? hover : normal;
		ProgressBar.drawSlices(ctx.getGraphics(), skin, getWidth(), height, false, ctx.getObserver());
		if (!collapsed && text != null && text.length() > 0)
			TextRenderer.drawText(ctx.getGraphics(), ctx.getAlpha(), text, getWidth() / 2, height / 2, halo, 12, bold, false, color, outline);
	}

	public int getWidth() {
		if (collapsed && normal != null && normal[0] != null && normal[2] != null)
			return Math.max(normal[0].getWidth(null), 0) + Math.max(normal[2].getWidth(null), 0);
		return width;
	}

	public int getHeight() {
		return height;
	}
}
