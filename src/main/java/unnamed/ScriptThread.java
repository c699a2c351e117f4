package unnamed;

import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Base for scripted sequences run on their own thread; the script waits on two monitors, one woken
 * by wakeUp for timed hints and one by submitInput or setReply for replies.
 */
public abstract class ScriptThread extends Thread implements ActionListener, ChangeListener {

    /**
     * Both flag maps keep insertion order, so regex keys are tried in the order they were added.
     */
    private final HashMap defaultFlags = new LinkedHashMap();
    /**
     * Entries here are one-shot: isAllowed removes the first matching key once it is used.
     */
    private final HashMap patternFlags = new LinkedHashMap();
    private final Set activeKeys = new HashSet();
    private final LobbyScreen2 sink;
    private final Container scene;
    protected final Game session;
    private final Object waitLock = new Object();
    private final Object replyLock = new Object();
    private String input;
    private String reply;

    protected ScriptThread(final LobbyScreen2 sink, final Container scene, final Game session) {
        this.setName(this.getClass().getSimpleName());
        this.sink = sink;
        this.scene = scene;
        this.session = session;
    }

    @Override
    public abstract void run();

    public void stateChanged(final ChangeEvent arg0) {
    }

    public void actionPerformed(final ActionEvent e) {
    }

    /**
     * Fires a click on the sink for each owned item whose widget exists on the scene; items
     * without a widget are skipped silently.
     */
    public void triggerItemWidgets() {
        final Iterator i = this.session.getLocalPlayer().items.iterator();
        while (i.hasNext()) {
            byte k = (Byte) i.next();
            final String string = new StringBuilder(StringTable.get(-23321)).append(this.session.getMapName()).append(StringTable.get(1966)).append(k).toString();
            final Widget p = this.scene.findWidget(string);
            if (p != null) {
                this.sink.actionPerformed(new ActionEvent(p, 0, string));
            }
        }
    }

    /**
     * Returns at once if no widget has this name; otherwise polls every 200 ms until it is no
     * longer busy.
     */
    public void waitForWidget(final String string)
            throws InterruptedException {
        final Widget p = this.scene.findWidget(string);
        if (p == null) {
            return;
        }
        while (p.isBusy()) {
            this.sleep(200L);
        }
    }

    /**
     * Polls every 200 ms with no time limit, so it only returns once the inventory matches
     * exactly.
     */
    public void waitForItems(final int... array)
            throws InterruptedException {
        while (!this.hasExactItems(array)) {
            this.sleep(200L);
        }
    }

    /**
     * True only if the items equal the given multiset: each value must be owned and have a widget,
     * duplicates each consume one copy, and nothing may be left over. An empty array matches only
     * an empty inventory.
     */
    public boolean hasExactItems(final int... array) {
        final UnitInfo p = this.session.getLocalPlayer();
        final LinkedList<Byte> c = new LinkedList<Byte>(p.items);
        int[] array2;
        for (int length = (array2 = array).length, i = 0; i < length; ++i) {
            final int intValue = array2[i];
            // Remove by object, not by index, so the value is boxed as a Byte to match the list
            // elements.
            if (!c.remove(Byte.valueOf((byte) intValue))) {
                return false;
            }
            if (this.scene.findWidget(new StringBuilder(StringTable.get(-23321)).append(this.session.getMapName()).append(StringTable.get(1966)).append(intValue).toString()) == null) {
                return false;
            }
        }
        return c.isEmpty();
    }

    public void showUnit(final String s, final String s2, byte value, final int n, final int n2, final boolean b) {
        final EntityData entityData = (EntityData) this.session.getTilesByIndex().get(value);
        this.showUnit(s, s2, entityData, n, n2, b);
    }

