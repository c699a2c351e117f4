/*
 * Tests the chat pieces on their own, with no server: the log panel keeps only its newest lines,
 * and the chat text field hands its text to its action listeners when its accept action runs.
 */
package unnamed;

import static org.junit.Assert.*;

import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

import org.junit.Test;

public class ChatTest {

	@Test
	public void chatLogKeepsTheNewestLinesInOrderUpToItsLimit() {
		// With a limit of 3 lines, appending a to e drops a and b, so the log holds c, d, e,
		// oldest first.
		ChatPanel log = new ChatPanel(null, 3, 70, true, true, true);
		for (String line : new String[] { "a", "b", "c", "d", "e" })
			log.append(line);
		assertEquals(Arrays.asList("c", "d", "e"), log.getLines());
	}

	@Test
	public void enterInTheChatFieldHandsItsTextToTheListener() {
		Container scene = new Container();
		scene.setSize(400, 100);
		TextInput input = scene.createTextInput(1, "chat", "", 13, 300, 24, new Bounds(200, 50), false);
		List<String> sent = new ArrayList<String>();
		input.addActionListener(e -> sent.add(e.getActionCommand()));
		input.setText("hello all");

		BufferedImage image = new BufferedImage(400, 100, BufferedImage.TYPE_INT_ARGB);
		// Once painted, the scene's first component is the input's JTextField.
		scene.paint(image.createGraphics());
		JTextField field = (JTextField) scene.getComponent(0);
		// Enter runs the field's accept action (it needs the keyboard focus, so the test runs its last step itself)
		assertEquals(JTextField.notifyAction, field.getInputMap().get(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0)));
		field.postActionEvent();

		assertEquals(Arrays.asList("hello all"), sent);
	}
}
