package unnamed;

/**
 * An item placed at a board cell, or removed when the cell is (-1, -1); key is the seat whose
 * sprite shows it.
 */
public class ItemUpdate {
   public final byte label;
   public final byte key;
   public final int x;
   public final int y;

   public ItemUpdate(byte label, byte key, int x, int y) {
      this.label = label;
      this.key = key;
      this.x = x;
      this.y = y;
   }
}