    /**
     * Replaces any widget of the same name. When b is set the unit starts at x = -50 and steps in;
     * for n = 600 the targets are 250, 450, 550 and then 600.
     */
    public void showUnit(final String s, final String s2, final EntityData entityData, final int n, final int n2, final boolean b) {
        this.scene.removeWidget(s);
        final UnitGroup unitGroup = new UnitGroup(entityData, 0, 0, 0, false);
        unitGroup.setLabel(s2);
        final StackedUnitSprite stackedUnitSprite = new StackedUnitSprite(3000001, s, unitGroup, null, this.session);
        if (b) {
            stackedUnitSprite.setBounds(new Bounds(-50, n2));
            stackedUnitSprite.setBounds(new Effect(2000, n / 2 - 50, n2, 0.0f, 0.0f));
            stackedUnitSprite.setBounds(new Effect(1500, n / 2 + n / 3 - 50, n2, 0.0f, 0.0f));
            stackedUnitSprite.setBounds(new Effect(1000, n - 50, n2, 0.0f, 0.0f));
            stackedUnitSprite.setBounds(new Effect(1000, n, n2, 0.0f, 0.0f));
        } else {
            stackedUnitSprite.setBounds(new Bounds(n, n2));
        }
        this.scene.addWidget(stackedUnitSprite);
    }

    public void showHint(final int n, final String s, final String s2)
            throws InterruptedException {
        this.showHint(n, s, s2, (byte) 0, false);
    }

    /**
     * An empty text removes the hint. n = -1 leaves it open, 0 uses a time from the text length,
     * and a negative value sets the duration without blocking; only a positive n blocks the caller
     * until that time passes or wakeUp is called.
     */
    public void showHint(int n, final String s, final String s2, final byte b, final boolean b2)
            throws InterruptedException {
        if (s2.equals("")) {
            this.scene.removeWidget(s + StringTable.get(-20783));
            this.scene.removeWidget(s + StringTable.get(-20783));
        } else {
            // The hint is only built when its parent widget exists, but a positive n still blocks
            // even if it was not built.
            if (this.scene.findWidget(s + "") != null) {
                this.scene.removeWidget(s + StringTable.get(-20783));
                this.scene.removeWidget(s + StringTable.get(-20783));
                BaseWidget hint;
                if (b2) {
                    hint = new BaseWidget(6000000, s + StringTable.get(-20783), s2, b, 14, 1, new Rectangle(36, 25));
                    hint.applyDefaults();
                    hint.setParent(s);
                    hint.setBounds(new Bounds(0, 0, new Rectangle(-1000, -1000, 2000, 2000)));
                    this.scene.addWidget(hint);
                } else {
                    hint = new DirectionArrow(6000000, s + StringTable.get(-20783), s2, b, 14, 1, new Rectangle(20, 20), (EntityData) this.session.getTilesByIndex().get((byte) (-100)), this.session.getClient(), null);
                    hint.setParent(s);
                    hint.setBounds(new Bounds(0, 0, new Rectangle(-1000, -1000, 2000, 2000)));
                    hint.setAnimated(true, 600);
                    this.scene.addWidget(hint);
                    ((DirectionArrow) hint).createMarker(1);
                }
                hint.setStyle(StringTable.get(-21781));
                // -1 keeps the hint open, 0 derives the display time from the text length
                if (n != -1) {
                    if (n == 0) {
                        // For example, a 25-character text gives 2000 + 25 * 80 = 4000 ms.
                        n = 2000 + s2.length() * 80;
                    }
                    hint.setDuration(Math.abs(n));
                }
            }
            if (n > 0) {
                synchronized (this.waitLock) {
                    this.waitLock.wait(n);
                }
            }
        }
    }

    /**
     * Removes every marker placed since the last clear.
     */
    public void clearMarkers() {
        final Iterator<String> i = activeKeys.iterator();
        while (i.hasNext()) {
            this.scene.removeWidget(i.next());
        }
        activeKeys.clear();
    }

    public void showMarker(final String s, final int n, final int n2) {
        this.placeMarker(s, null, n, n2);
    }

    public void showMarker(final String s, final String s2) {
        this.placeMarker(s, s2, 20, -50);
    }

