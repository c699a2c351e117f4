package unnamed;

/** A unit's copy of a modifier it carries; two are the same when their keys are. */
public class Listener {

	public final String key;
	public final String name;
	public final String text;
	public final String icon;
	public final boolean important;

	public Listener(Modifier modifier) {
		this.key = modifier.key;
		this.name = modifier.name;
		this.text = modifier.text;
		this.icon = modifier.icon;
		this.important = modifier.important;
	}

	/**
	 * Only the key counts. A set therefore holds one copy per key, even when names or texts
	 * differ.
	 */
	public boolean equals(Object other) {
		return other instanceof Listener && java.util.Objects.equals(key, ((Listener) other).key);
	}

	public int hashCode() {
		// A null key hashes to 0, matching equals, which treats two null keys as equal.
		return key == null ? 0 : key.hashCode();
	}
}
