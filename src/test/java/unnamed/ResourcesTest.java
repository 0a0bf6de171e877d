package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.log.Logger;
import org.microemu.log.LoggerAppender;
import org.microemu.log.LoggingEvent;

/**
 * Issue 3: the shipped resources, each read by its loader. The places below are those of
 * tools/make_resources.py: level 0's player record (160,216), its new-game op 25 (160,200), the door to level 1
 * (op 20 to 40,168), the storyteller (120,100) and the door back (op 20 to 160,320).
 */
@RunWith(Emu.Runner.class)
public class ResourcesTest {
   /** What the loaders print when a file does not read as they expect; "error MIDlet caught" is a printed exception. */
   private static final String[] LOADER_MESSAGES = {"scene", "anim", "plfd", "   error animation image", "s", "subS",
         "/help.txt", "pSd", "sSd"};

   private final Vector log = new Vector();
   private final LoggerAppender appender = new LoggerAppender() {
      public void append(LoggingEvent e) {
         log.addElement(String.valueOf(e.getMessage()));
      }
   };

   @Before
   public void listen() {
      Logger.addAppender(appender);
   }

   @After
   public void stopListening() {
      Logger.removeAppender(appender);
   }

   private void assertNoLoaderMessage() {
      for (int i = 0; i < log.size(); i++) {
         String m = (String) log.elementAt(i);
         assertFalse(m, m.startsWith("!!! ") || m.startsWith("error MIDlet caught"));
         for (int k = 0; k < LOADER_MESSAGES.length; k++) {
            assertFalse(m, m.equals(LOADER_MESSAGES[k]));
         }
      }
   }

   private static Object call(String name) throws Exception {
      Method m = GameCanvas.class.getDeclaredMethod(name, new Class[0]);
      m.setAccessible(true);
      return m.invoke(null, new Object[0]);
   }

   /** Presses key every 300 ms while a script runs (confirms banners, dialogs, text screens and op 10's wait). */
   private static void pressWhileBusy(Emu emu, int key) throws Exception {
      long end = System.currentTimeMillis() + 20000;
      while (GameCanvas.busy) {
         assertTrue("script still running", System.currentTimeMillis() < end);
         emu.press(key, 120);
         Thread.sleep(180);
      }
   }

   /** Holds key until the player's x (or y) reaches to. */
   private static void walk(Emu emu, int key, boolean vertical, int to) throws Exception {
      emu.keyPressed(key);
      long end = System.currentTimeMillis() + 8000;
      while (System.currentTimeMillis() < end) {
         int v = vertical ? Actor.player.targetY : Actor.player.x;
         if (key == Emu.UP || key == Emu.LEFT ? v <= to : v >= to) {
            break;
         }
         Thread.sleep(10);
      }
      emu.keyReleased(key);
      Thread.sleep(150);
   }

   /** Holds key until the level changes, then waits until the new level has loaded. */
   private static void walkThroughDoor(Emu emu, GameCanvas c, int key, int toLevel) throws Exception {
      emu.keyPressed(key);
      long end = System.currentTimeMillis() + 10000;
      while (GameCanvas.currentLevel != toLevel && System.currentTimeMillis() < end) {
         Thread.sleep(10);
      }
      emu.keyReleased(key);
      assertEquals("no door reached", toLevel, GameCanvas.currentLevel);
      Thread.sleep(100);
      StartTest.await(c, 10, 20000);
   }

   private static void assertPlayerAt(int x, int y) {
      assertEquals("player x", x, Actor.player.x);
      assertEquals("player y", y, Actor.player.targetY);
   }

