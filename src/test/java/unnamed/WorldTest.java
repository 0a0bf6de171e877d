/*
 * Drives the game end to end through an emulated device. Each test calls boot, reaches the world
 * through the start-screen helpers, then sends key presses and polls the canvas's static fields
 * until a condition holds or a time limit fails the test. The helpers key, fireUntil and talk turn
 * presses into timed steps; light counts bright pixels in a painted frame; saveFields flattens the
 * saved state into one string for comparison; run executes a hand-built script block. Because game
 * state is read from static fields of the canvas and actor classes, the order of presses and waits
 * inside each test matters.
 */
package unnamed;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The world on the shipped levels, driven by keys from the canvas behind the start check. */
@RunWith(Emu.Runner.class)
public class WorldTest {
   static void key(Emu emu, int code) throws Exception {
      // Passes 200 to press, then sleeps a further 100 ms so that consecutive presses are spaced
      // apart.
      emu.press(code, 200);
      Thread.sleep(100);
   }

   /** Presses 5/FIRE until the condition holds (a press only counts once the game is ready for it). */
   static void fireUntil(Emu emu, String what, int presses, Emu.Cond cond) throws Exception {
      // The condition is checked before each press, so no press is sent when it already holds. At
      // most the given number of presses are sent, each followed by a 200 ms pause.
      for (int i = 0; i < presses && !cond.ok(); i++) {
         key(emu, Emu.FIRE);
         Thread.sleep(200);
      }
      // The assertion comes after the loop, so when every press is used up the message names what
      // was awaited.
      assertTrue(what, cond.ok());
   }

   /** Talks with 5/FIRE until the world is idle again; returns the dialog and banner titles seen, in order. */
   static String talk(Emu emu) throws Exception {
      StringBuffer seen = new StringBuffer();
      String last = null;
      for (int i = 0; i < 30; i++) {
         // Alternates FIRE and the 5 key. Thirty rounds give a conversation several seconds to
         // end.
         key(emu, i % 2 == 0 ? Emu.FIRE : Emu.KEY_NUM5);
         Thread.sleep(150);
         // Encodes what is visible: an open dialog as D:title/portrait.frame, otherwise an open
         // banner as B:title, otherwise null. A dialog takes precedence when both are open.
         String now = GameCanvas.dialogActive ? "D:" + GameCanvas.dialogTitle + "/" + GameCanvas.dialogPortrait + "."
               + GameCanvas.dialogPortraitFrame : GameCanvas.bannerOpen ? "B:" + GameCanvas.bannerTitle : null;
         // Only changes are recorded, so a dialog held across several presses appears once. A null
         // between two identical entries lets the same title be recorded twice.
         if (now != null && !now.equals(last)) {
            seen.append(now).append(' ');
         }
         last = now;
         // Idle is checked after recording, so a dialog or banner seen in the final round is still
         // included.
         if (StartTest.IDLE.ok()) {
            return seen.toString().trim();
         }
      }
      fail("talk did not end: " + seen);
      // fail throws, so this return is never reached; Java still requires it.
      return null;
   }

   @Test
   public void newGameLoadsTheVillageBehindTheLoadingScreenAndRunsItsAutoScript() throws Exception {
      Emu emu = Emu.boot();
      GameCanvas c = StartTest.toMenu(emu, Emu.SOFT1);
      StartTest.press(emu, Emu.FIRE, StartTest.entering(c, 10));
      assertTrue("loading screen", c.loadingActive && c.animated);
      emu.paint();
      // A one-element array lets the anonymous condition remember across polls that the banner was
      // open at some point, since it may close before the script ends.
      final boolean[] banner = new boolean[1];
      Emu.until("auto script done", 20000, new Emu.Cond() {
         public boolean ok() {
            banner[0] |= GameCanvas.bannerOpen && "清水村".equals(GameCanvas.bannerTitle);
            // Done means script variable 12 reads 1 and no script is running any more.
            return GameCanvas.scriptVars[12] == 1 && !GameCanvas.scriptRunning;
         }
      });
      assertTrue("banner of op 9 mode 1", banner[0]);
      assertEquals(0, GameCanvas.currentLevel);
      assertEquals(160, Actor.player.x); // op 25 placed the player
      assertEquals(200, Actor.player.targetY);
      assertNull("menu images released", GameCanvas.imageCache[35]);
      assertTrue("village tune", StartTest.playing(1));
      assertFalse(StartTest.playing(0));
      assertNotNull("offscreen map buffer", GameCanvas.offscreenImage);
      // Converts world position to screen position by subtracting the camera's corner. For
      // example, x 160 with cameraLeft 40 gives screen x 120.
      int px = Actor.player.x - GameCanvas.cameraLeft, py = Actor.player.y - GameCanvas.cameraTop;
      assertTrue("the camera shows the player", px >= 0 && px < Emu.WIDTH && py >= 0 && py < Emu.HEIGHT);
      emu.paint();
   }

