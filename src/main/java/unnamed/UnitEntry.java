package unnamed;

/**
 * A unit placed on the board: its owner (layer), team (type), unit type and colour index.
 */
public class UnitEntry {
   public final int id;
   public final byte layer;
   public final byte type;
   public final byte entityType;
   public final byte imageName;

   public UnitEntry(int id, byte layer, byte type, byte entityType, byte imageName) {
      this.id = id;
      this.layer = layer;
      this.type = type;
      this.entityType = entityType;
      this.imageName = imageName;
   }
}
