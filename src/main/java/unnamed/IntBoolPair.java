package unnamed;

/**
 * Immutable pair of a level and an enabled flag.
 */
public class IntBoolPair {
	public final int level;
	public final boolean enabled;

	public IntBoolPair(int l, boolean e){
		level = l;
		enabled = e;
	}
}