   @Test
   public void zeroKeyTogglesWhetherMonstersEngage() throws Exception {
      Emu emu = Emu.boot();
      StartTest.newGame(emu);
      // A new game starts with engagement on. Each 0 press flips the flag, so two presses restore
      // it.
      assertTrue(GameCanvas.autoBattle);
      key(emu, Emu.KEY_NUM0);
      assertFalse(GameCanvas.autoBattle);
      key(emu, Emu.KEY_NUM0);
      assertTrue(GameCanvas.autoBattle);
   }

   @Test
   public void playerWalksWithDigitsAndArrowsCameraFollowsWallsStop() throws Exception {
      Emu emu = Emu.boot();
      StartTest.newGame(emu);
      // Records the camera top before walking down, so that following shows up as a strict
      // increase.
      int camY = GameCanvas.cameraTop;
      // Vertical walks pass false and horizontal ones true. The target coordinate follows the key.
      assertTrue(StartTest.walk(emu, Emu.DOWN, 236, false));
      assertEquals("standing again, facing down", 1, Actor.player.getState());
      assertTrue("camera follows down", GameCanvas.cameraTop > camY);
      assertTrue(StartTest.walk(emu, Emu.KEY_NUM8, 260, false));
      assertTrue(StartTest.walk(emu, Emu.KEY_NUM2, 240, false));
      assertTrue(StartTest.walk(emu, Emu.UP, 232, false));
      assertTrue(StartTest.walk(emu, Emu.KEY_NUM6, 180, true));
      assertTrue(StartTest.walk(emu, Emu.RIGHT, 200, true));
      int camX = GameCanvas.cameraLeft;
      // west: the border column of collision layer 3 stops the player's foot point (x - 4 < 16)
      assertFalse(StartTest.walk(emu, Emu.KEY_NUM4, 0, true));
      int y = Actor.player.targetY, x = Actor.player.x;
      assertTrue("blocked at the wall, x " + x, x >= 16 && x < 20);
      // y / 16 turns the pixel row into a map row of 16-pixel tiles. The check places the wall in
      // column 0, with column 1 open on the player's row.
      assertTrue(GameCanvas.mapData[3][y / 16][0] != 0 && GameCanvas.mapData[3][y / 16][1] == 0);
      assertTrue("camera follows left", GameCanvas.cameraLeft < camX);
      // A second key for the same direction must not pass the wall either: x stays exactly the
      // same.
      assertFalse(StartTest.walk(emu, Emu.LEFT, 0, true));
      assertEquals(x, Actor.player.x);
      // Steps 12 pixels clear of the wall before the two-key part.
      assertTrue(StartTest.walk(emu, Emu.RIGHT, x + 12, true));
      // two directions: letting go of right while down is still held turns the player down
      emu.keyPressed(Emu.RIGHT);
      Emu.until("walking right", 3000, new Emu.Cond() { public boolean ok() { return Actor.player.getState() == 7; } });
      emu.keyPressed(Emu.DOWN);
      emu.keyReleased(Emu.RIGHT);
      // y0 is taken after right is released and declared final so the anonymous condition can read
      // it.
      final int y0 = Actor.player.targetY;
      Emu.until("walking down", 3000, new Emu.Cond() {
         // Requiring more than 8 pixels below y0 shows actual movement down, not just a turn.
         public boolean ok() { return Actor.player.getState() == 5 && Actor.player.targetY > y0 + 8; }
      });
      emu.keyReleased(Emu.DOWN);
   }

