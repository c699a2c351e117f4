/*
 * Shows a number that runs from startValue to endValue over durationMillis, working out the
 * current value from the elapsed time on each paint.
 */
package unnamed;

import java.awt.Color;

public class AnimatedCounter extends TextBox {
   private final int startValue;
   private final int endValue;
   private final long durationMillis;
   private long startTime;
   private boolean increasing;

   public AnimatedCounter(String name, int size, int startValue, int endValue, long durationMillis, int x, int y, Color textColor, Color outlineColor, int flags) {
      super(name, size, String.valueOf(startValue), x, y, textColor, outlineColor, flags);
      this.startValue = startValue;
      this.endValue = endValue;
      if (startValue < endValue) {
         this.increasing = true;
      } else {
         this.increasing = false;
      }

      this.durationMillis = durationMillis;
      // Timed in nanoseconds; paint divides by 1,000,000 to compare against the duration in
      // milliseconds.
      this.startTime = System.nanoTime();
   }

   @Override
   protected void paint(RenderContext context) {
      long elapsed = (System.nanoTime() - this.startTime) / 1000000L;
      float progress = (float)elapsed / (float)this.durationMillis;
      // Once the time is up, progress stays at 1 and requestRepaint is no longer called, so the
      // last frame shows endValue.
      if (progress > 1.0F) {
         progress = 1.0F;
      } else {
         context.requestRepaint();
      }

      // Both branches come to endValue - startValue, so the value is start + (end - start) *
      // progress, truncated toward zero. From 0 to 100 over 2000 ms, the value after 500 ms is 25.
      int value = (int)((float)this.startValue + (float)(this.increasing ? this.endValue - this.startValue : -1 * (this.startValue - this.endValue)) * progress);
      this.setText(String.valueOf(value));
      super.paint(context);
   }
}
