package unnamed;

import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The start as users run it; and the steps the other tests share, from behind the start check. */
@RunWith(Emu.Runner.class)
public class StartTest {
   /** Behind the start check: what the check sets when it passes, then Main.createCanvas(). */
   static GameCanvas canvas(Emu emu) throws Exception {
      Emu.setStatic(GameCanvas.class, "decodeStage", new Integer(1));
      // createCanvas is called by reflection.
      Emu.call(emu.midlet, "createCanvas", new Object[0]);
      GameCanvas c = (GameCanvas) emu.awaitCurrent(GameCanvas.class, 5000);
      assertNotNull(c);
      return c;
   }

   /** Waits until the canvas has finished loading the given state. */
   static void await(final GameCanvas c, final int state, long ms) throws Exception {
      Emu.until("state " + state + " not reached", ms, new Emu.Cond() {
         public boolean ok() {
            // The state counts as reached only once its loading has finished, not merely when it
            // is entered.
            return c.currentState == state && !c.loadingActive;
         }
      });
   }

   /**
    * Holds a key until the game has taken it (it samples keys once a frame, and frames slow down on a busy CPU),
    * then releases it.
    */
   static void press(Emu emu, int key, Emu.Cond taken) throws Exception {
      emu.keyPressed(key);
      // The release sits in finally, so a timeout never leaves the key held.
      try {
         Emu.until("key " + key + " taken", 5000, taken);
      } finally {
         emu.keyReleased(key);
      }
   }

   /** True once the canvas has begun to load the state. */
   static Emu.Cond entering(final GameCanvas c, final int state) {
      return new Emu.Cond() {
         public boolean ok() throws Exception {
            return ((Integer) Emu.get(c, "nextState")).intValue() == state;
         }
      };
   }

   static boolean playing(int tune) {
      return GameCanvas.players != null && GameCanvas.players[tune] != null
            && GameCanvas.players[tune].getState() == Player.STARTED;
   }

   /** From the canvas behind the start check to the main menu, ready for keys; soundKey answers the prompt. */
   static GameCanvas toMenu(Emu emu, int soundKey) throws Exception {
      GameCanvas c = canvas(emu);
      // This allows 20 seconds for the logos and the start-up loading.
      await(c, 2, 20000);
      press(emu, soundKey, entering(c, 3));
      await(c, 3, 5000);
      // FIRE skips the splash.
      press(emu, Emu.FIRE, entering(c, 4));
      menuReady(c);
      return c;
   }

   static void menuReady(final GameCanvas c) throws Exception {
      await(c, 4, 10000);
      Emu.until("menu takes keys", 5000, new Emu.Cond() {
         public boolean ok() {
            // The menu ignores keys for its first frames; 11 frames is when it starts taking them.
            return c.mainMenuFrames >= 11;
         }
      });
   }

   /** Sound on, New game from the main menu, and level 0 loaded with its opening script and banner done. */
   static GameCanvas newGame(Emu emu) throws Exception {
      GameCanvas c = toMenu(emu, Emu.SOFT1);
      press(emu, Emu.FIRE, entering(c, 10));
      villageReady(c);
      return c;
   }

   static void villageReady(GameCanvas c) throws Exception {
      inWorld(c, 0);
      Emu.until("level 0 ready", 30000, new Emu.Cond() {
         public boolean ok() throws Exception {
            return GameCanvas.scriptVars[12] == 1 && IDLE.ok(); // v12 = 1 after the banner
         }
      });
   }

   /** No script runs, no banner shows and no prompt holds the keys. */
   static final Emu.Cond IDLE = new Emu.Cond() {
      public boolean ok() {
         return !GameCanvas.scriptRunning && !GameCanvas.bannerOpen && !GameCanvas.saveDialogOpen;
      }
   };

   /** Waits until the world of the level is shown and takes keys. */
   static void inWorld(final GameCanvas c, final int level) throws Exception {
      Emu.until("world " + level, 30000, new Emu.Cond() {
         public boolean ok() {
            return c.currentState == 10 && !c.loadingActive && GameCanvas.currentLevel == level && Actor.player != null
                  && !GameCanvas.screenCovered;
         }
      });
   }

   /** Holds a direction key until the player's x (or ground y) passes the target, or it stops moving. */
   static boolean walk(Emu emu, int code, int target, boolean xAxis) throws Exception {
      // The starting side decides whether the target is reached by rising to it or falling to it.
      boolean up = target > (xAxis ? Actor.player.x : Actor.player.targetY);
      emu.keyPressed(code);
      long end = System.currentTimeMillis() + 8000;
      // MIN_VALUE makes the first reading count as movement.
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
      // Give the game time to take the release before the next step.
      Thread.sleep(150);
      // False means the player was blocked, the time ran out, or the player is gone.
      return reached;
   }

   /** How many of the item the bag holds. */
   static int count(int id) {
      Item item = GameCanvas.bag.findById(id);
      return item == null ? 0 : item.count;
   }

   @Test
   public void startWithoutProtectedResourceDestroysTheMidlet() throws Exception {
      Emu emu = Emu.boot();
      try {
         // Without the protected resource the start fails, so only the later destruction is
         // checked.
         emu.startApp();
      } catch (Exception stopped) {
         // the emulator reports "Unable to start MIDlet" here
      }
      assertTrue(emu.awaitDestroyed(5000));
   }
}
