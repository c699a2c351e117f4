package unnamed;

import java.awt.Point;

/**
 * Where one grid cell lies from another. The first six are the hex neighbours, declared in the
 * order of their direction index; NORTHEAST and SOUTHWEST lie on the grid diagonal that is not a
 * hex neighbour. The code is the facing on screen: 0 up, then clockwise to 7 up-left.
 */
public enum TileRelation {
   /**
    * These six must stay first and in direction order, because direction() reads values()[0..5].
    */
   NORTH(0, -1, 7), EAST(1, 0, 1), SOUTHEAST(1, 1, 2), SOUTH(0, 1, 3), WEST(-1, 0, 5), NORTHWEST(-1, -1, 6),
   NORTHEAST(1, -1, 0), SOUTHWEST(-1, 1, 4), NONE(0, 0, -1);

   private final int dx;
   private final int dy;
   private final int code;

   TileRelation(int dx, int dy, int code) {
      this.dx = dx;
      this.dy = dy;
      this.code = code;
   }

   public int getCode() {
      return this.code;
   }

   /**
    * The facing among four, for sprite sets with fewer than eight facings.
    */
   public int reducedValue() {
      // Integer halving: codes 0-1 give 0, 2-3 give 1, and 6-7 give 3. NONE's -1 gives 0.
      return this.code / 2;
   }

   public static TileRelation byCode(int code) {
      for (TileRelation relation : values()) {
         if (relation.code == code) {
            return relation;
         }
      }
      // An unknown code gives NONE, never null.
      return NONE;
   }

   public static TileRelation between(Tile from, Tile to) {
      return between(from.position, to.position);
   }

   /**
    * The facing from one cell towards another, by the angle on screen: a cell lies dx + dy to the
    * right and dy - dx below, and each facing covers 45 degrees.
    */
   public static TileRelation between(Point from, Point to) {
      // The same cell has no facing.
      if (from.equals(to)) {
         return NONE;
      }
      int dx = to.x - from.x;
      int dy = to.y - from.y;
      // The angle is measured clockwise from screen-right, in -180..180 degrees.
      double angle = Math.atan2(dy - dx, dx + dy);
      // Adding 10 makes screen-right code 2 and keeps the sum positive before % 8. For example,
      // EAST's -45 degrees gives (-1 + 10) % 8 = 1.
      return byCode(((int) Math.round(angle / (Math.PI / 4)) + 10) % 8);
   }

   /**
    * The hex direction index 0..5 of an adjacent cell, or -1.
    */
   public static int direction(Point from, Point to) {
      for (int i = 0; i < 6; i++) {
         TileRelation relation = values()[i];
         // Only the six hex offsets are tried, so NORTHEAST, SOUTHWEST and farther cells give -1.
         if (to.x - from.x == relation.dx && to.y - from.y == relation.dy) {
            return i;
         }
      }
      return -1;
   }

   /**
    * Steps between two cells: moves along both axes in the same sense count once.
    */
   public static int distance(Point from, Point to) {
      int dx = to.x - from.x;
      int dy = to.y - from.y;
      // Same sign on both axes, or zero on both, counts once. For example, (2, 3) is 3 steps and
      // (2, -3) is 5.
      if (Integer.signum(dx) == Integer.signum(dy)) {
         return Math.max(Math.abs(dx), Math.abs(dy));
      }
      return Math.abs(dx) + Math.abs(dy);
   }
}
