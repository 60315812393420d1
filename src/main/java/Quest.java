/**
 * A quest: offered, accepted, completed by kills, then rewarded.
 */
public final class Quest {
   public boolean accepted;
   public boolean completed;
   public boolean rewarded;
   public boolean unlocked;
}
