package unnamed;

/** An image that follows the pointer; cleared, it shows nothing. */
public class CursorIcon extends ImageWidget {

	public CursorIcon(int depth, String name) {
		super(depth, name, null, null, null, null);
	}

	public void clear() {
		setImage(null);
	}
}
