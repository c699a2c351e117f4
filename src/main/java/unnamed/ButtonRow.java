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

/**
 * Single-row header of labelled, clickable cells; its size is fixed at 770 x 26.
 */
public class ButtonRow extends Widget {

    private int fontSize;
    private int padding;
    private int[] columnOffsets;
    private int[] fontSizes;
    private int[] baseLines;
    private String[] labels;
    private Rectangle[] bounds;
    private String[] values;
    private Color[] colors;
    private Sprite[] icons;
    private String selectedValue;
    private boolean pointerEnabled;
    private int arrowIndex;
    private boolean arrowDown;
    private boolean overflowed;

    public ButtonRow(final int n, final String s, final Game arena) {
        super(n, s);
        this.fontSize = 12;
        this.padding = 2;
        this.columnOffsets = new int[]{0, 40, 269, 55, 55, 75, 80, 96};
        this.pointerEnabled = false;
        this.arrowIndex = -1;
        this.arrowDown = true;
        this.overflowed = false;
        this.icons = new Sprite[Game.TIER_THRESHOLDS.length];
        for (int i = 0; i < Game.TIER_THRESHOLDS.length; ++i) {
            this.icons[i] = arena.loadSprite(new StringBuilder(StringTable.get(-25551)).append(i + 1).append(StringTable.get(-25521)).toString());
        }
    }