    /**
     * The same +20, -50 offset is applied as in the two-argument form, so coordinates are relative
     * to that default spot.
     */
    public void showMarker(final String s, final String s2, final int n, final int n2) {
        this.placeMarker(s, s2, n + 20, n2 - 50);
    }

    /**
     * An older marker with the same name is replaced, and its key is recorded so clearMarkers can
     * remove it later.
     */
    public void placeMarker(final String s, final String value, final int n, final int n2) {
        this.scene.removeWidget(new StringBuilder(StringTable.get(-17475)).append(s).toString());
        this.activeKeys.add(new StringBuilder(StringTable.get(-17475)).append(s).toString());
        final ImageWidget imageWidget = new ImageWidget(6000000, new StringBuilder(StringTable.get(-17475)).append(s).toString(), this.session.loadSprite(StringTable.get(-17398)), null, null, null);
        imageWidget.setParent(value);
        imageWidget.setBounds(new Bounds(n, n2, new Rectangle(-100, -100, 200, 200)));
        this.scene.addWidget(imageWidget);
    }

    public void wakeUp() {
        synchronized (this.waitLock) {
            this.waitLock.notify();
        }
    }

    /**
     * The field is written before the lock is taken, so the woken thread reads it without a shared
     * lock.
     */
    public void submitInput(final String input) {
        this.input = input;
        synchronized (this.replyLock) {
            this.replyLock.notify();
        }
    }

    public void resetReply() {
        this.scene.removeWidget(StringTable.get(-24835));
        this.reply = null;
    }

    public void setReply(final String reply) {
        this.reply = reply;
        synchronized (this.replyLock) {
            this.replyLock.notify();
        }
    }

    /**
     * Loops until the reply ends with the separator and n; a wrong or null reply sends the thread
     * back to waiting, and it is only woken by setReply or submitInput.
     */
    public void waitForReply(final int n)
            throws InterruptedException {
        synchronized (this.replyLock) {
            while (this.reply == null || !this.reply.endsWith(new StringBuilder(StringTable.get(1966)).append(n).toString())) {
                this.replyLock.wait();
            }
        }
    }

    /**
     * b2 picks the one-shot pattern map over the persistent default map.
     */
    public void setAllowed(final String s, final boolean b, final boolean b2) {
        if (b2) {
            this.patternFlags.put(s, b);
        } else {
            this.defaultFlags.put(s, b);
        }
    }

    /**
     * Leaves a single default entry under a fixed key with the given value.
     */
    public void resetAllowed(final boolean b) {
        this.patternFlags.clear();
        this.defaultFlags.clear();
        this.defaultFlags.put(StringTable.get(-14852), b);
    }

    public boolean isAllowed(final String s) {
        Object o = null;
        // a matching one-shot entry wins and is consumed
        final Iterator<Map.Entry> iterator = this.patternFlags.entrySet().iterator();
        while (iterator.hasNext()) {
            final Map.Entry entry = iterator.next();
            if (s.matches((String) entry.getKey())) {
                o = entry.getValue();
                // Removing while iterating is only valid because the loop breaks straight after.
                this.patternFlags.remove(entry.getKey());
                break;
            }
        }
        if (o == null) {
            // Unlike the one-shot map, every matching default is checked and the last match wins.
            final Iterator<Map.Entry> iterator2 = this.defaultFlags.entrySet().iterator();
            while (iterator2.hasNext()) {
                final Map.Entry entry2 = iterator2.next();
                if (s.matches((String) entry2.getKey())) {
                    o = entry2.getValue();
                }
            }
        }
        // When no key matches, the action is allowed.
        final Boolean b = o == null || (Boolean) o;
        if (!b) {
            try {
                // A negative duration makes the denial hint show for 2000 ms without blocking the
                // caller.
                this.showHint(-2000, s, StringTable.get(-14865), (byte) 1, true);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return b;
    }
}
