package unnamed;

/** A marker the server placed on a cell; the board reports it once it comes into view. */
public class MapMarker {
	public final int id;
	public final int x;
	public final int y;

	public MapMarker(int id, int x, int y) {
		this.id = id;
		this.x = x;
		this.y = y;
	}
}
