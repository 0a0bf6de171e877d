/*
 * Boots the emulator for each test and walks the start-up screens with key presses: logos (state
 * 1), sound prompt (2), splash (3), main menu (4), sound screen (35), help (6), about (5), exit
 * and continue, plus pause in the world. Checks read the canvas's statics: state, menu cursor,
 * image cache, sound flag, credit scroll and the media players. cursor() and sound() build the
 * conditions StartTest.press holds a key for, and pixel() and center() compare painted screens
 * with the images drawn.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Start-up screens, main menu, sound, help, about, exit, pause and music, through keys on the canvas. */
@RunWith(Emu.Runner.class)
public class StartScreensTest {
   /**
    * True once the main menu cursor has reached the index; press holds its key until then.
    */
   static Emu.Cond cursor(final GameCanvas c, final int at) {
      return new Emu.Cond() {
         public boolean ok() {
            return c.menuCursor == at;
         }
      };
   }

   static Emu.Cond sound(final boolean on) {
      return new Emu.Cond() {
         public boolean ok() {
            return GameCanvas.soundOn == on;
         }
      };
   }

   /**
    * Reads a single pixel with getRGB and drops the alpha byte, so it can be compared with a pixel
    * of a painted screen.
    */
   static int pixel(Image img, int x, int y) {
      int[] rgb = new int[1];
      img.getRGB(rgb, 0, 1, x, y, 1, 1);
      return rgb[0] & 0xffffff;
   }

   static int center(Image img) {
      return pixel(img, img.getWidth() / 2, img.getHeight() / 2);
   }

   @Test
   public void logosPromptAndSkippedSplashLeadToTheMenuAndItsTune() throws Exception {
      Emu emu = Emu.boot();
      final GameCanvas c = StartTest.canvas(emu);
      StartTest.await(c, 1, 5000);
      // The centre of image 37 matches the painted screen at (120, 160) during the first logo.
      assertEquals(center(GameCanvas.getImage(37)), pixel(emu.paint(), 120, 160));
      Emu.until("second logo", 15000, new Emu.Cond() {
         public boolean ok() {
            return GameCanvas.introFrame >= 45 || c.currentState != 1;
         }
      });
      // The second logo is checked only if state 1 still holds and introFrame is under 60, so a
      // slow run that has moved past it skips the check.
      if (c.currentState == 1 && GameCanvas.introFrame < 60) {
         assertEquals(center(GameCanvas.getImage(49)), pixel(emu.paint(), 120, 160));
      }
      StartTest.await(c, 2, 15000);
      // Leaving the logos frees images 37 and 49 from the cache.
      assertNull("logos released", GameCanvas.imageCache[37]);
      assertNull(GameCanvas.imageCache[49]);
      // SOFT1 answers the sound prompt with sound on.
      StartTest.press(emu, Emu.SOFT1, StartTest.entering(c, 3));
      StartTest.await(c, 3, 5000);
      assertTrue(GameCanvas.soundOn);
      // FIRE on the splash skips to the menu; a reveal width under 214 shows it was cut short.
      StartTest.press(emu, Emu.FIRE, StartTest.entering(c, 4));
      StartTest.await(c, 4, 5000);
      assertTrue("skipped before the splash ended", GameCanvas.titleRevealWidth < 214);
      assertNull("splash images released", GameCanvas.imageCache[22]);
      assertNull(GameCanvas.imageCache[55]);
      assertNotNull(GameCanvas.imageCache[35]);
      assertTrue("menu tune", StartTest.playing(0));
      emu.paint();
   }

   @Test
   public void soundOffPlaysNothingUntilTheSoundScreenTurnsItOnAndOff() throws Exception {
      Emu emu = Emu.boot();
      GameCanvas c = StartTest.canvas(emu);
      StartTest.await(c, 2, 20000);
      // SOFT2 answers sound off; waiting for the menu lets the splash run to its full width.
      StartTest.press(emu, Emu.SOFT2, StartTest.entering(c, 3));
      StartTest.await(c, 3, 5000);
      StartTest.menuReady(c);
      assertEquals("splash ran to its end", 214, GameCanvas.titleRevealWidth);
      assertFalse(GameCanvas.soundOn);
      assertNull("no tune started", GameCanvas.players);
      // The cursor goes 0 to 1 to 2, the sound entry; FIRE opens state 35.
      StartTest.press(emu, Emu.RIGHT, cursor(c, 1));
      StartTest.press(emu, Emu.RIGHT, cursor(c, 2));
      StartTest.press(emu, Emu.FIRE, StartTest.entering(c, 35));
      StartTest.await(c, 35, 5000);
      emu.paint();
      // Each SOFT1 on the sound screen flips soundOn, starting and then stopping the menu tune.
      StartTest.press(emu, Emu.SOFT1, sound(true));
      Emu.until("the menu's tune starts", 5000, new Emu.Cond() {
         public boolean ok() {
            return StartTest.playing(0);
         }
      });
      StartTest.press(emu, Emu.SOFT1, sound(false));
      Emu.until("and stops", 5000, new Emu.Cond() {
         public boolean ok() {
            return !StartTest.playing(0);
         }
      });
      StartTest.press(emu, Emu.SOFT2, StartTest.entering(c, 4));
      StartTest.await(c, 4, 5000);
      assertNotNull("the menu was kept", GameCanvas.imageCache[35]);
   }

