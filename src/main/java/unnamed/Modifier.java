package unnamed;

/**
 * A named effect on units, with its text and icon; targetId and enabled say which unit has it and
 * whether it is on.
 */
public class Modifier {
   /**
    * Listener copies every field except targetId and enabled.
    */
   public final String key;
   public final String text;
   public final String icon;
   public final String name;
   public final boolean important;
   public final int targetId;
   public final boolean enabled;

   public Modifier(String key, String text, String icon, String name, boolean important, int targetId, boolean enabled) {
      this.key = key;
      this.text = text;
      this.icon = icon;
      this.name = name;
      this.important = important;
      this.targetId = targetId;
      this.enabled = enabled;
   }
}
