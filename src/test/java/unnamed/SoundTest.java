package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class SoundTest {

	@Test
	public void aMissingSoundIsSilent() {
		NamedResourceCache sounds = new NamedResourceCache(null, 3);
		CachedResource sound = sounds.getOrCreate("sounds/not-there.wav");
		assertNotNull(sound);
		sound.play();
		sound.loop();
		sound.stop();
		sounds.refreshAll();
		sound.play();
	}
}
