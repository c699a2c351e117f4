package unnamed;

import java.awt.Color;

/**
 * A badge under a unit or tile: its player's name in the player's colour (picked by the player's
 * colorIndex), brighter while active; the plain style draws no outline. refresh shows another player (null: none).
 */
public class SelectionListener extends Widget {

	public enum Kind {
		UNIT, DEFAULT
	}

	public enum Style {
		PLAIN
	}

	private final boolean active;
	private final boolean plain;
	private UnitInfo player;

	public SelectionListener(int depth, String name, int playerId, byte level, boolean active, Game game, Kind kind) {
		this(depth, name, playerId, active, game, false);
	}

	public SelectionListener(int depth, String name, int playerId, byte level, boolean active, Game game, Style style) {
		this(depth, name, playerId, active, game, style == Style.PLAIN);
	}

	private SelectionListener(int depth, String name, int playerId, boolean active, Game game, boolean plain) {
		super(depth, name);
		this.active = active;
		this.plain = plain;
		// The player is looked up once, here. Later changes come only through refresh.
		this.player = game.findPlayerById(playerId);
	}

	public void refresh(UnitInfo player, ClientContext context) {
		// A null player leaves the badge blank until the next refresh.
		this.player = player;
		if (getContainer() != null)
			getContainer().requestRepaint();
	}

	protected void paint(RenderContext ctx) {
		UnitInfo p = player;
		if (p == null)
			return;
		// A colorIndex outside the palette falls back to white instead of throwing.
		Color color = p.colorIndex >= 0 && p.colorIndex < BoardView.palette.length ? BoardView.palette[p.colorIndex] : Color.WHITE;
		if (active)
			color = color.brighter();
		// Centred in the 75 x 16 box. The plain style passes a halo of 0, so no outline is drawn.
		TextRenderer.drawText(ctx.getGraphics(), ctx.getAlpha(), p.name, getWidth() / 2, getHeight() / 2, plain ? 0 : 1, 11, true, false, color,
				Color.BLACK);
	}

	public int getWidth() {
		return 75;
	}

	public int getHeight() {
		return 16;
	}
}
