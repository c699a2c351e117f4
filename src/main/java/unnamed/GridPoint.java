package unnamed;

/**
 * Immutable unit id and target id pair; no bounds are checked.
 */
public class GridPoint
{
    public final int unitId;
    public final int targetId;

    public GridPoint (int unitId, int targetId)
    {
        this.unitId = unitId;
        this.targetId = targetId;
    }
}
