package unnamed;

/**
 * The host's page and chat side handed to the module in connect: the chat panel and input, page
 * navigation, and teardown.
 */
public interface GameHost {

    void setListener(SceneHost listener);

    ChatPanel getPanel();

    void setInput(TextInput input);

    void addFormatter(TextFormatter formatter);

    void showPage(String page, boolean replace, boolean focus);

    void openWindow(String page, boolean replace, boolean focus);

    void dispose();
}
