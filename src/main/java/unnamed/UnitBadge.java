/*
 * Draws a badge for one unit group from shared static sprites, so loadImages must run before any
 * badge paints. paint picks bar and icon variants from the active and ready flags and sizes the
 * bar by health. It then checks terrain and modifiers for an overlay and labels the team. The
 * board supplies the tile and its terrain group.
 */
package unnamed;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.ImageObserver;
import java.util.Iterator;
import java.util.Set;

/**
 * Shows a unit's health bar, status icon, an overlay icon and a team number label.
 */
public class UnitBadge extends Widget {

	private UnitGroup unit;
	private boolean active;
    private boolean ready;

    private BoardModel board;

    /**
     * These are static, so every badge shares one set of images; they stay null until loadImages
     * runs.
     */
    private static Sprite[] healthBars;
	private static Sprite crest;
	private static Sprite[] statusIcons;
    private static Sprite alertIcon;
    private static Sprite warnIcon;
    private static Sprite errorIcon;

    public static void loadImages(ClientContext loader) {
        // Eight bar images are loaded by index; paint picks index 0, 6 or 7.
        healthBars = new Sprite[8];
        for (int i = 0; i < healthBars.length; i++) {
            healthBars[i] = loader.loadImage(StringTable.get(-17271) + i + StringTable.get(4406));
        }
        statusIcons = new Sprite[3];
        statusIcons[0] = loader.loadImage(StringTable.get(-17234));
        statusIcons[1] = loader.loadImage(StringTable.get(-17195));
        statusIcons[2] = loader.loadImage(StringTable.get(-17156));
        crest = loader.loadImage(StringTable.get(-17117));
        alertIcon = loader.loadImage(StringTable.get(-17071));
        warnIcon = loader.loadImage(StringTable.get(-17042));
        errorIcon = loader.loadImage(StringTable.get(-17010));
	}

	public UnitBadge(int id, UnitGroup unit, boolean active, boolean ready, BoardModel board) {
		// The widget name is the unit id followed by a fixed suffix.
		super(id, unit.getId() + StringTable.get(-17297));
		this.unit = unit;
        this.active = active;
        this.ready = ready;
        this.board = board;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	protected void paint(RenderContext surface) {
		try {
			Graphics2D g2d = surface.getGraphics();

    	    // A unit at zero or negative health gets no badge at all.
    	    if (unit.getHealth() > 0) {
                // Current health over the kind's full health: 30 of 60 gives 0.5.
                double healthPercentage = unit.getHealth() / (double) unit.getKind().getHealth();

            	int barIndex = 0;
            	int iconIndex = 0;
				// Active units use bar 0 and icon 0. Inactive units use bar 7 and icon 2 when
				// ready, and bar 6 and icon 1 when not.
				if (!ready && !active) {
					barIndex = 6;
					iconIndex = 1;
				}
				else if (!active) {
					barIndex = 7;
					iconIndex = 2;
				}

                ImageObserver observer = surface.getObserver(healthBars[barIndex]);
            	// Four pixels of the bar are left out of the scaling: a 44-wide bar at 0.5 fills
            	// 20 pixels.
            	int filledWidth = (int)((healthBars[barIndex].getWidth(observer) - 4) * healthPercentage);

            	ImageObserver barObserver = surface.getObserver(healthBars[barIndex]);
                ImageObserver crestObserver = surface.getObserver(crest);
				g2d.drawImage(crest.getImage(), -crest.getWidth(crestObserver) / 2 + 32,
				        26, crestObserver);

				// Copies only the leftmost filledWidth columns of the bar image, starting at the
				// bar's centred left edge and at the crest's y. The bar therefore shortens as
				// health falls.
				g2d.drawImage(healthBars[barIndex].getImage(), -healthBars[barIndex].getWidth(barObserver) / 2 + 32,
				        26, -healthBars[barIndex].getWidth(barObserver) / 2 + filledWidth + 32,
				        -6 + healthBars[barIndex].getHeight(barObserver) + 32, 0, 0, filledWidth, healthBars[barIndex].getHeight(barObserver), barObserver);

                // The status icon shares the crest's left edge and top.
                g2d.drawImage(statusIcons[iconIndex].getImage(), -crest.getWidth(crestObserver) / 2 + 32,
                        26, surface.getObserver(statusIcons[iconIndex]));

                // The priority flag is set when the tile's terrain group lists the unit kind's
                // priority. A missing tile or group leaves it false.
                Tile tile = board.findAt(unit.getPosition());
                boolean inPriority = false;
                boolean inCycle = false;

                if (tile != null) {
                    TypedGroup cell = board.getTerrainGroup(tile.terrain);
                    if (cell != null && cell.members.contains(unit.getKind().getPriority()))
                        inPriority = true;
                }
                // Modifier names can set either flag; both flags together give the alert icon,
                // priority alone the error icon, cycle alone the warning icon.
                for (Iterator i = unit.getModifiers().iterator(); i.hasNext(); ) {
                    Listener listener = (Listener) i.next();
                    if (listener.name.equals(StringTable.get(-17291)))
                        inPriority = true;
                    else if (listener.name.equals(StringTable.get(-17279)))
                        inCycle = true;
                }

                // With neither flag set, no overlay is drawn.
                if (inPriority && !inCycle)
                    drawOverlay(surface, g2d, 0, errorIcon);
                else if (inPriority && inCycle)
                    drawOverlay(surface, g2d, 0, alertIcon);
                else if (!inPriority && inCycle)
                    drawOverlay(surface, g2d, 0, warnIcon);

                g2d.setFont(ColorUtil.getFont(false, false, 10));
                ImageObserver labelObserver = surface.getObserver(healthBars[barIndex]);
                g2d.setColor(Color.WHITE);
                // The shown team number is one above the team id.
                g2d.drawString(StringTable.get(2056) + (unit.getTeamId()+1) + StringTable.get(2058),
                        -healthBars[barIndex].getWidth(labelObserver) / 2 - 8 + 32, 27);
            }
        } catch (Exception e) {
			// Any failure while drawing is printed, and the rest of the badge is skipped for this
			// paint.
			e.printStackTrace();
		}
    }

    /**
     * Centres the sprite vertically at y 25 and horizontally at 80 minus half the chosen bar's
     * width; with a 44-wide bar 0, the centre lands at x 58. The calls shown all pass index 0.
     */
    private final void drawOverlay(RenderContext surface, Graphics2D g2d, int barIndex, Sprite sprite) {
        ImageObserver observer = surface.getObserver(sprite);
        g2d.drawImage(sprite.getImage(), 2 - sprite.getWidth(observer) / 2 -
                healthBars[barIndex].getWidth(observer) / 2 + 46 + 32,
                2 - sprite.getHeight(observer) / 2 - 9 + 32, observer);
    }

    @Override
    public int getWidth() {
        return 65;
    }

    @Override
    public int getHeight() {
        return 45;
    }

    /**
     * Adds all shared sprites, including every bar variant, to the set.
     */
    public void addImages(Set set) {
    	addImage(set, healthBars);
    	addImage(set, statusIcons);
		addImage(set, crest);
        addImage(set, alertIcon);
        addImage(set, warnIcon);
        addImage(set, errorIcon);
    }

}
