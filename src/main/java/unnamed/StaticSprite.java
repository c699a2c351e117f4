/*
 * paint draws the current image shifted by (-4, -18). refresh swaps the image, or for a null unit
 * restores the default, then forwards the same arguments to the listener. setListener must run
 * before refresh, since listener starts null. Both are synchronized on the widget, so paint never
 * runs while refresh is replacing the image.
 */
package unnamed;

import java.awt.Graphics2D;
import java.util.Set;

/**
 * Fixed-size 75 by 65 widget showing a default image or one chosen by the player's colorIndex.
 */
public class StaticSprite extends Widget {

    private Sprite image;
    private SelectionListener listener;

    public StaticSprite(int id, String name, ClientContext clientContext) {
        super(id, name);

        image = clientContext.loadImage(StringTable.get(-25651));
    }

    protected synchronized void paint(RenderContext ctx) {
        Graphics2D g2 = ctx.getGraphics();

        g2.drawImage(image.getImage(), -4, -18, ctx.getObserver(image));
    }

    @Override
    public int getWidth() {
        return 75;
    }

    @Override
    public int getHeight() {
        return 65;
    }

    public synchronized void refresh(UnitInfo unit, ClientContext clientContext) {
        if (unit != null) {
            image = clientContext.loadImage(new StringBuilder(StringTable.get(-25698)).append(unit.colorIndex).append(StringTable.get(4406)).toString());
        } else {
            image = clientContext.loadImage(StringTable.get(-25651));
        }

        listener.refresh(unit, clientContext);
    }

    public void addImages(Set set) {
        addImage(set, image);
    }

    public void setListener(SelectionListener l) {
        listener = l;
    }
}
