/*
 * Draws one fixed-size row of text cells, optionally preceded by a tier icon chosen from the first
 * label, and tracks which cell is under the pointer. Setters store labels, per-cell values,
 * colors, font sizes and halo widths. paint walks the labels left to right, advancing a running x
 * by a column offset table, and draws each one through TextRenderer. On the first paint after
 * setLabels it also builds a hit rectangle for each cell. indexAt tests those cached rectangles,
 * so hover and the value returned by getValue come from the rectangles of an earlier paint.
 */
package unnamed;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.awt.image.ImageObserver;
import java.util.Set;

public class ButtonRow extends Widget {

    private int fontSize;
    private int haloWidth;
    /**
     * Gap added to the running x before each column; paint replaces this table on every call.
     */
    private int[] columnOffsets;
    private int[] fontSizes;
    private int[] haloWidths;
    private String[] labels;
    /**
     * Hit rectangles per label in widget coordinates, null until the first paint after setLabels
     * builds them.
     */
    private Rectangle[] bounds;
    private String[] values;
    private Color[] colors;
    private Sprite[] icons;
    /**
     * Value under the pointer as of the last paint, or null.
     */
    private String selectedValue;
    private boolean pointerEnabled;
    /**
     * Column that gets a small up or down arrow after its text; -1 draws none.
     */
    private int arrowIndex;
    private boolean arrowDown;
    /**
     * Set by setLabels when there are more than eight labels; paint then narrows the gap before
     * column 2 and shifts later columns one slot along the offset table.
     */
    private boolean overflowed;

    public ButtonRow(final int depth, final String name, final Game game) {
        super(depth, name);
        this.fontSize = 12;
        this.haloWidth = 2;
        this.columnOffsets = new int[]{0, 40, 269, 55, 55, 75, 80, 96};
        this.pointerEnabled = false;
        this.arrowIndex = -1;
        this.arrowDown = true;
        this.overflowed = false;
        // One icon per tier threshold, each named from a table prefix, the 1-based tier number and
        // a table suffix.
        this.icons = new Sprite[Game.TIER_THRESHOLDS.length];
        for (int i = 0; i < Game.TIER_THRESHOLDS.length; ++i) {
            this.icons[i] = game.loadSprite(new StringBuilder(StringTable.get(-25551)).append(i + 1).append(StringTable.get(-25521)).toString());
        }
    }