   /** Light pixels (text) in the middle of the screen. */
   static int light(Emu emu) throws Exception {
      BufferedImage screen = Emu.toBufferedImage(emu.paint());
      int n = 0;
      // Scans rows 100 to 159 and columns 45 to 194, a 150 × 60 box of 9000 pixels.
      for (int y = 100; y < 160; y++) {
         for (int x = 45; x < 195; x++) {
            int p = screen.getRGB(x, y);
            // Unpacks red, green and blue from the packed RGB value. A pixel counts only when all
            // three channels exceed 200, so near-white text counts and darker pixels do not.
            n += (p >> 16 & 255) > 200 && (p >> 8 & 255) > 200 && (p & 255) > 200 ? 1 : 0;
         }
      }
      return n;
   }

   @Test
   public void elderScriptGivesTakesItemsAndTasksTaskScreenShowsIt() throws Exception {
      Emu emu = Emu.boot();
      final GameCanvas c = StartTest.newGame(emu);
      StartTest.walk(emu, Emu.UP, 124, false); // into the elder's talk box
      // talk 1 (v10 == 0): dialog with portrait 1, task 0, gifts with banners, v10 = 1, jump to the farewell
      assertEquals("D:村长/1.0 B:获得元宝 B:获得金疮药 B:获得信物 D:村长/1.0", talk(emu));
      assertEquals(44, GameCanvas.portraitActor.kind);
      assertEquals(1, GameCanvas.scriptVars[10]);
      // Gift counts by item id: three of id 5, one of id 2 and one of id 10.
      assertEquals(3, StartTest.count(5));
      assertEquals(1, StartTest.count(2));
      assertEquals(1, StartTest.count(10));
      ItemData task = GameCanvas.tasks[0];
      assertTrue(task.started && !task.finished);
      assertEquals(1, task.kind);
      assertEquals(10, task.targetId);
      // The count matches the single id 10 item in the bag.
      assertEquals("progress follows the bag", 1, task.count);
      assertEquals(0, GameCanvas.activeTaskIndex);
      // the task screen
      key(emu, Emu.KEY_POUND);
      // State 25 is the task screen. The light count is taken while it is up, and compared after
      // SOFT2 returns to state 10.
      StartTest.await(c, 25, 5000);
      int text = light(emu);
      // The screen's line array must have as many lines as wrapping the task text at width 130,
      // with the same font and '^' character, produces.
      assertEquals(GameCanvas.wrapText(task.text, GameCanvas.textFont, 130, '^').length, GameCanvas.taskLines.length);
      key(emu, Emu.SOFT2);
      StartTest.await(c, 10, 5000);
      // Compares against the world frame rather than a fixed number: the task screen must show
      // more than 20 extra bright pixels.
      assertTrue("task text drawn: " + text, text > 20 + light(emu));
      // talk 2 (v10 == 1): portrait sub-part 1, takes 信物, finishes task 0, gives 青锋剑, starts task 1
      assertEquals("D:村长/1.1 B:获得青锋剑 D:村长/1.0", talk(emu));
      // The second talk takes the id 10 item and gives one of id 0.
      assertEquals(0, StartTest.count(10));
      assertEquals(1, StartTest.count(0));
      assertTrue(task.finished);
      assertTrue(GameCanvas.tasks[1].started);
      assertEquals(0, GameCanvas.tasks[1].kind);
      assertEquals(4, GameCanvas.tasks[1].targetId);
      assertEquals(1, GameCanvas.activeTaskIndex);
      assertEquals(2, GameCanvas.scriptVars[10]);
      // talk 3 (v10 == 2): only the farewell
      assertEquals("D:村长/1.0", talk(emu));
   }

   /** Walks down through the village door (op 20) into the forest. */
   static void toForest(Emu emu, GameCanvas c) throws Exception {
      StartTest.walk(emu, Emu.DOWN, 360, false);
      // Waits until level 1 is running before checking the arrival position.
      StartTest.inWorld(c, 1);
      assertEquals(40, Actor.player.x);
      assertEquals(168, Actor.player.targetY);
   }

