package unnamed;

import java.awt.Frame;

/**
 * Takes the commands the host delivers for the keys it was registered with
 * (ClientContext.addListener); returns whether the command was consumed.
 */
public interface ScriptHandler {

    /**
     * listenerKey is the key this handler was registered with. Returns true when consumed.
     */
    boolean handleCommand(String listenerKey, String argument, String input, Frame owner);
}
