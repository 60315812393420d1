/*
 * Plays the hunter's quest through its course and checks Quest's flags, Game's active quest list
 * and the rewards. The hero is walked up to the hunter and FIRE pages through his screens.
 * talkToHunter moves the hero away and back, so the talk starts again on each call. The last test
 * runs quest opcodes straight through Play.runScript and reads their results from Game.scriptVars.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class QuestTest {
   /**
    * Walks away from the hunter and back up to him, and returns his first screen.
    */
   private static Dialog talkToHunter() {
      // Leaving and waiting two frames makes the next approach a new meeting. The dialog is then
      // awaited for at most five frames.
      Play.placeHero(100, 200);
      Play.steps(2);
      Play.placeHero(300, 80);
      return Play.awaitDialog(5);
   }

   @Test
   public void questIsTakenProgressedByKillsCompletedAndRewarded() throws Exception {
      Play.newGame();
      Quest quest = Game.quests[0];
      assertNotNull(talkToHunter());
      // Two FIREs page through his talk, and the third picks the menu's first entry.
      Play.fire();
      Play.fire();
      // The menu: accept.
      Play.fire();
      assertTrue(quest.accepted);
      // The accepted quest heads the active list.
      assertSame(quest, Game.getActiveQuests()[0]);
      Play.fire();
      Play.fire();
      assertNull(Play.game.getActiveDialog());
      // While it runs, he asks how it goes.
      assertNotNull(talkToHunter());
      Play.fire();
      assertNull(Play.game.getActiveDialog());
      assertFalse(quest.completed);
      Play.placeHero(100, 200);
      // The steps {32, 2}, {32, 9} and {32, 10} count as three kills of the quest's enemy type.
      // progress is min(kills, killCounts[41] - start), so after 30 frames it is min(3, 3) = 3,
      // and the quest is completed.
      Play.runScript(new short[][]{{32, 2}, {32, 9}, {32, 10}});
      Play.steps(30);
      assertEquals(3, quest.progress());
      assertTrue(quest.completed);
      int experience = Game.experience;
      // The reward is paid on meeting him, before any FIRE: money 200, experience +10 and item 26,
      // the values of Quest's table row.
      assertNotNull(talkToHunter());
      assertTrue(quest.rewarded);
      assertEquals(200, Game.money);
      assertEquals(experience + 10, Game.experience);
      assertTrue(Unit.hero.indexOfItemById(26) >= 0);
      Play.fire();
      assertNull(Play.game.getActiveDialog());
      // Once rewarded, the quest leaves the active list.
      assertEquals(0, Game.getActiveQuests().length);
   }

   @Test
   public void lootInTheSlotOfAFinishedTalkCarriesNoTalk() throws Exception {
      Play.newGame();
      talkToHunter();
      // The talk's host unit sits in slot spriteCount. Five FIREs end the talk, and the host then
      // carries flag 64.
      Unit host = Game.sprites[Game.spriteCount];
      for(int i = 0; i < 5; ++i) {
         Play.fire();
      }

      assertTrue(host.hasFlag(64));
      Unit enemy = Play.standingEnemy(0);
      enemy.stats[2] = 1;
      // The loot table: always money.
      enemy.lootTable = new short[]{127, 100, 50, 50};
      Play.tap(Play.game.getKeyCode(Canvas.RIGHT));
      Play.press(Canvas.FIRE);
      for(int i = 0; i < 60 && !enemy.dead; ++i) {
         Play.steps(1);
      }

      Play.release(Canvas.FIRE);
      Unit drop = Play.find(7);
      // The drop takes the finished host's slot, as its equal serial shows. Picking it up must
      // open no dialog.
      assertEquals(host.serial, drop.serial);
      Play.steps(20);
      Play.placeHero(drop.posX, drop.posY);
      Play.steps(2);
      assertNull(Play.game.getActiveDialog());
      assertTrue(drop.hasFlag(64));
   }

   @Test
   public void declinedQuestStaysOffered() throws Exception {
      Play.newGame();
      Quest quest = Game.quests[0];
      talkToHunter();
      Play.fire();
      Play.fire();
      // DOWN moves to the menu's second entry. The quest stays unlocked, so the next talk offers
      // it again and three FIREs accept it.
      Play.down();
      Play.fire();
      Play.fire();
      assertNull(Play.game.getActiveDialog());
      assertFalse(quest.accepted);
      assertTrue(quest.unlocked);
      assertNotNull(talkToHunter());
      Play.fire();
      Play.fire();
      Play.fire();
      assertTrue(quest.accepted);
   }

   @Test
   public void questOpcodesReadAndSetTheStates() throws Exception {
      Play.newGame();
      Quest quest = Game.quests[0];
      // Reads into a var (63 to 68) are interleaved with the steps 60, 61, 62, 69, 70 and 71, so
      // each var records a quest state at that point. For example, var 40 is read before anything
      // changes and is 0, while var 41, read after {60, 0}, is 1.
      Play.runScript(new short[][]{{68, 40, 0}, {60, 0}, {68, 41, 0}, {69, 0, 0}, {63, 42, 0}, {67, 43, 0}, {62, 0, 0}, {71, 0}, {64, 44, 0}, {65, 45, 0},
            {70, 0, 0}, {66, 46, 0}, {65, 47, 0}, {61, 0, 0}, {63, 48, 0}, {68, 49, 0}});
      short[] v = Game.scriptVars;
      assertEquals(0, v[40]);
      assertEquals(1, v[41]);
      assertEquals(1, v[42]);
      assertEquals(1, v[43]);
      assertEquals(1, v[44]);
      assertEquals(1, v[45]);
      assertEquals(1, v[46]);
      assertEquals(0, v[47]);
      assertEquals(0, v[48]);
      assertEquals(0, v[49]);
      assertFalse(quest.rewarded);
      // A quest not in progress is not taken by the panel.
      assertFalse(Game.showQuestProgress((byte)0, Unit.hero));
   }
}