   @Test
   public void newGameAndTheDoorsLoadBothLevels() throws Exception {
      Emu emu = Emu.boot();
      GameCanvas c = StartTest.canvas(emu);
      StartTest.await(c, 2, 10000);
      emu.press(Emu.SOFT1, 120); // sound on, so the tunes of /sd.bin load too
      StartTest.await(c, 3, 5000);
      emu.press(Emu.FIRE, 120);
      StartTest.await(c, 4, 5000);
      // the main menu takes keys once it has been drawn 11 times
      for (int i = 0; i < 50 && ((Integer) Emu.get(c, "eventCount")).intValue() == 4; i++) {
         emu.press(Emu.FIRE, 120);
         Thread.sleep(200);
      }
      StartTest.await(c, 10, 20000);
      assertEquals(0, GameCanvas.currentLevel);
      assertEquals("player record", 160, Actor.player.homeX);
      assertEquals("player record", 216, Actor.player.homeY);
      emu.paint();
      pressWhileBusy(emu, Emu.FIRE);
      assertPlayerAt(160, 200);

      walkThroughDoor(emu, c, Emu.DOWN, 1);
      assertPlayerAt(40, 168);
      emu.paint();
      pressWhileBusy(emu, Emu.KEY_NUM5);
      assertNotNull("tune 2 of /sd.bin", ((Object[]) Emu.getStatic(GameCanvas.class, "players"))[2]);

      // The storyteller starts the bird's cut-scene, which the protection check stops as it wakes (in play it
      // throws); his talk and the banner after it must still end, and the door back must still work.
      walk(emu, Emu.RIGHT, false, 120);
      walk(emu, Emu.UP, true, 116);
      emu.press(Emu.FIRE, 120);
      long end = System.currentTimeMillis() + 10000;
      while (!GameCanvas.busy && System.currentTimeMillis() < end) {
         Thread.sleep(20);
      }
      assertTrue("the storyteller's talk after the bird", GameCanvas.busy);
      pressWhileBusy(emu, Emu.FIRE);
      walk(emu, Emu.DOWN, true, 168);
      walkThroughDoor(emu, c, Emu.LEFT, 0);
      assertPlayerAt(160, 320);
      assertEquals("player record", 216, Actor.player.homeY);
      emu.paint();
      assertNoLoaderMessage();
   }

   /**
    * What only battles, dialogs and menus load: every UI image, /help.txt, and every animation the code spawns (panel
    * 42, portraits 44 and 45, party 53-55, the enemies and skill effects the tables name, 100), each state the code
    * sets running a whole cycle and each sub-part the code draws drawing inside its image.
    */
   @Test
   public void everyImageAndAnimationTheCodeNamesLoads() throws Exception {
      Emu emu = Emu.boot();
      StartTest.canvas(emu);
      for (int i = 0; i < ImagePaths.imagePaths.length; i++) {
         if (ImagePaths.imagePaths[i].endsWith(".png")) {
            assertNotNull(ImagePaths.imagePaths[i], GameCanvas.getImage(i));
         }
      }
      Method readLines = GameCanvas.class.getDeclaredMethod("readLines", new Class[]{String.class});
      readLines.setAccessible(true);
      String[] help = (String[]) readLines.invoke(null, new Object[]{"/help.txt"});
      assertTrue(help.length >= 2 && help[0].length() > 0 && help[1].length() > 0);

      call("loadGoods");
      call("loadSkills");
      call("loadNpcSkills");
      assertTrue("drops draw goods rows 90 and 91", ((Object[]) Emu.getStatic(GameCanvas.class, "areas")).length >= 92);
      Image screen = Image.createImage(240, 320);
      Graphics g = screen.getGraphics();
      cycle(g, 4, 8); // the player and the wandering monster: standing 0-3, walking 4-7
      cycle(g, 43, 8);
      for (int id = 53; id <= 55; id++) {
         cycle(g, id, 9);
      }
      cycle(g, 100, 1);
      SkillSlot[] rows = (SkillSlot[]) Emu.getStatic(GameCanvas.class, "skillSlots");
      CharacterInfo[] skills = (CharacterInfo[]) Emu.getStatic(GameCanvas.class, "skills");
      for (int i = 3; i < rows.length; i++) {
         cycle(g, rows[i].value, 5);
      }
      for (int i = 0; i < skills.length; i++) {
         Actor effect = GameCanvas.spawnObject(skills[i].quality, 0, false);
         effect.setState(skills[i].rarity, true);
         runCycle(g, effect);
      }
      drawParts(g, 42, 11);
      drawParts(g, 44, 2);
      drawParts(g, 45, 2);
      assertNoLoaderMessage();
   }

   private static void cycle(Graphics g, int id, int states) {
      Actor a = GameCanvas.spawnObject(id, 0, false);
      for (int s = 0; s < states; s++) {
         a.setState(s, true);
         runCycle(g, a);
      }
   }

   private static void runCycle(Graphics g, Actor a) {
      for (int tick = 0; tick < 1000 && !a.animDone; tick++) {
         a.drawAt(g, 120, 200, false, false);
         a.updateAnim();
      }
      assertTrue("animation " + a.kind + " state " + a.getState() + " never ends", a.animDone);
   }

   private static void drawParts(Graphics g, int id, int parts) {
      Actor a = GameCanvas.spawnObject(id, 0, false);
      a.setState(0, true);
      runCycle(g, a);
      for (int p = 0; p < parts; p++) {
         a.drawFrame(g, 120, 160, p, false, false);
      }
   }
}
