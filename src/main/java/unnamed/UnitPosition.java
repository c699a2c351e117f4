package unnamed;

import java.awt.Point;

/**
 * A unit's cell; present is false when the unit is not on the board.
 */
public class UnitPosition {
   public final int id;
   public final int x;
   public final int y;
   public final boolean present;

   public UnitPosition(int id, int x, int y, boolean present) {
      this.id = id;
      this.x = x;
      this.y = y;
      this.present = present;
   }

   public Point position() {
      // A new Point on each call, so callers may change it.
      return new Point(this.x, this.y);
   }
}
