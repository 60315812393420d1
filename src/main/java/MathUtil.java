/**
 * Integer math helpers.
 */
public final class MathUtil {
   /**
    * Length of (dx, dy) rounded down, for example distance(3, 4) = 5 and distance(1, 1) = 1. The
    * sum of squares is a long, and a length beyond the int range gives Integer.MAX_VALUE.
    */
   public static int distance(int dx, int dy) {
      long rest = (long)dx * dx + (long)dy * dy;
      // rest is negative only when the sum overflowed (both arguments Integer.MIN_VALUE).
      if(rest < 0 || rest >= 1L << 62) {
         return Integer.MAX_VALUE;
      }

      long root = 0;
      long bit = 1L << 60;

      while(bit > rest) {
         bit >>= 2;
      }

      while(bit != 0) {
         if(rest >= root + bit) {
            rest -= root + bit;
            root = (root >> 1) + bit;
         } else {
            root >>= 1;
         }

         bit >>= 2;
      }

      return (int)root;
   }
}
