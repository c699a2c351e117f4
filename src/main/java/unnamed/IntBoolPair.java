package unnamed;

/**
 * Immutable pair of a unit id and an enabled flag.
 */
public class IntBoolPair {
	public final int unitId;
	public final boolean enabled;

	public IntBoolPair(int unitId, boolean enabled){
		this.unitId = unitId;
		this.enabled = enabled;
	}
}
