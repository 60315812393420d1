import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class WalkTest {
   /**
    * The hero walks in all four directions and diagonally, a wall stops him, the camera follows
    * him, and he stands when the keys are released.
    */
   @Test
   public void heroWalksAndWallsStopHim() throws Exception {
      Play.newGame();
      Unit hero = Unit.hero;
      assertEquals(100, hero.posX);
      Play.press(Canvas.RIGHT);
      Play.steps(5);
      // More than 10 pixels in 5 frames, in action 5, shows he is walking.
      assertTrue(hero.posX > 110);
      assertEquals(5, hero.getAction());
      Play.steps(30);
      // The wall block starts at x 192.
      assertTrue(hero.posX > 170 && hero.posX < 192);
      Play.release(Canvas.RIGHT);
      Play.steps(2);
      // Two frames after release he is back in state 0.
      assertEquals(0, hero.state);
      int x = hero.posX;
      int y = hero.posY;
      Play.press(Canvas.UP);
      Play.press(Canvas.LEFT);
      Play.steps(4);
      assertTrue(hero.posX < x && hero.posY < y);
      Play.release(Canvas.UP);
      Play.release(Canvas.LEFT);
      Play.press(Canvas.DOWN);
      Play.steps(40);
      Play.release(Canvas.DOWN);
      Play.steps(2);
      // The vertical speed drops back to 0 once the key is up.
      assertEquals(0, hero.velY);
      // The walk bound at the bottom holds him, and the camera has followed him down.
      assertTrue(hero.posY <= Game.boundBottom);
      assertTrue(Game.getCameraY() > 0);
   }

   /**
    * The hero walks up into the merchant with the key held and lets it go while the merchant
    * talks; once the screens are closed, the last with fire (saving), he stands still and has not
    * swung his sword.
    */
   @Test
   public void heroStopsOnceTheScreensClose() throws Exception {
      Play.newGame();
      Unit hero = Unit.hero;
      Play.placeHero(160, 110);
      Play.press(Canvas.UP);
      // Holding up walks him into the merchant, whose dialog opens within 20 frames while the key
      // is still down.
      assertNotNull(Play.awaitDialog(20));
      Play.release(Canvas.UP);
      Play.fire();
      Play.fire();
      Play.down();
      Play.fire();
      // Fire is held as the last screen closes, and it must not carry over into a sword swing,
      // state 2.
      Play.press(Canvas.FIRE);
      Play.game.step();
      assertNull(Play.game.getActiveDialog());
      int x = hero.posX;
      int y = hero.posY;
      for(int i = 0; i < 10; ++i) {
         Play.game.step();
         // Fire is released inside the loop, and state 2 must appear on none of these frames.
         Play.release(Canvas.FIRE);
         assertNotEquals(2, hero.state);
      }

      assertEquals(0, hero.state);
      assertEquals(x, hero.posX);
      assertEquals(y, hero.posY);
   }
}
