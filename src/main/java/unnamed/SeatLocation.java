package unnamed;

import java.awt.Point;

/**
 * Pairs a seat number with a point; toString is for display and logging.
 */
public class SeatLocation {
   public final Point position;
   public final byte seat;

   public SeatLocation(Point position, byte seat) {
      this.position = position;
      this.seat = seat;
   }

   @Override
   public String toString() {
      return (new StringBuilder(StringTable.get(-26910))).append(this.seat).append(StringTable.get(-26893)).append(this.position).toString();
   }
}
