package unnamed;

import java.awt.Point;
import java.util.HashMap;
import java.util.Map;

/**
 * Equality and hash use only position, so tiles at the same coordinates are interchangeable in
 * sets and maps.
 */
public class Tile {
   public final Point position;
   public Map properties;
   private UnitGroup unit;
   public final byte player;
   public byte state = 0;

   public Tile(int x, int y, byte player) {
      this.position = new Point(x, y);
      this.properties = new HashMap();
      this.player = player;
   }

   @Override
   public boolean equals(Object other) {
      if (other instanceof Tile) {
         return ((Tile)other).position.equals(this.position);
      } else {
         return false;
      }
   }

   public void setUnit(UnitGroup unit) {
      // Assigning a unit at (0,0) prints a diagnostic message but still stores the unit.
      if (this.position.x == 0 && this.position.y == 0) {
         System.out.println(StringTable.get(-31014));
      }

      this.unit = unit;
   }

   public UnitGroup getUnit() {
      return this.unit;
   }

   public TileKind getKind() {
      return TileKind.of(this.player);
   }

   @Override
   public String toString() {
      return StringTable.get(-31030) + this.getKind() + StringTable.get(2494) + this.position.x + StringTable.get(17526) + this.position.y + StringTable.get(2496) + (this.unit != null ? StringTable.get(-31023) + this.unit.getId() : "");
   }

   @Override
   public int hashCode() {
      return this.position.hashCode();
   }
}
