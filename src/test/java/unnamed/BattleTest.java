package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Issue 7: the battle (state 29), the wandering monster (kind 43) and the cut-scene timeline (kind 0), on the shipped
 * data. In play checkChecksum7/13 (BattleScreen) and checkChecksum14 (Actor) stop these jobs; each test starts behind
 * the check: it calls the private method that the checked code calls, or sets up what the checked code leaves.
 */
@RunWith(Emu.Runner.class)
public class BattleTest {
   /** Calls a method of any access by name and argument count (target is the Class for a static one). */
   static Object call(Object target, String name, Object[] args) throws Exception {
      Class k = target instanceof Class ? (Class) target : target.getClass();
      Method[] ms = k.getDeclaredMethods();
      for (int i = 0; i < ms.length; i++) {
         if (ms[i].getName().equals(name) && ms[i].getParameterTypes().length == args.length) {
            ms[i].setAccessible(true);
            try {
               return ms[i].invoke(target instanceof Class ? null : target, args);
            } catch (java.lang.reflect.InvocationTargetException e) {
               throw (Exception) e.getCause();
            }
         }
      }
      throw new NoSuchMethodException(name);
   }

   static Object call(Object target, String name) throws Exception {
      return call(target, name, new Object[0]);
   }

   static Integer i(int v) {
      return new Integer(v);
   }

   interface Cond {
      boolean ok() throws Exception;
   }

   static void until(String what, Cond c, long ms) throws Exception {
      long end = System.currentTimeMillis() + ms;
      while (!c.ok()) {
         assertTrue(what, System.currentTimeMillis() < end);
         Thread.sleep(20);
      }
   }

   /** New game from the main menu, level 0 loaded and its auto script done. */
   static GameCanvas world(Emu emu) throws Exception {
      final GameCanvas c = StartTest.canvas(emu);
      leave(emu, c, 2, Emu.SOFT1);                       // sound on
      leave(emu, c, 3, Emu.FIRE);                        // splash
      StartTest.await(c, 4, 10000);
      until("main menu ready", new Cond() { public boolean ok() { return c.cursorX >= 11; } }, 10000);
      leave(emu, c, 4, Emu.FIRE);                        // new game
      settle(c, 0);
      return c;
   }

   /** Once state is shown, presses key until the game leaves it. */
   static void leave(Emu emu, GameCanvas c, int state, int key) throws Exception {
      StartTest.await(c, state, 20000);
      for (int n = 0; c.lastState == state && !c.isInDialog; n++) {
         assertTrue("leaving state " + state, n < 20);
         emu.press(key, 150);
         Thread.sleep(250);
      }
   }

   /** Waits until level n is loaded and no script has run for a second (a new game loads level 0 twice: op 25). */
   static void settle(GameCanvas c, int level) throws Exception {
      long end = System.currentTimeMillis() + 60000, calm = 0;
      while (calm < 1000) {
         assertTrue("level " + level + " settled", System.currentTimeMillis() < end);
         Thread.sleep(50);
         boolean still = c.lastState == 10 && !c.isInDialog && GameCanvas.currentLevel == level
               && Actor.player != null && !GameCanvas.busy;
         calm = still ? calm + 50 : 0;
      }
   }

   /** The player stands in the battle zone of level 0 and presses 5: op 22 (bg 0, fixed, group 3) starts state 29. */
   static BattleScreen battle(Emu emu, GameCanvas c) throws Exception {
      emu.press(Emu.RIGHT, 120);                         // a step first, as a player walks there
      Thread.sleep(200);
      Actor.player.x = 264;
      Actor.player.targetY = Actor.player.y = 300;
      Thread.sleep(200);
      for (int n = 0; n < 5 && c.lastState == 10 && !c.isInDialog; n++) {
         emu.press(Emu.KEY_NUM5, 150);
         Thread.sleep(300);
      }
      StartTest.await(c, 29, 40000);
      BattleScreen b = GameCanvas.gameState;
      assertArrayEquals(new int[]{0}, b.partyIds);
      assertArrayEquals(new int[]{3}, b.enemyIds);
      Actor hero = b.battlers[0], enemy = b.battlers[1];
      assertEquals(53, hero.kind);
      assertEquals(GameCanvas.characters[0].hp, hero.stats.hp);
      assertEquals(56, enemy.kind);
      assertEquals(3, enemy.stats.classId);
      assertEquals(1, enemy.stats.level);
      assertEquals(enemy.stats.maxHp, enemy.stats.hp);
      assertEquals(0, b.phase);
      return b;
   }

