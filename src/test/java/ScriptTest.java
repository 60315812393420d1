/*
 * Checks the scripted parts of the game: the merchant's shop and save, message boxes, sliding
 * tips, map exits, cutscenes, fades, the camera, flag opcodes and scripted walkers. Most tests
 * build a short script with Play.runScript and end it with a step {2, var, 0, 0, value}. That
 * step's write into Game.scriptVars shows when the script has got past the step before it. Screens
 * are driven by FIRE, DOWN and the 0 key through Play's taps, each of which steps two frames.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class ScriptTest {
   /**
    * The merchant: his dialog, his portrait text, then the menu's shop, where buying costs money
    * and is refused when it is short, and selling pays half the price.
    */
   @Test
   public void merchantTalksAndSells() throws Exception {
      Play.newGame();
      Unit hero = Unit.hero;
      // Placing the hero at 160,80 starts the merchant's talk, and a modal dialog opens within
      // five frames.
      Play.placeHero(160, 80);
      assertNotNull(Play.awaitDialog(5));
      assertTrue(Play.game.modal);
      Play.fire();
      assertTrue(Play.game.getActiveDialog() != null);
      Play.fire();
      Play.fire();
      // Money is set just before the buy. One HP potion costs 20, so 30 becomes 10 and the count
      // goes from 5 to 6. The next buy, with only 10, is refused and changes nothing.
      Game.money = 30;
      Play.fire();
      assertEquals(10, Game.money);
      assertEquals(6, hero.inventory.itemAt(hero.indexOfItemById(0)).count);
      Play.fire();
      assertEquals(10, Game.money);
      assertEquals(6, hero.inventory.itemAt(hero.indexOfItemById(0)).count);
      // Left or right turns to selling: the first item is the HP potion, worth half of 20.
      Play.tap(Play.game.getKeyCode(Canvas.LEFT));
      Play.fire();
      assertEquals(20, Game.money);
      assertEquals(5, hero.inventory.itemAt(hero.indexOfItemById(0)).count);
      // The 0 key closes the shop, and the merchant's script has stopped.
      Play.tap(Canvas.KEY_NUM0);
      assertNull(Play.game.getActiveDialog());
      assertFalse(Game.sprites[6].scripting);
   }

   @Test
   public void merchantSavesTheGame() throws Exception {
      Play.newGame();
      Game.money = 77;
      Play.placeHero(160, 80);
      Play.awaitDialog(5);
      // Two FIREs reach the menu, and DOWN picks its second entry, saving.
      Play.fire();
      Play.fire();
      Play.down();
      Play.fire();
      assertNotNull(Play.game.getActiveDialog());
      // Record 1 of store save1 holds the 17 hero stats as shorts, then experience as an int, two
      // ints not checked here, and money.
      RecordStore store = RecordStore.openRecordStore("save1", false);
      java.io.DataInputStream in = new java.io.DataInputStream(new java.io.ByteArrayInputStream(store.getRecord(1)));
      store.closeRecordStore();
      for(int i = 0; i < 17; ++i) {
         assertEquals(Unit.hero.stats[i], in.readShort());
      }

      assertEquals(Game.experience, in.readInt());
      in.readInt();
      in.readInt();
      assertEquals(77, in.readInt());
      Play.fire();
      assertNull(Play.game.getActiveDialog());
      // A script's save box holds the script until it closes.
      Play.runScript(new short[][]{{80, 1, 1}, {2, 39, 0, 0, 1}});
      // The write after the save box has not happened yet; it comes once FIRE closes the box.
      assertEquals(0, Game.scriptVars[39]);
      Play.fire();
      assertEquals(1, Game.scriptVars[39]);
   }

   @Test
   public void messageBoxAsksIntoAVariable() throws Exception {
      Play.newGame();
      // DOWN and FIRE pick the box's second choice, stored as 1 in scriptVars[30]. The next step
      // then writes 5 and the host stops scripting.
      Unit host = Play.runScript(new short[][]{{12, 30}, {2, 31, 0, 0, 5}});
      assertNotNull(Play.game.getActiveDialog());
      Play.down();
      Play.fire();
      assertEquals(1, Game.scriptVars[30]);
      assertEquals(5, Game.scriptVars[31]);
      assertFalse(host.scripting);
   }

   @Test
   public void slidingTipGoesByItselfOrByAnotherScript() throws Exception {
      Play.newGame();
      // The tip is not modal and ends by itself within 50 frames, after which the script goes on.
      Play.runScript(new short[][]{{20, 0, 0, 0}, {2, 32, 0, 0, 1}});
      assertFalse(Play.game.modal);
      Play.steps(50);
      assertNull(Play.game.getActiveDialog());
      assertEquals(1, Game.scriptVars[32]);
      Play.runScript(new short[][]{{20, 0, 0, 0}, {2, 32, 0, 0, 2}});
      // A second script's {21} closes the waiting tip at once, releasing its script.
      Play.runScript(new short[][]{{21}});
      assertNull(Play.game.getActiveDialog());
      assertEquals(2, Game.scriptVars[32]);
      // Or by another script's screen that takes its place.
      Play.runScript(new short[][]{{20, 0, 0, 0}, {2, 32, 0, 0, 3}});
      // A modal screen opened by {11, -1, 0, 0, 0} takes the tip's place and also releases the
      // tip's script.
      Play.runScript(new short[][]{{11, -1, 0, 0, 0}});
      assertTrue(Play.game.modal);
      assertEquals(3, Game.scriptVars[32]);
   }

   @Test
   public void exitsChangeMapThenAreaThenEndTheGame() throws Exception {
      Play.newGame();
      Unit hero = Unit.hero;
      // Item, money and experience are set before the exit so the test can see them survive the
      // change.
      hero.addItem(40, 1);
      Game.money = 55;
      Game.experience = 7;
      // At 60,440 on map 0, two frames load map 1 in area 0. The new hero object shares the old
      // inventory and stats, keeps posX 60 and faces 2.
      Play.placeHero(60, 440);
      Play.steps(2);
      assertEquals(1, Game.currentMapId);
      assertEquals(0, Game.loadedArea);
      Unit next = Unit.hero;
      assertNotSame(hero, next);
      assertEquals(60, next.posX);
      assertEquals(2, next.facing);
      assertSame(hero.inventory, next.inventory);
      assertSame(hero.stats, next.stats);
      assertEquals(55, Game.money);
      assertEquals(7, Game.experience);
      // On map 1, the spot 600,440 leads to area 1, map 0, with the same inventory.
      Play.placeHero(600, 440);
      Play.steps(2);
      assertEquals(1, Game.loadedArea);
      assertEquals(0, Game.currentMapId);
      assertSame(hero.inventory, Unit.hero.inventory);
      // In the last area the same spot leads to the end screen. After 12 frames FIRE starts a new
      // game, with area 0 and money 0.
      Play.placeHero(600, 440);
      Play.steps(2);
      // Past the last area: the end screen, and fire starts a new game.
      assertEquals(1, Game.loadedArea);
      Play.steps(12);
      Play.fire();
      assertEquals(0, Game.loadedArea);
      assertEquals(0, Game.money);
   }

   @Test
   public void cutsceneEndsOnFireAndItsScriptGoesOn() throws Exception {
      Play.newGame();
      // The cutscene set by {33, 2, 2} puts the camera on sprite 2 and keeps the hero from
      // walking. FIRE ends it, gives the camera back to the hero and lets the script finish.
      Unit host = Play.runScript(new short[][]{{33, 2, 2}, {2, 33, 0, 0, 1}});
      assertTrue(Game.cutscenePlaying);
      assertSame(Game.sprites[2], Game.cameraTarget);
      assertEquals(0, Play.walkRight());
      Play.fire();
      assertFalse(Game.cutscenePlaying);
      assertSame(Unit.hero, Game.cameraTarget);
      assertEquals(1, Game.scriptVars[33]);
      assertFalse(host.scripting);
   }

   @Test
   public void fadesHoldTheScriptsWhileTheyRun() throws Exception {
      Play.newGame();
      // Each fade holds the script while it runs. The first write lands on the seventh frame, and
      // the second once transitioning is over.
      Play.runScript(new short[][]{{37}, {2, 34, 0, 0, 1}, {38}, {2, 34, 0, 0, 2}});
      assertTrue(Game.transitioning);
      Play.steps(6);
      assertEquals(0, Game.scriptVars[34]);
      Play.steps(1);
      assertEquals(1, Game.scriptVars[34]);
      Play.steps(8);
      assertFalse(Game.transitioning);
      assertEquals(2, Game.scriptVars[34]);
   }

   @Test
   public void cameraMovesAtOnceOrSmoothly() throws Exception {
      Play.newGame();
      // {43, 1, 0} places the camera at once at sprite 1's posX - 120, half the 240-pixel screen.
      // {43, 0, 1} moves it gradually, so one frame later it lies between 0 and the old x.
      Play.runScript(new short[][]{{43, 1, 0}});
      int x = Game.getCameraX();
      assertEquals(Game.sprites[1].posX - 120, x);
      Play.runScript(new short[][]{{43, 0, 1}});
      assertTrue(Game.getCameraX() < x && Game.getCameraX() > 0);
   }

   @Test
   public void flagOpcodesNeverLockTheGame() throws Exception {
      Play.newGame();
      // All four flags are set after the script. The input lock from {84, 0, 3} is gone five
      // frames later, and the script has gone on.
      Play.runScript(new short[][]{{39}, {85}, {47}, {86}, {84, 0, 3}, {2, 35, 0, 0, 1}});
      assertTrue(Game.cutscene && Game.hudHidden && Game.debug && Game.inputLocked);
      Play.steps(5);
      assertFalse(Game.inputLocked);
      assertEquals(1, Game.scriptVars[35]);
      // These steps clear cutscene and debug, and {42} pauses, so walking moves the hero nothing
      // until FIRE.
      Play.runScript(new short[][]{{40}, {87}, {46, 0}, {42}});
      assertFalse(Game.cutscene || Game.debug);
      assertEquals(0, Play.walkRight());
      // Paused by 42: fire resumes.
      Play.fire();
      assertTrue(Play.walkRight() > 0);
      // Music on a machine without sound goes on silently.
      Play.runScript(new short[][]{{34, 1, 0}, {35}, {36}, {17, 1}, {59, 38, 3, 3}, {2, 37, 0, 0, 1}});
      assertEquals(1, Game.scriptVars[37]);
      assertEquals(3, Game.scriptVars[38]);
      // {83} clears Game.running, the flag Play.start also clears to stop the loop thread.
      Play.runScript(new short[][]{{83}});
      assertFalse(Game.running);
   }

   @Test
   public void spawnedUnitWalksAndTheScriptWaitsForIt() throws Exception {
      Play.newGame();
      // The spawned type 16 unit's slot is read back from scriptVars[1], and the unit is among the
      // active units.
      Unit host = Play.runScript(new short[][]{{27, -1, 16, 200, 300}, {28}, {2, 36, 0, 0, 1}});
      Unit walker = Game.sprites[Game.scriptVars[1]];
      assertEquals(16, walker.typeId);
      assertTrue(Game.activeUnits.indexOf(walker) >= 0);
      // With a last value of 1 the script waits for the walker. After 5 frames only the earlier
      // write of 1 is seen; after 8 more the walker is at 300 and the write of 2 follows.
      Play.runScript(new short[][]{{30, walker.serial, 0, 10, 300, 300, 1}, {2, 36, 0, 0, 2}});
      Play.steps(5);
      assertEquals(1, Game.scriptVars[36]);
      Play.steps(8);
      assertEquals(300, walker.posX);
      assertEquals(2, Game.scriptVars[36]);
      // A target nearer than one step is reached, and the waiting script goes on.
      Play.runScript(new short[][]{{30, walker.serial, 0, 10, 305, 300, 1}, {2, 36, 0, 0, 3}});
      Play.steps(3);
      assertEquals(305, walker.posX);
      assertEquals(3, Game.scriptVars[36]);
      // With a last value of 0 the script does not wait, so the write happens in the runScript
      // step itself.
      Play.runScript(new short[][]{{30, walker.serial, 0, 10, 200, 300, 0}, {2, 36, 0, 0, 4}});
      assertEquals(4, Game.scriptVars[36]);
      // An enemy that a script spawns starts at level 1.
      Play.runScript(new short[][]{{27, -1, 41, 200, 300}, {28}});
      assertEquals(1, Game.sprites[Game.scriptVars[1]].stats[16]);
   }
}
