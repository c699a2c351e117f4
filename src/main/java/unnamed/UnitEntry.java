package unnamed;

/**
 * A unit placed on the board: its owner id, team id, unit type and colour index.
 */
public class UnitEntry {
   public final int id;
   /**
    * Signed bytes: a value above 127 reads as negative.
    */
   public final byte ownerId;
   public final byte teamId;
   public final byte entityType;
   public final byte colorIndex;

   public UnitEntry(int id, byte ownerId, byte teamId, byte entityType, byte colorIndex) {
      this.id = id;
      this.ownerId = ownerId;
      this.teamId = teamId;
      this.entityType = entityType;
      this.colorIndex = colorIndex;
   }
}
