import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start: creates the game canvas, shows it full screen and starts its loop.
 */
public final class GameMIDlet extends MIDlet {
   private Game game;

   protected void startApp() {
      // startApp runs again on every resume, so only the first call builds the canvas and starts
      // its thread.
      if(this.game == null) {
         this.game = new Game(this);
         Display.getDisplay(this).setCurrent(this.game);
         new Thread(this.game).start();
      }

      this.game.setActive(true);
   }

   protected void pauseApp() {
      this.game.setActive(false);
   }

   protected void destroyApp(boolean unconditional) {
      Game.running = false;
   }
}