   /**
    * The round from behind nextCommand's check (startRound), played as render plays it around its checked
    * updatePartyUnit: battler updates, updateState, then updateEnemyUnit, until cond holds. The battle is taken
    * out of the loop's hands first (render draws gameState only when set), so each action runs once, as it
    * would when updatePartyUnit ends the pose.
    */
   static void round(BattleScreen b, boolean start, Cond cond) throws Exception {
      GameCanvas.gameState = null;
      Thread.sleep(100);
      if (start) {
         call(b, "startRound");
      }
      long end = System.currentTimeMillis() + 5000;
      while (!cond.ok()) {
         assertTrue("round", System.currentTimeMillis() < end);
         for (int n = 0; n < b.battlers.length; n++) {
            b.battlers[n].update();
         }
         call(b, "updateState");
         for (int n = 0; n < b.enemyCount; n++) {
            call(b, "updateEnemyUnit", new Object[]{i(n)});
         }
         Thread.sleep(20);
      }
   }

   @Test
   public void attackHitsTheChosenEnemyInTheRound() throws Exception {
      Emu emu = Emu.boot();
      GameCanvas c = world(emu);
      final BattleScreen b = battle(emu, c);
      final Actor hero = b.battlers[0], enemy = b.battlers[1];
      call(b, "startAttack", new Object[]{Boolean.TRUE}); // runMenuAction(0) behind its check
      assertEquals(4, b.phase);
      assertEquals(4, enemy.getState());
      emu.press(Emu.DOWN, 120);                          // one enemy: the choice stays on it
      emu.press(Emu.FIRE, 120);                          // setAction, then nextCommand stops at its check
      until("attack on enemy 1 set", new Cond() { public boolean ok() { return b.actionTypes[0] == 0 && b.targets[0] == 1; } }, 3000);
      round(b, true, new Cond() { public boolean ok() { return enemy.stats.equippedWeapon >= 0; } });
      assertEquals(3, enemy.getState());
      int dealt = enemy.stats.equippedWeapon;
      boolean fits = dealt == 0;
      for (int r = 9; r < 11; r++) {
         int power = (hero.stats.attack - hero.stats.defense / 3) * r / 10;
         int base = power + enemy.stats.attack - enemy.stats.defense / 3;
         fits |= dealt == base || dealt == base + 1 || dealt == 2 * base || dealt == 2 * base + 2;
      }
      assertTrue("melee damage " + dealt, fits);
      // The enemy's turn, as advanceActor starts it once the number has shown: it hits the party member.
      b.actorIndex = 1;
      b.awaitingActor = true;
      round(b, false, new Cond() { public boolean ok() { return hero.stats.equippedWeapon >= 0; } });
      assertEquals(0, b.targets[1]);
   }

