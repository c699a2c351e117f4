package unnamed;

/**
 * One unit's loss of amount, caused by attackerId, seen from the cell (column, row). The state byte
 * holds eight flags.
 */
public class UnitEvent {
   public final int unitId;
   public final int amount;
   public final int attackerId;
   public final int column;
   public final int row;
   /**
    * 0 until setState, so no flag is set.
    */
   private byte state;

   public UnitEvent(int unitId, int amount, int attackerId, int column, int row) {
      this.unitId = unitId;
      this.amount = amount;
      this.attackerId = attackerId;
      this.column = column;
      this.row = row;
   }

   public void setState(byte state) {
      this.state = state;
   }

   public boolean hasFlag(int bit) {
      // The shift binds tighter than &, so this tests state & (1 << bit). For example, bit 3 tests
      // mask 8.
      return (this.state & 1 << bit) != 0;
   }
}
