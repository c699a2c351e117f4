/*
 * Renders a unit as stacked sprites: back, front, then an idle or colour-indexed animation frame,
 * plus a half-opacity overlay for variant 1 and a level number when it is positive. The sprite
 * tables are static and shared by every instance, so loadImages must run before any paint or
 * addImages, or those reads hit null. Each table holds one entry per variant, indexed by the
 * variant field. setUpgrade stores the upgrade and forwards it to the listener given by
 * setListener.
 */
package unnamed;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.Set;

public class UnitSprite extends Widget {
    /**
     * Only 0 or 1 index the two-entry tables; any other value throws in paint.
     */
    private final int variant;
    private static Sprite[] frontImages = new Sprite[2];
    private static Sprite[] backImages = new Sprite[2];
    /**
     * loadImages gives each row one frame per BoardView.palette entry, so colorIndex selects a
     * frame.
     */
    private static Sprite[][] animImages = new Sprite[2][];
    private static Sprite[] idleImages = new Sprite[2];
    private static Sprite overlayImage;

    private String label;
    private byte level;
    private UnitInfo upgrade = null;
    private SelectionListener listener;

    public UnitSprite(int id, String name, byte level, byte variant) {
        super(id, name);
        this.level = level;
        this.variant = variant;
    }

    public void setLabel(String label)
    {
        this.label = label;
    }

    public void setLevel(byte level)
    {
        this.level = level;
    }

    /**
     * The listener is refreshed only when one was set; with none, the upgrade is just stored.
     */
    public void setUpgrade(UnitInfo upgrade, ClientContext ctx)
    {
        this.upgrade = upgrade;
        if (listener != null) {
            listener.refresh(upgrade, ctx);
        }
    }

    protected void paint(RenderContext context) {
        Graphics2D g = context.getGraphics();

        // With no upgrade the idle sprite is used, otherwise the frame at upgrade.colorIndex, which must
        // lie in 0..palette length - 1.
        Sprite animImage =
                upgrade == null ?
                        idleImages[variant] :
                        animImages[variant][upgrade.colorIndex];
        int midShift = -34;
        // The back is drawn first so the front and frame layers cover it; all three layers share
        // the same offset.
        g.drawImage(backImages[variant].getImage(), 0, midShift,
                context.getObserver(backImages[variant]));
        g.drawImage(frontImages[variant].getImage(), 0, midShift,
                context.getObserver(frontImages[variant]));
        g.drawImage(animImage.getImage(), 0, midShift, context.getObserver(animImage));

        if (variant == 1) {
            // draw the overlay at half the current opacity, then restore it
            float opacity = context.getAlpha();
            // With alpha 0.8, for example, the overlay is drawn at 0.4; putting 0.8 back keeps the
            // level text at the opacity it had before.
            context.setAlpha(opacity * 0.5f);
            context.applyAlpha();
            g.drawImage(overlayImage.getImage(), 0, midShift,
                    context.getObserver(overlayImage));
            context.setAlpha(opacity);
            context.applyAlpha();
        }

        if (level > 0) {
            // The text x is half the front sprite's width, for example 30 for a sprite 60 pixels
            // wide.
            TextRenderer.drawText(
                    context.getGraphics(), context.getAlpha(), level + "",
                    (frontImages[variant].getWidth(context.getObserver(frontImages[variant])))/2, 0,
                    1, 11, true, false, Color.BLACK, Color.WHITE);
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

    /**
     * Both variants load the same way; the name of frame i is a prefix, then i, then a suffix
     * shared by both variants.
     */
    public static void loadImages(Game game) {
        frontImages[0] = game.loadSprite(StringTable.get(-28988));
        backImages[0] = game.loadSprite(StringTable.get(-23723));
        animImages[0] = new Sprite[BoardView.palette.length];
        for (int i = 0; i < animImages[0].length; ++i)
            animImages[0][i] = game.loadSprite(StringTable.get(-23667)
                    +i+ StringTable.get(4406));
        idleImages[0] = game.loadSprite(StringTable.get(-23615));
        frontImages[1] = game.loadSprite(StringTable.get(-28840));
        backImages[1] = game.loadSprite(StringTable.get(-23560));
        animImages[1] = new Sprite[BoardView.palette.length];
        for (int i = 0; i < animImages[1].length; ++i)
            animImages[1][i] = game.loadSprite(StringTable.get(-23505)
                    +i+ StringTable.get(4406));
        idleImages[1] = game.loadSprite(StringTable.get(-23454));
        overlayImage = game.loadSprite(StringTable.get(-23400));
    }

    /**
     * Gathers every static sprite into the caller's set, so loadImages must have run first.
     */
    public void addImages(Set images) {
        addImage(images, frontImages);
        addImage(images, backImages);
        addImage(images, frontImages);
        addImage(images, animImages[0]);
        addImage(images, animImages[1]);
        addImage(images, idleImages);
        addImage(images, overlayImage);
    }

    public void setListener(SelectionListener listener) {
        this.listener = listener;
    }
}
