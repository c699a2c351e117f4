package unnamed;

import java.awt.Graphics2D;
import java.awt.image.ImageObserver;

/** An image repeated tilesX x tilesY times with gaps between the tiles, or stretched over the same area. */
public class Backdrop extends Widget {

	private final Sprite tile;
	private final int tilesX;
	private final int tilesY;
	private final int gapX;
	private final int gapY;
	private boolean stretched;

	public Backdrop(int depth, String name, Sprite tile, int tilesX, int tilesY, int gapX, int gapY) {
		super(depth, name);
		this.tile = tile;
		this.tilesX = tilesX;
		this.tilesY = tilesY;
		this.gapX = gapX;
		this.gapY = gapY;
	}

	public void setStretched(boolean stretched) {
		this.stretched = stretched;
	}

	protected void paint(RenderContext ctx) {
		if (tile == null)
			return;
		Graphics2D g = ctx.getGraphics();
		ImageObserver obs = ctx.getObserver(tile);
		if (stretched) {
			g.drawImage(tile.getImage(), 0, 0, getWidth(), getHeight(), obs);
			return;
		}
		int tw = tile.getWidth(obs), th = tile.getHeight(obs);
		for (int i = 0; i < tilesX; i++)
			for (int j = 0; j < tilesY; j++)
				tile.draw(g, i * (tw + gapX), j * (th + gapY), obs);
	}

	public int getWidth() {
		int tw = tile == null ? 0 : Math.max(tile.getWidth(null), 0);
		return tilesX * tw + (tilesX - 1) * gapX;
	}

	public int getHeight() {
		int th = tile == null ? 0 : Math.max(tile.getHeight(null), 0);
		return tilesY * th + (tilesY - 1) * gapY;
	}
}
