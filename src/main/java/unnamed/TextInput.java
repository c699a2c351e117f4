package unnamed;

import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.ActionListener;
import javax.swing.BorderFactory;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * A text field in the scene (the chat input): a Swing field laid over the widget's place on the scene it is
 * painted in, hidden while the widget is fully faded out, gone when the widget leaves the scene. Enter hands the
 * text to the field's action listeners.
 */
public class TextInput extends Widget {

	private final int width;
	private final int height;
	private final JTextField field;
	private Container host;
	private boolean focusWanted;

	public TextInput(int depth, String name, String text, int size, int width, int height, boolean opaque) {
		super(depth, name);
		this.width = width;
		this.height = height;
		field = new JTextField(text) {
			protected void paintComponent(Graphics g) {
				// Once the widget has left the scene it was painted in, the field takes itself out
				// of its Swing parent. The removal is deferred to the next event-loop turn, not
				// done during this paint.
				if (TextInput.this.getContainer() != host) {
					java.awt.Container parent = getParent();
					SwingUtilities.invokeLater(() -> parent.remove(this));
					return;
				}
				super.paintComponent(g);
			}
		};
		field.setFont(ColorUtil.getFont(false, false, size));
		field.setOpaque(opaque);
		field.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 4));
		// Hidden until the first paint gives it bounds.
		field.setVisible(false);
	}

	public String getText() {
		return field.getText();
	}

	public void setText(String text) {
		field.setText(text);
	}

	public void setEditable(boolean editable) {
		field.setEditable(editable);
	}

	/** Gives the field the keyboard focus, or once it shows when it does not yet. */
	public void requestFocus() {
		// Remembered when the field is not showing yet or the request fails. paint retries once
		// the field is shown.
		focusWanted = !field.isShowing() || !field.requestFocusInWindow();
	}

	/** Told with the text (as the command) when Enter is pressed in the field. */
	public void addActionListener(ActionListener listener) {
		field.addActionListener(listener);
	}

	/** Lays the field over the widget's place in the scene. */
	protected void paint(RenderContext ctx) {
		// The first paint in a scene adds the field to that scene's component.
		if (host != getContainer()) {
			host = getContainer();
			host.add(field);
		}
		// The widget's box, centred on its origin, mapped to the scene with scale and rotation. A
		// rotated box gives its enclosing rectangle.
		Rectangle r = sceneTransform().createTransformedShape(new Rectangle(-width / 2, -height / 2, width, height)).getBounds();
		// Near-zero alpha hides the field, since a Swing field is not faded with the scene.
		boolean shown = ctx.getAlpha() > 0.01f;
		// Bounds and visibility are set only when they change, so painting each frame does not
		// touch the field needlessly.
		if (!r.equals(field.getBounds()))
			field.setBounds(r);
		if (field.isVisible() != shown)
			field.setVisible(shown);
		if (shown && focusWanted) {
			focusWanted = false;
			// Deferred to the event thread, after the field has been made visible.
			SwingUtilities.invokeLater(field::requestFocusInWindow);
		}
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
}
