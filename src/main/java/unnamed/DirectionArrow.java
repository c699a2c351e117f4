/*
 * A clickable widget that draws one of four arrow sprites, loaded with the unit's hex colour in
 * their names, on the side given by arrowSide. Below the arrow it draws a line of numbers: an
 * optional value, signed modifiers, a figure count and a live countdown. createMarker can attach a
 * TextAnimator marker that shows the parentId text, but only for units whose scheme has the
 * property hasProperty tests for. Each paint first updates the hover fade, then lets the base
 * class paint, then draws the numbers on top. The countdown needs no timer because it is worked
 * out from the start time on every paint.
 */
package unnamed;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.ImageObserver;

public class DirectionArrow extends BaseWidget
{

    /**
     * Always drops the current marker first. With a delay of 0 or less, a null unit or tileSet, or
     * a scheme without the property, the arrow is left with no marker and null is returned. A new
     * marker sits one depth above the arrow and is shifted left by half the widget width plus 55.
     */
    public TextAnimator createMarker(int delay)
    {
        release();
        if(marker != null)
        {
            getWidgets().remove(marker);
            marker = null;
        }
        if(delay > 0 && unit != null && tileSet != null && ColorScheme.hasProperty(unit.getId()))
        {
            marker = new TextAnimator(getDepth() + 1, (new StringBuilder()).append(getName()).append(StringTable.get(-20752)).toString(), unit, delay, tileSet);
            marker.setParent((new StringBuilder()).append(getName()).append(StringTable.get(-23887)).toString());
            marker.setBounds(new Bounds(-getWidth() / 2 - 55, 0, new Rectangle(-1000, -1000, 2000, 2000)));
            getWidgets().add(marker);
            // The text is set only after the marker has joined the widget list; it is the parentId
            // given to the constructor.
            marker.setText(unitName);
        }
        return marker;
    }

    public DirectionArrow(int id, String pageId, String parentId, byte arrowSide, int x, int y, Rectangle bounds, EntityData unit, ClientContext tileSet, BoardModel model)
    {
        // Builds the sprite names from the unit's hex colour. A null unit falls back to the DEFAULT_COLOR
        // colour, but tileSet is used without a check and must not be null.
        super(id, pageId, parentId, arrowSide, StringTable.get(5572), x, y, 30, bounds, TextUtil.format((new StringBuilder()).append(StringTable.get(-18016)).append(ColorScheme.getHexColor(unit)).toString(), -1, StringTable.get(-17965)));
        // The parentId doubles as the text shown by any marker made later.
        unitName = parentId;
        this.unit = unit;
        this.tileSet = tileSet;
        this.model = model;
        String color = ColorScheme.getHexColor(unit);
        // Four frames, indexed 0 to 3 by arrowSide in drawArrow. They share the colour part of
        // their names, so each colour loads its own sprite set.
        super.frames = new Sprite[4];
        super.frames[0] = tileSet.loadImage((new StringBuilder()).append(StringTable.get(-17947)).append(color).append(StringTable.get(17601)).toString());
        super.frames[1] = tileSet.loadImage((new StringBuilder()).append(StringTable.get(-17887)).append(color).append(StringTable.get(17601)).toString());
        super.frames[2] = tileSet.loadImage((new StringBuilder()).append(StringTable.get(-17827)).append(color).append(StringTable.get(17601)).toString());
        super.frames[3] = tileSet.loadImage((new StringBuilder()).append(StringTable.get(-17767)).append(color).append(StringTable.get(17601)).toString());
        setBorderWidth(1);
        setTimed(true, 420);
        setOffset(2, 0);
        setClickable(true);
        setAlpha(200);
        // Without a unit or a known scheme, the widget keeps the colours the base class gave it.
        if(unit != null)
        {
            theme = ColorScheme.getTheme(unit.getId());
            if(theme != null)
            {
                setBackground(theme.getBackground());
                setForeground(theme.getForeground());
            }
        }
    }

    @Override
    protected void paint(RenderContext context)
    {
        clearState();
        updateHighlight(context);
        super.paint(context);
        // The numbers come after super.paint, so they are drawn over the arrow.
        drawNumbers(context);
    }

    // The widget the hint fades out with: its marker, or the hint itself when it has none.
    public Widget getTarget()
    {
        return marker != null ? marker : this;
    }

    /**
     * A value of zero hides that modifier in drawNumbers, and positive values get a plus sign:
     * health 3 and remaining -2 show as "+3 -2".
     */
    public void setModifiers(int health, int remaining)
    {
        this.health = health;
        this.remaining = remaining;
    }

