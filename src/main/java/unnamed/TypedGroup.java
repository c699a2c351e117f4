/*
 * Pairs a type byte with a list, which is stored as given and not copied.
 */
package unnamed;

import java.util.List;

public class TypedGroup {
   public final byte type;
   public final List members;

   public TypedGroup(byte type, List members) {
      this.type = type;
      this.members = members;
   }
}
