package unnamed;

import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RectangularShape;
import java.awt.image.ImageObserver;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * A thing in the scene: painted at its depth (higher on top), placed by a queue of keyframes relative to the
 * centre of its parent (named), faded by a queue of alpha keyframes, clicked for its command (getValue()). Both
 * queues move the one alpha of the widget from where it is to theirs; a position keyframe leaves it alone when it
 * asks for the alpha the widget had as it began.
 */
public abstract class Widget {

	private final int depth;
	private final String name;
	private String parent;
	protected Object command;
	protected boolean visible = true;
	private boolean enabled = true;
	private boolean persistent;
	private Cursor cursor;
	private BaseWidget tooltip;
	Container container;
	private Widget owner;
	private final List<Widget> children = new ArrayList<Widget>();

	private final LinkedList<Bounds> placements = new LinkedList<Bounds>();
	private final LinkedList<AlphaEffect> effects = new LinkedList<AlphaEffect>();
	// current placement
	double x;
	double y;
	float scale = 1f;
	float rotation;
	/**
	 * 0..255. alphaFactor turns it into 0..1.
	 */
	int alpha = 255;
	Shape clip;
	// start of the running keyframes
	private long placementStart = -1;
	private double fromX, fromY;
	private float fromScale = 1f, fromRotation;
	private int fromAlpha = 255;
	private Shape fromClip;
	private long effectStart = -1;
	private int fromEffectAlpha = 255;

	public Widget(int depth, String name) {
		this.depth = depth;
		this.name = name;
	}

	public Widget(int depth) {
		this(depth, null);
	}

	/** The paint hook: the graphics origin is the widget's top-left (its centre when it has no size). */
	protected void paint(RenderContext ctx) {
	}

	/** The image hook: adds the widget's sprites to the set (to preload or keep them). */
	public void addImages(Set set) {
	}

	protected void addImage(Set set, Sprite... sprites) {
		// A null array or null entries are skipped.
		if (sprites == null)
			return;
		for (Sprite s : sprites)
			if (s != null)
				set.add(s);
	}

	/** -1 means no size: the widget draws around its anchor point. */
	public int getWidth() {
		return -1;
	}

	public int getHeight() {
		return -1;
	}

	/** The click command, or null when the widget is not clickable. */
	public Object getValue() {
		return command;
	}

	public String getName() {
		return name;
	}

	public int getDepth() {
		return depth;
	}

	/** Places the widget under the named widget (null: the scene root). */
	public void setParent(String parent) {
		this.parent = parent;
	}

	public String getParent() {
		return parent;
	}

	/** Queues a position keyframe; keyframes run one after another. */
	public void setBounds(Bounds bounds) {
		placements.add(bounds);
		if (container != null)
			container.requestRepaint();
	}

	public void clearPlacements() {
		placements.clear();
		placementStart = -1;
	}

	/** The current placement as a keyframe. */
	public Bounds getPlacement() {
		// Duration 0, with x and y rounded to whole pixels.
		return new Bounds(0, (int) Math.round(x), (int) Math.round(y), scale, rotation, alpha, false, clip);
	}

	/** Queues an alpha keyframe; runs alongside the position keyframes. */
	public void addEffect(AlphaEffect effect) {
		effects.add(effect);
		if (container != null)
			container.requestRepaint();
	}

	public void clearEffects() {
		effects.clear();
		effectStart = -1;
	}

	/** The running alpha keyframe, or one holding the current alpha. */
	public AlphaEffect getAlphaEffect() {
		// The fallback holding the current alpha is not queued.
		return effects.isEmpty() ? new AlphaEffect(0, alpha, false) : effects.getFirst();
	}

	/** Whether keyframes are still running (the scene is advanced to now first). */
	public boolean isBusy() {
		Container c = container;
		if (c != null)
			c.update(Container.now());
		return animating();
	}

	boolean animating() {
		return !placements.isEmpty() || !effects.isEmpty();
	}

	public Container getContainer() {
		return container;
	}

	public void setCursor(Cursor cursor) {
		this.cursor = cursor;
	}

