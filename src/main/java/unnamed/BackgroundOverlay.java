/*
 * Image widget that paints only while the static enabled flag is set and drawing is not
 * suppressed; every instance shares both flags. When its owning group is reversed it first draws
 * its extra image at the origin, then passes a fade level chosen from the owner's state to
 * ClientContext, and finally paints its own sprite.
 */
package unnamed;

public class BackgroundOverlay extends ImageWidget {
   private static boolean drawingSuppressed = false;
   private final UnitGroup owner;
   private Sprite image;
   private static boolean backgroundEnabled = true;

   public BackgroundOverlay(int id, Sprite sprite, Sprite image, UnitGroup owner) {
      super(id, sprite, null, null, null);
      this.image = image;
      this.owner = owner;
   }

   @Override
   protected void paint(RenderContext context) {
      if (backgroundEnabled && !drawingSuppressed) {
         if (this.owner.isReversed()) {
            context.getGraphics().drawImage(this.image.getImage(), 0, 0, context.getObserver(this.image));
         }

         // Fade levels are 0.0 when the owner is not player-controlled, 0.3 when it is
         // player-controlled and hidden, and 0.7 when visible; a reversed owner gets no fade call.
         if (!this.owner.playerControlled) {
            if (!this.owner.isReversed()) {
               ClientContext.applyFade(context.getGraphics(), 0.0F);
            }
         } else if (!this.owner.isVisible() && !this.owner.isReversed()) {
            ClientContext.applyFade(context.getGraphics(), 0.3F);
         } else if (this.owner.isVisible() && !this.owner.isReversed()) {
            ClientContext.applyFade(context.getGraphics(), 0.7F);
         }

         super.paint(context);
      }

   }

   public static void setBackgroundEnabled(boolean enabled) {
      backgroundEnabled = enabled;
   }

   public static void setDrawingSuppressed(boolean suppressed) {
      drawingSuppressed = suppressed;
   }

   public static boolean isDrawingSuppressed() {
      return drawingSuppressed;
   }
}
