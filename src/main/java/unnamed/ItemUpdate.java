package unnamed;

/**
 * An item placed at a board cell, or removed when the cell is (-1, -1); typeId is the item type whose
 * sprite shows it.
 */
public class ItemUpdate {
   public final byte id;
   public final byte typeId;
   public final int x;
   public final int y;

   public ItemUpdate(byte id, byte typeId, int x, int y) {
      this.id = id;
      this.typeId = typeId;
      this.x = x;
      this.y = y;
   }
}