   @Test
   public void doorLeadsToTheForestWhoseIntroAndWolfDenRun() throws Exception {
      Emu emu = Emu.boot();
      GameCanvas c = StartTest.newGame(emu);
      toForest(emu, c);
      // op 9 mode 2: the chapter's text screen
      Emu.until("text screen", 5000, new Emu.Cond() {
         public boolean ok() {
            return GameCanvas.menuActive;
         }
      });
      // The first menu item holds the chapter title.
      assertEquals("第二章　林中小径", GameCanvas.menuItems[0]);
      assertEquals("op 21 plays the forest tune", 2, GameCanvas.currentSound);
      // 5 reveals and closes the text screen, then op 10 waits for 5 again
      for (int i = 0; i < 6 && GameCanvas.scriptPos <= 5; i++) {
         key(emu, Emu.KEY_NUM5);
      }
      assertTrue(GameCanvas.scriptPos > 5);
      // op 12 camera to the hermit and back, op 13 shake and flash, op 26/27 party and level, banner
      final int[] seen = new int[4];
      Emu.until("cut-scene ends", 15000, new Emu.Cond() {
         public boolean ok() throws Exception {
            seen[0] = Math.max(seen[0], GameCanvas.cameraLeft);
            seen[1] |= GameCanvas.shaking ? 1 : 0;
            seen[2] |= GameCanvas.flashing ? 1 : 0;
            seen[3] |= GameCanvas.bannerOpen && "阿青加入了队伍".equals(GameCanvas.bannerTitle) ? 1 : 0;
            return GameCanvas.scriptVars[11] == 1 && StartTest.IDLE.ok();
         }
      });
      // A largest camera left of at least 200, together with a final value under 40, shows the
      // camera went out and came back.
      assertTrue("camera went to the hermit: " + seen[0], seen[0] >= 200);
      assertTrue("camera back on the player", GameCanvas.cameraLeft < 40);
      assertEquals("shake", 1, seen[1]);
      assertEquals("flash", 1, seen[2]);
      assertEquals("banner", 1, seen[3]);
      assertTrue(GameCanvas.characters[1].inParty);
      // Membership of character 1 is checked with the string "1".
      assertTrue(GameCanvas.partyMembers.contains("1"));
      assertEquals(2, GameCanvas.characterLevels[1]);
      assertEquals(2, GameCanvas.characters[1].level);
      // After the level change, hp equals maxHp.
      assertEquals(GameCanvas.characters[1].maxHp, GameCanvas.characters[1].hp);
      // the wolf den: banner, then op 24 wakes and shows the wolf (which then stops at checkChecksum14)
      Actor wolf = GameCanvas.entities[9];
      assertTrue(wolf.hasFlag(8));
      StartTest.walk(emu, Emu.RIGHT, 390, true);
      StartTest.walk(emu, Emu.DOWN, 262, false);
      boolean banner = false;
      // Presses FIRE until the wolf has neither flag 8 nor flag 16, at most 20 times. Between
      // presses it notes whether the den's banner was ever open.
      for (int i = 0; i < 20 && (wolf.hasFlag(8) || wolf.hasFlag(16)); i++) {
         key(emu, Emu.FIRE);
         banner |= GameCanvas.bannerOpen && "林中传来一声狼嚎……".equals(GameCanvas.bannerTitle);
      }
      assertTrue(banner);
      assertFalse(wolf.hasFlag(8) || wolf.hasFlag(16) || wolf.hasFlag(128));
   }

   @Test
   public void doorsLeadBackAndTheHermitEndsTheGame() throws Exception {
      Emu emu = Emu.boot();
      final GameCanvas c = StartTest.newGame(emu);
      toForest(emu, c);
      Emu.until("text screen", 5000, new Emu.Cond() {
         public boolean ok() {
            return GameCanvas.menuActive;
         }
      });
      for (int i = 0; i < 6 && GameCanvas.scriptPos <= 5; i++) {
         key(emu, Emu.KEY_NUM5); // through the cut-scene
      }
      Emu.until("idle", 15000, StartTest.IDLE);
      // the forest's door back (op 20 to level 0 at 160,320)
      StartTest.walk(emu, Emu.LEFT, 20, true);
      StartTest.inWorld(c, 0);
      assertEquals(160, Actor.player.x);
      assertEquals(320, Actor.player.targetY);
      Emu.until("idle", 10000, StartTest.IDLE);
      // Entering the forest a second time checks that the door still works after the return.
      toForest(emu, c);
      Emu.until("idle", 10000, StartTest.IDLE);
      // the hermit: dialog, op 15, op 29 shows the ending (state 14); 5/FIRE returns to the main menu
      StartTest.walk(emu, Emu.RIGHT, 410, true);
      key(emu, Emu.FIRE);
      Emu.until("dialog", 5000, new Emu.Cond() {
         public boolean ok() {
            return GameCanvas.dialogActive && "隐士".equals(GameCanvas.dialogTitle);
         }
      });
      // Up to six presses to close the hermit's dialog.
      fireUntil(emu, "dialog closed", 6, new Emu.Cond() {
         public boolean ok() {
            return !GameCanvas.dialogActive;
         }
      });
      // the ending, with no more presses: one that lands once it is up would leave it for the main menu
      StartTest.await(c, 14, 5000);
      Thread.sleep(300);
      key(emu, Emu.FIRE);
      StartTest.await(c, 4, 5000);
   }

