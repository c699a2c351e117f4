/*
 * Wraps one Image together with a set of string flags that callers test with hasFlag. Sizes are -1
 * when there is no image or its size is not yet known. isLoaded probes the width without an
 * observer.
 */
package unnamed;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.ImageObserver;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** An image handle made by ClientContext.loadImage; flags mark how it is drawn (e.g. mirrored). */
public class Sprite {

	private final Image image;
	private final Set<String> flags = new HashSet<String>();

	public Sprite(Image image, String... flags) {
		this.image = image;
		this.flags.addAll(Arrays.asList(flags));
	}

	public static Sprite fromImage(Image image) {
		return new Sprite(image);
	}

	public Image getImage() {
		return image;
	}

	public int getWidth(ImageObserver observer) {
		// Image.getWidth returns -1 until the size is known and later notifies the observer that
		// was passed.
		return image == null ? -1 : image.getWidth(observer);
	}

	public int getHeight(ImageObserver observer) {
		return image == null ? -1 : image.getHeight(observer);
	}

	public void draw(Graphics2D g, int x, int y, ImageObserver observer) {
		g.drawImage(image, x, y, observer);
	}

	public boolean hasFlag(String flag) {
		return flags.contains(flag);
	}

	public boolean isLoaded() {
		// Only the width is tested, and the null observer means no callback is registered.
		return getWidth(null) > 0;
	}
}
