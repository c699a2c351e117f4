/*
 * Immutable pair of a seat number and a player name.
 */
package unnamed;

public class SeatEntry {
   public final byte seat;
   public final String name;

   public SeatEntry(byte seat, String name) {
      this.seat = seat;
      this.name = name;
   }
}
