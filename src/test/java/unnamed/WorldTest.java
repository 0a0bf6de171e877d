package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Issue 5: the world on the shipped levels, driven by keys from the canvas behind the start check. */
@RunWith(Emu.Runner.class)
public class WorldTest {
   abstract static class Cond {
      abstract boolean ok() throws Exception;
   }

   static void until(String what, long ms, Cond cond) throws Exception {
      long end = System.currentTimeMillis() + ms;
      while (!cond.ok()) {
         assertTrue(what, System.currentTimeMillis() < end);
         Thread.sleep(20);
      }
   }

   static void key(Emu emu, int code) throws Exception {
      emu.press(code, 200);
      Thread.sleep(100);
   }

   /** Presses 5/FIRE until the condition holds (a press only counts once the game is ready for it). */
   static void fireUntil(Emu emu, String what, int presses, Cond cond) throws Exception {
      for (int i = 0; i < presses && !cond.ok(); i++) {
         key(emu, Emu.FIRE);
         Thread.sleep(200);
      }
      assertTrue(what, cond.ok());
   }

   static final Cond IDLE = new Cond() {
      boolean ok() {
         return !GameCanvas.busy && !GameCanvas.bagOpen && !GameCanvas.inputLocked;
      }
   };

   static Object call(String name, Class[] types, Object[] args) throws Exception {
      Method m = GameCanvas.class.getDeclaredMethod(name, types);
      m.setAccessible(true);
      return m.invoke(null, args);
   }

   /** Start-up screens with the sound off, then New game from the main menu; returns once the world is idle. */
   static GameCanvas newGame(Emu emu) throws Exception {
      final GameCanvas c = StartTest.canvas(emu);
      StartTest.await(c, 2, 10000);
      key(emu, Emu.SOFT2);
      StartTest.await(c, 3, 5000);
      key(emu, Emu.FIRE);
      StartTest.await(c, 4, 5000);
      until("menu ready", 5000, new Cond() {
         boolean ok() {
            return c.cursorX >= 11;
         }
      });
      key(emu, Emu.FIRE);
      inWorld(c, 0);
      return c;
   }

   static void inWorld(final GameCanvas c, final int level) throws Exception {
      until("world " + level, 15000, new Cond() {
         boolean ok() {
            return c.lastState == 10 && !c.isInDialog && GameCanvas.currentLevel == level && Actor.player != null
                  && !GameCanvas.levelDone;
         }
      });
   }

   /** Holds a direction key until the player's x (or ground y) passes the target, or it stops moving. */
   static void walk(Emu emu, int code, int target, boolean xAxis) throws Exception {
      boolean up = target > (xAxis ? Actor.player.x : Actor.player.targetY);
      emu.keyPressed(code);
      long end = System.currentTimeMillis() + 8000;
      int last = Integer.MIN_VALUE;
      long still = System.currentTimeMillis();
      while (Actor.player != null && System.currentTimeMillis() < end) {
         int v = xAxis ? Actor.player.x : Actor.player.targetY;
         if (up ? v >= target : v <= target) {
            break;
         }
         if (v != last) {
            last = v;
            still = System.currentTimeMillis();
         } else if (System.currentTimeMillis() - still > 800) {
            break;
         }
         Thread.sleep(10);
      }
      emu.keyReleased(code);
      Thread.sleep(150);
   }

   static int rgb(Image img, int x, int y) {
      return Emu.toBufferedImage(img).getRGB(x, y) & 0xFFFFFF;
   }

   @Test
   public void newGameLoadsTheVillageAndRunsItsAutoScript() throws Exception {
      Emu emu = Emu.boot();
      final GameCanvas c = newGame(emu);
      final boolean[] banner = new boolean[1];
      until("auto script done", 10000, new Cond() {
         boolean ok() {
            banner[0] |= GameCanvas.bagOpen && "清水村".equals(GameCanvas.bagTitle);
            return GameCanvas.dataTable[12] == 1 && !GameCanvas.busy;
         }
      });
      assertTrue("banner of op 9 mode 1", banner[0]);
      assertEquals(160, Actor.player.x); // op 25 placed the player
      assertEquals(200, Actor.player.targetY);
      assertNotNull("offscreen map buffer", GameCanvas.offscreenImage);
      Image screen = emu.paint();
      // the player's sprite (16x24, drawn above its ground line) and two map tiles: house wall, grass
      int px = Actor.player.x - GameCanvas.cursorCol, py = Actor.player.y - GameCanvas.cursorRow;
      assertEquals(0x1E3CFF, rgb(screen, px, py - 12));
      int wall = rgb(screen, 200 - GameCanvas.cursorCol, 60 - GameCanvas.cursorRow);
      int grass = rgb(screen, 60 - GameCanvas.cursorCol, 180 - GameCanvas.cursorRow);
      assertTrue(wall != grass && wall != 0 && grass != 0);
   }

   @Test
   public void zeroKeyTogglesWhetherMonstersEngage() throws Exception {
      Emu emu = Emu.boot();
      newGame(emu);
      until("idle", 10000, IDLE);
      assertTrue(GameCanvas.autoBattle);
      key(emu, Emu.KEY_NUM0);
      assertFalse(GameCanvas.autoBattle);
      key(emu, Emu.KEY_NUM0);
      assertTrue(GameCanvas.autoBattle);
   }
}
