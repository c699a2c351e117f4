package unnamed;

import java.awt.Point;

/** One step of a unit's reachable area: its cell and the next cell on the way back to the unit (null at the end). */
public class PathNode {
	public final Point position;
	/**
	 * Not final. Null marks the node at the unit itself.
	 */
	public Point next;

	public PathNode(Point position, Point next) {
		this.position = position;
		this.next = next;
	}
}
