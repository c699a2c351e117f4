package unnamed;

import java.awt.Point;

/**
 * Key for hashed lookups; equality uses id and position only, so two keys differing only in direction
 * count as equal.
 */
public class SeatKey {
   public final int id;
   public final Point position;
   public final byte direction;

   public SeatKey(int id, Point position, byte direction) {
      this.id = id;
      this.position = position;
      this.direction = direction;
   }

   @Override
   public int hashCode() {
      // The hash mixes id with x and y and skips direction, consistent with equals.
      return Integer.valueOf(this.id).hashCode() ^ Integer.valueOf(this.position.x).hashCode() ^ Integer.valueOf(this.position.y).hashCode();
   }

   @Override
   public boolean equals(Object other) {
      if (other instanceof SeatKey) {
         SeatKey key = (SeatKey)other;
         return !key.position.equals(this.position) || key.id != this.id ? false : true;
      } else {
         return false;
      }
   }
}