   static boolean saved() throws Exception {
      // Calls the canvas's hasSaveRecord through the emulator's reflective call with no arguments,
      // then unboxes the Boolean result.
      return ((Boolean) Emu.call(GameCanvas.class, "hasSaveRecord", new Object[0])).booleanValue();
   }

   /** Every field saveGame writes, as text, in its order. */
   static String saveFields() {
      StringBuffer b = new StringBuffer();
      b.append(GameCanvas.currentLevel).append(' ').append(Actor.player.x).append(',').append(Actor.player.targetY);
      b.append(" max ").append(BattleScreen.lastEnemyLevel).append(" party ").append(GameCanvas.partyMembers);
      b.append(" gold ").append(GameCanvas.gold);
      for (int i = 0; i < 3; i++) {
         Stats st = GameCanvas.characters[i];
         // For each character: level, party flag and hp/energy/exp, followed by equipment ids. The
         // values run together with few separators, which is enough for an equality check.
         b.append(" c").append(GameCanvas.characterLevels[i]).append(st.inParty).append(st.hp).append('/').append(st.energy)
               .append('/').append(st.expGained).append('[');
         for (int e = 0; e < st.equipment.count; e++) {
            // A null slot prints -1.
            b.append(st.equipment.items[e] == null ? -1 : st.equipment.items[e].id).append(',');
         }
         b.append(']');
      }
      b.append(" bag");
      for (int i = 0; i < GameCanvas.bag.count; i++) {
         // Each bag stack prints as id x count.
         b.append(' ').append(GameCanvas.bag.items[i].id).append('x').append(GameCanvas.bag.items[i].count);
      }
      for (int i = 0; i < GameCanvas.tasks.length; i++) {
         ItemData t = GameCanvas.tasks[i];
         b.append(" t").append(t.started).append(t.finished).append(t.kind).append('/').append(t.count).append('/')
               .append(t.targetId);
      }
      b.append(" task ").append(GameCanvas.activeTaskIndex).append(GameCanvas.taskInProgress).append(" flags ");
      // One character per catalog item: 1 when active, 0 when not.
      for (int i = 0; i < GameCanvas.itemCatalog.count; i++) {
         b.append(GameCanvas.itemCatalog.items[i].active ? '1' : '0');
      }
      for (int i = 0; i < GameCanvas.scriptVars.length; i++) {
         // Only non-zero script variables are listed, so a variable that is back to zero drops out
         // of the string.
         b.append(GameCanvas.scriptVars[i] != 0 ? " v" + i + "=" + GameCanvas.scriptVars[i] : "");
      }
      for (int i = 0; i < GameCanvas.levelTargets.length; i++) {
         int[] t = GameCanvas.levelTargets[i];
         // Null per-level arrays are skipped. Each entry prints as L<level>:<value>.
         for (int k = 0; t != null && k < t.length; k++) {
            b.append(" L").append(i).append(':').append(t[k]);
         }
      }
      return b.toString();
   }

