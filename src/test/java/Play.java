import javax.microedition.lcdui.Canvas;

/**
 * Starts the game once, headless in MicroEmulator with the test's own class loader, stops its
 * loop thread and lets the tests step frames and press keys through the canvas.
 */
public final class Play {
   static Game game;

   static Game start() throws Exception {
      if(game == null) {
         // --usesystemclassloader loads the game in the test's own class loader, so the static
         // fields the tests read are the game's own.
         org.microemu.app.Headless.main(new String[]{"--usesystemclassloader", "--resizableDevice", "240", "320", "GameMIDlet"});
         // This waits at most 200 times 20 ms, about 4 seconds, for the MIDlet to create the game.
         for(int i = 0; i < 200 && Game.getInstance() == null; ++i) {
            Thread.sleep(20);
         }

         game = Game.getInstance();
         // The tests step the frames themselves: the loop thread is stopped, and its MIDlet's end
         // (which pauses the canvas) is waited for.
         Game.running = false;
         Thread.sleep(200);
         // The thread running Game.run is found by its stack and joined, so no frame runs on it
         // while a test steps.
         for(Thread thread : Thread.getAllStackTraces().keySet()) {
            for(StackTraceElement call : thread.getStackTrace()) {
               if(call.getClassName().equals("Game") && call.getMethodName().equals("run")) {
                  thread.join();
               }
            }
         }
      }

      // Every call makes the canvas active again, since the MIDlet's end paused it.
      game.setActive(true);

      return game;
   }

   static Game newGame() throws Exception {
      start();
      // Keys still held at the end of an earlier test would otherwise carry into this one.
      Game.resetKeys();
      game.newGame();
      // The greeting's sliding tip is sent on its way.
      game.step();
      game.getActiveDialog().close();
      return game;
   }

   static void press(int gameAction) {
      game.keyPressed(game.getKeyCode(gameAction));
   }

   static void release(int gameAction) {
      game.keyReleased(game.getKeyCode(gameAction));
   }

   static void tap(int keyCode) {
      game.keyPressed(keyCode);
      game.step();
      game.keyReleased(keyCode);
      game.step();
   }

   static Unit find(int type) {
      for(int i = 0; i < Game.spriteTotal; ++i) {
         // Units flagged 64 are skipped. The first live unit of the type is returned, or null if
         // there is none.
         if(Game.sprites[i] != null && Game.sprites[i].typeId == type && !Game.sprites[i].hasFlag(64)) {
            return Game.sprites[i];
         }
      }

      return null;
   }

   static void placeHero(int x, int y) {
      Unit.hero.posX = x;
      Unit.hero.posY = y;
      Unit.hero.depth = y;
   }

   /**
    * Steps until a screen is open, at most count frames.
    */
   static Dialog awaitDialog(int count) {
      for(int i = 0; i < count && game.getActiveDialog() == null; ++i) {
         game.step();
      }

      return game.getActiveDialog();
   }

   /**
    * Runs a script through Unit's interpreter on a new type 0 host, which freezes itself first so
    * that the script runs once. Returns the host.
    */
   static Unit runScript(short[][] steps) {
      Unit host = Game.spawn(0, 0, true, null, null);
      // Two rows are added: script[0] freezes the host, and the last row, {-1}, ends the script.
      short[][] script = new short[steps.length + 2][];
      script[0] = new short[]{26, host.serial, 3, 1};
      System.arraycopy(steps, 0, script, 1, steps.length);
      script[script.length - 1] = new short[]{-1};
      // This is set before addScript, so the host points at the slot the script is added in.
      host.scriptIndex = Game.eventCount;
      Game.addScript(host.serial, script);
      // One step runs the whole script, because the frozen host runs it only once.
      game.step();
      return host;
   }

   /**
    * Holds the right key for three frames and returns how far the hero went.
    */
   static int walkRight() {
      int x = Unit.hero.posX;
      press(Canvas.RIGHT);
      steps(3);
      release(Canvas.RIGHT);
      return Unit.hero.posX - x;
   }

   /**
    * Enemy 2 of map 0 with the hero 30 pixels to its left, after the given frames; the map's
    * enemies stand still.
    */
   static Unit standingEnemy(int frames) {
      for(int i = 0; i < Game.spriteCount; ++i) {
         // Every unit but the hero is marked busy, which holds the enemies still.
         Game.sprites[i].busy = Game.sprites[i] != Unit.hero;
      }

      Unit enemy = Game.sprites[2];
      steps(frames);
      placeHero(enemy.posX - 30, enemy.posY);
      return enemy;
   }

   static void fire() {
      tap(game.getKeyCode(Canvas.FIRE));
   }

   static void down() {
      tap(game.getKeyCode(Canvas.DOWN));
   }

   static void steps(int count) {
      for(int i = 0; i < count; ++i) {
         game.step();
      }
   }
}