   @Test
   public void damageAndHealFormulasAndEnemyTurns() throws Exception {
      Emu emu = Emu.boot();
      GameCanvas c = world(emu);
      BattleScreen b = battle(emu, c);
      Stats hero = b.battlers[0].stats, enemy = b.battlers[1].stats;
      hero.critical = 0;
      enemy.critical = 0;
      enemy.evade = -1;
      hero.evade = -1;
      for (int n = 0; n < 20; n++) {
         // party: power + defender attack - defender defense / 3 + 0 or 1
         int d = ((Integer) call(b, "calcDamage", new Object[]{hero, enemy, i(100)})).intValue();
         int base = 100 + enemy.attack - enemy.defense / 3;
         assertTrue("party damage " + d, d == base || d == base + 1);
         // enemy: power - defense / 5 + 1..9, or 1..29 when that is not positive
         d = ((Integer) call(b, "calcDamage", new Object[]{enemy, hero, i(100)})).intValue();
         base = 100 - hero.defense * 40 / 200;
         assertTrue("enemy damage " + d, base + 1 > 0 ? d >= 1 && d <= 29 || d >= base + 1 && d <= base + 9 : d >= 1 && d <= 29);
         // heal/skill: (target attack + power - target defense / 4) * 1.0..1.1; -1 marks a support skill
         int h = ((Integer) call(BattleScreen.class, "calcHeal", new Object[]{hero, enemy, i(30)})).intValue();
         int hb = enemy.attack + 30 - enemy.defense / 4;
         assertTrue("heal " + h, h == hb * 10 / 10 || h == hb * 11 / 10);
         assertEquals(i(-1), call(BattleScreen.class, "calcHeal", new Object[]{hero, enemy, i(-1)}));
      }
      enemy.evade = 100;
      assertEquals(i(0), call(b, "calcDamage", new Object[]{hero, enemy, i(100)}));

      // An enemy that used its skill once goes back to plain attacks (about 97% of its turns).
      b.actorIndex = 1;
      b.actionIds[1] = 3;
      for (int n = 0; n < 10 && b.actionIds[1] != 0; n++) {
         call(b, "playerTurn");
      }
      assertEquals(0, b.actionIds[1]);
      assertEquals(0, b.targets[1]);
   }

   @Test
   public void skillsTargetOneUnitUnlessSlotASaysAll() throws Exception {
      Emu emu = Emu.boot();
      GameCanvas c = world(emu);
      final BattleScreen b = battle(emu, c);
      final Actor hero = b.battlers[0], enemy = b.battlers[1];
      call(b, "openSkillMenu");                          // runMenuAction(1) behind its check
      b.command = 1;
      assertEquals(6, b.phase);
      emu.press(Emu.FIRE, 120);                          // 剑气: one enemy
      until("target phase", new Cond() { public boolean ok() { return b.phase == 4; } }, 3000);
      assertTrue(b.singleTarget);
      emu.press(Emu.FIRE, 120);
      until("skill 1 set", new Cond() { public boolean ok() { return b.actionTypes[0] == 1 && b.actionIds[0] == 1; } }, 3000);
      final int mp = hero.stats.energy;
      round(b, true, new Cond() { public boolean ok() { return enemy.stats.equippedWeapon >= 0; } });
      assertEquals(mp - 5, hero.stats.energy);
      assertNotNull(b.attackEffect);
      assertEquals(58, b.attackEffect.kind);

      // The enemy's 飞刀 (row 3, slotA 0) hits the party member it chose, not the enemies.
      b.attackEffect = null;
      enemy.stats.equippedWeapon = -1;
      hero.stats.equippedWeapon = -1;
      b.targets[1] = 0;
      b.actionIds[1] = 3;
      b.actorIndex = 1;
      b.awaitingActor = false;
      enemy.setState(1, true);                           // what playerTurn's skill branch leaves
      round(b, false, new Cond() { public boolean ok() { return b.attackEffect != null; } });
      assertTrue(hero.stats.equippedWeapon >= 0);
      assertEquals(-1, enemy.stats.equippedWeapon);
   }

