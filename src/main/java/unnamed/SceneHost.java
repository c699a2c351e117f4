package unnamed;

/**
 * What the host's navigator calls back on the game it was given (GameHost.setListener): the
 * chat lines it shows are formatted by the game.
 */
public interface SceneHost {

    /**
     * Returns the text of one chat line as the navigator should show it.
     */
    String formatChatLine(String sender, String command, String text, int flags);
}
