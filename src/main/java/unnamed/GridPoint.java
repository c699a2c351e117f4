package unnamed;

/**
 * Immutable column and row pair; no bounds are checked.
 */
public class GridPoint
{
    public final int column;
    public final int row;

    public GridPoint (int column, int row)
    {
        this.column = column;
        this.row = row;
    }
}
