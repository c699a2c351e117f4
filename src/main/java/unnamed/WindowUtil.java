/*
 * Sizes a game canvas, adds it to a frame's content pane, then fits the frame around it and shows
 * it.
 */
package unnamed;

import java.awt.Dimension;
import javax.swing.JFrame;

/** Puts the game canvas in the window. */
public class WindowUtil {

	public static void attach(JFrame frame, GameCanvas canvas, int width, int height, boolean resizable) {
		canvas.setPreferredSize(new Dimension(width, height));
		frame.getContentPane().add(canvas);
		frame.setResizable(resizable);
		// Pack must come after the preferred size and the add, since it sizes the frame from them.
		frame.pack();
		frame.setVisible(true);
	}
}
