package unnamed;

import java.io.File;
import java.net.URL;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;

/**
 * A sound loaded once into up to capacity clips, so that as many plays can overlap. The sound is looked up by
 * name on the class path, then as a file; a sound that is missing (or that cannot be played) is silent.
 */
public class CachedResource {

	private final String name;
	private final int capacity;
	private Clip[] clips;
	private boolean missing;

	public CachedResource(String name, int capacity, ClientContext loader) {
		this.name = name;
		this.capacity = Math.max(capacity, 1);
	}

	/** Plays the sound on a clip that is not playing (the first one when all are). */
	public synchronized void play() {
		Clip clip = freeClip();
		if (clip != null) {
			clip.setFramePosition(0);
			clip.start();
		}
	}

	/** Plays the sound over and over until stop. */
	public synchronized void loop() {
		Clip clip = freeClip();
		if (clip != null) {
			clip.setFramePosition(0);
			clip.loop(Clip.LOOP_CONTINUOUSLY);
		}
	}

	public synchronized void stop() {
		if (clips != null)
			for (Clip c : clips)
				if (c != null)
					c.stop();
	}

	/** Stops and drops the clips; the sound is loaded again when next played. */
	public synchronized void refresh() {
		if (clips != null)
			for (Clip c : clips)
				if (c != null) {
					c.stop();
					c.close();
				}
		clips = null;
		missing = false;
	}

	private Clip freeClip() {
		if (missing)
			return null;
		if (clips == null)
			clips = new Clip[capacity];
		for (int i = 0; i < clips.length; i++) {
			if (clips[i] == null) {
				clips[i] = load();
				if (clips[i] == null) {
					missing = true;
					return null;
				}
			}
			if (!clips[i].isRunning())
				return clips[i];
		}
		return clips[0];
	}

	private Clip load() {
		try {
			URL url = CachedResource.class.getResource(name.startsWith("/") ? name : "/" + name);
			File file = new File(name);
			if (url == null && !file.isFile())
				return null;
			AudioInputStream in = url != null ? AudioSystem.getAudioInputStream(url) : AudioSystem.getAudioInputStream(file);
			try {
				Clip clip = AudioSystem.getClip();
				clip.open(in);
				return clip;
			} finally {
				in.close();
			}
		} catch (Exception | LinkageError e) {
			return null;
		}
	}
}
