package unnamed;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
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

   /** Talks with 5/FIRE until the world is idle again; returns the dialog and banner titles seen, in order. */
   static String talk(Emu emu) throws Exception {
      StringBuffer seen = new StringBuffer();
      String last = null;
      for (int i = 0; i < 30; i++) {
         key(emu, i % 2 == 0 ? Emu.FIRE : Emu.KEY_NUM5);
         Thread.sleep(150);
         String now = GameCanvas.dialogActive ? "D:" + GameCanvas.dialogTitle + "/" + GameCanvas.loadingPercent + "."
               + GameCanvas.loadingMax : GameCanvas.bagOpen ? "B:" + GameCanvas.bagTitle : null;
         if (now != null && !now.equals(last)) {
            seen.append(now).append(' ');
         }
         last = now;
         if (IDLE.ok()) {
            return seen.toString().trim();
         }
      }
      fail("talk did not end: " + seen);
      return null;
   }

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
   static boolean walk(Emu emu, int code, int target, boolean xAxis) throws Exception {
      boolean up = target > (xAxis ? Actor.player.x : Actor.player.targetY);
      emu.keyPressed(code);
      long end = System.currentTimeMillis() + 8000;
      int last = Integer.MIN_VALUE;
      long still = System.currentTimeMillis();
      boolean reached = false;
      while (Actor.player != null && System.currentTimeMillis() < end) {
         int v = xAxis ? Actor.player.x : Actor.player.targetY;
         if (up ? v >= target : v <= target) {
            reached = true;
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
      return reached;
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

   @Test
   public void playerWalksWithDigitsAndArrowsCameraFollowsWallsStop() throws Exception {
      Emu emu = Emu.boot();
      newGame(emu);
      until("idle", 10000, IDLE);
      int camY = GameCanvas.cursorRow;
      assertTrue(walk(emu, Emu.DOWN, 236, false));
      assertEquals("standing again, facing down", 1, Actor.player.getState());
      assertTrue("camera follows down", GameCanvas.cursorRow > camY);
      assertTrue(walk(emu, Emu.KEY_NUM8, 260, false));
      assertTrue(walk(emu, Emu.KEY_NUM2, 240, false));
      assertTrue(walk(emu, Emu.UP, 232, false));
      assertTrue(walk(emu, Emu.KEY_NUM6, 180, true));
      assertTrue(walk(emu, Emu.RIGHT, 200, true));
      int camX = GameCanvas.cursorCol;
      // west: the border column of collision layer 3 stops the player's foot point (x - 4 < 16)
      assertFalse(walk(emu, Emu.KEY_NUM4, 0, true));
      int y = Actor.player.targetY, x = Actor.player.x;
      assertTrue("blocked at the wall, x " + x, x >= 16 && x < 20);
      assertTrue(GameCanvas.mapData[3][y / 16][0] != 0 && GameCanvas.mapData[3][y / 16][1] == 0);
      assertTrue("camera follows left", GameCanvas.cursorCol < camX);
      assertFalse(walk(emu, Emu.LEFT, 0, true));
      assertEquals(x, Actor.player.x);
      assertTrue(walk(emu, Emu.RIGHT, x + 12, true));
   }

   /** Light pixels (text) in the middle of the screen. */
   static int light(Emu emu) throws Exception {
      BufferedImage screen = Emu.toBufferedImage(emu.paint());
      int n = 0;
      for (int y = 100; y < 160; y++) {
         for (int x = 45; x < 195; x++) {
            int p = screen.getRGB(x, y);
            n += (p >> 16 & 255) > 200 && (p >> 8 & 255) > 200 && (p & 255) > 200 ? 1 : 0;
         }
      }
      return n;
   }

   static int count(int id) {
      Item item = GameCanvas.bag.findById(id);
      return item == null ? 0 : item.count;
   }

   @Test
   public void elderScriptGivesTakesItemsAndTasksTaskScreenShowsIt() throws Exception {
      Emu emu = Emu.boot();
      final GameCanvas c = newGame(emu);
      until("idle", 10000, IDLE);
      walk(emu, Emu.UP, 124, false); // into the elder's talk box
      // talk 1 (v10 == 0): dialog with portrait 1, task 0, gifts with banners, v10 = 1, jump to the farewell
      assertEquals("D:村长/1.0 B:获得元宝 B:获得金疮药 B:获得信物 D:村长/1.0", talk(emu));
      assertEquals(44, GameCanvas.currentScene.kind);
      assertEquals(1, GameCanvas.dataTable[10]);
      assertEquals(3, count(5));
      assertEquals(1, count(2));
      assertEquals(1, count(10));
      ItemData task = GameCanvas.enemies[0];
      assertTrue(task.selected && !task.locked);
      assertEquals(1, task.tag);
      assertEquals(10, task.stamp);
      assertEquals("progress follows the bag", 1, task.count);
      assertEquals(0, GameCanvas.activeTaskIndex);
      // the task screen
      key(emu, Emu.KEY_POUND);
      StartTest.await(c, 25, 5000);
      int text = light(emu);
      assertEquals(GameCanvas.wrapText(task.text, GameCanvas.textFont, 130, '^').length, GameCanvas.noticeLines.length);
      key(emu, Emu.SOFT2);
      StartTest.await(c, 10, 5000);
      assertTrue("task text drawn: " + text, text > 20 + light(emu));
      // talk 2 (v10 == 1): portrait sub-part 1, takes 信物, finishes task 0, gives 青锋剑, starts task 1
      assertEquals("D:村长/1.1 B:获得青锋剑 D:村长/1.0", talk(emu));
      assertEquals(0, count(10));
      assertEquals(1, count(0));
      assertTrue(task.locked);
      assertTrue(GameCanvas.enemies[1].selected);
      assertEquals(0, GameCanvas.enemies[1].tag);
      assertEquals(4, GameCanvas.enemies[1].stamp);
      assertEquals(1, GameCanvas.activeTaskIndex);
      assertEquals(2, GameCanvas.dataTable[10]);
      // talk 3 (v10 == 2): only the farewell
      assertEquals("D:村长/1.0", talk(emu));
   }

   /** Walks down through the village door (op 20) into the forest. */
   static void toForest(Emu emu, GameCanvas c) throws Exception {
      walk(emu, Emu.DOWN, 360, false);
      inWorld(c, 1);
      assertEquals(40, Actor.player.x);
      assertEquals(168, Actor.player.targetY);
   }

   @Test
   public void doorLeadsToTheForestWhoseCutSceneAndStorytellerRun() throws Exception {
      Emu emu = Emu.boot();
      GameCanvas c = newGame(emu);
      until("idle", 10000, IDLE);
      toForest(emu, c);
      // op 9 mode 2: the chapter's text screen
      until("text screen", 5000, new Cond() {
         boolean ok() {
            return GameCanvas.menuActive;
         }
      });
      assertEquals("第二章　林中小径", GameCanvas.menuItems[0]);
      assertEquals("op 21 plays the forest tune", 2, GameCanvas.cameraX);
      // 5 reveals and closes the text screen, then op 10 waits for 5 again
      for (int i = 0; i < 6 && GameCanvas.mapFocus <= 5; i++) {
         key(emu, Emu.KEY_NUM5);
      }
      assertTrue(GameCanvas.mapFocus > 5);
      // op 12 camera to the hermit and back, op 13 shake and flash, op 26/27 party and level, banner
      final int[] seen = new int[4];
      until("cut-scene ends", 15000, new Cond() {
         boolean ok() throws Exception {
            seen[0] = Math.max(seen[0], GameCanvas.cursorCol);
            seen[1] |= GameCanvas.fadeOut ? 1 : 0;
            seen[2] |= GameCanvas.irisActive ? 1 : 0;
            seen[3] |= GameCanvas.bagOpen && "阿青加入了队伍".equals(GameCanvas.bagTitle) ? 1 : 0;
            return GameCanvas.dataTable[11] == 1 && IDLE.ok();
         }
      });
      assertTrue("camera went to the hermit: " + seen[0], seen[0] >= 200);
      assertTrue("camera back on the player", GameCanvas.cursorCol < 40);
      assertEquals("shake", 1, seen[1]);
      assertEquals("flash", 1, seen[2]);
      assertEquals("banner", 1, seen[3]);
      assertTrue(GameCanvas.characters[1].stunned);
      assertTrue(GameCanvas.messages.contains("1"));
      assertEquals(2, GameCanvas.layerValues[1]);
      assertEquals(2, GameCanvas.characters[1].level);
      assertEquals(GameCanvas.characters[1].maxHp, GameCanvas.characters[1].hp);
      // the storyteller: op 0 adds to v30, dialog with portrait 2, op 24 wakes and shows the wolf
      Actor wolf = GameCanvas.entities[9];
      assertTrue(wolf.hasFlag(8));
      walk(emu, Emu.RIGHT, 120, true);
      walk(emu, Emu.UP, 110, false);
      assertEquals("D:说书人/2.0", talk(emu));
      assertEquals(45, GameCanvas.currentScene.kind);
      assertEquals(1, GameCanvas.dataTable[30]);
      assertFalse(wolf.hasFlag(8) || wolf.hasFlag(16) || wolf.hasFlag(128));
      // the runner then starts the bird's timeline, which stops at checkChecksum14
   }

   @Test
   public void doorsLeadBackAndTheHermitEndsTheGame() throws Exception {
      Emu emu = Emu.boot();
      final GameCanvas c = newGame(emu);
      until("idle", 10000, IDLE);
      toForest(emu, c);
      until("text screen", 5000, new Cond() {
         boolean ok() {
            return GameCanvas.menuActive;
         }
      });
      for (int i = 0; i < 6 && GameCanvas.mapFocus <= 5; i++) {
         key(emu, Emu.KEY_NUM5); // through the cut-scene
      }
      until("idle", 15000, IDLE);
      // the forest's door back (op 20 to level 0 at 160,320)
      walk(emu, Emu.LEFT, 20, true);
      inWorld(c, 0);
      assertEquals(160, Actor.player.x);
      assertEquals(320, Actor.player.targetY);
      until("idle", 10000, IDLE);
      toForest(emu, c);
      until("idle", 10000, IDLE);
      // the hermit: dialog, op 15, op 29 shows the ending (state 14); 5/FIRE returns to the main menu
      walk(emu, Emu.RIGHT, 410, true);
      key(emu, Emu.FIRE);
      until("dialog", 5000, new Cond() {
         boolean ok() {
            return GameCanvas.dialogActive && "隐士".equals(GameCanvas.dialogTitle);
         }
      });
      fireUntil(emu, "ending", 6, new Cond() {
         boolean ok() {
            return c.lastState == 14 && !c.isInDialog;
         }
      });
      Thread.sleep(300);
      key(emu, Emu.FIRE);
      StartTest.await(c, 4, 5000);
   }
}
