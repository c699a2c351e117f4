/*
 * Runs a scripted sequence on its own thread against a scene container and a Game session, with
 * subclasses supplying run. Its helpers add and remove hint, marker and unit widgets by name. They
 * block the script thread either by polling every 200 ms or by waiting on one of two locks, which
 * other threads release through wakeUp, setReply and submitInput. A table of regex patterns gates
 * actions: isAllowed checks one-shot entries first, consuming the match, then persistent ones, and
 * shows a short hint when it refuses an action.
 */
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

public abstract class ScriptThread extends Thread implements ActionListener, ChangeListener {

    /**
     * Persistent pattern-to-Boolean entries; insertion order matters because the last matching
     * entry decides.
     */
    private final HashMap defaultFlags = new LinkedHashMap();
    /**
     * One-shot pattern entries, checked in insertion order; the first match is removed when used.
     */
    private final HashMap patternFlags = new LinkedHashMap();
    /**
     * Names of marker widgets placed so far, so clearMarkers can remove them all.
     */
    private final Set activeKeys = new HashSet();
    private final LobbyScreen2 sink;
    private final Container scene;
    protected final Game session;
    /**
     * showHint waits on this lock, and wakeUp notifies it.
     */
    private final Object waitLock = new Object();
    /**
     * waitForReply waits on this lock; setReply and submitInput notify it.
     */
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

    public void stateChanged(final ChangeEvent e) {
    }

    public void actionPerformed(final ActionEvent e) {
    }

    public void triggerItemWidgets() {
        // Each item byte the local player holds is sent to the sink as an ActionEvent from the
        // matching item widget, with the widget name as the command, as if the widget were
        // clicked. Duplicate items fire more than once, and items without a widget are skipped.
        final Iterator i = this.session.getLocalPlayer().items.iterator();
        while (i.hasNext()) {
            byte item = (Byte) i.next();
            final String widgetName = new StringBuilder(StringTable.get(-23321)).append(this.session.getPlayerName()).append(StringTable.get(1966)).append(item).toString();
            final Widget widget = this.scene.findWidget(widgetName);
            if (widget != null) {
                this.sink.actionPerformed(new ActionEvent(widget, 0, widgetName));
            }
        }
    }

    public void waitForWidget(final String widgetName)
            throws InterruptedException {
        // An absent widget returns at once; otherwise the calling thread polls every 200 ms while
        // the widget reports busy.
        final Widget widget = this.scene.findWidget(widgetName);
        if (widget == null) {
            return;
        }
        while (widget.isBusy()) {
            this.sleep(200L);
        }
    }

    public void waitForItems(final int... items)
            throws InterruptedException {
        while (!this.hasExactItems(items)) {
            this.sleep(200L);
        }
    }

    public boolean hasExactItems(final int... items) {
        final UnitInfo player = this.session.getLocalPlayer();
        // Treats the items as a multiset: each requested item removes one matching byte from a
        // copy of the held items and must also have its item widget. With held items [3, 3, 5],
        // asking for (3, 5) leaves [3] and fails, while (3, 3, 5) succeeds. Values are cast to
        // byte, so 200 compares as -56.
        final LinkedList<Byte> remaining = new LinkedList<Byte>(player.items);
        int[] itemArray;
        for (int length = (itemArray = items).length, i = 0; i < length; ++i) {
            final int item = itemArray[i];
            if (!remaining.remove(Byte.valueOf((byte) item))) {
                return false;
            }
            if (this.scene.findWidget(new StringBuilder(StringTable.get(-23321)).append(this.session.getPlayerName()).append(StringTable.get(1966)).append(item).toString()) == null) {
                return false;
            }
        }
        return remaining.isEmpty();
    }

    public void showUnit(final String name, final String label, byte entityIndex, final int x, final int y, final boolean slideIn) {
        // Looks up the unit definition by index and delegates to the EntityData overload.
        final EntityData entityData = (EntityData) this.session.getUnitDefinitions().get(entityIndex);
        this.showUnit(name, label, entityData, x, y, slideIn);
    }

