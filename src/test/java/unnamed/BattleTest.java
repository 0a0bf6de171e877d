package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The battle (state 29), the wandering monster (kind 43) and the cut-scene timeline (kind 0), on the shipped
 * data. In play checkChecksum7/13 (BattleScreen) and checkChecksum14 (Actor) stop these jobs; each test starts behind
 * the check: it calls the private method that the checked code calls, or sets up what the checked code leaves.
 */
@RunWith(Emu.Runner.class)
public class BattleTest {
   static Integer i(int v) {
      // Emu.call passes Object[] to reflection, which unboxes this Integer into the int parameter.
      return new Integer(v);
   }

   static BattleScreen battle(Emu emu, GameCanvas c) throws Exception {
      return battle(emu, c, new int[]{0});
   }

   /** The player stands in the battle zone of level 0 and presses 5: op 22 (bg 0, fixed, group 3) starts state 29. */
   static BattleScreen battle(Emu emu, GameCanvas c, int[] party) throws Exception {
      // The sleeps give the game loop frames to take the step and the new position before 5 is
      // pressed.
      emu.press(Emu.RIGHT, 120);                         // a step first, as a player walks there
      Thread.sleep(200);
      Actor.player.x = 264;
      Actor.player.targetY = Actor.player.y = 300;
      Thread.sleep(200);
      // A press can fall between key samples, so 5 is pressed again while the map (state 10) is
      // still shown and no loading has begun, at most five times.
      for (int n = 0; n < 5 && c.currentState == 10 && !c.loadingActive; n++) {
         emu.press(Emu.KEY_NUM5, 150);
         Thread.sleep(300);
      }
      StartTest.await(c, 29, 40000);
      BattleScreen b = GameCanvas.battleScreen;
      assertArrayEquals(party, b.partyIds);
      assertArrayEquals(new int[]{3}, b.enemyIds);
      // Enemies follow the party members in battlers, so the first enemy is at index party.length.
      Actor hero = b.battlers[0], enemy = b.battlers[party.length];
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
    * out of the loop's hands first (render draws battleScreen only when set), so each action runs once, as it
    * would when updatePartyUnit ends the pose.
    */
   static void round(BattleScreen b, boolean start, Emu.Cond cond) throws Exception {
      // Wait 100 ms so a render already running can finish; after that only this loop advances the
      // battle.
      GameCanvas.battleScreen = null;
      Thread.sleep(100);
      if (start) {
         Emu.call(b, "startRound", new Object[0]);
      }
      // The round must reach cond within 5 s, or the test fails with "round".
      long end = System.currentTimeMillis() + 5000;
      while (!cond.ok()) {
         assertTrue("round", System.currentTimeMillis() < end);
         for (int n = 0; n < b.battlers.length; n++) {
            b.battlers[n].update();
         }
         Emu.call(b, "updateState", new Object[0]);
         // updateEnemyUnit takes enemy numbers 0 to enemyCount - 1, not battler indices.
         for (int n = 0; n < b.enemyCount; n++) {
            Emu.call(b, "updateEnemyUnit", new Object[]{i(n)});
         }
         Thread.sleep(20);
      }
   }

   @Test
   public void attackHitsTheChosenEnemyInTheRound() throws Exception {
      Emu emu = Emu.boot();
      GameCanvas c = StartTest.newGame(emu);
      final BattleScreen b = battle(emu, c);
      final Actor hero = b.battlers[0], enemy = b.battlers[1];
      hero.stats.critical = 0;                           // a certain hit, not doubled
      enemy.stats.evade = -1;
      Emu.call(b, "startAttack", new Object[]{Boolean.TRUE}); // runMenuAction(0) behind its check
      assertEquals(4, b.phase);
      assertEquals(4, enemy.getState());
      emu.press(Emu.DOWN, 120);                          // one enemy: the choice stays on it
      emu.press(Emu.FIRE, 120);                          // setAction, then nextCommand stops at its check
      Emu.until("attack on enemy 1 set", 3000, new Emu.Cond() { public boolean ok() { return b.actionTypes[0] == 0 && b.targets[0] == 1; } });
      round(b, true, new Emu.Cond() { public boolean ok() { return enemy.stats.pendingDamage >= 0; } });
      assertEquals(3, enemy.getState());
      // Worked example: attack 20 and defense 9 give 20 - 3 = 17, and then power 17 * 9 / 10 = 15
      // or 17 * 10 / 10 = 17.
      int dealt = enemy.stats.pendingDamage;
      boolean fits = false;
      for (int r = 9; r < 11; r++) {                     // power (attack - defense / 3) * 0.9 or 1.0
         int power = (hero.stats.attack - hero.stats.defense / 3) * r / 10;
         int base = power + enemy.stats.attack - enemy.stats.defense / 3;
         // Each power may come out as base or base + 1, so any of the four values fits.
         fits |= dealt == base || dealt == base + 1;
      }
      assertTrue("melee damage " + dealt, fits);
      // The enemy's turn, as advanceActor starts it once the number has shown: it hits the party member.
      b.actorIndex = 1;
      b.awaitingActor = true;
      round(b, false, new Emu.Cond() { public boolean ok() { return hero.stats.pendingDamage >= 0; } });
      assertEquals(0, b.targets[1]);
   }

   @Test
   public void damageAndHealFormulasAndEnemyTurns() throws Exception {
      Emu emu = Emu.boot();
      GameCanvas c = StartTest.newGame(emu);
      BattleScreen b = battle(emu, c);
      Stats hero = b.battlers[0].stats, enemy = b.battlers[1].stats;
      hero.critical = 0;
      enemy.critical = 0;
      enemy.evade = -1;
      hero.evade = -1;
      // The results have a random part, so the bounds are checked on 20 rolls.
      for (int n = 0; n < 20; n++) {
         // party: power + defender attack - defender defense / 3 + 0 or 1
         int d = ((Integer) Emu.call(b, "calcDamage", new Object[]{hero, enemy, i(100)})).intValue();
         int base = 100 + enemy.attack - enemy.defense / 3;
         assertTrue("party damage " + d, d == base || d == base + 1);
         // enemy: power - defense / 5 + 1..9, or 1..29 when that is not positive
         d = ((Integer) Emu.call(b, "calcDamage", new Object[]{enemy, hero, i(100)})).intValue();
         // hero.defense * 40 / 200 is defense / 5 in integer division. Defense 12 gives 100 - 9 =
         // 91, so 92 to 100 is accepted, and so is 1 to 29.
         base = 100 - hero.defense * 40 / 200;
         assertTrue("enemy damage " + d, base + 1 > 0 ? d >= 1 && d <= 29 || d >= base + 1 && d <= base + 9 : d >= 1 && d <= 29);
         // skill damage: (target attack + power - target defense / 4) * 1.0..1.1; -1 marks a support skill
         int h = ((Integer) Emu.call(BattleScreen.class, "calcSkillDamage", new Object[]{hero, enemy, i(30)})).intValue();
         int hb = enemy.attack + 30 - enemy.defense / 4;
         // hb * 10 / 10 is hb itself. For hb 45 the accepted results are 45 and 49.
         assertTrue("heal " + h, h == hb * 10 / 10 || h == hb * 11 / 10);
         assertEquals(i(-1), Emu.call(BattleScreen.class, "calcSkillDamage", new Object[]{hero, enemy, i(-1)}));
      }
      // With evade 100 the attack always misses, and calcDamage returns 0.
      enemy.evade = 100;
      assertEquals(i(0), Emu.call(b, "calcDamage", new Object[]{hero, enemy, i(100)}));

      // An enemy that used its skill once goes back to plain attacks (about 97% of its turns).
      b.actorIndex = 1;
      b.actionIds[1] = 3;
      // Ten tries leave only about 0.03^10 odds that the enemy still keeps its skill.
      for (int n = 0; n < 10 && b.actionIds[1] != 0; n++) {
         Emu.call(b, "enemyTurn", new Object[0]);
      }
      assertEquals(0, b.actionIds[1]);
      assertEquals(0, b.targets[1]);
   }

   @Test
   public void skillsTargetOneUnitUnlessTargetAllIsSet() throws Exception {
      Emu emu = Emu.boot();
      GameCanvas c = StartTest.newGame(emu);
      final BattleScreen b = battle(emu, c);
      final Actor hero = b.battlers[0], enemy = b.battlers[1];
      // skills is static game data. The change lasts only for this test, because each test method
      // loads the game afresh.
      CharacterInfo qi = GameCanvas.skills[1];           // 剑气, targetAll 0: one enemy
      qi.targetAll = 1;                                  // as a skill for all enemies
      Emu.call(b, "openSkillMenu", new Object[0]); // runMenuAction(1) behind its check
      // openSkillMenu is called directly, so the test sets the command that runMenuAction(1) would
      // have chosen.
      b.command = 1;
      assertEquals(6, b.phase);
      emu.press(Emu.FIRE, 120);
      Emu.until("target phase", 3000, new Emu.Cond() { public boolean ok() { return b.phase == 4; } });
      assertFalse(b.singleTarget);
      qi.targetAll = 0;
      // command is still 1 from the first opening.
      Emu.call(b, "openSkillMenu", new Object[0]);
      emu.press(Emu.FIRE, 120);
      Emu.until("target phase", 3000, new Emu.Cond() { public boolean ok() { return b.phase == 4; } });
      assertTrue(b.singleTarget);
      emu.press(Emu.FIRE, 120);
      Emu.until("skill 1 set", 3000, new Emu.Cond() { public boolean ok() { return b.actionTypes[0] == 1 && b.actionIds[0] == 1; } });
      final int mp = hero.stats.energy;
      round(b, true, new Emu.Cond() { public boolean ok() { return enemy.stats.pendingDamage >= 0; } });
      // Skill 1 costs 5 energy in the shipped data.
      assertEquals(mp - 5, hero.stats.energy);
      assertEquals(58, b.skillEffect.kind);
      assertEquals(enemy.x, b.skillEffect.x);            // drawn on the target
      // hitX is only filled for a cast on all enemies; a single-target cast leaves it null.
      assertNull(b.hitX);

      // cast for all: every living enemy is hit, each where it stands
      qi.targetAll = 1;
      // Reset to -1 so that the check below only passes on damage from this applyEffect call.
      enemy.stats.pendingDamage = -1;
      Emu.call(b, "applyEffect", new Object[]{qi, hero});
      assertTrue(enemy.stats.pendingDamage >= 0);
      assertArrayEquals(new int[]{enemy.x}, b.hitX);
   }

   @Test
   public void itemIsSpentAndHealsTheChosenAlly() throws Exception {
      Emu emu = Emu.boot();
      GameCanvas c = StartTest.newGame(emu);
      GameCanvas.bag.addById(9);                         // 草药, type 6, +50
      final BattleScreen b = battle(emu, c);
      final Actor hero = b.battlers[0];
      Emu.call(b, "openItemMenu", new Object[0]); // runMenuAction(2) behind its check
      b.command = 2;
      assertEquals(7, b.phase);
      assertEquals("草药", GameCanvas.itemPager.current().name);
      emu.press(Emu.FIRE, 120);
      Emu.until("ally phase", 3000, new Emu.Cond() { public boolean ok() { return b.phase == 5; } });
      emu.press(Emu.FIRE, 120);
      Emu.until("item command", 3000, new Emu.Cond() { public boolean ok() { return b.actionTypes[0] == 2; } });
      // The only herb leaves the bag as soon as the command is set, before the round runs.
      assertNull(GameCanvas.bag.findById(9));
      // The herb heals +50, so the heal is shown once pendingHeal reaches 50.
      round(b, true, new Emu.Cond() { public boolean ok() { return hero.stats.pendingHeal == 50; } });
   }

   @Test
   public void itemOnAFallenAllyIsSpentAndTheTurnMovesOn() throws Exception {
      Emu emu = Emu.boot();
      GameCanvas c = StartTest.newGame(emu);
      // Putting character 1 in the party makes the battle start with party {0, 1}.
      Emu.call(GameCanvas.class, "setCharacterActive", new Object[]{i(1), Boolean.TRUE}); // level 1's op 26
      GameCanvas.bag.addById(9);
      final BattleScreen b = battle(emu, c, new int[]{0, 1});
      final Actor ally = b.battlers[1];
      ally.stats.hp = 0;
      Emu.call(b, "openItemMenu", new Object[0]);
      b.command = 2;
      emu.press(Emu.FIRE, 120);
      Emu.until("ally phase", 3000, new Emu.Cond() { public boolean ok() { return b.phase == 5; } });
      emu.press(Emu.DOWN, 120);                          // the fallen ally stays selectable
      Emu.until("ally 1", 3000, new Emu.Cond() { public boolean ok() { return b.targetIndex == 1; } });
      emu.press(Emu.FIRE, 120);
      Emu.until("item command", 3000, new Emu.Cond() { public boolean ok() { return b.actionTypes[0] == 2; } });
      assertEquals(1, b.targets[0]);
      // The round ends once the turn has passed to the next actor.
      round(b, true, new Emu.Cond() { public boolean ok() { return b.actorIndex > 0; } });
      // The heal item does not raise a fallen ally, yet the herb is still spent.
      assertEquals(0, ally.stats.hp);
      assertNull(GameCanvas.bag.findById(9));
   }

   @Test
   public void refillAndAllInChargeGoldOnlyWhenThereIsEnough() throws Exception {
      Emu emu = Emu.boot();
      GameCanvas c = StartTest.newGame(emu);
      final BattleScreen b = battle(emu, c);
      final Actor hero = b.battlers[0], enemy = b.battlers[1];
      hero.stats.hp = 100;
      // 1999 is one short of the 2000 charge. With 2500, 2500 - 2000 leaves 500.
      GameCanvas.gold = 1999;
      Emu.call(b, "openRefillMenu", new Object[0]); // runMenuAction(4) behind its check
      b.command = 4;
      emu.press(Emu.FIRE, 120);
      Emu.until("refused", 3000, new Emu.Cond() { public boolean ok() { return "金钱不足".equals(b.message); } });
      assertEquals(100, hero.stats.hp);
      GameCanvas.gold = 2500;
      emu.press(Emu.FIRE, 120);
      Emu.until("refilled", 3000, new Emu.Cond() { public boolean ok() { return GameCanvas.gold == 500; } });
      assertEquals(hero.stats.maxHp, hero.stats.hp);
      assertEquals(9, b.phase);
      emu.press(Emu.SOFT2, 120);
      Emu.until("back", 3000, new Emu.Cond() { public boolean ok() { return b.phase == 0; } });

      // 乾坤一掷: what openRansomMenu leaves behind its check (5000 + the living enemies' maxHp)
      b.command = 5;
      b.ransomCost = 5000 + enemy.stats.maxHp;
      b.lines = new String[0];
      b.phase = 11;
      b.message = null;
      emu.press(Emu.FIRE, 120);
      Emu.until("refused", 3000, new Emu.Cond() { public boolean ok() { return "金钱不足".equals(b.message); } });
      // Exactly 7 gold should remain once the cost is charged.
      GameCanvas.gold = b.ransomCost + 7;
      emu.press(Emu.FIRE, 120);
      Emu.until("all enemies", 3000, new Emu.Cond() { public boolean ok() { return b.phase == 4; } });
      assertFalse(b.singleTarget);
      emu.press(Emu.FIRE, 120);
      Emu.until("command " + b.phase + " " + b.command, 3000, new Emu.Cond() { public boolean ok() { return b.actionTypes[0] == 5; } });
      round(b, true, new Emu.Cond() { public boolean ok() { return b.ransomEffect != null; } });
      assertEquals(7, GameCanvas.gold);
      // The all-in attack hits each living enemy for a fixed 2000.
      assertEquals(2000, enemy.stats.pendingDamage);
      assertEquals(100, b.ransomEffect.kind);
   }

   /** What settleRewards(0) leaves once calcExpGain has passed its check: result page 0 shown. */
   static void victory(BattleScreen b, int exp) {
      // The hero gains the experience here, before the result pages, just as settleRewards does.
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
      final GameCanvas c = StartTest.newGame(emu);
      final BattleScreen b = battle(emu, c);
      // Gold starts at 0 so the payout alone shows in gold: (100 + 10) * 3 = 330.
      GameCanvas.gold = 0;
      victory(b, 201);
      emu.press(Emu.FIRE, 120);
      Emu.until("page 1 pays (100 + 10 * level 1) * 3", 3000, new Emu.Cond() { public boolean ok() { return GameCanvas.gold == 330; } });
      Item drop = b.itemRewards[0];
      // held is read after the first payout. The same count after leaving shows the drop was paid
      // once.
      int held = drop == null ? 0 : GameCanvas.bag.findById(drop.id).count;
      emu.press(Emu.FIRE, 120);                          // no level-up: back to the map
      StartTest.await(c, 10, 40000);
      assertEquals(330, GameCanvas.gold);
      if (drop != null) {
         assertEquals(held, GameCanvas.bag.findById(drop.id).count);
      }
      assertNull(GameCanvas.battleScreen);
      assertEquals(201, GameCanvas.characters[0].expGained);
      assertEquals(264, Actor.player.x);                 // the map as it was
      assertEquals(300, Actor.player.targetY);
   }

   @Test
   public void levelUpAtExpNeededShowsLevelAndLearnedSkill() throws Exception {
      Emu emu = Emu.boot();
      final GameCanvas c = StartTest.newGame(emu);
      final BattleScreen b = battle(emu, c);
      Stats hero = b.battlers[0].stats;
      // This leaves the hero one point short of expNeeded. The single point from victory then
      // triggers the level-up.
      hero.addExperience(hero.expNeeded - 1);
      assertFalse(hero.levelUpPending);
      victory(b, 1);
      assertTrue(hero.levelUpPending);
      assertEquals(2, GameCanvas.characterLevels[0]);
      emu.press(Emu.FIRE, 120);
      Emu.until("page 1", 3000, new Emu.Cond() { public boolean ok() { return b.resultPage == 1; } });
      emu.press(Emu.FIRE, 120);
      Emu.until("page 2", 3000, new Emu.Cond() { public boolean ok() { return b.resultPage == 2; } });
      assertEquals(2, hero.level);
      assertEquals(hero.maxHp, hero.hp);
      emu.press(Emu.FIRE, 120);                          // 回春术 is learned at level 2
      Emu.until("page 3", 3000, new Emu.Cond() { public boolean ok() { return b.resultPage == 3; } });
      emu.press(Emu.FIRE, 120);
      StartTest.await(c, 10, 40000);
      assertEquals(2, GameCanvas.characters[0].level);
      assertEquals(2, GameCanvas.getUsableSkillIds(GameCanvas.characters[0], 0).length);
   }

   @Test
   public void defeatShowsGameOverThenTheMainMenu() throws Exception {
      Emu emu = Emu.boot();
      GameCanvas c = StartTest.newGame(emu);
      BattleScreen b = battle(emu, c);
      b.battlers[0].stats.hp = 0;
      // startResultPhase with no living member shows page 4, the defeat page. Its screens are
      // state 13 and then state 4.
      Emu.call(b, "startResultPhase", new Object[0]); // what render does when no member lives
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
      StartTest.inWorld(c, 1);
      long end = System.currentTimeMillis() + 40000;
      // Pressing 5 moves the text screen and the script's waits along until 阿青 joins.
      while (!GameCanvas.characters[1].inParty) {        // until 阿青 has joined
         assertTrue("auto script", System.currentTimeMillis() < end);
         emu.press(Emu.KEY_NUM5, 120);                   // text screen, then [10,7] waits for 5
         Thread.sleep(300);
      }
      Emu.until("auto script done", 40000, StartTest.IDLE);
   }

   @Test
   public void wanderingMonsterEngagesARandomBattleAndStaysAwayAfterIt() throws Exception {
      Emu emu = Emu.boot();
      final GameCanvas c = StartTest.newGame(emu);
      forest(emu, c);
      final Actor wolf = GameCanvas.getObject(9);
      assertEquals(43, wolf.kind);
      int wx = wolf.x;
      // Left asleep: awake, its update would stop at checkChecksum14() in attackOrChase every frame, and the
      // world's update with it. The test calls what attackOrChase calls behind the check.
      Actor.player.x = wolf.x + 10;
      Actor.player.targetY = Actor.player.y = wolf.y;
      // The task counts wolves killed in the battle below.
      Emu.call(GameCanvas.class, "startTask", new Object[]{i(1), i(0), i(4)});  // the elder's [14,1,0,4]: kill 野狼
      Emu.call(wolf, "chasePlayer", new Object[0]); // within 90: it turns towards the player
      assertEquals(7, wolf.getState());
      Emu.call(wolf, "engage", new Object[0]); // within 20 with autoBattle on
      assertSame(wolf, Actor.player.engagedMonster);
      StartTest.await(c, 29, 40000);
      BattleScreen b = GameCanvas.battleScreen;
      assertEquals(0, b.battleMode);                     // random battle: 2-3 groups of rows 3-4, levels 1-3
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
         // The test catches the NullPointerException thrown at the check. Kills have already been
         // counted by then.
         Emu.call(b, "settleRewards", new Object[]{i(0)}); // victory: kills count, then calcExpGain's check stops it
      } catch (NullPointerException stoppedAtTheCheck) {
      }
      assertEquals(wolves, GameCanvas.tasks[1].count);
      b.resultPage = 3;                                  // leave through the last result page
      b.phase = 8;
      emu.press(Emu.FIRE, 120);
      StartTest.await(c, 10, 40000);
      final Actor back = GameCanvas.getObject(9);
      assertTrue("monster hidden after the battle", back.hasFlag(16));
      assertEquals(wx, back.x);
      GameCanvas.returnTimers[9] = 495;                  // its return timer near the end
      Emu.until("monster back home", 5000, new Emu.Cond() { public boolean ok() { return !back.hasFlag(16); } });
      assertEquals(400, back.x);
      assertEquals(280, back.targetY);
   }