   @Test
   public void itemIsSpentAndHealsTheChosenAlly() throws Exception {
      Emu emu = Emu.boot();
      GameCanvas c = world(emu);
      GameCanvas.bag.addById(9);                         // 草药, type 6, +50
      final BattleScreen b = battle(emu, c);
      final Actor hero = b.battlers[0];
      call(b, "openItemMenu");                           // runMenuAction(2) behind its check
      b.command = 2;
      assertEquals(7, b.phase);
      assertEquals("草药", GameCanvas.itemPager.current().name);
      emu.press(Emu.FIRE, 120);
      until("ally phase", new Cond() { public boolean ok() { return b.phase == 5; } }, 3000);
      emu.press(Emu.FIRE, 120);
      until("item command", new Cond() { public boolean ok() { return b.actionTypes[0] == 2; } }, 3000);
      assertNull(GameCanvas.bag.findById(9));
      round(b, true, new Cond() { public boolean ok() { return hero.stats.armorBonus == 50; } });
   }

   @Test
   public void refillAndAllInChargeGoldOnlyWhenThereIsEnough() throws Exception {
      Emu emu = Emu.boot();
      GameCanvas c = world(emu);
      final BattleScreen b = battle(emu, c);
      final Actor hero = b.battlers[0], enemy = b.battlers[1];
      hero.stats.hp = 100;
      GameCanvas.gold = 1999;
      call(b, "openReviveMenu");                         // runMenuAction(4) behind its check
      b.command = 4;
      emu.press(Emu.FIRE, 120);
      until("refused", new Cond() { public boolean ok() { return "金钱不足".equals(b.message); } }, 3000);
      assertEquals(100, hero.stats.hp);
      GameCanvas.gold = 2500;
      emu.press(Emu.FIRE, 120);
      until("refilled", new Cond() { public boolean ok() { return GameCanvas.gold == 500; } }, 3000);
      assertEquals(hero.stats.maxHp, hero.stats.hp);
      assertEquals(9, b.phase);
      emu.press(Emu.SOFT2, 120);
      until("back", new Cond() { public boolean ok() { return b.phase == 0; } }, 3000);

      // 乾坤一掷: what openRansomMenu leaves behind its check (5000 + the living enemies' maxHp)
      b.command = 5;
      b.surrenderCost = 5000 + enemy.stats.maxHp;
      b.lines = new String[0];
      b.phase = 11;
      b.message = null;
      emu.press(Emu.FIRE, 120);
      until("refused", new Cond() { public boolean ok() { return "金钱不足".equals(b.message); } }, 3000);
      GameCanvas.gold = b.surrenderCost + 7;
      emu.press(Emu.FIRE, 120);
      until("all enemies", new Cond() { public boolean ok() { return b.phase == 4; } }, 3000);
      assertFalse(b.singleTarget);
      emu.press(Emu.FIRE, 120);
      until("command " + b.phase + " " + b.command, new Cond() { public boolean ok() { return b.actionTypes[0] == 5; } }, 3000);
      round(b, true, new Cond() { public boolean ok() { return b.spellEffect != null; } });
      assertEquals(7, GameCanvas.gold);
      assertEquals(2000, enemy.stats.equippedWeapon);
      assertEquals(100, b.spellEffect.kind);
   }

   /** What settleRewards(0) leaves once calcExpGain has passed its check: result page 0 shown. */
   static void victory(BattleScreen b, int exp) {
      b.battlers[1].stats.hp = 0;
      b.battlers[0].stats.addExperience(exp);
      b.expGains = new int[]{exp};
      b.battleResult = 2;
      b.resultPage = 0;
      b.showingResult = true;
      b.phase = 8;
   }

