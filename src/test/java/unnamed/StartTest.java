package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Issue 2: the start as users run it, and the canvas behind the start check. */
@RunWith(Emu.Runner.class)
public class StartTest {
   /** Behind the start check: what the check sets when it passes, then Main.createCanvas(). */
   static GameCanvas canvas(Emu emu) throws Exception {
      Emu.setStatic(GameCanvas.class, "decodeStage", new Integer(1));
      emu.call("createCanvas");
      GameCanvas c = (GameCanvas) emu.awaitCurrent(GameCanvas.class, 5000);
      assertNotNull(c);
      return c;
   }

   /** Waits until the canvas has finished loading the given state. */
   static void await(GameCanvas c, int state, long ms) throws Exception {
      long end = System.currentTimeMillis() + ms;
      while (!(c.lastState == state && !c.isInDialog)) {
         assertTrue("state " + state + " not reached, at " + c.lastState, System.currentTimeMillis() < end);
         Thread.sleep(20);
      }
   }

   @Test
   public void startWithoutProtectedResourceDestroysTheMidlet() throws Exception {
      Emu emu = Emu.boot();
      try {
         emu.startApp();
      } catch (Exception stopped) {
         // the emulator reports "Unable to start MIDlet" here
      }
      assertTrue(emu.awaitDestroyed(5000));
   }

   @Test
   public void canvasRunsItsLoopShowsTheIntroAndPaints() throws Exception {
      Emu emu = Emu.boot();
      GameCanvas c = canvas(emu);
      await(c, 1, 5000);
      Image img = emu.paint();
      assertNotNull(img);
      long end = System.currentTimeMillis() + 10000;
      while (c.lastState == 1 && System.currentTimeMillis() < end) {
         Thread.sleep(50);
      }
      assertEquals(2, c.lastState);
   }
}
