/*
 * Animates a themed face. After a start delay it shows one frame per character of the text, then
 * falls back to a resting frame with random blinks. The constructor loads every image named by the
 * owner's color theme into frames, keyed by property name. paint picks the current frame from the
 * clock and layers it between fixed frames. setText turns the text into frame keys. paint keeps
 * requesting repaints while characters play or a blink frame exists, so the animation advances
 * without outside calls.
 */
package unnamed;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Random;
import java.util.Set;

public class TextAnimator extends ImageWidget {

    private String text;

    private long charDelay = 80;
    private long startDelay = 500;
    private int blinkDuration = 500;
    private int minBlinkGap = 500;
    private int maxBlinkGap = 2000;

    /**
     * Set at construction; together with startDelay it fixes when the text starts to play.
     */
    private long startTime = System.currentTimeMillis();
    private long nextBlinkTime = 0;

    private final static Random random = new Random();

    /**
     * Theme properties mapping each frame key to its image name, kept so a single frame can be
     * reloaded.
     */
    private Map sourceMap;

    private Map frames = new HashMap();

    private Sprite currentFrame;
	private final ClientContext loader;

	private boolean blinking;

	private final int level;

    public TextAnimator(int id, String name, EntityData owner, int level, ClientContext loader) {
        super(id, name, null, null, null, null);
        this.level = level;
		this.loader = loader;
		this.sourceMap = ColorScheme.getTheme(owner.getId()).getProperties();
        for (Iterator i = sourceMap.entrySet().iterator(); i.hasNext(); ) {
            Entry entry = (Entry) i.next();
            frames.put((String) entry.getKey(),
            loader.loadImage(StringTable.get(-18043)+(String) entry.getValue()));
        }
        currentFrame = (Sprite) frames.get(StringTable.get(-20743));
        setImage(currentFrame);
    }

	private final void reloadFrame(String key) {
		// Loads a fresh image for the key from the same theme path, replacing the cached one.
		frames.put(key, loader.loadImage(StringTable.get(-18043)+sourceMap.get(key)));
	}

	@Override
	protected void paint(RenderContext surface) {
		if (getContainer().isDebug()) {
        	Graphics2D g2d = surface.getGraphics();
        	g2d.setColor(Color.GREEN);
        	g2d.setStroke(new BasicStroke(2));
        	g2d.drawRect(0, 0, getWidth(), getHeight());
        	g2d.drawLine(0, 0, getWidth(), getHeight());
        	g2d.drawLine(0, getHeight(), getWidth(), 0);
        }

		long now = System.currentTimeMillis();
        // Subtracting the start delay means runtime passes startTime only 500 ms after
        // construction.
        long runtime = now - startDelay;
        Sprite previousFrame = currentFrame;
    	boolean blank = true;

        String t = text;
        if (runtime > startTime && t != null) {
            // One character plays per charDelay: 900 ms after construction, (900 - 500) / 80 gives
            // index 5.
            int index = (int) ((runtime - startTime) / charDelay);
            if (index < t.length()) {
            	String key = String.valueOf(t.charAt(index));
                Sprite frame = (Sprite) frames.get(key);
                // A character with no frame is logged and leaves the frame blank, so the resting
                // frame shows instead.
                if (frame != null) {
                	currentFrame = frame;
                	blank = false;
                }
                else
            		System.out.println(StringTable.get(-18075)+key+StringTable.get(-18046));
				// A repaint is requested while the index is still inside the text, so playback
				// keeps moving; past the end these requests stop.
				surface.requestRepaint();
            }
        }

    	if (blank) {
        	currentFrame = (Sprite) frames.get(StringTable.get(-20743));
	        // wait until after opening sequence to blink
	        if (runtime < (startTime - blinkDuration) || runtime > startTime) {
	        	// Blinks happen only when a frame exists under this key.
	        	if (frames.get(StringTable.get(-20702)) != null) {
		        	// Inside the window from nextBlinkTime to blinkDuration later, the blink frame
		        	// shows. The first paint in each window reloads it, using the blinking flag
		        	// set when the blink was scheduled.
		        	if (nextBlinkTime < now && nextBlinkTime + blinkDuration > now) {
		        		if (blinking) {
		        			reloadFrame(StringTable.get(-20702));
		        			blinking = false;
		        		}
		        		currentFrame = (Sprite) frames.get(StringTable.get(-20702));
		        	}
		        	else if (nextBlinkTime + blinkDuration < now) {
		        		blinking = true;
		        		nextBlinkTime = now + (minBlinkGap + random.nextInt(maxBlinkGap - minBlinkGap));
		        	}
					surface.requestRepaint();
				}
	        }
		}

        // Layers are painted bottom to top: a base frame, then a level frame (one key for level 2,
        // another for level 3 and above), another fixed frame, the current face frame and a top
        // frame.
        drawFrame(surface, (Sprite) frames.get(StringTable.get(-20645)));
        if (level == 2)
        	drawFrame(surface, (Sprite) frames.get(StringTable.get(-19122)));
        else if (level >= 3)
        	drawFrame(surface, (Sprite) frames.get(StringTable.get(-19155)));

        drawFrame(surface, (Sprite) frames.get(StringTable.get(-18809)));
        // If the chosen frame fails to paint or is not loaded yet, the previous frame is drawn and
        // kept, so the face does not vanish while images load.
        if (!super.paintSprite(surface, currentFrame) || !currentFrame.isLoaded()) {
        	super.paintSprite(surface, previousFrame);
        	currentFrame = previousFrame;
        }
		drawFrame(surface, (Sprite) frames.get(StringTable.get(-20301)));
    }

