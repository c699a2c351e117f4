package unnamed;

/**
 * Terrain kinds of board cells; the id is the terrain byte the server sends (1-based, so the
 * tile sets and minimap colours are indexed by id - 1).
 */
public enum TileKind {
   /**
    * Ids must stay 1..8, matching the server's terrain byte. Tile sets and minimap colours are
    * indexed by id - 1.
    */
   PLAIN(1), HILL(2), FOREST(3), ROAD(4), MOUNTAIN(5), WATER(6), BRIDGE(7), EDGE(8);

   private final int id;

   TileKind(int id) {
      this.id = id;
   }

   public int id() {
      return this.id;
   }

   /**
    * Null for an id no kind has.
    */
   public static TileKind of(int id) {
      // An unknown byte gives null, so callers have to check.
      for (TileKind kind : values()) {
         if (kind.id == id) {
            return kind;
         }
      }
      return null;
   }
}
