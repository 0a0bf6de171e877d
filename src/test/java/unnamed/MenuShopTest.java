/*
 * Drives the in-world game menu (state 12 and its pages) and the shop with key presses on a
 * freshly booted emulator, then checks the canvas's static fields for the cursor, state, bag,
 * stats, gold and banner text. Each test first calls world() to start a new game, and most then
 * call talkToElder() to stock the bag with the sword, 元宝 and 金疮药. key() paces each press to the
 * canvas's frame loop, and state() waits for a state to finish loading. The last two tests call
 * equipItem, useItem and addGold directly instead of going through keys.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The game menu (state 12 and its pages) and the shop, driven by keys in the world on the shipped data. */
@RunWith(Emu.Runner.class)
public class MenuShopTest {
   /**
    * Both fields are replaced by world() at the start of each test; key() and state() read them,
    * so world() must run before either.
    */
   private Emu emu;
   private GameCanvas c;

   /**
    * Boots a new emulator and starts a new game with sound on, returning once level 0 is shown,
    * its opening script and banner are done, and it takes keys.
    */
   private void world() throws Exception {
      emu = Emu.boot();
      c = StartTest.newGame(emu);
   }

   /**
    * Once no state is loading (a key read then is dropped) and the last key is cleared, holds the key until a frame
    * has read it (or its handler cleared the keys) and the next frame has begun (a release clears the keys, also
    * under a handler still reading them), lets it go, and waits until two frames have begun since and any state
    * the handler entered has loaded.
    */
   private void key(int code) throws Exception {
      // Maps the key code to the action bit the canvas keeps in keyState, so the loops below can
      // tell when a frame has sampled this key.
      int mask = ((Integer) Emu.call(c, "getKeyAction", new Object[]{new Integer(code)})).intValue();
      // One 5-second deadline bounds all four waits together; when it runs out the method returns
      // without failing, and the assertions that follow catch the missed key.
      long end = System.currentTimeMillis() + 5000;
      while ((c.loadingActive || GameCanvas.keyStatePrev != 0) && System.currentTimeMillis() < end) {
         Thread.sleep(5);
      }
      emu.keyPressed(code);
      // Loops while the bit is set in keyState but not yet copied to keyStatePrev, meaning no
      // frame has read it; the loop also ends if a handler cleared keyState.
      while ((GameCanvas.keyState & mask) != 0 && (GameCanvas.keyStatePrev & mask) == 0 && System.currentTimeMillis() < end) {
         Thread.sleep(2);
      }
      Thread.sleep(10);
      while (GameCanvas.framesSinceTap < 1 && System.currentTimeMillis() < end) {
         Thread.sleep(2);
      }
      // Released only after a new frame has begun, so the press is seen for at least one whole
      // frame.
      emu.keyReleased(code);
      Thread.sleep(10);
      // Two frames must begin after the release, and any state the handler entered must finish
      // loading, before the next key or assertion runs.
      while ((GameCanvas.framesSinceTap < 2 || c.loadingActive) && System.currentTimeMillis() < end) {
         Thread.sleep(5);
      }
   }

   /** Walks to the elder and talks twice: 元宝 x3 and 金疮药 in the bag, 青锋剑 given for the 信物, task 1 active. */
   private void talkToElder() throws Exception {
      // Moves the player up until its ground y reaches 126 or it stops moving.
      StartTest.walk(emu, Emu.UP, 126, false);
      // Presses FIRE, at most 30 times, until item 0, the sword, is in the bag.
      for (int i = 0; i < 30 && GameCanvas.bag.findById(0) == null; i++) {
         key(Emu.FIRE);
      }
      // Up to 20 more presses close the remaining script, dialog and banner, so later keys go to
      // the world.
      for (int i = 0; i < 20 && (GameCanvas.scriptRunning || GameCanvas.dialogActive || GameCanvas.bannerOpen); i++) {
         key(Emu.FIRE);
      }
      assertNotNull(GameCanvas.bag.findById(0));
      assertEquals(3, GameCanvas.bag.findById(5).count);
   }

   private void state(int s) throws Exception {
      StartTest.await(c, s, 3000);
   }

   @Test
   public void pagesTurnAndRightSoftKeyClosesWithTheLevelsMusic() throws Exception {
      world();
      key(Emu.SOFT1);
      state(12);
      assertTrue(GameCanvas.gameMenuOpen);
      // LEFT from the first page wraps to page 5; two RIGHTs then go 5 to 0 to 1.
      key(Emu.LEFT);
      assertEquals(5, GameCanvas.listCursor);
      key(Emu.RIGHT);
      key(Emu.RIGHT);
      assertEquals(1, GameCanvas.listCursor);
      emu.paint();
      assertEquals(1, GameCanvas.currentSound); // level 0's village tune
      // The tune is stopped so that the final assertion shows closing the menu started player 1
      // again, not merely left it playing.
      GameCanvas.players[1].stop();
      key(Emu.SOFT2);
      state(10);
      assertFalse(GameCanvas.gameMenuOpen);
      assertEquals(Player.STARTED, GameCanvas.players[1].getState());
   }