   @Test
   public void savePointWritesTheStoreAndContinueRestoresEverySavedField() throws Exception {
      Emu emu = Emu.boot();
      final GameCanvas c = StartTest.newGame(emu);
      // a game in progress: every saved field away from its new-game value
      BattleScreen.lastEnemyLevel = 7;
      GameCanvas.gold = 4321;
      // Activates character 2, so the party differs from a new game.
      Emu.call(GameCanvas.class, "setCharacterActive", new Object[] {new Integer(2), Boolean.TRUE});
      GameCanvas.characterLevels[1] = 3;
      GameCanvas.characters[1].hp = 55;
      GameCanvas.characters[1].energy = 66;
      GameCanvas.characters[1].expGained = 77;
      // equipment.set takes the item and then the slot index.
      GameCanvas.characters[0].equipment.set(new Item(0), 0);
      GameCanvas.characters[0].equipment.set(new Item(8), 4);
      // slot 3 emptied as the 0 key empties it: the item back to the bag, null left in the slot
      GameCanvas.characters[0].equipment.set(new Item(7), 3);
      GameCanvas.bag.add(GameCanvas.characters[0].equipment.items[3]);
      GameCanvas.characters[0].equipment.items[3] = null;
      // Gives id 5 three times and id 2 once. After the third step i becomes 3, so the update
      // switches id to 2 for the last call.
      for (int id = 5, i = 0; i < 4; i++, id = i < 3 ? 5 : 2) {
         Emu.call(GameCanvas.class, "giveItem", new Object[] {new Integer(id), Boolean.FALSE});
      }
      // The arguments match task 1 with kind 0 and target 4, as the elder starts it.
      Emu.call(GameCanvas.class, "startTask", new Object[] {new Integer(1), new Integer(0), new Integer(4)});
      GameCanvas.tasks[1].count = 2;
      GameCanvas.tasks[0].finished = true;
      GameCanvas.itemCatalog.items[1].active = true;
      GameCanvas.scriptVars[10] = 2;
      // A negative value checks that signed variables survive the save.
      GameCanvas.scriptVars[399] = -5;
      GameCanvas.levelTargets[5] = new int[] {1, 2};
      GameCanvas.entities[7].setFlag(16, true); // a hidden NPC is kept per level
      // the save crystal: op 28 asks; the right soft key declines, 5/FIRE saves
      assertTrue(StartTest.walk(emu, Emu.DOWN, 240, false));
      assertTrue(StartTest.walk(emu, Emu.LEFT, 100, true));
      key(emu, Emu.FIRE);
      Emu.until("save prompt", 5000, new Emu.Cond() {
         public boolean ok() {
            return GameCanvas.saveDialogOpen;
         }
      });
      // More than 20 bright pixels shows the prompt text is drawn.
      assertTrue(light(emu) > 20); // "是否保存?"
      key(emu, Emu.SOFT2);
      Emu.until("declined", 5000, StartTest.IDLE);
      // Declining leaves no save record.
      assertFalse(saved());
      key(emu, Emu.FIRE); // re-arms the crystal (flag 32)
      fireUntil(emu, "save prompt", 3, new Emu.Cond() {
         public boolean ok() {
            return GameCanvas.saveDialogOpen;
         }
      });
      key(emu, Emu.FIRE);
      // Checked right after the confirming press, while the success banner is still open.
      assertTrue(GameCanvas.bannerOpen && "保存成功".equals(GameCanvas.bannerTitle));
      assertTrue(saved());
      Emu.until("idle", 5000, StartTest.IDLE);
      String expected = saveFields();
      // The expected string must include level 0's target entry 7, which the test clears before
      // Continue.
      assertTrue(expected, expected.indexOf(" L0:7") > 0);
      // back at the main menu with everything changed, then Continue
      c.enterState(4, 6, null);
      StartTest.await(c, 4, 5000);
      assertTrue("the menu plays its tune", StartTest.playing(0));
      assertFalse("and stopped the village's", StartTest.playing(1));
      // Saved fields are changed after saving, so the comparison proves that Continue loads them
      // back.
      GameCanvas.gold = 1;
      GameCanvas.scriptVars[10] = 0;
      GameCanvas.levelTargets[0] = null;
      GameCanvas.bag.clear();
      GameCanvas.characters[1].hp = 1;
      // Waits until mainMenuFrames is at least 11 before pressing, so the menu takes the keys.
      Emu.until("menu ready", 5000, new Emu.Cond() {
         public boolean ok() {
            return c.mainMenuFrames >= 11;
         }
      });
      key(emu, Emu.RIGHT);
      key(emu, Emu.FIRE);
      StartTest.inWorld(c, 0);
      Emu.until("idle", 10000, StartTest.IDLE);
      assertEquals(expected, saveFields());
      // After loading, the slot holds an item whose id is -1 rather than null. saveFields prints
      // -1 in both cases.
      assertEquals("the emptied slot comes back empty", -1, GameCanvas.characters[0].equipment.items[3].id);
      assertEquals("and its item in the bag", 1, StartTest.count(7));
      assertTrue(GameCanvas.entities[7].hasFlag(16));
   }