   @Test
   public void cursorWrapsAndHelpAndAboutScrollTheirText() throws Exception {
      Emu emu = Emu.boot();
      GameCanvas c = StartTest.toMenu(emu, Emu.SOFT2);
      // LEFT from 0 wraps to 5, then 4, the about entry.
      StartTest.press(emu, Emu.LEFT, cursor(c, 5));
      StartTest.press(emu, Emu.LEFT, cursor(c, 4));
      StartTest.press(emu, Emu.FIRE, StartTest.entering(c, 5));
      StartTest.await(c, 5, 5000);
      assertTrue(GameCanvas.creditLines[0].startsWith("【关于】"));
      // Scroll is read before and 300 ms after painting; it must have gone down.
      int top = GameCanvas.creditScroll;
      emu.paint();
      Thread.sleep(300);
      assertTrue("scrolls up", GameCanvas.creditScroll < top);
      StartTest.press(emu, Emu.SOFT2, StartTest.entering(c, 4));
      StartTest.await(c, 4, 5000);
      assertNull(GameCanvas.creditLines);
      StartTest.press(emu, Emu.LEFT, cursor(c, 3));
      StartTest.press(emu, Emu.FIRE, StartTest.entering(c, 6));
      StartTest.await(c, 6, 5000);
      assertTrue(GameCanvas.creditLines[0].startsWith("【操作】"));
      emu.paint();
      StartTest.press(emu, Emu.SOFT2, StartTest.entering(c, 4));
      StartTest.await(c, 4, 5000);
      // From 3, RIGHT goes to 4 and 5, then wraps to 0.
      StartTest.press(emu, Emu.RIGHT, cursor(c, 4));
      StartTest.press(emu, Emu.RIGHT, cursor(c, 5));
      StartTest.press(emu, Emu.RIGHT, cursor(c, 0));
   }

   @Test
   public void exitStopsTheTuneAndDestroysTheMidlet() throws Exception {
      Emu emu = Emu.boot();
      GameCanvas c = StartTest.toMenu(emu, Emu.SOFT1);
      assertTrue(StartTest.playing(0));
      // Cursor 5 is exit; the key is pressed without a release because the midlet is destroyed.
      StartTest.press(emu, Emu.LEFT, cursor(c, 5));
      emu.keyPressed(Emu.FIRE);
      assertTrue(emu.awaitDestroyed(5000));
      assertEquals("player closed", Player.CLOSED, GameCanvas.players[0].getState());
      assertTrue(c.quitRequested);
      assertNull(game.Main.canvas);
   }

   @Test
   public void pauseKeyAndPauseAppStopAndResume() throws Exception {
      Emu emu = Emu.boot();
      final GameCanvas c = StartTest.newGame(emu);
      StartTest.press(emu, Emu.SOFT2, new Emu.Cond() {
         public boolean ok() {
            return c.paused;
         }
      });
      // While paused, a corner pixel of the screen matches image 42.
      assertEquals("pause screen", pixel(GameCanvas.getImage(42), 5, 5), pixel(emu.paint(), 5, 5));
      int y = Actor.player.targetY;
      // DOWN held for 300 ms leaves the player's target y unchanged while paused.
      emu.press(Emu.DOWN, 300);
      assertEquals("the world waits", y, Actor.player.targetY);
      StartTest.press(emu, Emu.SOFT2, new Emu.Cond() {
         public boolean ok() {
            return !c.paused;
         }
      });
      // In play the start-check canvas is hidden when this canvas replaces it (hideNotify moves decodeStage to
      // 2), and the first startApp counted itself; the test starts after both.
      Emu.setStatic(GameCanvas.class, "decodeStage", new Integer(2));
      game.Main.startCount = 1;
      assertTrue(StartTest.playing(1));
      // pauseApp sets hidden and stops tune 1; startApp clears hidden and shows this canvas again.
      Emu.call(emu.midlet, "pauseApp", new Object[0]);
      assertTrue(GameCanvas.hidden);
      assertFalse("sound stops", StartTest.playing(1));
      emu.startApp();
      assertFalse(GameCanvas.hidden);
      assertSame(c, emu.current());
   }

   @Test
   public void continueWithoutASaveStartsANewGame() throws Exception {
      Emu emu = Emu.boot();
      GameCanvas c = StartTest.toMenu(emu, Emu.SOFT2);
      // Cursor 1 is continue; with no save it starts a new game at level 0 with a party of one.
      StartTest.press(emu, Emu.RIGHT, cursor(c, 1));
      StartTest.press(emu, Emu.FIRE, StartTest.entering(c, 10));
      StartTest.villageReady(c);
      assertEquals(0, GameCanvas.currentLevel);
      assertEquals("party of one", 1, GameCanvas.partyMembers.size());
      assertNotNull(GameCanvas.characters[0]);
   }
}
