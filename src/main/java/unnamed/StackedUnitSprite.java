/*
 * Draws a group of identical unit figures inside a 75 by 65 cell. selectVariant picks a sprite and
 * offset array from the unit kind by mode and direction variant. paint places one copy per
 * formation point, optionally mirrored, faded or outlined, and adds a count badge. Modes 1 to 5
 * fall back to mode 0 when their file is empty or yields no image. paint and selectVariant are
 * synchronized on the sprite, so paint never sees the temporary null image that selectVariant sets
 * while switching.
 */
package unnamed;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.ImageObserver;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class StackedUnitSprite extends Widget {

    public UnitGroup unit;
    public Sprite image;
    /**
     * Badge number; the badge is drawn only when it is positive, and with fadeIn set a value below
     * 1 makes the whole sprite translucent. Increment and decrement do not bound it.
     */
    private int count;
    private String label;
    /**
     * 0 to 5, as handled in selectVariant.
     */
    private int mode;
    /**
     * Offset array of the current sprite; paint reads index 1 as each figure's vertical shift.
     */
    public int[] offsets;
    /**
     * Direction code; TileRelation.SOUTHWEST's code by default or when a negative value is
     * requested.
     */
    private int variant;
    /**
     * When non-null, replaces the unit's figure count in paint; null restores it.
     */
    private Integer countOverride;
    private boolean fadeIn;

    public StackedUnitSprite(int aDepth, String aName, UnitGroup aUnit, String aLabel, Game game) {
        super(aDepth, aName);

        mode = 0;
        variant = TileRelation.SOUTHWEST.getCode();

        countOverride = null;

        fadeIn = false;
        count = 0;
        unit = aUnit;

        // The constructor takes its offsets from getPosition; selecting mode 0 later switches them
        // to getExtra.
        image = game.loadSprite(new StringBuilder(StringTable.get(-15453)).append(aUnit.getKind().getDescription()).toString());

        offsets = unit.getKind().getPosition();

        label = aLabel;
    }

    protected synchronized void paint(RenderContext ctx) {
        if (image == null) {
            return;
        }

        Graphics2D g2 = ctx.getGraphics();

        // With fadeIn set and a count below 1, everything drawn below is at 25% opacity; the block
        // at the end sets the composite back to 1.0.
        if ((fadeIn) && (count < 1)) {
            try {
                g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.25F));
            } catch (IllegalArgumentException ex) {
                ex.printStackTrace();
            }
        }

        // Highlight: a 2-pixel red rectangle over the full cell with both diagonals, drawn before
        // the figures so they paint over it.
        if (getState().isHighlighted()) {
            g2.setColor(Color.RED);
            g2.setStroke(new BasicStroke(2.0F));

            g2.drawRect(0, 0, getWidth(), getHeight());
            g2.drawLine(0, 0, getWidth(), getHeight());
            g2.drawLine(0, getHeight(), getWidth(), 0);
        }

        Integer figureCount = countOverride;
        if (figureCount == null) {
            figureCount = unit.getFigureCount();
        }
        // With no figures nothing else is drawn, including the count badge.
        if (figureCount <= 0) {
            return;
        }

        AffineTransform savedTransform = g2.getTransform();

        // Scaling by -1 and then translating by -75 maps x to 75 - x, mirroring within the cell: a
        // figure at x = 10 lands at x = 65.
        if (image.hasFlag(StringTable.get(1946))) {
            AffineTransform mirrored = new AffineTransform(savedTransform);

            mirrored.scale(-1.0D, 1.0D);
            mirrored.translate(-75.0D, 0.0D);

            g2.setTransform(mirrored);
        }

        // Units that are not visible are drawn at half opacity, but only in mode 1.
        if ((!unit.isVisible()) && (mode == 1)) {
            g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5F));
        }

        ImageObserver obs = ctx.getObserver(image);

        // One point per figure. Each copy is centred horizontally on p.x and shifted down by
        // offsets[1], so offsets needs at least two entries.
        List coords = unit.buildFormation(figureCount.intValue());

        for (Iterator i = coords.iterator(); i.hasNext();) {
            Point p = (Point) i.next();

            g2.drawImage(image.getImage(), p.x - image.getWidth(obs) / 2, p.y + offsets[1], obs);
        }

        // Restores the unmirrored transform so the badge is not flipped.
        g2.setTransform(savedTransform);

        if (count > 0) {
            drawCountBadge(ctx);
        }

        if ((fadeIn) && (count < 1)) {
            try {
                g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0F));
            } catch (IllegalArgumentException ex) {
                ex.printStackTrace();
            }
        }
    }

    private final void drawCountBadge(RenderContext ctx) {
        Color badgeFront = Color.WHITE;
        Color badgeBack = Color.BLACK;

        Graphics2D g2 = ctx.getGraphics();

        g2.setFont(ColorUtil.getFont(true, false, 11));

        String text = count + StringTable.get(11004);

        float alpha = ctx.getAlpha();

        Rectangle2D bounds = g2.getFontMetrics().getStringBounds(text, g2);
        g2.setColor(badgeBack);

        // Example: image width 40 and text width 10 give x0 = (75 - 40) / 2 - 20 = 17 - 20 = -3,
        // clamped to 0, and y0 = 32 + 5 = 37; the first division is integer division.
        int y0 = (int) (32.0D + bounds.getWidth() / 2.0D);
        int x0 = (int) ((75 - image.getWidth(null)) / 2 - 2.0D * bounds.getWidth());

        if (x0 < 0) {
            x0 = 0;
        }

        // Draws a black halo from the 24 offsets within 2 pixels, skipping (0, 0), where (dx | dy)
        // is zero; straight offsets get alpha cubed divided by 1.5.
        for (int dx = -2; dx <= 2; dx++) {
            for (int dy = -2; dy <= 2; dy++) {
                if ((dx | dy) != 0) {
                    // Alpha falls off with diagonal distance and scales with the base alpha cubed; at alpha 1
                    // and offset (2,2) it is 1/5.5.
                    ctx.setAlpha(alpha * alpha * alpha / (1.5F + Math.abs(dx) * Math.abs(dy)));

                    g2.drawString(text, x0 + dx, y0 + dy);
                }
            }
        }

        // Restores the plain alpha for the foreground text.
        ctx.setAlpha(alpha);

        g2.setColor(badgeFront);
        g2.drawString(text, x0, y0);
    }

    @Override
    public int getWidth() {
        return 75;
    }

    @Override
    public int getHeight() {
        return 65;
    }

    @Override
    public Object getValue() {
        return label;
    }

    public void incrementCount() {
        count += 1;
    }

    public void decrementCount() {
        count -= 1;
    }

    /**
     * Sets image to null first, then loads the sprite for newMode and the direction newVariant
     * from the unit kind's file and offset arrays; mode 1 uses the second idle set while the unit
     * is engaged. variant is stored before loading, and mode changes only on success, except that
     * mode 0 is always recorded. A missing or imageless sprite recurses once into mode 0, which
     * never recurses. A mode outside 0 to 5 matches no case and leaves image null.
     */
    public synchronized void selectVariant(int newMode, int newVariant, Game game) {
        image = null;

        EntityData entityData = unit.getKind();

        if (newVariant < 0) {
            newVariant = TileRelation.SOUTHWEST.getCode();
        }

        variant = newVariant;
        int index;
        switch (newMode) {
            case 0:
                image = game.loadSprite(new StringBuilder(StringTable.get(-15453)).append(entityData.getDescription()).toString());

                offsets = entityData.getExtra();

                mode = newMode;
                break;
            case 1:
                if (unit.isEngaged()) {
                    index = resolveIndex(newVariant, entityData.getSecondIdleFiles().length);

                    if ((entityData.getSecondIdleFiles().length > index)
                            && (!"".equals(entityData.getSecondIdleFiles()[index]))) {
                        image = game.loadSprite(new StringBuilder(StringTable.get(-15453)).append(entityData.getSecondIdleFiles()[index]).toString());
                    }

                    // image was set to null on entry, so a non-null image here can only come from
                    // this case's load.
                    if ((image != null) && (image.getImage() != null)) {
                        offsets = entityData.getSecondIdleOffsets()[index];

                        mode = newMode;
                        break;
                    }

                    selectVariant(0, index, game);
                } else {
                    index = resolveIndex(newVariant, entityData.getIdleFiles().length);

                    if ((entityData.getIdleFiles().length > index)
                            && (!entityData.getIdleFiles()[index].equals(""))) {
                        String fileName = entityData.getIdleFiles()[index];
                        image = game.loadSprite(new StringBuilder(StringTable.get(-15453)).append(fileName).toString());
                    }

                    if ((image != null) && (image.getImage() != null)) {
                        offsets = entityData.getIdleOffsets()[index];

                        mode = newMode;
                        break;
                    }

                    selectVariant(0, newVariant, game);
                }

                break;
            case 2:
                index = resolveIndex(newVariant, entityData.getMoveFiles().length);

                if ((entityData.getMoveFiles().length > index)
                        && (!"".equals(entityData.getMoveFiles()[index]))) {
                    String fileName = entityData.getMoveFiles()[index];
                    image = game.loadSprite(new StringBuilder(StringTable.get(-15453)).append(fileName).toString());
                }

                if ((image != null) && (image.getImage() != null)) {
                    offsets = entityData.getMoveOffsets()[index];

                    mode = newMode;
                    break;
                }

                selectVariant(0, newVariant, game);

                break;
            case 3:
                index = resolveIndex(newVariant, entityData.getAttackFiles().length);

                if ((entityData.getAttackFiles().length > index)
                        && (!"".equals(entityData.getAttackFiles()[index]))) {
                    String fileName = entityData.getAttackFiles()[index];
                    image = game.loadSprite(new StringBuilder(StringTable.get(-15453)).append(fileName).toString());
                }

                if ((image != null) && (image.getImage() != null)) {
                    offsets = entityData.getAttackOffsets()[index];

                    mode = newMode;
                    break;
                }

                selectVariant(0, newVariant, game);

                break;
            case 4:
                // Mode 4 ignores the variant: it loads one sprite named by getSubtitle, with
                // offsets from getRewards.
                if (!"".equals(entityData.getSubtitle())) {
                    image = game.loadSprite(new StringBuilder(StringTable.get(-15453)).append(entityData.getSubtitle()).toString());
                }

                if ((image != null) && (image.getImage() != null)) {
                    offsets = entityData.getRewards();

                    mode = newMode;
                    break;
                }

                selectVariant(0, newVariant, game);

                break;
            case 5:
                index = resolveIndex(newVariant, entityData.getSecondAttackFiles().length);

                if ((entityData.getSecondAttackFiles().length > index)
                        && (!entityData.getSecondAttackFiles()[index].equals(""))) {
                    String fileName = entityData.getSecondAttackFiles()[index];
                    image = game.loadSprite(new StringBuilder(StringTable.get(-15453)).append(fileName).toString());
                }

                if ((image != null) && (image.getImage() != null)) {
                    offsets = entityData.getSecondAttackOffsets()[index];

                    mode = newMode;
                    break;
                }

                selectVariant(0, newVariant, game);
        }
    }

    // Arrays with fewer than eight entries use the reduced index of the relation.
    private final int resolveIndex(int variant, int arrayLength) {
        if (arrayLength < 8) {
            variant = TileRelation.byCode(variant).reducedValue();
        }

        return variant;
    }

    /**
     * Keeps the current mode and changes only the direction.
     */
    public void reselect(int newVariant, Game game) {
        selectVariant(mode, newVariant, game);
    }

    public int getVariant() {
        return variant;
    }

    /**
     * Starts the badge at the kind's category and turns on fadeIn; with a category below 1 the
     * sprite is drawn translucent until the count reaches 1.
     */
    public void initCount() {
        count = unit.getKind().getCategory();
        fadeIn = true;
    }

    public int getCount() {
        return count;
    }

    public int getMode() {
        return mode;
    }

    /**
     * Returns the same field as getVariant.
     */
    public int getVariantIndex() {
        return variant;
    }

    public void addImages(Set set) {
        addImage(set, image);
    }

    public void setCountOverride(Integer countOverride) {
        this.countOverride = countOverride;
    }
}