   @Test
   public void victoryPaysDropsAndGoldOnceAndReturnsToTheMap() throws Exception {
      Emu emu = Emu.boot();
      final GameCanvas c = world(emu);
      final BattleScreen b = battle(emu, c);
      GameCanvas.gold = 0;
      victory(b, 201);
      emu.press(Emu.FIRE, 120);
      until("page 1 pays (100 + 10 * level 1) * 3", new Cond() { public boolean ok() { return GameCanvas.gold == 330; } }, 3000);
      Item drop = b.itemRewards[0];
      int held = drop == null ? 0 : GameCanvas.bag.findById(drop.id).count;
      emu.press(Emu.FIRE, 120);                          // no level-up: back to the map
      StartTest.await(c, 10, 40000);
      assertEquals(330, GameCanvas.gold);
      if (drop != null) {
         assertEquals(held, GameCanvas.bag.findById(drop.id).count);
      }
      assertNull(GameCanvas.gameState);
      assertEquals(201, GameCanvas.characters[0].expGained);
      assertEquals(264, Actor.player.x);                 // the map as it was
      assertEquals(300, Actor.player.targetY);
   }

   @Test
   public void levelUpAtExpNeededShowsLevelAndLearnedSkill() throws Exception {
      Emu emu = Emu.boot();
      final GameCanvas c = world(emu);
      final BattleScreen b = battle(emu, c);
      Stats hero = b.battlers[0].stats;
      hero.addExperience(hero.expNeeded - 1);
      assertFalse(hero.levelUpPending);
      victory(b, 1);
      assertTrue(hero.levelUpPending);
      assertEquals(2, GameCanvas.layerValues[0]);
      emu.press(Emu.FIRE, 120);
      until("page 1", new Cond() { public boolean ok() { return b.resultPage == 1; } }, 3000);
      emu.press(Emu.FIRE, 120);
      until("page 2", new Cond() { public boolean ok() { return b.resultPage == 2; } }, 3000);
      assertEquals(2, hero.level);
      assertEquals(hero.maxHp, hero.hp);
      emu.press(Emu.FIRE, 120);                          // 回春术 is learned at level 2
      until("page 3", new Cond() { public boolean ok() { return b.resultPage == 3; } }, 3000);
      emu.press(Emu.FIRE, 120);
      StartTest.await(c, 10, 40000);
      assertEquals(2, GameCanvas.characters[0].level);
      assertEquals(2, GameCanvas.getUsableSkillIds(GameCanvas.characters[0], 0).length);
   }

   @Test
   public void defeatShowsGameOverThenTheMainMenu() throws Exception {
      Emu emu = Emu.boot();
      GameCanvas c = world(emu);
      BattleScreen b = battle(emu, c);
      b.battlers[0].stats.hp = 0;
      call(b, "startResultPhase");                       // what render does when no member lives
      assertEquals(4, b.resultPage);
      emu.press(Emu.FIRE, 120);
      StartTest.await(c, 13, 40000);
      emu.press(Emu.FIRE, 120);
      StartTest.await(c, 4, 40000);
   }

   /** Through the door of level 0 into level 1; its auto script (text screen, waits) runs to the end. */
   static void forest(Emu emu, final GameCanvas c) throws Exception {
      Actor.player.x = 160;
      Actor.player.targetY = Actor.player.y = 352;
      until("level 1", new Cond() { public boolean ok() { return GameCanvas.currentLevel == 1 && c.lastState == 10 && !c.isInDialog; } }, 40000);
      long end = System.currentTimeMillis() + 40000;
      while (!GameCanvas.characters[1].stunned) {        // until 阿青 has joined
         assertTrue("auto script", System.currentTimeMillis() < end);
         emu.press(Emu.KEY_NUM5, 120);                   // text screen, then [10,7] waits for 5
         Thread.sleep(300);
      }
      settle(c, 1);
   }

