/*
 * A board cell with a fixed position and terrain and a changeable unit. equals and hashCode use
 * only the position, so tiles at the same point match as map keys or set members whatever their
 * terrain or unit.
 */
package unnamed;

import java.awt.Point;
import java.util.HashMap;
import java.util.Map;

public class Tile {
   public final Point position;
   public Map neighbours;
   private UnitGroup unit;
   public final byte terrain;
   public byte state = 0;

   public Tile(int x, int y, byte terrain) {
      this.position = new Point(x, y);
      this.neighbours = new HashMap();
      this.terrain = terrain;
   }

   @Override
   public boolean equals(Object other) {
      // False for null or any non-Tile, which keeps it consistent with hashCode.
      if (other instanceof Tile) {
         return ((Tile)other).position.equals(this.position);
      } else {
         return false;
      }
   }

   public void setUnit(UnitGroup unit) {
      // A unit placed at (0,0) prints a message first but is still stored.
      if (this.position.x == 0 && this.position.y == 0) {
         System.out.println(StringTable.get(-31014));
      }

      this.unit = unit;
   }

   public UnitGroup getUnit() {
      return this.unit;
   }

   public TileKind getKind() {
      return TileKind.of(this.terrain);
   }

   @Override
   public String toString() {
      // The unit id part appears only when a unit is set.
      return StringTable.get(-31030) + this.getKind() + StringTable.get(2494) + this.position.x + StringTable.get(17526) + this.position.y + StringTable.get(2496) + (this.unit != null ? StringTable.get(-31023) + this.unit.getId() : "");
   }

   @Override
   public int hashCode() {
      return this.position.hashCode();
   }
}