   @Test
   public void cutSceneMovesByKeyframesSkipsWithTheRightSoftKeyAndStartsItsNextObject() throws Exception {
      Emu emu = Emu.boot();
      final GameCanvas c = StartTest.newGame(emu);
      forest(emu, c);
      final Actor bird = GameCanvas.getObject(5);
      assertEquals(0, bird.kind);
      // keys t0 (200,60) and t29 (440,40): each step between them adds (440 - 200) / 29 = 8 to x
      Emu.call(bird, "applyKeyframe", new Object[]{i(0)});
      assertEquals(208, bird.x);
      Emu.call(bird, "applyKeyframe", new Object[]{i(1)});
      assertEquals(216, bird.x);
      assertEquals(60, bird.y);
      // what beginTimeline sets behind its check: awake, timelinePlaying, step 0
      bird.keyframeIndex = 0;
      GameCanvas.timelineStep = 0;
      GameCanvas.timelinePlaying = true;
      // With flag 8 cleared the object runs its timeline.
      bird.setFlag(8, false);
      Emu.until("playing", 5000, new Emu.Cond() { public boolean ok() { return GameCanvas.timelineStep > 3; } });
      emu.press(Emu.SOFT2, 120);
      Emu.until("skipped to the end", 5000, new Emu.Cond() { public boolean ok() { return !GameCanvas.timelinePlaying; } });
      assertEquals(440, bird.x);
      assertTrue(bird.hasFlag(16));
      assertFalse(c.paused);                             // the right soft key did not pause the world
      // its next object: the storyteller's dialog, then the banner and the lantern
      final Actor lantern = GameCanvas.getObject(13);
      // Each press advances the dialog, at most 20 presses, until the lantern's hidden flag 16
      // clears.
      for (int k = 0; k < 20 && lantern.hasFlag(16); k++) {
         emu.press(Emu.FIRE, 150);
         Thread.sleep(150);
      }
      assertEquals(1, GameCanvas.scriptVars[30]);
      assertFalse("next objects ran: the lantern shows", lantern.hasFlag(16));
   }
}
