/*
 * Lays out a list of sprites in a horizontal row, each centred vertically on the origin. Paint and
 * the mutators lock the same instance, so the list cannot change while paint walks it.
 */
package unnamed;

import java.awt.Graphics2D;
import java.awt.image.ImageObserver;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class ImageRow extends Widget {
    private List images = new ArrayList();

    public ImageRow(int layer, String name) {
        super(layer, name);
    }

    protected synchronized void paint(RenderContext ctx) {
        Graphics2D g = ctx.getGraphics();
        // The row starts 10 pixels in. Each sprite's top sits half its height above y 0, so a
        // 20-high sprite is drawn at y -10; x then moves right by that sprite's width.
        int x = 10;
        for (Iterator iter = images.iterator(); iter.hasNext(); ) {
            Sprite image = (Sprite)iter.next();
            ImageObserver observer = ctx.getObserver(image);
            g.drawImage(image.getImage(), x, -image.getHeight(observer)/2, observer);
            x += image.getWidth(observer);
        }
    }

    @Override
    public int getWidth() {
        return -1;
    }

    @Override
    public int getHeight() {
        return -1;
    }

    /**
     * Copies the row's own sprites into the given set and leaves the row unchanged.
     */
    public synchronized void addImages(Set images) {
        for (Iterator iter = this.images.iterator(); iter.hasNext();) {
            images.add(iter.next());
        }
    }

    public synchronized void addImage(Sprite image) {
        images.add(image);
    }

    public synchronized void clear() {
        images.clear();
    }
}
