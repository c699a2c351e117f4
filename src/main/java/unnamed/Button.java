package unnamed;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;

/** A coloured shape, filled or outlined, clickable when it has a command; a null colour draws nothing. */
public class Button extends Widget {

	private Color color;
	private final Shape shape;
	private final boolean outline;
	private BasicStroke stroke = new BasicStroke(1);
	private boolean hoverable;

	public Button(int depth, String name, Color color, Shape shape) {
		this(depth, name, color, shape, false);
	}

	public Button(int depth, String name, Color color, Shape shape, boolean outline) {
		this(depth, name, color, shape, outline, null);
	}

	public Button(int depth, String name, Color color, Shape shape, boolean outline, String command) {
		super(depth, name);
		this.color = color;
		this.shape = shape;
		this.outline = outline;
		this.command = command;
	}

	public void setColor(Color color) {
		this.color = color;
	}

	public void setStroke(BasicStroke stroke) {
		this.stroke = stroke;
	}

	/** A hoverable shape is drawn only while the mouse is over it. */
	public void setHoverable(boolean hoverable) {
		this.hoverable = hoverable;
	}

	public int getWidth() {
		return shape.getBounds().width;
	}

	public int getHeight() {
		return shape.getBounds().height;
	}

	protected void paint(RenderContext ctx) {
		if (color == null || hoverable && !isHovered(ctx))
			return;
		Graphics2D g = ctx.getGraphics();
		Rectangle b = shape.getBounds();
		g.translate(-b.x, -b.y);
		g.setColor(color);
		if (outline) {
			g.setStroke(stroke);
			g.draw(shape);
		} else
			g.fill(shape);
		g.translate(b.x, b.y);
	}
}
