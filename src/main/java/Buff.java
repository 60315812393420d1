/**
 * One of the 8 effect slots, numbered like Item.effects. An own buff comes from the unit's own
 * equipment and stays while worn. An ally buff is put on a unit by the one who struck it and runs
 * out ALLY_DURATION updates after the latest hit.
 */
public final class Buff {
   /**
    * Updates an ally buff lasts. Unit.updateBuffs runs twice per hero frame, so on the hero it
    * lasts about half as many frames.
    */
   private static final int ALLY_DURATION = 45;
   private final int slot;
   private boolean fromAlly;
   private int timer;
   public boolean active;

   public Buff(int slot) {
      this.slot = slot;
   }

   /**
    * (Re)starts the buff. A new hit restarts an ally buff's countdown.
    */
   public final void attach(Unit unit, boolean fromAlly) {
      this.fromAlly = fromAlly;
      // An own buff gets timer 0, and update only counts down ally buffs, so an own buff stays
      // active until active is cleared.
      this.timer = fromAlly ? ALLY_DURATION : 0;
      this.active = true;
   }

   public final void update() {
      if(this.active && this.fromAlly) {
         --this.timer;
         // The buff goes off on the 45th update after the latest attach.
         if(this.timer <= 0) {
            this.active = false;
         }
      }

   }

   /**
    * Slots 2, 5, 6 and 7 act on the wearer. Slots 0, 1, 3 and 4 act on the unit it strikes (slot
    * 3 halves its speed).
    */
   public static boolean isSelfBuff(int slot) {
      return slot == 2 || slot == 5 || slot == 6 || slot == 7;
   }
}