    protected void drawFrame(RenderContext surface, Sprite sprite) {
    	if (sprite != null) {
        	int fw = sprite.getWidth(null);
        	int fh = sprite.getHeight(null);

            Graphics2D g2d = surface.getGraphics();
        	// Centres the sprite in the widget: a 100-wide widget and a 60-wide sprite give an x
        	// offset of 20. The reverse translate restores the graphics state for later layers.
        	g2d.translate(getWidth() / 2 - fw / 2, getHeight() / 2 - fh / 2);
        	super.paintSprite(surface, sprite);
        	g2d.translate(-getWidth() / 2 + fw / 2, -getHeight() / 2 + fh / 2);
        }
	}

	public void setText(String s) {
        if (s == null)
            text = null;
        else
            text = s.toLowerCase().replaceAll(StringTable.get(-18226), StringTable.get(-18220)).
                replaceAll(StringTable.get(-18217), StringTable.get(-18213)).
                replaceAll(StringTable.get(-18210), StringTable.get(-18204)).
                replaceAll(StringTable.get(-18201), StringTable.get(-18195)).
                replaceAll(StringTable.get(-18192), StringTable.get(26677)).
                replaceAll(StringTable.get(-18189), StringTable.get(26710)).
                replaceAll(StringTable.get(-18185), StringTable.get(18855)).
                replaceAll(StringTable.get(-18182), StringTable.get(18619)).
                replaceAll(StringTable.get(-18179), StringTable.get(18601)).
                replaceAll(StringTable.get(-18176), StringTable.get(18746)).
                replaceAll(StringTable.get(-18173), StringTable.get(18617)).
                replaceAll(StringTable.get(-18170), StringTable.get(18744)).
                replaceAll(StringTable.get(-18167), StringTable.get(18673)).
                replaceAll(StringTable.get(-18164), StringTable.get(18613)).
                replaceAll(StringTable.get(-18161), StringTable.get(18615)).
                replaceAll(StringTable.get(-18158), StringTable.get(25295)).
                replaceAll(StringTable.get(-18155), StringTable.get(16498)).
                replaceAll(StringTable.get(-18152), StringTable.get(16518)).
                replaceAll(StringTable.get(-18149), StringTable.get(11004)).
                replaceAll(StringTable.get(-18146), StringTable.get(26710)).
				replaceAll(StringTable.get(-18134), StringTable.get(26675)).
                replaceAll(StringTable.get(-18127), StringTable.get(-21387)).
                replaceAll(StringTable.get(-18123), StringTable.get(1968)).
                replaceAll(StringTable.get(-18113), StringTable.get(-20514)).
                replaceAll(StringTable.get(-18107), StringTable.get(-18103)).
                replaceAll(StringTable.get(-18100), StringTable.get(-20743)).
                replaceAll(StringTable.get(-18093), StringTable.get(7857)).
                replaceAll(StringTable.get(-18086), "");

    }

	@Override
	public void addImages(Set set) {
        super.addImages(set);
        // Adds every loaded theme frame to the set, on top of the parent's images.
        set.addAll(frames.values());
    }

}
