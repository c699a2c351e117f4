package unnamed;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Test;

public class UnitPanelsTest {

	/**
	 * In the normal view the speed row shows the speed icon and the health row the health icon. The art is not in
	 * the tree, so the test lays down two icons of their own sizes where the host looks for them.
	 */
	@Test
	public void theSpeedAndHealthRowsShowTheirOwnIcons() throws Exception {
		File speed = new File(StringTable.get(-24594)), health = new File(StringTable.get(-24402));
		try (GameRun run = new GameRun(false, null, false)) {
			// The icons are written after the run starts but before the panel shows. Their sizes
			// differ, 7 against 9, so each width tells which file its row loaded.
			ImageIO.write(new BufferedImage(7, 7, BufferedImage.TYPE_INT_ARGB), "png", speed);
			ImageIO.write(new BufferedImage(9, 9, BufferedImage.TYPE_INT_ARGB), "png", health);
			run.widget(StringTable.get(-8461) + 1);
			GameRun.onEdt(() -> {
				run.game().showNotice((byte) 17, 0 + StringTable.get(1966) + 0);
				return null;
			});
			assertEquals(7, run.widget(StringTable.get(-24481)).getWidth());
			assertEquals(9, run.widget(StringTable.get(-24300)).getWidth());
		} finally {
			// The files are deleted in finally, so they are not left behind when an assertion
			// fails.
			speed.delete();
			health.delete();
		}
	}
}
