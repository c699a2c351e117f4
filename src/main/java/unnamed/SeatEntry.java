package unnamed;

/**
 * Holds an item type id with a name; both fields are fixed at construction.
 */
public class SeatEntry {
   public final byte typeId;
   public final String name;

   public SeatEntry(byte typeId, String name) {
      this.typeId = typeId;
      this.name = name;
   }
}
