package smileywarseditor.util;

import unnamed.Tile;

/**
 * Stand-in for the map editor's tile class, which MoveRules imports and which is not part of this
 * module: only the members MoveRules calls. The editor's tile types are in the order of
 * unnamed.TileKind, and a type's id is its terrain byte.
 */
public class EditorTile {
   public enum Type {
      PLAIN(1), HILL(2), FOREST(3), ROAD(4), MOUNTAIN(5), WATER(6), BRIDGE(7);

      public final int id;

      Type(int id) {
         this.id = id;
      }
   }

   private final Tile tile;
   private final Type type;

   public EditorTile(Tile tile, Type type) {
      this.tile = tile;
      this.type = type;
   }

   public Tile getTile() {
      return this.tile;
   }

   public Type getType() {
      return this.type;
   }
}