   @Test
   public void wanderingMonsterEngagesARandomBattleAndStaysAwayAfterIt() throws Exception {
      Emu emu = Emu.boot();
      final GameCanvas c = world(emu);
      forest(emu, c);
      final Actor wolf = GameCanvas.getObject(9);
      assertEquals(43, wolf.kind);
      int wx = wolf.x;
      // Left asleep: awake, its update stops at isFrozen (checkChecksum14) in attackOrChase, and the
      // world's update loop with it. The test calls what attackOrChase calls behind the check.
      Actor.player.x = wolf.x + 10;
      Actor.player.targetY = Actor.player.y = wolf.y;
      call(GameCanvas.class, "startTask", new Object[]{i(1), i(0), i(4)});  // the elder's [14,1,0,4]: kill 野狼
      call(wolf, "chasePlayer");                         // within 90: it turns towards the player
      assertEquals(7, wolf.getState());
      call(wolf, "engage");                              // within 20 with autoBattle on
      assertSame(wolf, Actor.player.follower);
      StartTest.await(c, 29, 40000);
      BattleScreen b = GameCanvas.gameState;
      assertEquals(0, b.difficulty);                     // random battle: 2-3 groups of rows 3-4, levels 1-3
      assertTrue(b.enemyCount >= 2 && b.enemyCount <= 3);
      for (int e = 0; e < b.enemyCount; e++) {
         assertTrue(b.enemyIds[e] == 3 || b.enemyIds[e] == 4);
         int lv = b.battlers[b.partySize + e].stats.level;
         assertTrue(lv >= 1 && lv <= 3);
      }
      int wolves = 0;
      for (int e = 0; e < b.enemyCount; e++) {
         wolves += b.enemyIds[e] == 4 ? 1 : 0;
      }
      try {
         call(b, "settleRewards", new Object[]{i(0)});  // victory: kills count, then calcExpGain's check stops it
      } catch (NullPointerException stoppedAtTheCheck) {
      }
      assertEquals(wolves, GameCanvas.enemies[1].count);
      b.resultPage = 3;                                  // leave through the last result page
      b.phase = 8;
      emu.press(Emu.FIRE, 120);
      StartTest.await(c, 10, 40000);
      final Actor back = GameCanvas.getObject(9);
      assertTrue("monster hidden after the battle", back.hasFlag(16));
      assertEquals(wx, back.x);
      GameCanvas.bonusTable[9] = 495;                    // its return timer near the end
      until("monster back home", new Cond() { public boolean ok() { return !back.hasFlag(16); } }, 5000);
      assertEquals(400, back.x);
      assertEquals(280, back.targetY);
   }

   @Test
   public void cutSceneMovesByKeyframesSkipsWithTheRightSoftKeyAndStartsItsNextObject() throws Exception {
      Emu emu = Emu.boot();
      final GameCanvas c = world(emu);
      forest(emu, c);
      final Actor bird = GameCanvas.getObject(5);
      assertEquals(0, bird.kind);
      // keys t0 (200,60) and t29 (440,40): each step between them adds (440 - 200) / 29 = 8 to x
      call(bird, "applyKeyframe", new Object[]{i(0)});
      assertEquals(208, bird.x);
      call(bird, "applyKeyframe", new Object[]{i(1)});
      assertEquals(216, bird.x);
      assertEquals(60, bird.y);
      // what beginTimeline sets behind its check: awake, gameOver, step 0
      bird.keyframeIndex = 0;
      GameCanvas.shapeIndex = 0;
      GameCanvas.gameOver = true;
      bird.setFlag(8, false);
      until("playing", new Cond() { public boolean ok() { return GameCanvas.shapeIndex > 3; } }, 5000);
      emu.press(Emu.SOFT2, 120);
      until("skipped to the end", new Cond() { public boolean ok() { return !GameCanvas.gameOver; } }, 5000);
      assertEquals(440, bird.x);
      assertTrue(bird.hasFlag(16));
      assertFalse(c.paused);                             // the right soft key did not pause the world
      // its next object: the storyteller's dialog, then the banner and the lantern
      final Actor lantern = GameCanvas.getObject(13);
      for (int k = 0; k < 20 && lantern.hasFlag(16); k++) {
         emu.press(Emu.FIRE, 150);
         Thread.sleep(150);
      }
      assertEquals(1, GameCanvas.dataTable[30]);
      assertFalse("next objects ran: the lantern shows", lantern.hasFlag(16));
   }
}