   @Test
   public void statusOpensEquipmentWhereConfirmEquipsAndZeroUnequips() throws Exception {
      world();
      talkToElder();
      Stats lin = GameCanvas.characters[0];
      int attack = lin.attack;
      key(Emu.SOFT1);
      state(12);
      // FIRE on page 0 opens the status screen, state 16; a second FIRE opens the picker, state
      // 18.
      key(Emu.FIRE);
      state(16);
      key(Emu.FIRE); // slot 0 takes type 0, the sword
      state(18);
      assertEquals(1, GameCanvas.itemPager.count);
      assertEquals("青锋剑", GameCanvas.itemPager.current().name);
      emu.paint();
      // Confirming equips the sword: the attack goes up by 20 and the sword leaves the bag.
      key(Emu.FIRE);
      state(16);
      assertEquals(0, lin.equipment.items[0].id);
      assertEquals(attack + 20, lin.attack);
      assertNull(GameCanvas.bag.findById(0));
      emu.paint();
      key(Emu.FIRE);
      state(18);
      // KEY_NUM0 in the picker empties slot 0, returning the sword to the bag and the attack to
      // its earlier value.
      key(Emu.KEY_NUM0);
      state(16);
      assertNull(lin.equipment.items[0]);
      assertEquals(attack, lin.attack);
      assertEquals(1, StartTest.count(0));
   }

   @Test
   public void itemsPageUsesAHealOnAMemberAndRefusesOtherKinds() throws Exception {
      world();
      talkToElder();
      Stats lin = GameCanvas.characters[0];
      // HP is lowered to 100 so the heal's result, 300, can be checked.
      lin.hp = 100;
      key(Emu.SOFT1);
      key(Emu.RIGHT);
      assertEquals(2, GameCanvas.itemPager.count); // 金疮药 and 青锋剑 (元宝 is not listed)
      key(Emu.DOWN);
      assertEquals("青锋剑", GameCanvas.itemPager.current().name);
      // The sword cannot be used from this page, so a 无法使用 banner shows and nothing is spent.
      key(Emu.FIRE);
      assertEquals("无法使用", GameCanvas.bannerTitle);
      key(Emu.FIRE); // closes the banner
      // Back up to 金疮药; FIRE opens the member picker, state 22, and the next FIRE uses it on the
      // first member, using up the single potion.
      key(Emu.UP);
      key(Emu.FIRE);
      state(22);
      emu.paint();
      key(Emu.FIRE);
      assertEquals(300, lin.hp);
      assertEquals(0, StartTest.count(2));
      assertEquals("使用金疮药", GameCanvas.bannerTitle);
      key(Emu.FIRE);
      state(12);
   }

   @Test
   public void skillsPageHealsTheChosenMemberAndCostsEnergy() throws Exception {
      world();
      Stats lin = GameCanvas.characters[0];
      lin.initStats(0, 2); // level 2, where 回春术 is learned
      // HP and energy are fixed so the exact heal and cost can be checked below.
      lin.hp = 100;
      lin.energy = 100;
      key(Emu.SOFT1);
      key(Emu.RIGHT);
      key(Emu.RIGHT);
      // Two RIGHTs reach page 2, the skills page; FIRE opens the skill list, state 19.
      key(Emu.FIRE);
      state(19);
      assertEquals(2, GameCanvas.usableSkillIds.length);
      key(Emu.FIRE); // 剑气 is a battle skill
      assertEquals("无法使用", GameCanvas.bannerTitle);
      key(Emu.FIRE);
      // DOWN selects the second skill; FIRE opens the member picker, state 23.
      key(Emu.DOWN);
      key(Emu.FIRE);
      state(23);
      emu.paint();
      key(Emu.FIRE);
      // The test expects 152 HP from the 100 set above, and an energy cost of 5.
      assertEquals(100 + 30 + 2 * 11, lin.hp);
      assertEquals(95, lin.energy);
      key(Emu.FIRE);
      state(19);
   }

