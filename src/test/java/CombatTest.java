/*
 * Drives whole combat scenarios through Play. Each test starts a new game, sets units or Game
 * state directly, feeds keys and frames, then checks Game's static counters and the units' stats
 * and flags. Units are looked up by type through Play.find, which skips any unit carrying flag 64.
 * All tests share the one Game that Play starts once, so each opens with Play.newGame.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class CombatTest {
   @Test
   public void heroKillsEnemyAndPicksUpItsMoney() throws Exception {
      Play.newGame();
      Unit enemy = Play.standingEnemy(0);
      assertEquals(41, enemy.typeId);
      // HP 1 makes the kill quick; the loop below still allows up to 60 frames for the death to
      // happen.
      enemy.stats[2] = 1;
      // The loot table: always money, 50 of it.
      enemy.lootTable = new short[]{127, 100, 50, 50};
      // The hero stands 30 pixels to the enemy's left, so tapping right makes him face it before
      // the attack.
      Play.tap(Play.game.getKeyCode(Canvas.RIGHT));
      // FIRE stays pressed through the frames below and is released only once the enemy is dead.
      Play.press(Canvas.FIRE);
      Play.steps(3);
      // The hit shows a damage number and a spark, and counts in the hit combo.
      assertTrue(enemy.hasFlag(4));
      assertNotNull(Play.find(3));
      assertNotNull(Play.find(2));
      assertEquals(1, Game.comboHits);
      // The bounded wait means a death that never comes fails at the assertion below instead of
      // hanging the test.
      for(int i = 0; i < 60 && !enemy.dead; ++i) {
         Play.steps(1);
      }

      Play.release(Canvas.FIRE);
      assertTrue(enemy.dead);
      assertEquals(1, Game.experience);
      // The loot appears as a type 7 unit showing action 13, before any pickup.
      Unit drop = Play.find(7);
      assertEquals(13, drop.getAction());
      // Twenty frames pass before the hero is put on the drop. The pickup then gets two frames,
      // after which money is 100 and the drop carries flag 64.
      Play.steps(20);
      Play.placeHero(drop.posX, drop.posY);
      Play.steps(2);
      assertEquals(100, Game.money);
      assertTrue(drop.hasFlag(64));
   }

   @Test
   public void enemyShotHurtsTheHero() throws Exception {
      Play.newGame();
      // State 10 with mapToLoad 1 and sameAreaChange set makes the next step load map 1, where
      // slot 1 holds a type 47 enemy.
      Play.game.setState(10, 4, null);
      Game.mapToLoad = 1;
      Game.sameAreaChange = true;
      Play.steps(1);
      Unit enemy = Game.sprites[1];
      assertEquals(47, enemy.typeId);
      // Open ground lies to its right.
      Play.placeHero(enemy.posX + 120, enemy.posY);
      Unit hero = Unit.hero;
      int hp = hero.stats[2];
      // Forcing subState 1 and pending state 2 puts a type 71 unit, the shot, in play nine frames
      // later. Ten more frames bring it across the 120 pixels to the hero.
      enemy.subState = 1;
      enemy.setPendingState((byte)2);
      Play.steps(9);
      Unit shot = Play.find(71);
      assertNotNull(shot);
      Play.steps(10);
      assertTrue(hero.stats[2] < hp);
      assertEquals(4, hero.state);
   }

   @Test
   public void enoughExperienceLevelsTheHeroUp() throws Exception {
      Play.newGame();
      Unit hero = Unit.hero;
      // HP is set below its maximum so the level-up's refill shows: HP ends equal to stats[4].
      hero.stats[2] = 10;
      // Experience exactly equal to the threshold is enough. The level in stats[16] goes to 2, the
      // next threshold becomes 36 and a type 23 unit appears.
      Game.experience = Game.nextLevelExp;
      Play.steps(1);
      assertEquals(2, hero.stats[16]);
      assertEquals(hero.stats[4], hero.stats[2]);
      assertNotNull(Play.find(23));
      assertEquals(36, Game.nextLevelExp);
   }

   @Test
   public void deadHeroLosesMoneyAndFireStartsANewGame() throws Exception {
      Play.newGame();
      Unit hero = Unit.hero;
      Game.money = 100;
      // With HP 0 the wait is bounded at 80 frames for heroDead. The death costs 20 of the 100
      // money.
      hero.stats[2] = 0;
      for(int i = 0; i < 80 && !Game.heroDead; ++i) {
         Play.steps(1);
      }

      assertTrue(Game.heroDead);
      assertEquals(80, Game.money);
      // After 12 frames FIRE starts a new game: a new hero object at full HP, and money 0.
      Play.steps(12);
      Play.fire();
      assertFalse(Game.heroDead);
      assertNotSame(hero, Unit.hero);
      assertEquals(Unit.hero.stats[4], Unit.hero.stats[2]);
      assertEquals(0, Game.money);
   }

   @Test
   public void comboLapsesAndTheDeadComeBackUnlessFlagged32() throws Exception {
      Play.newGame();
      Unit enemy = Play.standingEnemy(0);
      enemy.stats[2] = 1;
      // Only sprite 9 gets flag 32 before the script step {32, 9} acts on it. After 320 frames it
      // carries flag 64, while the unflagged enemy is alive again at full HP.
      Game.sprites[9].setFlag(32, true);
      Play.runScript(new short[][]{{32, 9}});
      Play.tap(Play.game.getKeyCode(Canvas.RIGHT));
      Play.fire();
      assertEquals(1, Game.comboHits);
      assertEquals(1, Game.bestCombo);
      // After 31 frames without a hit the combo falls to 0, and bestCombo keeps the 1.
      Play.steps(31);
      assertEquals(0, Game.comboHits);
      assertEquals(1, Game.bestCombo);
      Play.placeHero(100, 200);
      Play.steps(320);
      assertFalse(enemy.dead);
      assertEquals(enemy.stats[4], enemy.stats[2]);
      assertTrue(Game.sprites[9].hasFlag(64));
   }

   @Test
   public void fullStackRefusesAPickupWithItsMessage() throws Exception {
      Play.newGame();
      Unit enemy = Play.standingEnemy(0);
      enemy.stats[2] = 1;
      // Always an HP potion, while the hero holds 99 of them.
      enemy.lootTable = new short[]{0, 100, 0, 0};
      // With 99 potions in quick slot 0 the pickup is refused and the count stays 99.
      Game.quickItems[0].count = 99;
      Play.tap(Play.game.getKeyCode(Canvas.RIGHT));
      Play.fire();
      Play.steps(40);
      Unit drop = Play.find(7);
      Play.placeHero(drop.posX, drop.posY);
      Play.steps(2);
      assertEquals(99, Game.quickItems[0].count);
      // messages is private in Game, so it is read by reflection. The refusal text is the item's
      // name followed by a fixed suffix.
      java.lang.reflect.Field field = Game.class.getDeclaredField("messages");
      field.setAccessible(true);
      assertTrue(java.util.Arrays.asList((String[])field.get(null)).contains(Game.items[0].name + "\u8fc7\u591a"));
   }
}
