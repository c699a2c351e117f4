/*
 * Holds seven values fixed in the constructor; every field is public and final, so callers read
 * them directly without getters.
 */
package unnamed;

/**
 * Immutable player record. toString lists only name, colorIndex, id, seat and level, leaving
 * out experience and experienceToNext.
 */
public class UnitType {
   public final String name;
   public final byte colorIndex;
   public final byte id;
   public final byte seat;
   public final byte level;
   public final int experience;
   public final int experienceToNext;

   public UnitType(String name, byte colorIndex, byte id, byte seat, byte level, int experience, int experienceToNext) {
      this.name = name;
      this.colorIndex = colorIndex;
      this.id = id;
      this.seat = seat;
      this.level = level;
      this.experience = experience;
      this.experienceToNext = experienceToNext;
   }

   @Override
   public String toString() {
      // Joins the values in declaration order with StringTable separators; byte fields print as
      // signed decimals, so a negative byte shows with a minus sign.
      return this.name + StringTable.get(-26953) + this.colorIndex + StringTable.get(-26944) + this.id + StringTable.get(-26938) + this.seat + StringTable.get(-26930) + this.level;
   }
}
