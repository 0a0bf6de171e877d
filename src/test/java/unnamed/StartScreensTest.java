package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Issue 4: start-up screens, main menu, sound, help, about, exit, pause and music, through keys on the canvas. */
@RunWith(Emu.Runner.class)
public class StartScreensTest {
   /**
    * Holds a key until the game has taken it (it samples keys once a frame, and frames slow down on a busy CPU),
    * then releases it.
    */
   static void press(Emu emu, int key, Cond taken) throws Exception {
      emu.keyPressed(key);
      try {
         waitFor("key " + key + " taken", taken, 5000);
      } finally {
         emu.keyReleased(key);
      }
   }

   static Cond entering(final GameCanvas c, final int state) {
      return new Cond() {
         public boolean ok() throws Exception {
            return ((Integer) Emu.get(c, "eventCount")).intValue() == state;
         }
      };
   }

   static Cond cursor(final GameCanvas c, final int at) {
      return new Cond() {
         public boolean ok() {
            return c.menuCursor == at;
         }
      };
   }

   static Cond sound(final boolean on) {
      return new Cond() {
         public boolean ok() {
            return GameCanvas.soundReady == on;
         }
      };
   }

   static int pixel(Image img, int x, int y) {
      int[] rgb = new int[1];
      img.getRGB(rgb, 0, 1, x, y, 1, 1);
      return rgb[0] & 0xffffff;
   }

   static int center(Image img) {
      return pixel(img, img.getWidth() / 2, img.getHeight() / 2);
   }

   static boolean playing(int tune) {
      return GameCanvas.players != null && GameCanvas.players[tune] != null
            && GameCanvas.players[tune].getState() == Player.STARTED;
   }

   static void waitFor(String what, Cond cond, long ms) throws Exception {
      long end = System.currentTimeMillis() + ms;
      while (!cond.ok()) {
         assertTrue(what, System.currentTimeMillis() < end);
         Thread.sleep(20);
      }
   }

   interface Cond {
      boolean ok() throws Exception;
   }

   /** From the canvas behind the start check to the main menu, ready for keys; soundKey answers the prompt. */
   static GameCanvas toMenu(Emu emu, int soundKey) throws Exception {
      final GameCanvas c = StartTest.canvas(emu);
      StartTest.await(c, 2, 20000);
      press(emu, soundKey, entering(c, 3));
      StartTest.await(c, 3, 5000);
      press(emu, Emu.FIRE, entering(c, 4));
      menuReady(c);
      return c;
   }

   static void menuReady(final GameCanvas c) throws Exception {
      StartTest.await(c, 4, 10000);
      waitFor("menu takes keys", new Cond() {
         public boolean ok() {
            return c.cursorX >= 11;
         }
      }, 5000);
   }

   static void toWorld(Emu emu, GameCanvas c) throws Exception {
      StartTest.await(c, 10, 20000);
      waitFor("level script done", new Cond() {
         public boolean ok() {
            // the menu left tune 0 requested; level 0's auto script asks for tune 1 and shows a banner
            return GameCanvas.cameraX == 1 && !GameCanvas.busy && !GameCanvas.bagOpen;
         }
      }, 20000);
   }

   @Test
   public void logosPromptAndSkippedSplashLeadToTheMenuAndItsTune() throws Exception {
      Emu emu = Emu.boot();
      final GameCanvas c = StartTest.canvas(emu);
      StartTest.await(c, 1, 5000);
      assertEquals(center(GameCanvas.getImage(37)), pixel(emu.paint(), 120, 160));
      waitFor("second logo", new Cond() {
         public boolean ok() {
            return GameCanvas.introFrame >= 45 || c.lastState != 1;
         }
      }, 15000);
      if (c.lastState == 1 && GameCanvas.introFrame < 60) {
         assertEquals(center(GameCanvas.getImage(49)), pixel(emu.paint(), 120, 160));
      }
      StartTest.await(c, 2, 15000);
      assertNull("logos released", GameCanvas.imageCache[37]);
      assertNull(GameCanvas.imageCache[49]);
      press(emu, Emu.SOFT1, entering(c, 3));
      StartTest.await(c, 3, 5000);
      assertTrue(GameCanvas.soundReady);
      press(emu, Emu.FIRE, entering(c, 4));
      StartTest.await(c, 4, 5000);
      assertTrue("skipped before the splash ended", GameCanvas.animFrame < 214);
      assertNull("splash images released", GameCanvas.imageCache[22]);
      assertNull(GameCanvas.imageCache[55]);
      assertNotNull(GameCanvas.imageCache[35]);
      assertTrue("menu tune", playing(0));
      emu.paint();
   }

