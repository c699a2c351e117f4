package unnamed;

import static org.junit.Assert.*;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.HashMap;

import org.junit.Test;

import standin.Host;
import telvotia.datastructures.MapHeader;

public class MiniMapTest {

	/** The unit counters under the minimap are drawn with the context's alpha: at full alpha the text is solid. */
	@Test
	public void countersAreDrawnWithTheContextAlpha() {
		Host host = new Host("guest");
		Game game = new Game(host, host, null);
		try {
			MiniMap map = new MiniMap(3000001, new MapHeader(), new HashMap(), new HashMap(), game, (byte) 0, 0);
			// The image is 220 by 120 px, so the counter row under the map, down to y 107, lies
			// inside it.
			BufferedImage image = new BufferedImage(220, 120, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = image.createGraphics();
			RenderContext context = new RenderContext(new Container());
			context.begin(map, g, 1f);
			map.paint(context);
			assertEquals(1f, context.getAlpha(), 0f);
			// the first counter, 0 in white at x 59 with its baseline at y 107, below the map picture
			int brightest = 0;
			for (int x = 58; x < 70; x++)
				for (int y = 97; y <= 107; y++)
					brightest = Math.max(brightest, image.getRGB(x, y) & 0xff);
			assertTrue("brightest counter pixel " + brightest, brightest > 200);
		} finally {
			// The frame is disposed in finally, so a failed assertion does not leave the game's
			// window open.
			game.getFrame().dispose();
		}
	}
}