    // A positive timeout closes the hint after that many seconds, which it counts down.
    public void setTimeout(int seconds)
    {
        setCountdown(seconds);
        if(seconds > 0)
            setDuration(seconds * 1000);
    }

    /**
     * Only records the start time; the seconds left are derived at paint time from the wall clock.
     */
    public void setCountdown(int seconds)
    {
        countdown = seconds;
        countdownStart = System.currentTimeMillis();
    }

    public void setFigureCount(int figureCount)
    {
        this.figureCount = figureCount;
    }

    /**
     * Boxed so that null can mean never set; once set, even 0 is shown.
     */
    public void setValue(int value)
    {
        this.value = Integer.valueOf(value);
    }

    // One line under the text: the value, the signed health and remaining modifiers, the figure count
    // and the seconds left; parts that are not set (or zero) are left out.
    private final void drawNumbers(RenderContext context)
    {
        StringBuilder line = new StringBuilder();
        if(value != null)
            line.append(value).append(' ');
        if(health != 0)
            line.append(health > 0 ? "+" : "").append(health).append(' ');
        if(remaining != 0)
            line.append(remaining > 0 ? "+" : "").append(remaining).append(' ');
        if(figureCount > 0)
            line.append(figureCount).append(' ');
        if(countdown > 0)
        {
            // Elapsed time is cut to whole seconds: with countdown 10 and 2,500 ms gone, left is
            // 10 - 2 = 8. A negative result shows as 0, and repaints are requested only while left
            // is above 0.
            int left = countdown - (int)((System.currentTimeMillis() - countdownStart) / 1000L);
            line.append(Math.max(left, 0));
            if(left > 0)
                context.requestRepaint();
        }
        String text = line.toString().trim();
        if(text.length() > 0)
            TextRenderer.drawText(context.getGraphics(), context.getAlpha(), text, getWidth() / 2, getHeight() - 14, 0, 12, true, false, theme != null ? theme.getForeground() : Color.BLACK, null);
    }

    // Fades the arrow out while it or its marker is hovered, and back in otherwise.
    protected void updateHighlight(RenderContext context)
    {
        // Only a visible arrow changes. A new AlphaEffect is added only when the current alpha
        // differs from the target, so repeated paints do not restart the fade.
        if(super.visible)
            if(isFocused() && (isHovered(context) || marker != null && marker.isHovered(context)))
            {
                int targetAlpha = 60;
                if(getAlphaEffect().alpha != targetAlpha)
                {
                    clearEffects();
                    addEffect(new AlphaEffect(200, targetAlpha, false));
                }
            } else
            if(getAlphaEffect().alpha != 255)
            {
                clearEffects();
                addEffect(new AlphaEffect(200, 255, false));
            }
    }

    // Draws the current frame on the side of the widget that matches its direction.
    protected void drawArrow(RenderContext context, int width, int height)
    {
        Graphics2D g = context.getGraphics();
        // arrowSide indexes the four-element array directly, so any value outside 0 to 3 throws
        // before the switch is reached.
        Sprite frame = super.frames[super.arrowSide];
        ImageObserver observer = context.getObserver(frame);
        int frameHeight = frame.getHeight(observer);
        int frameWidth = frame.getWidth(observer);
        switch(super.arrowSide)
        {
        case 0:
            frame.draw(g, width / 2 - frameWidth / 2, height - 29, observer);
            break;

        case 1:
            frame.draw(g, -frameWidth + 15, height / 2 - frameHeight / 2, observer);
            break;

        case 2:
            frame.draw(g, width / 2 - frameWidth / 2, -frameHeight + 7, observer);
            break;

        case 3:
            frame.draw(g, width - 14, height / 2 - frameHeight / 2, observer);
            break;
        }
    }

    @Override
    public int getWidth()
    {
        return super.getWidth();
    }

    @Override
    public int getHeight()
    {
        // The reported height never drops below 110; a base height of 80 reports 110, and 140
        // stays 140.
        return super.getHeight() <= 110 ? 110 : super.getHeight();
    }

    private final void clearState()
    {
    }

    private final EntityData unit;
    private TextAnimator marker;
    private Integer value;
    private int health;
    private int remaining;
    private int figureCount;
    private int countdown;
    private long countdownStart;
    private final ClientContext tileSet;
    private final String unitName;
    private final BoardModel model;
    private ColorScheme theme;
}