    /**
     * Replaces any widget of the same name. When slideIn is set the unit starts at x = -50 and steps in;
     * for x = 600 the targets are 250, 450, 550 and then 600.
     */
    public void showUnit(final String name, final String label, final EntityData entityData, final int x, final int y, final boolean slideIn) {
        this.scene.removeWidget(name);
        final UnitGroup unitGroup = new UnitGroup(entityData, 0, 0, 0, false);
        unitGroup.setLabel(label);
        final StackedUnitSprite stackedUnitSprite = new StackedUnitSprite(3000001, name, unitGroup, null, this.session);
        if (slideIn) {
            stackedUnitSprite.setBounds(new Bounds(-50, y));
            stackedUnitSprite.setBounds(new Effect(2000, x / 2 - 50, y, 0.0f, 0.0f));
            stackedUnitSprite.setBounds(new Effect(1500, x / 2 + x / 3 - 50, y, 0.0f, 0.0f));
            stackedUnitSprite.setBounds(new Effect(1000, x - 50, y, 0.0f, 0.0f));
            stackedUnitSprite.setBounds(new Effect(1000, x, y, 0.0f, 0.0f));
        } else {
            stackedUnitSprite.setBounds(new Bounds(x, y));
        }
        this.scene.addWidget(stackedUnitSprite);
    }

    public void showHint(final int duration, final String parentName, final String text)
            throws InterruptedException {
        // Uses arrow side 0 and the arrow-style hint.
        this.showHint(duration, parentName, text, (byte) 0, false);
    }

    /**
     * An empty text removes the hint. duration = -1 leaves it open, 0 uses a time from the text length,
     * and a negative value sets the duration without blocking; only a positive duration blocks the caller
     * until that time passes or wakeUp is called.
     */
    public void showHint(int duration, final String parentName, final String text, final byte arrowSide, final boolean plain)
            throws InterruptedException {
        if (text.equals("")) {
            this.scene.removeWidget(parentName + StringTable.get(-20783));
            this.scene.removeWidget(parentName + StringTable.get(-20783));
        } else {
            // The hint is only built when its parent widget exists, but a positive duration still blocks
            // even if it was not built.
            if (this.scene.findWidget(parentName + "") != null) {
                // Any earlier hint for the same parent is removed first, so a new hint replaces
                // the old one.
                this.scene.removeWidget(parentName + StringTable.get(-20783));
                this.scene.removeWidget(parentName + StringTable.get(-20783));
                BaseWidget hint;
                if (plain) {
                    hint = new BaseWidget(6000000, parentName + StringTable.get(-20783), text, arrowSide, 14, 1, new Rectangle(36, 25));
                    hint.applyDefaults();
                    hint.setParent(parentName);
                    hint.setBounds(new Bounds(0, 0, new Rectangle(-1000, -1000, 2000, 2000)));
                    this.scene.addWidget(hint);
                } else {
                    // The arrow variant is built from the unit definition at index -100, animated,
                    // and given a marker after it is added to the scene.
                    hint = new DirectionArrow(6000000, parentName + StringTable.get(-20783), text, arrowSide, 14, 1, new Rectangle(20, 20), (EntityData) this.session.getUnitDefinitions().get((byte) (-100)), this.session.getContext(), null);
                    hint.setParent(parentName);
                    hint.setBounds(new Bounds(0, 0, new Rectangle(-1000, -1000, 2000, 2000)));
                    hint.setAnimated(true, 600);
                    this.scene.addWidget(hint);
                    ((DirectionArrow) hint).createMarker(1);
                }
                hint.setStyle(StringTable.get(-21781));
                // -1 keeps the hint open, 0 derives the display time from the text length
                if (duration != -1) {
                    if (duration == 0) {
                        // For example, a 5-character text shows for 2000 + 5 * 80 = 2400.
                        duration = 2000 + text.length() * 80;
                    }
                    // Math.abs lets a negative request such as -2000 still display for 2000, while
                    // the check below keeps it from blocking.
                    hint.setDuration(Math.abs(duration));
                }
            }
            if (duration > 0) {
                synchronized (this.waitLock) {
                    // Returns when the time runs out or when wakeUp notifies the lock, whichever
                    // comes first.
                    this.waitLock.wait(duration);
                }
            }
        }
    }

    public void clearMarkers() {
        // Removes every marker placed through placeMarker since the last clear, then forgets their
        // names.
        final Iterator<String> i = activeKeys.iterator();
        while (i.hasNext()) {
            this.scene.removeWidget(i.next());
        }
        activeKeys.clear();
    }

    public void showMarker(final String name, final int x, final int y) {
        // A null parent means the coordinates are used exactly as given.
        this.placeMarker(name, null, x, y);
    }