   /** Runs a script block through startScript/runScript as a kind-1 runner does, until it ends. */
   static void run(short[][] block) {
      // Replaces the script table with this one block at index 0, so startScript(0) selects it.
      GameCanvas.scripts = new short[][][] {block};
      GameCanvas.startScript(0);
      // Allows at most 10 runScript calls; the assertion then requires the block to have ended
      // within them.
      for (int i = 0; i < 10 && GameCanvas.scriptRunning; i++) {
         GameCanvas.runScript();
      }
      assertFalse(GameCanvas.scriptRunning);
   }

   @Test
   public void conditionsJumpToTheStoredTargetPlusOne() throws Exception {
      Emu.boot();
      short[][] block = {
            {1, 5, 4, 0, 7, 2},        // 0: if !(v5 == 7) go to entry 3
            {0, 6, 0, 0, 1, 0},        // 1: v6 = 1
            {2, 4},                    // 2: go to entry 5
            {0, 6, 0, 0, 2, 0},        // 3: v6 = 2
            {1, 5, 2, 1, 0, 7, 6},     // 4: if !(v5 > v7) go to entry 7
            {0, 6, 6, 0, 10, 0},       // 5: v6 += 10
            {7},                       // 6: end
            {0, 6, 2, 1, 0, 7},        // 7: v6 -= v7
            {7}, {7}};                 // the last entry never runs
      // Each jump stores its target minus one: entry 0 stores 2 and goes to 3, entry 2 stores 4
      // and goes to 5, and entry 4 stores 6 and goes to 7.
      short[] v = GameCanvas.scriptVars;
      v[5] = 7;
      v[7] = 3;
      // With v5 at 7: entry 1 sets v6 to 1, entry 2 jumps to 5, and v6 becomes 1 + 10 = 11.
      run(block);
      assertEquals("0 → 1 → 2 jumps to 5", 11, v[6]);
      // Every path sets v6 in entry 1 or 3 first, so a value left from the last run cannot leak.
      // With v5 at 0, v6 becomes 2, then 0 > 3 is false, and entry 7 gives 2 - 3 = -1. With v5 at
      // 4, 4 > 3 holds, giving 2 + 10 = 12.
      v[5] = 0;
      run(block);
      assertEquals("0 jumps to 3, 4 (v5 > v7 false) jumps to 7", -1, v[6]);
      v[5] = 4;
      run(block);
      assertEquals("0 jumps to 3, 4 falls through to 5", 12, v[6]);
   }

   @Test
   public void bagStacksGivenItemsAndRemovesOneAtATime() throws Exception {
      StartTest.canvas(Emu.boot());
      // Loads the goods table before giving, since gifts are looked up by id.
      Emu.call(GameCanvas.class, "loadGoods", new Object[0]);
      // Stacks 5×3, 2×1 and 10×1 are expected in that order.
      int[] ids = {5, 2, 5, 10, 5};
      for (int i = 0; i < ids.length; i++) {
         assertEquals(Boolean.TRUE, Emu.call(GameCanvas.class, "giveItem", new Object[] {new Integer(ids[i]), Boolean.FALSE}));
      }
      ItemList bag = GameCanvas.bag;
      assertEquals("one stack per id, in order of arrival", 3, bag.count);
      assertEquals(5, bag.items[0].id);
      assertEquals(3, bag.items[0].count);
      assertEquals("元宝", bag.items[0].name);
      // The stack is a separate object from the goods row, so counting it does not change the
      // table.
      assertNotSame("a stack is not the goods row", GameCanvas.goods[5], bag.items[0]);
      assertEquals(Boolean.TRUE, Emu.call(GameCanvas.class, "removeItem", new Object[] {new Integer(5)}));
      assertEquals(2, StartTest.count(5));
      assertEquals(Boolean.TRUE, Emu.call(GameCanvas.class, "removeItem", new Object[] {new Integer(2)}));
      // Removing the only id 2 drops count from 3 to 2, and id 10 moves from index 2 to 1.
      assertEquals("the last one removes the stack, later stacks move up", 2, bag.count);
      assertEquals(10, bag.items[1].id);
      // Once the stack is gone, removing id 2 again returns FALSE.
      assertEquals("op 17 waits while the item is missing", Boolean.FALSE,
            Emu.call(GameCanvas.class, "removeItem", new Object[] {new Integer(2)}));
   }
}
