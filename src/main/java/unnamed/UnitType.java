package unnamed;

/**
 * Immutable stat record. toString lists only name, attack, defense, speed and range, leaving out
 * cost and health.
 */
public class UnitType {
   public final String name;
   public final byte attack;
   public final byte defense;
   public final byte speed;
   public final byte range;
   public final int cost;
   public final int health;

   public UnitType(String name, byte attack, byte defense, byte speed, byte range, int cost, int health) {
      this.name = name;
      this.attack = attack;
      this.defense = defense;
      this.speed = speed;
      this.range = range;
      this.cost = cost;
      this.health = health;
   }

   @Override
   public String toString() {
      return this.name + StringTable.get(-26953) + this.attack + StringTable.get(-26944) + this.defense + StringTable.get(-26938) + this.speed + StringTable.get(-26930) + this.range;
   }
}
