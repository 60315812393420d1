/**
 * Integer math helpers.
 */
public final class MathUtil {
   /**
    * Length of (dx, dy) rounded down, for example distance(3, 4) = 5: the integer square root of
    * dx*dx + dy*dy, a bit pair at a time.
    */
   public static int distance(int dx, int dy) {
      int rest = dx * dx + dy * dy;
      int root = 0;
      // The bit starts at 1 << 30, the highest even power of two in an int, and falls fourfold
      // each pass.
      for(int bit = 1 << 30; bit != 0; bit >>= 2) {
         if(rest >= root + bit) {
            rest -= root + bit;
            root = (root >> 1) + bit;
         } else {
            root >>= 1;
         }
      }

      return root;
   }
}
