package unnamed;

import java.awt.Point;

/**
 * Pairs a terrain kind with a point; toString is for display and logging.
 */
public class SeatLocation {
   public final Point position;
   public final byte terrain;

   public SeatLocation(Point position, byte terrain) {
      this.position = position;
      this.terrain = terrain;
   }

   @Override
   public String toString() {
      return (new StringBuilder(StringTable.get(-26910))).append(this.terrain).append(StringTable.get(-26893)).append(this.position).toString();
   }
}