   @Test
   public void tasksPageShowsTheActiveTaskAndNothingWithoutOne() throws Exception {
      world();
      talkToElder();
      key(Emu.SOFT1);
      // Three RIGHTs from page 0 reach page 3, the tasks page.
      for (int i = 0; i < 3; i++) {
         key(Emu.RIGHT);
      }
      // The wrapped lines are joined so the check does not depend on where the text breaks.
      String text = "";
      for (int i = 0; i < GameCanvas.taskLines.length; i++) {
         text += GameCanvas.taskLines[i];
      }
      assertEquals("村长让你去林中小径拜访隐士。", text);
      emu.paint();
      key(Emu.SOFT2);
      state(10);
      GameCanvas.activeTaskIndex = -1; // as finishTask leaves it
      key(Emu.SOFT1);
      state(12);
      // With no active task, taskLines is null after the menu opens.
      assertNull(GameCanvas.taskLines);
   }

   @Test
   public void systemPageReturnsOpensSoundAndHelpAndQuitsToTheMainMenu() throws Exception {
      world();
      key(Emu.SOFT1);
      // LEFT wraps to page 5, the system page, whose first entry returns to the world.
      key(Emu.LEFT);
      key(Emu.FIRE); // return
      state(10);
      key(Emu.SOFT1);
      key(Emu.LEFT);
      // The second entry opens the sound screen, state 35; SOFT2 comes back to the menu.
      key(Emu.DOWN);
      key(Emu.FIRE);
      state(35);
      key(Emu.SOFT2);
      state(12);
      // The cursor kept its entry, so one DOWN reaches the third entry, help (state 6), and, after
      // coming back, the fourth, quit.
      key(Emu.DOWN);
      key(Emu.FIRE);
      state(6);
      key(Emu.SOFT2);
      state(12);
      key(Emu.DOWN);
      key(Emu.FIRE); // quit
      // Quitting reaches the main menu, state 4, and clears the player actor.
      StartTest.await(c, 4, 5000);
      assertFalse(GameCanvas.gameMenuOpen);
      assertNull(Actor.player);
   }

   @Test
   public void shopkeeperBuysAndSellsForGold() throws Exception {
      world();
      talkToElder();
      // Walks left to x 80, then up toward the shopkeeper.
      StartTest.walk(emu, Emu.LEFT, 80, true);
      StartTest.walk(emu, Emu.UP, 130, false);
      // Presses FIRE, at most 10 times, until the shop state 28 is queued.
      for (int i = 0; i < 10 && ((Integer) Emu.get(c, "nextState")).intValue() != 28; i++) {
         key(Emu.FIRE); // the shopkeeper's dialog, then op 18
      }
      state(28);
      assertEquals(1, GameCanvas.shopKind);
      // DOWN picks sell; its list starts with 元宝.
      key(Emu.DOWN); // sell
      key(Emu.FIRE);
      state(32);
      assertEquals("元宝", GameCanvas.itemPager.current().name);
      key(Emu.FIRE);
      state(33);
      // Three UPs raise the quantity from 1, but it stops at the three held.
      for (int i = 0; i < 3; i++) {
         key(Emu.UP);
      }
      assertEquals(3, GameCanvas.tradeQuantity); // no more than held
      assertEquals(3276, GameCanvas.tradeUnitPrice); // a tenth of 32767
      emu.paint();
      key(Emu.FIRE);
      state(32);
      // 3 × 3276 = 9828 gold, and no 元宝 is left.
      assertEquals(3 * 3276, GameCanvas.gold);
      assertEquals(0, StartTest.count(5));
      key(Emu.SOFT2);
      state(28);
      // FIRE on the first entry picks buy; its list starts with 金疮药.
      key(Emu.FIRE); // buy
      state(32);
      assertEquals("金疮药", GameCanvas.itemPager.current().name);
      key(Emu.FIRE);
      state(33);
      // One UP raises the quantity to 2: 2 × 50 = 100 gold is taken, and the one potion held
      // becomes three.
      key(Emu.UP);
      key(Emu.FIRE);
      state(32);
      assertEquals(3 * 3276 - 2 * 50, GameCanvas.gold);
      assertEquals(3, StartTest.count(2));
      key(Emu.FIRE); // closes the banner
      key(Emu.SOFT2);
      state(28);
      key(Emu.SOFT2);
      state(10);
      // op 18 saw the shop closed and the shopkeeper's script went on to its end
      Emu.until("script ended", 3000, new Emu.Cond() {
         public boolean ok() {
            return !GameCanvas.scriptRunning;
         }
      });
   }