    /**
     * Draws the labels and, on the first pass after setLabels, works out hit boxes for each cell.
     * The column offsets are reset on every paint, so the 40 set in the constructor never applies.
     */
    protected void paint(final RenderContext ctx) {
        this.columnOffsets = new int[]{0, 30, 269, 55, 55, 75, 80, 96};
        if (this.labels == null || this.labels.length == 0) {
            return;
        }
        final Graphics2D a = ctx.getGraphics();
        if (this.getContainer().isDebug()) {
            a.setColor(Color.BLUE);
            a.setStroke(new BasicStroke(2.0f));
            a.drawRect(0, 0, this.getWidth(), this.getHeight());
        }
        int i = 45;
        final int n = 18;
        // The first label is read as a number to pick a badge icon; if it cannot be parsed it
        // counts as 0.
        if (!this.labels[0].endsWith(StringTable.get(-25585)) && !this.labels[0].endsWith(StringTable.get(-25579))) {
            int n2 = 0;
            try {
                n2 = Integer.parseInt(this.labels[0]);
            } catch (Exception e) {
                System.out.println(new StringBuilder(StringTable.get(-25575)).append(this.labels[0]).toString());
            }
            final int c = Game.tierFor(n2);
            final ImageObserver value = ctx.getObserver(this.icons[c]);
            a.drawImage(this.icons[c].getImage(), i - this.icons[c].getWidth(value) / 2 - 3, n - this.icons[c].getHeight(value) / 2 - 5, ctx.getObserver(this.icons[c]));
        }
        String selectedValue = null;
        Rectangle[] bounds;
        if (this.bounds != null) {
            bounds = this.bounds;
        } else {
            bounds = new Rectangle[this.labels.length];
        }
        for (int j = 0; j < this.labels.length; ++j) {
            int baseLine = this.padding;
            if (this.baseLines != null && this.baseLines.length > j && this.baseLines[j] > 0) {
                baseLine = this.baseLines[j];
            }
            int fontSize = this.fontSize;
            if (this.fontSizes != null && this.fontSizes.length > j && this.fontSizes[j] > 0) {
                fontSize = this.fontSizes[j];
            }
            a.setFont(ColorUtil.getFont(true, false, fontSize));
            final FontMetrics fontMetrics = a.getFontMetrics();
            // With more than eight labels, column 2 is narrowed by 50 and undone after drawing,
            // and later columns take the previous offset. This means offsets are only indexed up
            // to 7 when there are nine labels, so ten or more overflow the array.
            if (this.overflowed && j == 2) {
                i += this.columnOffsets[2] - 50;
            } else if (this.overflowed && j > 2) {
                i += this.columnOffsets[j - 1];
            } else {
                i += this.columnOffsets[j];
            }
            if (this.bounds == null) {
                String labels = this.labels[j];
                String s = StringTable.get(1959);
                if (labels.matches(StringTable.get(1961))) {
                    // A prefix before the separator sets the alignment key, which moves the hit
                    // box left, centres it, or moves it right.
                    s = labels.split(StringTable.get(1966), 2)[0].toUpperCase();
                    labels = labels.split(StringTable.get(1966), 2)[1];
                }
                final String[] split = labels.split(StringTable.get(1669));
                final int n4 = 10;
                int n3 = 0;
                String[] array;
                for (int length = (array = split).length, k = 0; k < length; ++k) {
                    final String s2 = array[k];
                    n3 = Math.max(n3, fontMetrics.stringWidth(s2) + n4);
                }
                final int height = this.getHeight() + 2;
                final int n5 = i - ((labels.length() < 4) ? 2 : 0);
                bounds[j] = new Rectangle(s.equals(StringTable.get(1968)) ? (n5 - n4 / 2) : (s.equals(StringTable.get(1959)) ? (n5 - n3 / 2) : (n5 + n4 / 2)), n - height / 2 - 3, n3, height);
            }
            final String text = this.labels[j];
            if (this.getContainer().isDebug()) {
                a.setColor(Color.RED);
                a.setStroke(new BasicStroke(2.0f));
                a.draw(bounds[j]);
            }
            // The hover index uses the bounds cached on the previous paint, so the selection lags
            // by one frame after setLabels.
            final int index = this.indexAt(ctx);
            if (index >= 0 && this.values != null && this.values.length > index) {
                selectedValue = this.values[index];
            }
            final boolean hover = this.pointerEnabled && index == j;
            if (hover) {
                ctx.setCursor(Cursor.getPredefinedCursor(12));
            }
            // If colors is set it must have at least as many entries as labels.
            final Color shadow = (this.colors == null) ? Color.WHITE : this.colors[j];
            final Rectangle a2 = TextRenderer.drawText(ctx.getGraphics(), ctx.getAlpha(), text, i - ((text.length() < 4) ? 2 : 0), n, baseLine, fontSize, true, hover, shadow, Color.BLACK);
            if (this.arrowIndex == j) {
                final String text2 = this.arrowDown ? "\u25bc" : "\u25b2";
                TextRenderer.drawText(ctx.getGraphics(), ctx.getAlpha(), text2, a2.x + a2.width + 5, a2.y + a2.height - a.getFontMetrics().getHeight() - 1, baseLine, 9, false, false, shadow, Color.BLACK);
            }
            if (this.overflowed && j == 2) {
                i -= this.columnOffsets[2] - 50;
            }
        }
        this.bounds = bounds;
        this.selectedValue = selectedValue;
    }

    private final int indexAt(final RenderContext rc) {
        final Rectangle[] bounds = this.bounds;
        if (bounds == null) {
            return -1;
        }
        final Point2D.Double a = new Point2D.Double(rc.getMouseX(), rc.getMouseY());
        this.toLocal(a);
        for (int i = 0; i < bounds.length; ++i) {
            if (bounds[i] != null && bounds[i].contains(a)) {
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
    public void setLabels(final String... array) {
        this.labels = array;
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

    public void setPadding(final int padding) {
        this.padding = padding;
    }

    public void setBaseLines(final int... baseLines) {
        this.baseLines = baseLines;
    }

    public void setArrowIndex(final int arrowIndex) {
        this.arrowIndex = arrowIndex;
    }

    public void setArrowDown(final boolean arrowDown) {
        this.arrowDown = arrowDown;
    }


    public void addImages(final Set source) {
        this.addImage(source, this.icons);
    }
}
