package unnamed;

import java.util.Set;

/** An image with hover and pressed images (either may be null) and a click command. Its size is the image's. */
public class ImageWidget extends Widget {

	private Sprite image;
	private Sprite hoverImage;
	private Sprite pressedImage;

	public ImageWidget(int depth, Sprite image, Sprite hoverImage, Sprite pressedImage, String command) {
		this(depth, null, image, hoverImage, pressedImage, command);
	}

	public ImageWidget(int depth, String name, Sprite image, Sprite hoverImage, Sprite pressedImage, String command) {
		super(depth, name);
		this.image = image;
		this.hoverImage = hoverImage;
		this.pressedImage = pressedImage;
		this.command = command;
	}

	public void setImage(Sprite image) {
		this.image = image;
	}

	public void setHoverImage(Sprite hoverImage) {
		this.hoverImage = hoverImage;
	}

	public int getWidth() {
		// -1 when no image is set.
		return image == null ? -1 : image.getWidth(getObserver());
	}

	public int getHeight() {
		return image == null ? -1 : image.getHeight(getObserver());
	}

	protected void paint(RenderContext ctx) {
		Sprite s = image;
		// Disabled widgets always show the normal image.
		if (isHovered(ctx) && isEnabled()) {
			Container c = getContainer();
			// The pressed image outranks the hover image. It needs the container to report the
			// press.
			if (pressedImage != null && c != null && c.isPressed(this))
				s = pressedImage;
			else if (hoverImage != null)
				s = hoverImage;
		}
		// s may be null, and then nothing is drawn.
		paintSprite(ctx, s);
	}

	/** Draws the sprite at the widget's top-left; false when it is missing or not drawn yet. */
	protected boolean paintSprite(RenderContext ctx, Sprite sprite) {
		if (sprite == null || sprite.getImage() == null)
			return false;
		// drawImage returns false while the image is not fully available. The observer is notified
		// as more of it arrives.
		return ctx.getGraphics().drawImage(sprite.getImage(), 0, 0, ctx.getObserver(sprite));
	}

	public void addImages(Set set) {
		addImage(set, image, hoverImage, pressedImage);
	}
}
