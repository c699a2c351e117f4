package unnamed;

public class TileKey {

    public final int column;
    public final int row;
    public final boolean visible;

    public TileKey(int column, int row, boolean visible) {
        this.column = column;
        this.row = row;
        this.visible = visible;
    }

    /**
     * The hash uses only column and row, matching equals; visible plays no part in equality.
     */
    @Override
    public int hashCode() {
        return (Integer.valueOf(column).hashCode() ^ Integer.valueOf(row).hashCode());
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof TileKey) {
            TileKey key = (TileKey) o;
            return (key.column == column && key.row == row);
        } else
            return false;
    }

}
