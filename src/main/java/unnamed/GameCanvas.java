package unnamed;

import java.awt.Dimension;

/** The window's scene: a fixed view size of width x height. */
public class GameCanvas extends Container {

	private final Dimension view;

	public GameCanvas(ClientContext context, int width, int height, int capacity) {
		super(capacity);
		this.view = new Dimension(width, height);
		setPreferredSize(new Dimension(width, height));
	}

	public Dimension getViewSize() {
		// Returns a copy, so callers cannot change the stored view size.
		return new Dimension(view);
	}
}
