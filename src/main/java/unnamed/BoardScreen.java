package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

/**
 * The board when the server did not announce extended mode. GameScreen2 holds the board and already
 * branches on the mode; this screen only routes the chat through PrefixFormatterTwo, whose prefix
 * follows the help toggle through showPrefix.
 */
public class BoardScreen extends GameScreen2 {
	boolean showPrefix = helpVisible;

	TextFormatter chatFormatter() {
		return new PrefixFormatterTwo(this);
	}

	public void actionPerformed(ActionEvent event) {
		super.actionPerformed(event);
		showPrefix = helpVisible;
	}

	public void keyReleased(KeyEvent event) {
		super.keyReleased(event);
		showPrefix = helpVisible;
	}

	public void buildPlayerHeader() {
		super.buildPlayerHeader();
		showPrefix = helpVisible;
	}
}