   @Test
   public void soundOffPlaysNothingUntilTheSoundScreenTurnsItOnAndOff() throws Exception {
      Emu emu = Emu.boot();
      GameCanvas c = StartTest.canvas(emu);
      StartTest.await(c, 2, 20000);
      press(emu, Emu.SOFT2, entering(c, 3));
      StartTest.await(c, 3, 5000);
      menuReady(c);
      assertEquals("splash ran to its end", 214, GameCanvas.animFrame);
      assertFalse(GameCanvas.soundReady);
      assertNull("no tune started", GameCanvas.players);
      press(emu, Emu.RIGHT, cursor(c, 1));
      press(emu, Emu.RIGHT, cursor(c, 2));
      press(emu, Emu.FIRE, entering(c, 35));
      StartTest.await(c, 35, 5000);
      emu.paint();
      press(emu, Emu.SOFT1, sound(true));
      waitFor("the menu's tune starts", new Cond() {
         public boolean ok() {
            return playing(0);
         }
      }, 5000);
      press(emu, Emu.SOFT1, sound(false));
      waitFor("and stops", new Cond() {
         public boolean ok() {
            return !playing(0);
         }
      }, 5000);
      press(emu, Emu.SOFT2, entering(c, 4));
      StartTest.await(c, 4, 5000);
      assertNotNull("the menu was kept", GameCanvas.imageCache[35]);
   }

   @Test
   public void cursorWrapsAndHelpAndAboutScrollTheirText() throws Exception {
      Emu emu = Emu.boot();
      GameCanvas c = toMenu(emu, Emu.SOFT2);
      press(emu, Emu.LEFT, cursor(c, 5));
      press(emu, Emu.LEFT, cursor(c, 4));
      press(emu, Emu.FIRE, entering(c, 5));
      StartTest.await(c, 5, 5000);
      assertTrue(GameCanvas.creditLines[0].startsWith("【关于】"));
      int top = GameCanvas.creditScroll;
      emu.paint();
      Thread.sleep(300);
      assertTrue("scrolls up", GameCanvas.creditScroll < top);
      press(emu, Emu.SOFT2, entering(c, 4));
      StartTest.await(c, 4, 5000);
      assertNull(GameCanvas.creditLines);
      press(emu, Emu.LEFT, cursor(c, 3));
      press(emu, Emu.FIRE, entering(c, 6));
      StartTest.await(c, 6, 5000);
      assertTrue(GameCanvas.creditLines[0].startsWith("【操作】"));
      emu.paint();
      press(emu, Emu.SOFT2, entering(c, 4));
      StartTest.await(c, 4, 5000);
      press(emu, Emu.RIGHT, cursor(c, 4));
      press(emu, Emu.RIGHT, cursor(c, 5));
      press(emu, Emu.RIGHT, cursor(c, 0));
   }

   @Test
   public void exitStopsTheTuneAndDestroysTheMidlet() throws Exception {
      Emu emu = Emu.boot();
      GameCanvas c = toMenu(emu, Emu.SOFT1);
      assertTrue(playing(0));
      press(emu, Emu.LEFT, cursor(c, 5));
      emu.keyPressed(Emu.FIRE);
      assertTrue(emu.awaitDestroyed(5000));
      assertEquals("player closed", Player.CLOSED, GameCanvas.players[0].getState());
      assertTrue(c.running);
      assertNull(game.Main.canvas);
   }

