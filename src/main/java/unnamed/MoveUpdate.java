package unnamed;

/**
 * A board cell and the id of the player now holding it.
 */
public class MoveUpdate {
   public final int x;
   public final int y;
   /**
    * A byte, so owner ids range from -128 to 127.
    */
   public final byte ownerId;

   public MoveUpdate(int x, int y, byte ownerId) {
      this.x = x;
      this.y = y;
      this.ownerId = ownerId;
   }
}
