package unnamed;

import java.applet.AudioClip;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Point2D;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class GameScreen2 implements GameListener, MouseListener, MouseMotionListener, KeyListener, ActionListener, ChangeListener
{
    public static boolean debugMode;
    private static boolean initialized;
    private static final String[] buttonLabels = {StringTable.get(-15708), StringTable.get(-15697)};
    private static final String[] labelKeys;
    private static final String[] buttonKeys;
    private static final String[] labelsC;
    private static final String[] iconKeys;
    private static final String[] hintKeys;
    private static final byte[][] neighbourTable = {{8, 1, 7}, {2, 3, 9}, {4, 5, 6}, {7, 8, 1}, {3, 9, 2}, {6, 4, 5}};
    private static final Object nullKey;
    private static final Object emptyKey;
    private int originX;
    private int originY;
    private long elapsedTicks = 0L;
    private Game game;
    private Container canvas;
    private Map unitsById;
    private LinkedHashMap cells;
    private Sprite board;
    private int cellWidth;
    private int cellHeight;
    private byte currentLayer = -1;
    private MiniMap infoPanel;
    private int offsetX;
    private int offsetY;
    private float zoom = 1.0F;
    private Point center = new Point(1002, 609);
    private LabelBox overlay;
    private boolean active;
    private UnitGroup selectedUnit;
    private byte mode;
    private boolean animating;
    private int anchorX;
    private TextInput inputField;
    private boolean checkedA = false;
    private boolean checkedB = false;
    private boolean checkedC = false;
    private ScrollPane messageList;
    private LabelBox bottomPanel;
    private AudioClip backgroundMusic;
    private boolean highlightOn = false;
    private Map pending = new HashMap<>();
    boolean helpVisible = true;
    private NamedResourceCache soundPlayer;
    private Stack deadUnits;
    private int cycleIndex = 0;

    /**
     * Builds the callback that runs when the attack step ends. It shows the special image if the
     * special effect applies, otherwise the impact image. Nothing is shown once the target has no
     * units left.
     */
    private final AnimationCallback createHitCallback(int targetId, UnitGroup attacker, UnitGroup target) {
        return new AnimationCallback() {
            public void onComplete(Widget widget) {
                UnitKind kind = attacker.getKind();
                if (target.hasUnits() && GameScreen2.this.hasSpecialEffect(attacker, target) && kind.getSpecialImage() != null
                        && !kind.getSpecialImage().equals("")) {
                    // isSpecialImageOnTop picks layer 2000000 over 2000004. The same rule applies
                    // to the impact image below.
                    ImageWidget effect = new ImageWidget(kind.isSpecialImageOnTop() ? 2000000 : 2000004,
                            GameScreen2.this.game.loadImage(new StringBuilder(StringTable.get(20815)).append(kind.getSpecialImage()).toString()),
                            null, null, null);
                    // The effect is named after the target id, so it shares the target's widget
                    // name.
                    effect.setName(new StringBuilder().append(targetId).toString());
                    effect.add(new Bounds(0, 0));
                    effect.add(new Bounds(2000, 0, 0, 1.0F, 0.0F, -1, true));
                    // The widget is added through the scheduler with zero delay, not straight onto
                    // the canvas from inside the callback.
                    GameScreen2.this.game.getScheduler().schedule(new ScheduledEvent(0L, new AddWidgetTask(effect)));
                } else if (target.hasUnits() && kind.getImpactImage() != null && !kind.getImpactImage().equals("")) {
                    ImageWidget effect = new ImageWidget(kind.isImpactImageOnTop() ? 2000000 : 2000004,
                            GameScreen2.this.game.loadImage(new StringBuilder(StringTable.get(20815)).append(kind.getImpactImage()).toString()),
                            null, null, null);
                    effect.setName(new StringBuilder().append(targetId).toString());
                    effect.add(new Bounds(0, 0));
                    effect.add(new Bounds(2000, 0, 0, 1.0F, 0.0F, -1, true));
                    GameScreen2.this.game.getScheduler().schedule(new ScheduledEvent(0L, new AddWidgetTask(effect)));
                }
                // The impact sound comes from the target's kind, not the attacker's. It plays
                // whether or not an image was shown.
                String sound = target.getKind().getImpactSound();
                if (sound != null && !sound.equals("")) {
                    Sound clip = GameScreen2.this.soundPlayer.get(new StringBuilder(StringTable.get(-22060)).append(sound).toString());
                    if (clip != null) {
                        clip.play();
                    }
                }
            }
        };
    }

    /**
     * Builds a task that ends an attack pose after the kind's recovery time. Milliseconds become
     * nanoseconds, e.g. 750 ms fires 750,000,000 ns after now.
     */
    private final TimedTask createRecoveryTask(UnitGroup unit) {
        return new TimedTask(SystemClock.nanoTime() + unit.getKind().getRecoveryMillis() * 1000000L,
                new StringBuilder(StringTable.get(-23321)).append(unit.getId()).toString()) {
            // Puts the sprite back to variant 1 if it still exists, and always clears the block
            // that animateAttack set.
            public void fire() {
                StackedUnitSprite sprite = (StackedUnitSprite) GameScreen2.this.canvas.find(getKey());
                if (sprite != null) {
                    sprite.selectVariant(1, sprite.getVariant(), GameScreen2.this.game);
                }
                unit.setBlocked(false);
            }
        };
    }

    /**
     * Plays one attack between two units. Sprite poses, the lunge and the hit effect each play
     * only when the unit involved is visible.
     */
    private final void animateAttack(UnitGroup target, UnitGroup attacker, Point2D.Double targetPos, Point2D.Double attackerPos) {
        Widget attackerWidget = canvas.find(new StringBuilder(String.valueOf(attacker.getId())).toString());
        Point2D.Double origin = attackerPos;
        double dx = targetPos.x - origin.x;
        double dy = targetPos.y - origin.y;
        double distance = Math.sqrt(Math.pow(dx, 2.0) + Math.pow(dy, 2.0));
        // cos(acos(dx/d)) and sin(asin(dy/d)) give back dx/d and dy/d, so the nudge is the unit
        // vector times 10. Example: dx=30, dy=40 gives d=50 and a nudge of (+6, +8).
        double angleX = Math.acos(dx / distance);
        double angleY = Math.asin(dy / distance);
        // a point 10 pixels from the attacker towards the target, used for the lunge
        double nudgeX = origin.x + Math.cos(angleX) * 10.0;
        double nudgeY = origin.y + Math.sin(angleY) * 10.0;
        if (attacker.isVisible()) {
            // The special pose takes priority over the hit pose, and both replace the lunge.
            // Either pose blocks the unit until the recovery task fires.
            if (hasSpecialEffect(attacker, target)) {
                StackedUnitSprite sprite = (StackedUnitSprite) canvas.find(new StringBuilder(StringTable.get(-23321)).append(attacker.getId()).toString());
                sprite.selectVariant(5, sprite.getVariant(), game);
                attacker.setBlocked(true);
                game.getScheduler().schedule(createRecoveryTask(attacker));
            } else if (attacker.getKind().hasHitPose()) {
                StackedUnitSprite sprite = (StackedUnitSprite) canvas.find(new StringBuilder(StringTable.get(-23321)).append(attacker.getId()).toString());
                sprite.selectVariant(3, sprite.getVariant(), game);
                attacker.setBlocked(true);
                game.getScheduler().schedule(createRecoveryTask(attacker));
            } else {
                // Lunge: 50 ms towards the nudge point, then 500 ms back to the start.
                attackerWidget.add(new Bounds(50, (int) nudgeX, (int) nudgeY, 1.0F, 0.0F, -1, false));
                attackerWidget.add(new Bounds(500, (int) origin.x, (int) origin.y, 1.0F, 0.0F, -1, false));
            }
        }
        if (target.isVisible()) {
            shake(canvas.find(new StringBuilder(String.valueOf(target.getId())).toString()), target.getPosition(), 50, attacker.getKind().getShakeHeight());
            // This 75 ms step stays at the attacker's origin. Its callback sets off the impact
            // effect and sound once earlier queued steps have finished.
            Bounds step = new Bounds(75, (int) origin.x, (int) origin.y);
            step.setCallback(createHitCallback(target.getId(), attacker, target));
            attackerWidget.add(step);
            showKindEffect(attacker.getKind(), 500);
        }
    }

    /**
     * True only for a kind with the special ability: emptyKey kinds when both units share an
     * owner, or nullKey kinds that carry the modifier.
     */
    private final boolean hasSpecialEffect(UnitGroup unit, UnitGroup other) {
        if (unit.getKind().hasSpecialAbility()) {
            if (unit.getKind().getName().equals(emptyKey) && unit.getOwner() == other.getOwner()) {
                return true;
            }
            if (unit.getKind().getName().equals(nullKey) && unit.hasModifier(StringTable.get(-23336))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Clears the widget's queued steps and then bounces it in place. It first holds for the given
     * duration, rises by the full height, drops back, rises a quarter, and drops back.
     */
    private final void shake(Widget widget, Point cell, int duration, int height) {
        Point2D.Double pos = toPixel(cell);
        widget.clear();
        widget.add(new Bounds(duration, (int) pos.x, (int) pos.y, 1.0F, 0.0F, -1, false));
        widget.add(new Bounds(100, (int) pos.x, (int) pos.y - height, null));
        widget.add(new Bounds(100, (int) pos.x, (int) pos.y, null));
        // Integer division and then a floor of 1. A height of 20 gives 5, and a height of 3 gives
        // 1, not 0.
        int rebound = Math.max(1, Math.round(height / 4));
        widget.add(new Bounds(100, (int) pos.x, (int) pos.y - rebound, null));
        widget.add(new Bounds(100, (int) pos.x, (int) pos.y, null));
    }

    /**
     * Shows a floating damage number. In mode 2, or for a negative amount, the text is green and
     * the sign flips, so an amount of -5 shows as 5.
     */
    private final void showDamage(UnitGroup unit, DamageInfo damage, Point2D.Double pos) {
        Color color = ColorUtil.parse(StringTable.get(-22097));
        int sign = 1;
        if (mode == 2 || damage.amount < 0) {
            color = Color.GREEN;
            sign = -1;
        }
        boolean flag0 = damage.hasFlag(0);
        boolean flag1 = damage.hasFlag(1);
        boolean flag2 = damage.hasFlag(2);
        boolean flag3 = damage.hasFlag(3);
        boolean flag4 = damage.hasFlag(4);
        boolean flag5 = damage.hasFlag(5);
        boolean flag6 = damage.hasFlag(6);
        boolean flag7 = damage.hasFlag(7);
        // Flag 6's colour wins over flag 7's colour. Flags 0 to 5 only add suffix text, always in
        // that fixed order.
        if (flag6) {
            color = ColorUtil.parse(StringTable.get(-22087));
        } else if (flag7) {
            color = ColorUtil.parse(StringTable.get(-22077));
        }
        String suffix = new StringBuilder(String.valueOf("")).append(flag0 ? StringTable.get(18597) : "").toString();
        suffix = new StringBuilder(String.valueOf(suffix)).append(flag1 ? StringTable.get(1959) : "").toString();
        suffix = new StringBuilder(String.valueOf(suffix)).append(flag2 ? StringTable.get(31545) : "").toString();
        suffix = new StringBuilder(String.valueOf(suffix)).append(flag3 ? StringTable.get(19886) : "").toString();
        suffix = new StringBuilder(String.valueOf(suffix)).append(flag4 ? StringTable.get(18746) : "").toString();
        suffix = new StringBuilder(String.valueOf(suffix)).append(flag5 ? StringTable.get(11591) : "").toString();
        TextBox damageText = new TextBox(2000004, new StringBuilder(String.valueOf(sign * damage.amount)).append(StringTable.get(2299)).append(suffix).toString(),
                12, 1, color, Color.WHITE);
        damageText.setName(StringTable.get(-25708));
        canvas.add(damageText);
        damageText.add(new Bounds((int) pos.x, (int) pos.y));
        // Rises 50 px over 2500 ms.
        damageText.add(new Bounds(2500, (int) pos.x, (int) pos.y - 50, 1.0F, 0.0F, -101, true));
    }

    /**
     * The unit is dropped from the selected unit's targets before any deselect. Once select(null)
     * runs, selectedUnit no longer points at the unit whose list needs pruning.
     */
    private final void removeUnit(UnitGroup unit) {
        canvas.remove(new StringBuilder(String.valueOf(unit.getId())).append(StringTable.get(26710)).toString());
        if (selectedUnit != null && selectedUnit.getTargets().contains(unitsById.get(unit.getId()))) {
            selectedUnit.getTargets().remove(unitsById.get(Integer.valueOf(unit.getId())));
            refreshTargets(selectedUnit);
        }
        if (selectedUnit != null && selectedUnit.getId() == unit.getId()) {
            select((UnitGroup) null);
        }
        // Every removed unit is pushed here, including ones that were never selected.
        deadUnits.add(unit);
    }

    public void actionPerformed(ActionEvent event) {
        if (event.getActionCommand().equals(StringTable.get(-22397))) {
            // initialized is the static flag for "sound on". It starts true in the static block,
            // and this branch flips it and the button images together.
            if (initialized) {
                soundPlayer.setMuted(true);
                initialized = false;
                ((ImageWidget) event.getSource()).setNormalImage(game.loadImage(StringTable.get(-22386)));
                ((ImageWidget) event.getSource()).setHoverImage(game.loadImage(StringTable.get(-22356)));
            } else {
                soundPlayer.setMuted(false);
                initialized = true;
                ((ImageWidget) event.getSource()).setNormalImage(game.loadImage(StringTable.get(-22320)));
                ((ImageWidget) event.getSource()).setHoverImage(game.loadImage(StringTable.get(-22291)));
            }
        } else if (event.getActionCommand().equals(StringTable.get(-24050))) {
            toggleHelp();
        } else if (event.getActionCommand().equals(StringTable.get(-22256))) {
            togglePinned();
        } else if (event.getActionCommand().equals(StringTable.get(-25465))) {
            game.getNavigator().openPage(StringTable.get(-25455), false, true);
        } else if (event.getActionCommand().equals(StringTable.get(-22231)) && animating
                && (SystemClock.nanoTime() - elapsedTicks) / 1000000L > 1000L) {
            DataNode request = game.getProtocol().create(StringTable.get(-25832));
            request.putInt(StringTable.get(-26873), -4);
            DataNode params = request.createChild(StringTable.get(-31268));
            params.putInt(StringTable.get(-31255), 0);
            params.putInt(StringTable.get(-31244), 0);
            request.put(StringTable.get(-31268), params);
            game.getConnection().send(request);
            overlay.setText(StringTable.get(-22219));
            overlay.setActive(false);
            bottomPanel.setText(StringTable.get(-22219));
            bottomPanel.setActive(false);
        } else if (event.getActionCommand().equals(StringTable.get(-22203)) && active) {
            cycleIndex++;
            showCycle();
        } else if (event.getActionCommand().equals(StringTable.get(-22183)) && active) {
            cycleIndex--;
            showCycle();
        } else if (event.getActionCommand().equals(StringTable.get(-22164))) {
            // highlightOn tracks which way the panel last slid. Up slides it off-screen by its own
            // height, down slides it to originX, originY, both over 1500 ms.
            if (highlightOn) {
                Widget panel = canvas.find(StringTable.get(-22146));
                if (panel != null) {
                    panel.clear();
                    panel.add(new Bounds(1500, originX, -panel.getHeight()));
                }
                highlightOn = false;
            } else {
                Widget panel = canvas.find(StringTable.get(-22146));
                if (panel != null) {
                    panel.clear();
                    panel.add(new Bounds(1500, originX, originY));
                }
                highlightOn = true;
            }
        } else if (event.getActionCommand().equals(StringTable.get(-22127))) {
            game.getNavigator().openWindow(StringTable.get(-22118), true, true);
        }
    }

    /**
     * checkedC is the pinned flag, checkedB means the log overlay is shown, and checkedA means the
     * input is open.
     */
    private final void togglePinned() {
        checkedC = !checkedC;
        ImageWidget pinButton = (ImageWidget) canvas.find(StringTable.get(-23250));
        pinButton.setImage(game.loadImage(checkedC ? StringTable.get(-22599) : StringTable.get(-22552)));
        pinButton.setHoverImage(game.loadImage(checkedC ? StringTable.get(-22504) : StringTable.get(-22451)));
        // Pinning opens the overlay if it is hidden. Unpinning fades it only when it is shown and
        // the input is closed.
        if (checkedC && !checkedB) {
            showOverlay(false, true);
        } else if (!checkedC && checkedB && !checkedA) {
            updateOverlay(false, true, false);
        }
    }

    private final void toggleHelp() {
        ImageWidget helpButton = (ImageWidget) canvas.find(StringTable.get(-24155));
        if (helpButton != null) {
            helpVisible = !helpVisible;
            helpButton.setImage(game.loadImage(helpVisible ? StringTable.get(-24146) : StringTable.get(-22697)));
            helpButton.setHoverImage(game.loadImage(helpVisible ? StringTable.get(-24101) : StringTable.get(-22651)));
        }
    }

    /**
     * A scroll-pane change first drains pending work, one item per event, and only refreshes the
     * overlay once nothing is pending.
     */
    public void stateChanged(ChangeEvent event) {
        if (event.getSource() instanceof ScrollPane) {
            if (game.getPendingCount() > 0) {
                game.consumePending();
            } else {
                showOverlay(false, true);
                updateOverlay(false, false, true);
            }
        } else if (event.getSource() instanceof MiniMap) {
            int cursorX = infoPanel.getCursorX();
            int cursorY = infoPanel.getCursorY();
            // Scrolls the board to the minimap cursor. For example, cursor x 10 with cellWidth 40
            // and zoom 1.5 gives offsetX -600.
            offsetX = (int) -(cursorX * cellWidth * zoom);
            offsetY = (int) -(cursorY * cellHeight * zoom);
            refresh();
        }
    }

    private final void hideOverlay(boolean showInput) {
        canvas.find(StringTable.get(-23255)).clear();
        if (showInput) {
            canvas.find(StringTable.get(-23988)).clear();
        }
    }

    /**
     * Marks the overlay as shown and fades it in. The input opens at most once until updateOverlay
     * closes it, since the check is on checkedA.
     */
    private final void showOverlay(boolean openInput, boolean animate) {
        if (animate) {
            hideOverlay(openInput);
        }
        checkedB = true;
        // Both branches give 255, so opacity is always full here.
        int opacity = checkedC && !openInput ? 255 : 255;
        Widget logOverlay = canvas.find(StringTable.get(-23255));
        if (logOverlay != null) {
            logOverlay.add(new AlphaEffect(500, opacity, false));
            if (openInput && !checkedA) {
                checkedA = true;
                Widget inputOverlay = canvas.find(StringTable.get(-23988));
                if (inputOverlay != null) {
                    inputOverlay.add(new AlphaEffect(100, 255, false));
                    inputField.requestFocus();
                    messageList.setEnabled(true);
                    inputField.setEditable(true);
                }
            }
            ((ScrollPane) logOverlay).setOpen(checkedA);
        }
        Widget infoHint = canvas.find(StringTable.get(-23250));
        if (infoHint != null) {
            infoHint.add(new AlphaEffect(0, 255, false));
        }
        Widget helpHint = canvas.find(StringTable.get(-24155));
        if (helpHint != null) {
            helpHint.add(new AlphaEffect(0, 255, false));
        }
    }

    /**
     * A pinned overlay always stays visible. Otherwise it fades out only when the input state
     * equals openInput.
     */
    private final void updateOverlay(boolean openInput, boolean animate, boolean hideHints) {
        if (animate) {
            hideOverlay(openInput);
        }
        Widget logOverlay = canvas.find(StringTable.get(-23255));
        if (logOverlay != null) {
            Widget helpHint = canvas.find(StringTable.get(-24155));
            Widget infoHint = canvas.find(StringTable.get(-23250));

            if (checkedC) {
                checkedB = true;
                logOverlay.add(new AlphaEffect(500, 255, false));
            } else if (checkedB && checkedA == openInput) {
                checkedB = false;
                if (hideHints) {
                    // With hideHints, a 4000 ms effect is queued ahead of the 1000 ms fade, for
                    // both the overlay and the info hint.
                    logOverlay.add(new AlphaEffect(4000));
                    if (infoHint != null) {
                        infoHint.add(new AlphaEffect(4000));
                    }
                }
                logOverlay.add(new AlphaEffect(1000, 1, false));
                if (infoHint != null) {
                    infoHint.add(new AlphaEffect(1000, 0, false));
                }
            }
            // Closing the input also disables the list and the field, so they take no input while
            // hidden.
            if (openInput && checkedA) {
                checkedA = false;
                Widget inputOverlay = canvas.find(StringTable.get(-23988));
                if (inputOverlay != null) {
                    inputOverlay.add(new AlphaEffect(500, 1, false));
                    messageList.setEnabled(false);
                    inputField.setEditable(false);
                }
                if (helpHint != null) {
                    helpHint.add(new AlphaEffect(500, 0, false));
                }
            }
            ((ScrollPane) logOverlay).setOpen(checkedA);
        }
    }

    /**
     * Stops the music before game and canvas are cleared. After this call, any method that touches
     * canvas or game will fail.
     */
    public void reset() {
        if (backgroundMusic != null) {
            backgroundMusic.stop();
        }
        game = null;
        canvas.removeAll();
        canvas = null;
    }

    /**
     * Applies modifier updates. Ids with no known unit are skipped.
     */
    public void setCounts(List updates) {
        for (Iterator it = updates.iterator(); it.hasNext(); ) {
            Modifier modifier = (Modifier) it.next();
            UnitGroup unit = (UnitGroup) unitsById.get(modifier.targetId);
            if (unit == null) {
                continue;
            }
            Listener listener = new Listener(modifier);
            String widgetKey = new StringBuilder(StringTable.get(-23345)).append(modifier.targetId).append(StringTable.get(1966)).append(listener.key).toString();
            // The old hint widget is removed first, so repeated updates never stack duplicates.
            canvas.remove(widgetKey);
            // A disabled modifier, or a unit with no units left, goes down the removal path after
            // this block.
            if (modifier.enabled && unit.hasUnits()) {
                unit.getObservers().add(listener);
                if (!listener.text.equals("")) {
                    ImageWidget hintLabel = new ImageWidget(
                            listener.important ? 2000000 : 2000004,
                            widgetKey,
                            game.loadImage(new StringBuilder(StringTable.get(20815)).append(listener.text).toString()),
                            null, null, null);
                    hintLabel.setName(new StringBuilder().append(modifier.targetId).toString());
                    hintLabel.add(new Bounds(0, 0));
                    canvas.add(hintLabel);
                }
                // For nullKey kinds this modifier sets the engaged state. A sprite in mode 1 is
                // redrawn so the change shows.
                if (unit.getKind().getName().equals(nullKey) && listener.key.equals(StringTable.get(-23336))) {
                    unit.setEngaged(true);
                    StackedUnitSprite sprite = (StackedUnitSprite) canvas.find(new StringBuilder(StringTable.get(-23321)).append(unit.getId()).toString());
                    if (sprite != null && sprite.getMode() == 1) {
                        sprite.selectVariant(1, sprite.getVariant(), game);
                    }
                }
                if (listener.key.equals(StringTable.get(-23315))) {
                    Widget parent = canvas.find(new StringBuilder(StringTable.get(-23321)).append(unit.getId()).append(StringTable.get(-23303)).toString(), new StringBuilder(StringTable.get(-23321)).append(unit.getId()).toString());
                    parent.add(new Bounds(0, 0, (int) (1.5D * cellHeight) + 5, 0));
                    // offsets of the six neighbouring hex cells
                    int[] dx = {-cellWidth, cellWidth, 2 * cellWidth, cellWidth, -cellWidth, -2 * cellWidth};
                    int[] dy = {(int) (-1.5D * cellHeight), (int) (-1.5D * cellHeight), 0, (int) (1.5D * cellHeight), (int) (1.5D * cellHeight), 0};
                    for (int i = 0; i < 6; i++) {
                        ImageWidget arrow = new ImageWidget(2000000, new StringBuilder(StringTable.get(-23321)).append(unit.getId()).append(StringTable.get(-23297)).append(i).toString(), game.loadImage(StringTable.get(-23290)), null, null, null);
                        arrow.setName(new StringBuilder(StringTable.get(-23321)).append(unit.getId()).append(StringTable.get(-23303)).toString());
                        arrow.add(new Bounds(0, dx[i], dy[i], -1));
                        canvas.add(arrow);
                    }
                }
                continue;
            }
            unit.getObservers().remove(listener);
            if (unit.getKind().getName().equals(nullKey) && listener.key.equals(StringTable.get(-23336))) {
                unit.setEngaged(false);
                StackedUnitSprite sprite = (StackedUnitSprite) canvas.find(new StringBuilder(StringTable.get(-23321)).append(unit.getId()).toString());
                if (sprite != null && sprite.getMode() == 1) {
                    sprite.selectVariant(1, sprite.getVariant(), game);
                }
            }
        }
    }

    /**
     * Badges are keyed by the (level, cost) point. A known key updates the existing sprite in
     * place, and a new key creates a sprite plus its listener.
     */
    public void setBadges(List badges) {
        for (Iterator it = badges.iterator(); it.hasNext(); ) {
            StatRecord badge = (StatRecord) it.next();
            Point key = new Point(badge.getLevel(), badge.getCost());
            UnitSprite existing;
            if (pending.containsKey(key)) {
                existing = (UnitSprite) pending.get(key);
                existing.setLabel(badge.getName());
                existing.setLevel(badge.getKind());
                // A non-negative flags value is used as a unit id for the upgrade. A negative
                // value clears the upgrade.
                if (badge.getFlags() >= 0) {
                    UnitInfo info = game.findUnit((int) badge.getFlags());
                    if (info != null) {
                        existing.setUpgrade(info, game.getScheduler());
                    }
                } else {
                    existing.setUpgrade(null, game.getScheduler());
                }
                continue;
            }
            Point2D.Double pos = gridToPixelDouble(badge.getLevel(), badge.getCost());
            existing = new UnitSprite(1999999, new StringBuilder(StringTable.get(-23739)).append(key).toString(), badge.getKind(), badge.getTier());
            existing.setLabel(badge.getName());
            SelectionListener listener = new SelectionListener(2000006, new StringBuilder(StringTable.get(-23733)).append(badge.getName()).toString(), badge.getFlags(), (byte) 0, false, game, SelectionListener.Kind.DEFAULT);
            listener.setName(existing.getName());
            listener.add(new Bounds(0, 0));
            existing.setListener(listener);
            if (badge.getFlags() >= 0) {
                UnitInfo info = game.findUnit((int) badge.getFlags());
                if (info != null) {
                    existing.setUpgrade(info, game.getScheduler());
                }
            } else {
                existing.setUpgrade(null, game.getScheduler());
            }
            existing.setName(StringTable.get(-25708));
            existing.add(new Bounds((int) pos.x, (int) pos.y));
            canvas.add(existing);
            canvas.add(listener);
            pending.put(new Point(badge.getLevel(), badge.getCost()), existing);
        }
    }

    /**
     * Rebuilds the header for the active slot's unit. Every piece shares one name so they can be
     * handled as a group.
     */
    public void clearSelection() {
        UnitInfo current = game.getUnitAt(game.getActiveSlot());
        ImageWidget messageIcon = new ImageWidget(3000001, game.loadImage(new StringBuilder(StringTable.get(-25551)).append(Game.yearLabel((int) current.facing) + 1).append(StringTable.get(-25521)).toString()), null, null, null);
        messageIcon.setName(StringTable.get(-24183));
        messageIcon.add(new Bounds(80, 24));
        canvas.add(messageIcon);
        TextBox yearBox = new TextBox(3000002, new StringBuilder().append(current.facing).toString(), 11, 1, Color.WHITE, Color.BLACK);
        yearBox.setAlignment(1);
        yearBox.setName(StringTable.get(-24183));
        yearBox.add(new Bounds(81, 24));
        canvas.add(yearBox);
        Color colour = BoardView.palette[current.rank];
        // The second number is row plus column, not the column alone.
        String coords = new StringBuilder(StringTable.get(-24159)).append(current.row).append(StringTable.get(5274)).append(current.row + current.column).toString();
        TextBox coordBox = new TextBox(3000002, coords, 11, 1, colour, Color.BLACK);
        coordBox.setName(StringTable.get(-24183));
        coordBox.add(new Bounds(270 - coordBox.getWidth() / 2, 24));
        canvas.add(coordBox);
        // The name is cut to fit 168 px minus the coordinate box width.
        String trimmedName = ColorUtil.fit(current.name, 168 - coordBox.getWidth(), ColorUtil.styleFor(true, false, 11), StringTable.get(7824));
        TextBox nameBox = new TextBox(3000002, trimmedName, 11, 1, colour, Color.BLACK);
        nameBox.setName(StringTable.get(-24183));
        nameBox.add(new Bounds(137, 24));
        canvas.add(nameBox);
        // The old button is removed first so it is never added twice. With no nearby ally it stays
        // removed and help is marked hidden.
        canvas.remove(StringTable.get(-24155));
        if (hasNearbyAlly()) {
            ImageWidget syncButton = new ImageWidget(3000000, StringTable.get(-24155), game.loadImage(StringTable.get(-24146)), game.loadImage(StringTable.get(-24101)), null, StringTable.get(-24050));
            syncButton.add(new BaseWidget(3000001, StringTable.get(-24033), StringTable.get(-24011), (byte) 0, 11, 1, new Rectangle(0, 0)));
            syncButton.setName(StringTable.get(-23988));
            syncButton.add(new Bounds(messageList.getWidth() / 2 + 19, -1));
            syncButton.setCursor(Cursor.getPredefinedCursor(12));
            canvas.add(syncButton);
        } else {
            helpVisible = false;
        }
    }

    /**
     * True only if some unit with a different stance in the same slot has a name that does not
     * start with the excluded prefix.
     */
    private final boolean hasNearbyAlly() {
        String names = collectNearbyNames();
        if (!"".equals(names)) {
            UnitInfo current = game.currentUnit();
            for (Iterator it = game.getUnits().iterator(); it.hasNext(); ) {
                UnitInfo unit = (UnitInfo) it.next();
                if (current.stance != unit.stance && current.slot == unit.slot && !unit.name.startsWith(StringTable.get(-24186))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Joins, with a separator, the names of units in the current unit's slot whose stance differs
     * from the current unit's. Returns "" if there are none.
     */
    private final String collectNearbyNames() {
        String names = "";
        UnitInfo current = game.currentUnit();
        for (Iterator it = game.getUnits().iterator(); it.hasNext(); ) {
            UnitInfo unit = (UnitInfo) it.next();
            if (current.stance != unit.stance && current.slot == unit.slot) {
                if (!"".equals(names)) {
                    names = new StringBuilder(String.valueOf(names)).append(StringTable.get(17526)).toString();
                }
                names = new StringBuilder(String.valueOf(names)).append(unit.name).toString();
            }
        }
        return names;
    }

    public void commit() {
        game.submit(inputField.getText());
    }

    public Tile findAt(Point item) {
        return (Tile) cells.get(item);
    }

    public UnitGroup2 getCell(byte slotId) {
        return game.getGroup(slotId);
    }

    static {
        debugMode = SystemClock.debug;
        initialized = true;
        labelKeys = new String[]{StringTable.get(-15688), StringTable.get(-15673), StringTable.get(-15658), StringTable.get(-15644), StringTable.get(-15630), StringTable.get(-15614)};
        buttonKeys = new String[]{StringTable.get(-15598), StringTable.get(-15580), StringTable.get(-15562), StringTable.get(-15543), StringTable.get(-15524), StringTable.get(-15505)};
        labelsC = new String[]{StringTable.get(-31178), StringTable.get(2498), StringTable.get(-31146), StringTable.get(-31121), StringTable.get(-31085), StringTable.get(-31067), StringTable.get(-31049)};
        iconKeys = new String[]{StringTable.get(2524), StringTable.get(2524), StringTable.get(2540), StringTable.get(2524), StringTable.get(2524), StringTable.get(2524), StringTable.get(2524)};
        hintKeys = new String[]{StringTable.get(-17448), StringTable.get(-17451), StringTable.get(18603), StringTable.get(-17454), StringTable.get(-17469), StringTable.get(1936)};
        nullKey = StringTable.get(-15486);
        emptyKey = StringTable.get(-15476);
    }

    private class AddWidgetTask implements Runnable {
        private final Widget widget;

        public AddWidgetTask(Widget widget) {
            this.widget = widget;
        }

        public void run() {
            GameScreen2.this.canvas.add(widget);
        }
    }
}
