/**
 * A quest, Game.quests[id]: unlocked (offered), accepted, completed once enough enemies
 * of its type are killed after it was accepted, then rewarded when it is handed in.
 */
public final class Quest {
   /**
    * Rows of {enemy type, kills, money, experience, item id or -1, unlocked at start}.
    */
   private static final short[] TABLE = {41, 3, 200, 10, 26, 0};
   private static final String[] NAMES = {"\u6e05\u527f\u91ce\u72fc"};
   private static final String[] TEXTS = {"\u9664\u6389\u6751\u5916\u7684\u4e09\u53ea\u91ce\u72fc\u3002"};
   public static final int COUNT = NAMES.length;
   public boolean accepted;
   public boolean completed;
   public boolean rewarded;
   public boolean unlocked;
   public final String name;
   public final String text;
   public final int enemyType;
   public final int kills;
   public final int money;
   public final int experience;
   public final int itemId;
   /**
    * Game.killCounts[enemyType] when the quest was accepted.
    */
   public int start;

   public Quest(int id) {
      this.name = NAMES[id];
      this.text = TEXTS[id];
      // Each quest takes six shorts of TABLE, so quest id starts at index id * 6. TABLE has to
      // grow by whole rows along with NAMES and TEXTS.
      this.enemyType = TABLE[id * 6];
      this.kills = TABLE[id * 6 + 1];
      this.money = TABLE[id * 6 + 2];
      this.experience = TABLE[id * 6 + 3];
      this.itemId = TABLE[id * 6 + 4];
      // Only the value 1 offers the quest from the start. Any other value leaves it locked until
      // unlocked is set.
      this.unlocked = TABLE[id * 6 + 5] == 1;
   }

   public int progress() {
      // Kills made before accepting don't count because start is subtracted. The count is capped
      // at kills: 5 kills since accepting a 3-kill quest give 3.
      return Math.min(this.kills, Game.killCounts[this.enemyType] - this.start);
   }
}