   @Test
   public void refiningPageOpensTheMedicineShopThatRefusesWithoutGoldAndAt99Held() throws Exception {
      world();
      key(Emu.SOFT1);
      // Four RIGHTs reach page 4, refining; FIRE opens the shop straight from the menu.
      for (int i = 0; i < 4; i++) {
         key(Emu.RIGHT);
      }
      key(Emu.FIRE);
      state(28);
      key(Emu.FIRE);
      state(32);
      assertEquals(4, GameCanvas.itemPager.count); // 金疮药, 回神丹, 还魂丹, 百草丹 (types 6/7, levels 1..20)
      key(Emu.FIRE);
      state(33);
      // With no gold, buying one potion is refused with 金钱不足.
      key(Emu.FIRE);
      assertEquals("金钱不足", GameCanvas.bannerTitle);
      assertEquals(0, StartTest.count(2));
      key(Emu.FIRE);
      // Gold is set and 98 potions added, so only one more fits under 99.
      GameCanvas.gold = 10000;
      for (int i = 0; i < 98; i++) {
         GameCanvas.bag.addById(2);
      }
      key(Emu.UP);
      assertEquals(1, GameCanvas.tradeQuantity); // 98 held: one more at most
      key(Emu.FIRE);
      assertEquals(99, StartTest.count(2));
      // These presses close the purchase banner and return to the quantity screen.
      key(Emu.FIRE);
      key(Emu.FIRE);
      state(33);
      key(Emu.FIRE);
      // At 99 held the purchase is refused; only the one earlier purchase of 50 was paid.
      assertEquals("已经持有最大数量", GameCanvas.bannerTitle);
      assertEquals(99, StartTest.count(2));
      assertEquals(10000 - 50, GameCanvas.gold);
      key(Emu.FIRE); // closes the banner
      key(Emu.SOFT2);
      state(32);
      key(Emu.SOFT2);
      state(28);
      key(Emu.SOFT2);
      state(10); // the world, not the menu
      assertFalse(GameCanvas.gameMenuOpen);
   }

   @Test
   public void equipSwapReturnsTheOldItemAndNeedsTheItemsLevel() throws Exception {
      world();
      Stats lin = GameCanvas.characters[0];
      int attack = lin.attack;
      GameCanvas.bag.addById(0);
      GameCanvas.bag.addById(1);
      GameCanvas.bag.addById(5);
      // The sword is equipped first so that equipping item 1 into the same slot is a swap.
      Emu.call(GameCanvas.class, "equipItem", new Object[]{GameCanvas.bag.findById(0), new Integer(0)});
      assertEquals(Boolean.TRUE, Emu.call(GameCanvas.class, "equipItem", new Object[]{GameCanvas.bag.findById(1), new Integer(0)}));
      // Item 1 gives 15 over the bare attack, and the swapped-out sword goes back to the bag.
      assertEquals(attack + 15, lin.attack);
      assertEquals(1, lin.equipment.items[0].id);
      assertEquals(1, StartTest.count(0));
      assertEquals(0, StartTest.count(1));
      // 元宝 needs level 99
      assertEquals(Boolean.FALSE, Emu.call(GameCanvas.class, "equipItem", new Object[]{GameCanvas.bag.findById(5), new Integer(0)}));
      assertEquals("需要等级99", GameCanvas.bannerTitle);
      assertEquals(1, lin.equipment.items[0].id);
   }

   @Test
   public void goldIsClampedAndAMemberAtZeroHpTakesOnlyARevive() throws Exception {
      world();
      // 99999990 + 20 would pass 99999999, so gold stops there; taking more than is held stops at
      // 0.
      GameCanvas.addGold(99999990);
      GameCanvas.addGold(20);
      assertEquals(99999999, GameCanvas.gold);
      GameCanvas.addGold(-100000000);
      assertEquals(0, GameCanvas.gold);

      Stats lin = GameCanvas.characters[0];
      // At 0 HP the heal item 2 is refused and stays in the bag, while item 4 revives to 300 HP
      // and is used up.
      lin.hp = 0;
      GameCanvas.bag.addById(2);
      GameCanvas.bag.addById(4);
      assertEquals(Boolean.FALSE, Emu.call(GameCanvas.class, "useItem", new Object[]{GameCanvas.bag.findById(2), new Integer(0)}));
      assertEquals(0, lin.hp);
      assertEquals(1, StartTest.count(2));
      assertEquals(Boolean.TRUE, Emu.call(GameCanvas.class, "useItem", new Object[]{GameCanvas.bag.findById(4), new Integer(0)}));
      assertEquals(300, lin.hp);
      assertEquals(0, StartTest.count(4));
      // a revive is refused for a member still standing
      GameCanvas.bag.addById(4);
      assertEquals(Boolean.FALSE, Emu.call(GameCanvas.class, "useItem", new Object[]{GameCanvas.bag.findById(4), new Integer(0)}));
      assertEquals(1, StartTest.count(4));
   }
}