	public Cursor getCursor() {
		return cursor;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setPersistent(boolean persistent) {
		this.persistent = persistent;
	}

	public boolean isPersistent() {
		return persistent;
	}

	/** A bubble shown while the mouse is over the widget. */
	public void setTooltip(BaseWidget tooltip) {
		this.tooltip = tooltip;
	}

	public BaseWidget getTooltip() {
		return tooltip;
	}

	/** Child widgets drawn over this one, relative to its centre. */
	public List<Widget> getWidgets() {
		return children;
	}

	public boolean isHovered(RenderContext ctx) {
		return container != null && container.hovered == this;
	}

	public Widget getState() {
		return this;
	}

	public boolean isHighlighted() {
		return container != null && container.hovered == this;
	}

	/** Raw mouse events while the mouse presses or drags on this widget. */
	public void handleMouse(MouseEvent event) {
	}

	public ImageObserver getObserver() {
		return container;
	}

	/** Turns a point of the scene into the widget's paint coordinates, in place. */
	public void toLocal(Point2D.Double p) {
		try {
			sceneTransform().inverseTransform(p, p);
		} catch (NoninvertibleTransformException e) {
			return;
		}
		// The inverse gives centre-relative coordinates, and adding half the size moves to the
		// top-left paint origin. A non-invertible transform, such as scale 0, leaves the point
		// unchanged.
		p.x += Math.max(getWidth(), 0) / 2.0;
		p.y += Math.max(getHeight(), 0) / 2.0;
	}

	public Point2D toLocal(int sx, int sy) {
		Point2D.Double p = new Point2D.Double(sx, sy);
		toLocal(p);
		return p;
	}

	/** Maps the widget's centre-relative coordinates to the scene. */
	AffineTransform sceneTransform() {
		// Built down from the top: the owner's transform, else the container's for the parent,
		// else identity; then this widget's own.
		AffineTransform t = owner != null ? owner.sceneTransform() : container != null ? container.parentTransform(this) : new AffineTransform();
		t.concatenate(localTransform());
		return t;
	}

	AffineTransform localTransform() {
		AffineTransform t = AffineTransform.getTranslateInstance(x, y);
		// Rotation is in turns: 0.25 is a quarter turn.
		t.rotate(rotation * 2 * Math.PI);
		t.scale(scale, scale);
		return t;
	}

	float alphaFactor() {
		return alpha / 255f;
	}

	/** Whether the centre-relative point is on the widget: inside its size and its clip (a clip only cuts it). */
	boolean contains(Point2D p) {
		if (clip != null && !clip.contains(p))
			return false;
		int w = getWidth(), h = getHeight();
		// A widget without a size (-1) is never hit. Bounds are half-open: width 10 covers -5 up
		// to, but not including, 5.
		return w > 0 && h > 0 && p.getX() >= -w / 2.0 && p.getX() < w / 2.0 && p.getY() >= -h / 2.0 && p.getY() < h / 2.0;
	}

	/** Advances both keyframe queues to the time now (ms); a keyframe that removes the widget ends it. */
	void update(long now) {
		while (!placements.isEmpty()) {
			Bounds b = placements.getFirst();
			// A keyframe starts from wherever the widget is at that moment.
			if (placementStart < 0) {
				placementStart = now;
				fromX = x;
				fromY = y;
				fromScale = scale;
				fromRotation = rotation;
				fromAlpha = alpha;
				fromClip = clip;
			}
			long elapsed = now - placementStart;
			// A finished keyframe snaps to its end values, and the next one starts from them.
			if (elapsed >= b.duration) {
				x = fromX = b.x;
				y = fromY = b.y;
				scale = fromScale = b.scale;
				rotation = fromRotation = b.rotation;
				// Alpha is touched only when the keyframe asks for an alpha other than the one the
				// widget had as the run began, so a position keyframe does not undo a fade.
				if (b.alpha != fromAlpha)
					alpha = fromAlpha = b.alpha;
				clip = fromClip = b.clip;
				placements.removeFirst();
				// The next keyframe starts where this one ended, not now, so a late frame does not
				// stretch the queue. For example, at 120 ms on a 100 ms keyframe, the next one is
				// already 20 ms in.
				placementStart = placements.isEmpty() ? -1 : placementStart + b.duration;
				if (b.callback != null) {
					ClickHandler h = b.callback;
					if (container != null)
						container.later(() -> h.onAction(this));
					else
						h.onAction(this);
				}
				if (b.removeAtEnd) {
					remove();
					// Removal ends the update; alpha keyframes and children are not advanced.
					return;
				}
				continue;
			}
			float t = elapsed / (float) b.duration;
			if (b instanceof Effect)
				t = ((Effect) b).ease(t);
			// The animation offset moves only x and y. Scale, rotation, alpha and clip follow t
			// alone.
			float move = t + (b.animation != null ? b.animation.offset(elapsed) : 0f);
			x = fromX + (b.x - fromX) * move;
			y = fromY + (b.y - fromY) * move;
			scale = fromScale + (b.scale - fromScale) * t;
			rotation = fromRotation + (b.rotation - fromRotation) * t;
			if (b.alpha != fromAlpha)
				alpha = Math.round(fromAlpha + (b.alpha - fromAlpha) * t);
			clip = between(fromClip, b.clip, t);
			// Only the first unfinished keyframe applies in one update.
			break;
		}
		while (!effects.isEmpty()) {
			AlphaEffect e = effects.getFirst();
			if (effectStart < 0) {
				effectStart = now;
				fromEffectAlpha = alpha;
			}
			// hold keeps the alpha the widget had as the effect began. & 0xFF keeps only the low 8
			// bits.
			int target = e.hold ? fromEffectAlpha : e.alpha & 0xFF;
			// a fade-in starts from nothing towards the alpha the widget has
			int from = e.fadeIn ? 0 : fromEffectAlpha;
			long elapsed = now - effectStart;
			if (elapsed >= e.duration) {
				alpha = fromEffectAlpha = target;
				effects.removeFirst();
				// The next effect starts where this one ended, not now.
				effectStart = effects.isEmpty() ? -1 : effectStart + e.duration;
				if (e.removeAtEnd) {
					remove();
					return;
				}
				continue;
			}
			alpha = Math.round(from + (target - from) * (elapsed / (float) e.duration));
			break;
		}
		// A copy, since a child's removal changes the list. Each child gets its container and
		// owner before it updates.
		for (Widget c : new ArrayList<Widget>(children)) {
			c.container = container;
			c.owner = this;
			c.update(now);
		}
	}

	/** Takes the widget out of its owner's children or out of the scene. */
	private void remove() {
		if (owner != null)
			owner.children.remove(this);
		else if (container != null)
			container.removeWidget(this);
	}

	/** A clip between two keyframes: rectangles are interpolated, other shapes switch at the end. */
	private static Shape between(Shape from, Shape to, float t) {
		if (from instanceof RectangularShape && to instanceof RectangularShape) {
			Rectangle2D a = ((RectangularShape) from).getFrame(), b = ((RectangularShape) to).getFrame();
			double fx = a.getX() + (b.getX() - a.getX()) * t, fy = a.getY() + (b.getY() - a.getY()) * t;
			double fw = a.getWidth() + (b.getWidth() - a.getWidth()) * t, fh = a.getHeight() + (b.getHeight() - a.getHeight()) * t;
			// A Rectangle2D target gives a double rectangle. Another rectangular kind, such as an
			// ellipse, is cloned to keep its kind.
			if (to instanceof Rectangle2D)
				return new Rectangle2D.Double(fx, fy, fw, fh);
			RectangularShape s = (RectangularShape) ((RectangularShape) to).clone();
			s.setFrame(fx, fy, fw, fh);
			return s;
		}
		// Non-rectangular or mixed shapes keep the starting clip until the keyframe ends.
		return from;
	}

	/** Paints the widget and its children; g is at the centre of the parent. */
	void render(Graphics2D parentGraphics, float parentAlpha, RenderContext ctx) {
		// An invisible widget hides its children too.
		if (!visible)
			return;
		// A copy, so this widget's transform does not reach its siblings. It is disposed in
		// finally.
		Graphics2D g = (Graphics2D) parentGraphics.create();
		try {
			g.transform(localTransform());
			// Alphas multiply down the tree: parent 0.5 and own 128 give about 0.25.
			float a = parentAlpha * alphaFactor();
			// Only this widget's paint gets the clip and the top-left shift. Children draw on g,
			// relative to the centre, unclipped.
			Graphics2D own = (Graphics2D) g.create();
			if (clip != null)
				own.clip(clip);
			int w = getWidth(), h = getHeight();
			// Integer division: a 15 px wide widget shifts by 7.
			own.translate(-Math.max(w, 0) / 2, -Math.max(h, 0) / 2);
			ctx.begin(this, own, a);
			paint(ctx);
			own.dispose();
			// a child added since the last update (e.g. by a script thread) is joined to the scene here
			for (Widget c : new ArrayList<Widget>(children)) {
				c.container = container;
				c.owner = this;
				c.render(g, a, ctx);
			}
		} finally {
			g.dispose();
		}
	}
}
