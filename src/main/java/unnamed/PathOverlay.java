/*
 * Draws a replaceable set of line segments as 3-pixel lines in one colour; nothing is drawn until
 * setSegments supplies a non-null set.
 */
package unnamed;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.Line2D;
import java.util.Set;

public class PathOverlay extends Widget {
    private Set segments;
    private Color color;

    public PathOverlay(String name, int layer, Color color) {
        super(layer, name);
        this.color = color;
    }

    public void setSegments(Set segments) {
        this.segments = segments;
    }

    public void addImages(Set images) {

    }

    protected void paint(RenderContext ctx) {
        if (segments != null) {
            Graphics2D g = ctx.getGraphics();

            // The stroke is saved and restored so later drawing on the shared Graphics2D keeps its
            // line width.
            Stroke savedStroke = g.getStroke();
            g.setStroke(new BasicStroke(3f));
            g.setColor(color);
            // Every element must be a Line2D.Double, or the cast fails.
            for (Line2D.Double segment:((Set<Line2D.Double>)segments))
                g.draw(segment);
            g.setStroke(savedStroke);
        }
    }

    @Override
    public int getWidth() { return -1; }

    @Override
    public int getHeight() { return -1; }
}
