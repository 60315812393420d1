/**
 * A hero skill, Game.heroSkills[id]. timer counts up to cooldown, and the skill is ready when
 * they are equal. hitInterval+1 is how often the skill's effect may hit the same targets again,
 * and the type 10 effect shakes the screen for shakeFrames at step shakeStep (0 means no shake).
 */
public final class Skill {
   /**
    * Rows of seven: {mp cost, cooldown, required level, damage, hitInterval, shakeStep,
    * shakeFrames}.
    * 0 spin slash, 1 aura (type 10 effect), 2 heavy strike, 3 ring blast (type 9 effect).
    */
   private static final short[] TABLE = {
         30, 30, 1, 60, 3, 0, 0,
         60, 90, 1, 40, 5, 5, 6,
         50, 60, 3, 90, 3, 0, 0,
         100, 150, 5, 120, 2, 0, 0};
   public int id;
   public boolean learned;
   public int timer;
   public int cooldown;
   public int requiredLevel;
   public int hitInterval;
   public int shakeStep;
   public int shakeFrames;
   private int mpCost;
   private int damage;

   public Skill(int id) {
      // Seven shorts per skill, so skill 2 starts at index 14.
      int row = id * 7;
      this.id = id;
      this.mpCost = TABLE[row];
      this.cooldown = TABLE[row + 1];
      this.requiredLevel = TABLE[row + 2];
      this.damage = TABLE[row + 3];
      this.hitInterval = TABLE[row + 4];
      this.shakeStep = TABLE[row + 5];
      this.shakeFrames = TABLE[row + 6];
      // A new skill starts ready, since timer already equals cooldown.
      this.timer = this.cooldown;
   }

   public final int getMpCost() {
      return this.mpCost;
   }

   public final int getDamage() {
      return this.damage;
   }
}