    public void showMarker(final String name, final String parentName) {
        // Offsets (20, -50) place the marker above and to the right of the parent's origin.
        this.placeMarker(name, parentName, 20, -50);
    }

    public void showMarker(final String name, final String parentName, final int x, final int y) {
        // The same offset is added to the given point, so (10, 10) becomes (30, -40).
        this.placeMarker(name, parentName, x + 20, y - 50);
    }

    public void placeMarker(final String name, final String parentName, final int x, final int y) {
        // A marker with the same name is removed before the new one is added, so each name has at
        // most one marker.
        this.scene.removeWidget(new StringBuilder(StringTable.get(-17475)).append(name).toString());
        this.activeKeys.add(new StringBuilder(StringTable.get(-17475)).append(name).toString());
        final ImageWidget imageWidget = new ImageWidget(6000000, new StringBuilder(StringTable.get(-17475)).append(name).toString(), this.session.loadSprite(StringTable.get(-17398)), null, null, null);
        imageWidget.setParent(parentName);
        imageWidget.setBounds(new Bounds(x, y, new Rectangle(-100, -100, 200, 200)));
        this.scene.addWidget(imageWidget);
    }

    public void wakeUp() {
        synchronized (this.waitLock) {
            // notify wakes only one waiting thread, which releases a blocked showHint early.
            this.waitLock.notify();
        }
    }

    public void submitInput(final String input) {
        this.input = input;
        synchronized (this.replyLock) {
            this.replyLock.notify();
        }
    }

    public void resetReply() {
        this.scene.removeWidget(StringTable.get(-24835));
        // Clearing the reply makes a later waitForReply block until a fresh reply arrives.
        this.reply = null;
    }

    public void setReply(final String reply) {
        this.reply = reply;
        synchronized (this.replyLock) {
            this.replyLock.notify();
        }
    }

    /**
     * Loops until the reply ends with the separator and expected; a wrong or null reply sends the thread
     * back to waiting, and it is only woken by setReply or submitInput.
     */
    public void waitForReply(final int expected)
            throws InterruptedException {
        synchronized (this.replyLock) {
            // With expected 3, a reply ending in the separator then 3 passes, but one ending in
            // the separator then 13 does not.
            while (this.reply == null || !this.reply.endsWith(new StringBuilder(StringTable.get(1966)).append(expected).toString())) {
                this.replyLock.wait();
            }
        }
    }

    /**
     * oneShot picks the one-shot pattern map over the persistent default map.
     */
    public void setAllowed(final String pattern, final boolean allowed, final boolean oneShot) {
        if (oneShot) {
            // The key is a regex that String.matches tests against the whole action name; putting
            // an existing pattern again keeps its original position in the LinkedHashMap.
            this.patternFlags.put(pattern, allowed);
        } else {
            this.defaultFlags.put(pattern, allowed);
        }
    }

    public void resetAllowed(final boolean allowed) {
        this.patternFlags.clear();
        this.defaultFlags.clear();
        // After a reset, the only entry is the default table pattern carrying the given flag.
        this.defaultFlags.put(StringTable.get(-14852), allowed);
    }

    public boolean isAllowed(final String action) {
        Object flag = null;
        // a matching one-shot entry wins and is consumed
        final Iterator<Map.Entry> iterator = this.patternFlags.entrySet().iterator();
        while (iterator.hasNext()) {
            final Map.Entry entry = iterator.next();
            if (action.matches((String) entry.getKey())) {
                flag = entry.getValue();
                this.patternFlags.remove(entry.getKey());
                break;
            }
        }
        if (flag == null) {
            final Iterator<Map.Entry> defaultIterator = this.defaultFlags.entrySet().iterator();
            // There is no break here, so when several default patterns match, the one inserted
            // last decides.
            while (defaultIterator.hasNext()) {
                final Map.Entry defaultEntry = defaultIterator.next();
                if (action.matches((String) defaultEntry.getKey())) {
                    flag = defaultEntry.getValue();
                }
            }
        }
        // An action that matches no pattern at all is allowed.
        final Boolean allowed = flag == null || (Boolean) flag;
        if (!allowed) {
            try {
                // A refusal shows a plain hint on the widget named after the action for 2000
                // without blocking, because the duration is negative; an interrupt during that
                // call is restored on the thread.
                this.showHint(-2000, action, StringTable.get(-14865), (byte) 1, true);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return allowed;
    }
}
