package unnamed;

/**
 * An item placed at a board cell, or removed when the cell is (-1, -1); seat is the seat whose
 * sprite shows it.
 */
public class ItemUpdate {
   /**
    * Bytes, so ids and seats range from -128 to 127.
    */
   public final byte id;
   public final byte seat;
   public final int x;
   public final int y;

   public ItemUpdate(byte id, byte seat, int x, int y) {
      this.id = id;
      this.seat = seat;
      this.x = x;
      this.y = y;
   }
}