   @Test
   public void newGameLoadsTheWorldBehindTheLoadingScreenAndPlaysTheVillageTune() throws Exception {
      Emu emu = Emu.boot();
      GameCanvas c = toMenu(emu, Emu.SOFT1);
      press(emu, Emu.FIRE, entering(c, 10));
      assertTrue(c.isInDialog && c.animated);
      assertEquals(pixel(GameCanvas.getImage(42), 5, 5), pixel(emu.paint(), 5, 5));
      toWorld(emu, c);
      assertEquals(0, GameCanvas.currentLevel);
      assertNull("menu images released", GameCanvas.imageCache[35]);
      assertNull("loading pieces released", GameCanvas.imageCache[27]);
      assertTrue("village tune", playing(1));
      assertFalse(playing(0));
      emu.paint();
   }

   @Test
   public void pauseKeyAndPauseAppStopAndResume() throws Exception {
      Emu emu = Emu.boot();
      final GameCanvas c = toMenu(emu, Emu.SOFT1);
      press(emu, Emu.FIRE, entering(c, 10));
      toWorld(emu, c);
      press(emu, Emu.SOFT2, new Cond() {
         public boolean ok() {
            return c.paused;
         }
      });
      assertEquals("pause screen", pixel(GameCanvas.getImage(42), 5, 5), pixel(emu.paint(), 5, 5));
      int y = Actor.player.targetY;
      emu.press(Emu.DOWN, 300);
      assertEquals("the world waits", y, Actor.player.targetY);
      press(emu, Emu.SOFT2, new Cond() {
         public boolean ok() {
            return !c.paused;
         }
      });
      // In play the start-check canvas is hidden when this canvas replaces it (hideNotify moves decodeStage to
      // 2), and the first startApp counted itself; the test starts after both.
      Emu.setStatic(GameCanvas.class, "decodeStage", new Integer(2));
      game.Main.startCount = 1;
      assertTrue(playing(1));
      emu.midlet.getClass().getMethod("pauseApp", new Class[0]).invoke(emu.midlet, new Object[0]);
      assertTrue(GameCanvas.hidden);
      assertFalse("sound stops", playing(1));
      emu.startApp();
      assertFalse(GameCanvas.hidden);
      assertSame(c, emu.current());
   }

   @Test
   public void continueWithoutASaveStartsANewGame() throws Exception {
      Emu emu = Emu.boot();
      GameCanvas c = toMenu(emu, Emu.SOFT2);
      press(emu, Emu.RIGHT, cursor(c, 1));
      press(emu, Emu.FIRE, entering(c, 10));
      toWorld(emu, c);
      assertEquals(0, GameCanvas.currentLevel);
      assertEquals("party of one", 1, GameCanvas.messages.size());
      assertNotNull(GameCanvas.characters[0]);
   }

   @Test
   public void continueLoadsTheSaveAndTheMenuPlaysOnlyItsTune() throws Exception {
      Emu emu = Emu.boot();
      final GameCanvas c = toMenu(emu, Emu.SOFT1);
      press(emu, Emu.FIRE, entering(c, 10));
      toWorld(emu, c);
      emu.press(Emu.DOWN, 400);
      Thread.sleep(200);
      int savedX = Actor.player.x, savedY = Actor.player.targetY;
      Method save = GameCanvas.class.getDeclaredMethod("saveGame", new Class[0]);
      save.setAccessible(true);
      save.invoke(c, new Object[0]);
      emu.press(Emu.UP, 300);
      Thread.sleep(200);
      assertTrue(Actor.player.targetY != savedY);
      // quit to the main menu: game menu, system page, fourth entry
      press(emu, Emu.SOFT1, entering(c, 12));
      StartTest.await(c, 12, 5000);
      press(emu, Emu.LEFT, new Cond() {
         public boolean ok() {
            return GameCanvas.listCursor == 5;
         }
      });
      for (int i = 1; i <= 3; i++) {
         final int at = i;
         press(emu, Emu.DOWN, new Cond() {
            public boolean ok() {
               return GameCanvas.listTop == at;
            }
         });
      }
      press(emu, Emu.FIRE, entering(c, 4));
      menuReady(c);
      assertTrue(playing(0));
      assertFalse("the village tune stopped", playing(1));
      press(emu, Emu.RIGHT, cursor(c, 1));
      press(emu, Emu.FIRE, entering(c, 10));
      StartTest.await(c, 10, 20000);
      assertEquals(savedX, Actor.player.x);
      assertEquals(savedY, Actor.player.targetY);
   }
}