    protected void paint(final RenderContext ctx) {
        this.columnOffsets = new int[]{0, 30, 269, 55, 55, 75, 80, 96};
        // Until labels are set, nothing is drawn and neither bounds nor selectedValue is updated.
        if (this.labels == null || this.labels.length == 0) {
            return;
        }
        final Graphics2D g = ctx.getGraphics();
        if (this.getContainer().isDebug()) {
            g.setColor(Color.BLUE);
            g.setStroke(new BasicStroke(2.0f));
            g.drawRect(0, 0, this.getWidth(), this.getHeight());
        }
        int x = 45;
        final int y = 18;
        // The tier icon is drawn only when the first label ends with neither table suffix. That
        // label is then read as a number, and a parse failure logs it and falls back to place 0.
        // The icon is centred on (45, 18), then moved 3 px left and 5 px up.
        if (!this.labels[0].endsWith(StringTable.get(-25585)) && !this.labels[0].endsWith(StringTable.get(-25579))) {
            int place = 0;
            try {
                place = Integer.parseInt(this.labels[0]);
            } catch (Exception e) {
                System.out.println(new StringBuilder(StringTable.get(-25575)).append(this.labels[0]).toString());
            }
            final int tier = Game.tierFor(place);
            final ImageObserver observer = ctx.getObserver(this.icons[tier]);
            g.drawImage(this.icons[tier].getImage(), x - this.icons[tier].getWidth(observer) / 2 - 3, y - this.icons[tier].getHeight(observer) / 2 - 5, ctx.getObserver(this.icons[tier]));
        }
        String selectedValue = null;
        // Cached boxes are reused when present; otherwise a fresh array is filled in this pass and
        // cached at the end.
        Rectangle[] bounds;
        if (this.bounds != null) {
            bounds = this.bounds;
        } else {
            bounds = new Rectangle[this.labels.length];
        }
        for (int j = 0; j < this.labels.length; ++j) {
            int haloPx = this.haloWidth;
            // A per-column override applies only when the array reaches column j and holds a
            // positive value; zero or a short array falls back to the shared size.
            if (this.haloWidths != null && this.haloWidths.length > j && this.haloWidths[j] > 0) {
                haloPx = this.haloWidths[j];
            }
            int fontSize = this.fontSize;
            if (this.fontSizes != null && this.fontSizes.length > j && this.fontSizes[j] > 0) {
                fontSize = this.fontSizes[j];
            }
            g.setFont(ColorUtil.getFont(true, false, fontSize));
            final FontMetrics fontMetrics = g.getFontMetrics();
            // Without overflow, x runs 45, 75, 344, 399, 454, 529, 609, 705. With nine labels,
            // column 2 sits at 75 + 219 = 294 and the shift is undone after drawing. Columns 3 to
            // 8 then reuse the offsets of columns 2 to 7 and land at 344 through 705.
            if (this.overflowed && j == 2) {
                x += this.columnOffsets[2] - 50;
            } else if (this.overflowed && j > 2) {
                x += this.columnOffsets[j - 1];
            } else {
                x += this.columnOffsets[j];
            }
            if (this.bounds == null) {
                String label = this.labels[j];
                String align = StringTable.get(1959);
                // A label matching the table pattern carries its alignment before the first
                // separator; that prefix is upper-cased and removed from the text used for sizing.
                if (label.matches(StringTable.get(1961))) {
                    align = label.split(StringTable.get(1966), 2)[0].toUpperCase();
                    label = label.split(StringTable.get(1966), 2)[1];
                }
                // The box is as wide as the widest split part plus the 10 px margin, and 28 px
                // tall, with its top at 18 - 14 - 3 = 1.
                final String[] parts = label.split(StringTable.get(1669));
                final int margin = 10;
                int boxWidth = 0;
                String[] array;
                for (int length = (array = parts).length, k = 0; k < length; ++k) {
                    final String part = array[k];
                    boxWidth = Math.max(boxWidth, fontMetrics.stringWidth(part) + margin);
                }
                final int height = this.getHeight() + 2;
                // Labels shorter than 4 characters are drawn 2 px to the left, and the box follows
                // the same shift.
                final int textX = x - ((label.length() < 4) ? 2 : 0);
                // One alignment starts the box half a margin left of the text x, the default
                // centres it on the text x, and any other starts it half a margin to the right.
                bounds[j] = new Rectangle(align.equals(StringTable.get(1968)) ? (textX - margin / 2) : (align.equals(StringTable.get(1959)) ? (textX - boxWidth / 2) : (textX + margin / 2)), y - height / 2 - 3, boxWidth, height);
            }
            final String text = this.labels[j];
            if (this.getContainer().isDebug()) {
                g.setColor(Color.RED);
                g.setStroke(new BasicStroke(2.0f));
                g.draw(bounds[j]);
            }
            // The hit test uses the boxes cached by an earlier paint, so it returns -1 on the very
            // first paint; a value is taken only when values has an entry at that index.
            final int index = this.indexAt(ctx);
            if (index >= 0 && this.values != null && this.values.length > index) {
                selectedValue = this.values[index];
            }
            // Hover highlight and the hand cursor apply only when pointer use is enabled.
            final boolean hover = this.pointerEnabled && index == j;
            if (hover) {
                ctx.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            }
            // When colors is set, it must hold an entry for every label.
            final Color color = (this.colors == null) ? Color.WHITE : this.colors[j];
            final Rectangle textBounds = TextRenderer.drawText(ctx.getGraphics(), ctx.getAlpha(), text, x - ((text.length() < 4) ? 2 : 0), y, haloPx, fontSize, true, hover, color, Color.BLACK);
            if (this.arrowIndex == j) {
                // The arrow is drawn at size 9, 5 px right of the text box, and lifted to sit near
                // the bottom of the drawn text.
                final String arrow = this.arrowDown ? "\u25bc" : "\u25b2";
                TextRenderer.drawText(ctx.getGraphics(), ctx.getAlpha(), arrow, textBounds.x + textBounds.width + 5, textBounds.y + textBounds.height - g.getFontMetrics().getHeight() - 1, haloPx, 9, false, false, color, Color.BLACK);
            }
            if (this.overflowed && j == 2) {
                x -= this.columnOffsets[2] - 50;
            }
        }
        // Stored after the loop so the next paint skips rebuilding and indexAt has boxes to test;
        // selectedValue is null when the pointer is over no box.
        this.bounds = bounds;
        this.selectedValue = selectedValue;
    }

    /**
     * Converts the pointer to local coordinates and returns the first cached box that contains it,
     * or -1 when there are no boxes or none match.
     */
    private final int indexAt(final RenderContext rc) {
        final Rectangle[] bounds = this.bounds;
        if (bounds == null) {
            return -1;
        }
        final Point2D.Double mouse = new Point2D.Double(rc.getMouseX(), rc.getMouseY());
        this.toLocal(mouse);
        for (int i = 0; i < bounds.length; ++i) {
            if (bounds[i] != null && bounds[i].contains(mouse)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public Object getValue() {
        return this.selectedValue;
    }

    @Override
    public int getWidth() {
        // The size is fixed; the height also gives the 28 px box height in paint.
        return 770;
    }

    @Override
    public int getHeight() {
        return 26;
    }

    /**
     * Clears cached hit boxes so they are rebuilt from the new labels. The overflow flag follows
     * the new labels.
     */
    public void setLabels(final String... labels) {
        this.labels = labels;
        this.bounds = null;
        this.overflowed = this.labels.length > 8;
    }

    public void setColors(final Color[] colors) {
        this.colors = colors;
    }

    public String[] getLabels() {
        return this.labels;
    }

    public void setValues(final String... values) {
        this.values = values;
    }

    public void setFontSizes(final int... fontSizes) {
        this.fontSizes = fontSizes;
    }

    public void setPointerEnabled(final boolean pointerEnabled) {
        this.pointerEnabled = pointerEnabled;
    }

    public void setFontSize(final int fontSize) {
        this.fontSize = fontSize;
    }

    public void setHaloWidth(final int haloWidth) {
        this.haloWidth = haloWidth;
    }

    public void setHaloWidths(final int... haloWidths) {
        this.haloWidths = haloWidths;
    }

    public void setArrowIndex(final int arrowIndex) {
        this.arrowIndex = arrowIndex;
    }

    public void setArrowDown(final boolean arrowDown) {
        this.arrowDown = arrowDown;
    }


    /**
     * Hands the tier icons to addImage together with the given set.
     */
    public void addImages(final Set source) {
        this.addImage(source, this.icons);
    }
}
