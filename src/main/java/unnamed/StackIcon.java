/*
 * Draws a stack of identical unit figures, one for each point in the group's formation, using an
 * image chosen by terrain. schedule records a tile and a due time. Each paint checks it: once due,
 * updateImage swaps the image; until then, another repaint is requested. setCount overrides the
 * figure count that would otherwise come from the group.
 */
package unnamed;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.image.ImageObserver;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class StackIcon extends Widget {

	private final UnitGroup model;
	private final EntityData info;
	private final ClientContext loader;

	private Sprite image;

	/**
	 * Tile whose image applies at expireTime; it is null when no change is waiting.
	 */
	private Tile pendingTile;
	private long expireTime = 0;

	private Integer count;

	public StackIcon(int id, String name, UnitGroup model, ClientContext loader) {
		super(id, name);
		this.model = model;
		this.loader = loader;
		this.info = model.getKind();
		this.image = loader.loadImage(StringTable.get(20815)+info.getSource());
	}

	protected void paint(RenderContext surface) {
		checkPending(surface);
		if (image == null)
			return;
		Integer count = this.count;
		// With no explicit count, the model's figure count is used; zero or less draws
		// nothing.
		if (count == null) count = model.getFigureCount();
		if (count.intValue() <= 0)
			return;

		Graphics2D g2d = surface.getGraphics();
		Image bitmap = image.getImage();
		ImageObserver observer = surface.getObserver(image);

        List formation = model.buildFormation(count.intValue());
        // Reversing the formation draws the last point first, so figures earlier in the list are
        // painted over later ones.
        Collections.reverse(formation);
		for (Iterator i = formation.iterator(); i.hasNext();) {
			Point loc = (Point) i.next();
			// Each figure is centred on its formation point and lifted 4 pixels.
			g2d.drawImage(bitmap, loc.x - image.getWidth(observer) / 2, loc.y - image.getHeight(observer) / 2 - 4, observer);
		}
    }

	@Override
	public int getWidth() {
		return 75;
	}

	@Override
	public int getHeight() {
		return 65;
	}

	private final void checkPending(RenderContext surface) {
		if (pendingTile != null) {
			// Once the scheduled time passes, the pending tile's image is applied; until then
			// repaints are requested so the switch happens without outside triggers.
			if (expireTime <= System.currentTimeMillis()) {
				updateImage(pendingTile);
    	    }
        	else {
        		surface.requestRepaint();
        	}
        }
	}

	public void schedule(Tile tile, long duration) {
		this.expireTime = System.currentTimeMillis() + duration;
        this.pendingTile = tile;
	}

	public void updateImage(Tile tile) {
		String name = info.getSource();
		if (tile != null) {
		    TileKind type = tile.getKind();
			// Forest, water and plain tiles use the target, effect and trigger image names
			// respectively. Any other kind, or a null tile, keeps the source name.
			if (type == TileKind.FOREST)
			    name = info.getTarget();
			else if (type == TileKind.WATER)
				name = info.getEffect();
		    else if (type == TileKind.PLAIN)
				name = info.getTrigger();
		}
		// A null or empty name leaves no image, so paint draws nothing until a later update sets
		// one.
		if (name == null || name.equals(""))
			this.image = null;
		else
		    this.image = loader.loadImage(StringTable.get(20815)+name);
		// Clearing the pending tile means a direct call also cancels any scheduled change.
		pendingTile = null;
    }

	public void addImages(Set set) {
		addImage(set, image);
    }

	public UnitGroup getModel() {
    	return model;
	}

    public void setCount(Integer count) {
        this.count = count;
    }
}
