/*
 * Draws a solid hexagon in one fixed color. The shape is built once, and its bounding box sets the
 * widget's size.
 */
package unnamed;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Shape;
import java.util.Set;

public class HexMarker extends Widget {

	private final Color color;
	private final int width, height;
	private final Shape shape;

	public HexMarker(int id, String name, Color color) {
		super(id, name);
		this.color  = color;
		this.shape = createHexagon();
		Rectangle rect = shape.getBounds();
		width = (int) rect.getWidth();
		height = (int) rect.getHeight();
	}

	private static Shape createHexagon() {
		// The six corners sit around the origin and span x from -37 to 37 and y from -26 to 26, so
		// the bounds give a width of 74 and a height of 52.
		int[] xCoeffs = { 0, 37,  37, 0, -37, -37 };
		int[] yCoeffs = { -26, -13, 13, 26,  13,  -13 };
		return new Polygon(xCoeffs, yCoeffs, xCoeffs.length);
	}

	protected void paint(RenderContext surface) {
		Graphics2D g2d = surface.getGraphics();
		// Shifting by 36, 25 moves the origin-centred hexagon so its corners run from -1 to 73
		// across and -1 to 51 down. The reverse translate restores the shared graphics state.
		g2d.translate(36, 25);
		g2d.setColor(color);
		g2d.fill(shape);
		g2d.translate(-36, -25);
	}

	@Override
	public int getHeight() {
		return height;
	}

	@Override
	public int getWidth() {
		return width;
	}

	public void addImages(Set set) {
	}

}
