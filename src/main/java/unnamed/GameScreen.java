/*
 * Abstract base for a screen driven by a Game session through enter, update, tick, list, command,
 * select and leave callbacks; reset does nothing by default. showMessage reads the session field,
 * so session must be set before it is called.
 */
package unnamed;

import java.util.List;

public abstract class GameScreen {

    protected Game session;

    public abstract void enter(final Game session);

    public abstract void update();

    public abstract void onList(final List players);

    public abstract void onTick(final long time);

    public abstract void onCommand(final String text);

    public abstract void leave();

    public abstract void onSelect(final byte type, final String text);

    public void reset() {
    }

    protected void showMessage(final Container screen) {
        final ImageWidget imageWidget = new ImageWidget(-2, this.session.loadSprite(StringTable.get(-15171)), null, null, null);
        imageWidget.setParent(StringTable.get(-15127));
        // The image is placed at (504, 345) under the named parent widget.
        imageWidget.setBounds(new Bounds(504, 345));
        screen.addWidget(imageWidget);
    }
}
