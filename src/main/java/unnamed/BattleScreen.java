/*
 * Runs a turn-based battle between the player's party and a group of enemies: startBattle loads
 * images and spawns one Actor per unit, and release copies party stats back and frees everything.
 * The host calls render each frame, which updates the actors, moves the battle on through
 * updateState, updatePartyUnit and updateEnemyUnit, draws the scene and applies finished floating
 * texts. handleInput routes key presses by the phase field. In phase 0 each living member picks a
 * command through the menus and targeting phases, and setAction stores it before nextCommand moves
 * to the next member. Once all have chosen, startRound switches to phase 1, where actorIndex walks
 * every battler, party first, and attack damage and item effects are staged in pending fields
 * until their numbers finish showing. When render finds no living enemies or no living members,
 * the result pages award experience, items and gold or report the defeat.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class BattleScreen {

   /**
    * Screen mode that handleInput and render switch on: 0 command menu, 1 acting out the round, 4
    * enemy targeting, 5 ally targeting, 6 skill menu, 7 item menu, 8 result pages, 9 refill shop,
    * 10 revive prompt, 11 ransom prompt.
    */
   public int phase;
   /**
    * Index of the last confirmed command button (0 attack, 1 skill, 2 item, 3 escape, 4 refill, 5
    * ransom); setAction copies it into actionTypes, and nextCommand resets it to 0.
    */
   public int command = 0;
   /**
    * Small plain system font shared by the menus, the result panel and the scrolling message.
    */
   public static Font font;
   public GameCanvas host;
   /**
    * Party actors take Actor.index 0 to partySize-1 and enemies the indices after them. Because
    * render hands this array to host.sortSprites, other code finds units by that index through
    * actorAt, which does not depend on array order.
    */
   public Actor[] battlers;
   public Actor skillEffect;
   /**
    * Level of the last enemy set up by startBattle; calcExpGain and the item drops in
    * settleRewards both read it.
    */
   public static int lastEnemyLevel;
   /**
    * True when the current targeting phase picks one unit, so the previous and next keys move the
    * cursor; false when the whole side is highlighted at once.
    */
   public boolean singleTarget;
   public int[] backgroundIds = new int[]{11, 12, 13};
   /**
    * Indexed by character id, the value stored in partyIds, not by position in the party.
    */
   public int[] unitImageIds = new int[]{53, 54, 55};
   /**
    * Party positions, also indexed by character id; startBattle shifts the slot or the height
    * depending on party size.
    */
   public int[] unitX = new int[]{178, 178, 178};
   public int[] unitY = new int[]{115, 158, 201};
   /**
    * Enemy layouts: row 0 for two enemies, row 1 for three, with one entry per enemy in order.
    */
   public int[][] enemyX = new int[][]{{45, 45}, {45, 45, 45}};
   public int[][] enemyY = new int[][]{{126, 182}, {111, 158, 211}};
   /**
    * Selects the backdrop from backgroundIds; startBattle loads that image and release frees the
    * same one.
    */
   public int sceneIndex;
   /**
    * Party member currently choosing a command in phase 0; it reaches partySize once every living
    * member has chosen.
    */
   public int activeIndex;
   /**
    * Cursor of the targeting phases. In enemy targeting it counts from the first enemy, so
    * partySize is added to get the Actor.index; in ally targeting it is the Actor.index itself.
    */
   public int targetIndex;
   /**
    * Character ids of the party members, in party order; they index GameCanvas.characters and the
    * per-character tables.
    */
   public int[] partyIds;
   public int partySize;
   public int[] enemyIds;
   public int enemyCount;
   /**
    * Chosen target per battler, by Actor.index; -1 marks an all-party support skill.
    */
   public int[] targets;
   /**
    * Per battler, the skill id, item id or 0 for a plain attack, read together with actionTypes
    * during phase 1.
    */
   public int[] actionIds;
   /**
    * Per party member, the command stored by setAction; clearActions fills it with -1, which
    * updateState treats as a member with no action.
    */
   public int[] actionTypes;
   /**
    * Lowest enemy level seen by startBattle; it starts at 99 so the first enemy always lowers it,
    * and release sets it back to 99.
    */
   public int minLevel = 99;
   public int messageY = 8;
   public String message;
   /**
    * Left edge of the scrolling message; render moves it 4 pixels left each frame and resets it to
    * 240 once the text has left the box.
    */
   public int messageX = 240;
   /**
    * Set when the current actor has finished; on the next phase 1 update updateState calls
    * advanceActor.
    */
   public boolean advanceRequested;
   /**
    * 0 while fighting, 2 after all enemies fall, 3 after the party falls; any non-zero value stops
    * updateState.
    */
   public int battleResult;
   /**
    * True while the result window is drawn; render only sets it on victory after every living
    * member has reached state 7.
    */
   public boolean showingResult;
   /**
    * Kind of battle supplied by the caller; escape only works in mode 0, and in mode 2 a defeat
    * restores the party instead of leading to state 13.
    */
   public int battleMode;
   /**
    * Highest enemy level, used by the normal gold reward.
    */
   public int enemyMaxLevel;
   /**
    * Screen positions for effects that hit several units; entries for skipped units stay 0 and
    * render does not draw them.
    */
   public int[] hitX;
   public int[] hitY;
   /**
    * Frames left of the screen flash; render fills the screen black on even counts and white on
    * odd ones while it is positive.
    */
   public int flashTimer = 0;
   /**
    * Effect animation of the ransom attack; while it is non-null render draws it on every hit
    * position.
    */
   public Actor ransomEffect;
   /**
    * 0 for the hp refill and 1 for the energy refill; it indexes refillCosts and
    * refillDescriptions.
    */
   public int refillIndex;
   public static final int[] refillCosts = new int[]{2000, 2000};
   public static final String[] refillDescriptions
      = new String[]{"全员满血，使用不耗回合数", "全员满魔，使用不耗回合数"};
   /**
    * Gold price of the ransom attack for this turn, worked out by openRansomMenu.
    */
   public int ransomCost;
   public String tip
      = "钱能通神，也可杀人。转瞬消灭所有敌人，使用此招消耗5000金钱。";
   /**
    * Wrapped lines of the ransom tip that render draws in phase 11.
    */
   public String[] lines;
   /**
    * Static so that it carries over between calls; updateState sets it at the start of each round
    * and nextCommand clears it once a member has chosen.
    */
   public static boolean canEscape = true;
   /**
    * Battler whose action runs in phase 1, by Actor.index; when it passes the last battler
    * advanceActor starts a new round.
    */
   public int actorIndex;
   /**
    * True when the action of actorIndex still has to be started; updateState starts it once and
    * then clears the flag.
    */
   public boolean awaitingActor;
   public boolean skillMenuOpen;
   /**
    * Number of skill rows visible at once; scrollTop is the first row shown and skillCursor the
    * highlighted one.
    */
   public int visibleRows = 3;
   public int scrollTop;
   public int rowCount;
   public int skillCursor;
   /**
    * Skill ids listed by the skill menu, as returned by GameCanvas.getUsableSkillIds.
    */
   public int[] skillList;
   public boolean itemMenuOpen;
   /**
    * Id of the item picked in the item menu, kept until ally targeting confirms it; -1 while none
    * is picked.
    */
   public int selectedItemId;
   /**
    * Scratch offsets of drawPartyPanel: the right column of buttons is moved 50 right and 39 up.
    */
   public int buttonOffsetX;
   public int buttonOffsetY;
   /**
    * Cursor position for each of the six command buttons: indices 0 to 2 form the left column and
    * 3 to 5 the right, 15 pixels apart.
    */
   public int[][] menuPositions
      = new int[][]{
         {108, 256},
         {108, 271},
         {108, 286},
         {158, 256},
         {158, 271},
         {158, 286}
      };
   public int menuCursor;
   /**
    * FloatingText objects on screen; render applies each one's pending value and removes it when
    * it is done.
    */
   public Vector floatingTexts = new Vector();
   /**
    * Set by showFloatingText; when the list empties, render clears it and requests the next actor.
    */
   public boolean waitingForText = false;
   /**
    * Result page: 0 experience, 1 items and gold, 2 level ups, 3 learned skills, 4 defeat.
    */
   public int resultPage;
   /**
    * Experience given to each party member, filled by settleRewards page 0; fallen members keep 0
    * and are not listed.
    */
   public int[] expGains;
   public int goldReward;
   /**
    * One drop roll per enemy, filled by settleRewards page 1; a null entry means that enemy
    * dropped nothing.
    */
   public Item[] itemRewards;

   static {
      // The bold large font is requested but not stored; only the small plain font is kept in
      // font.
      Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
      font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
   }

   /**
    * Sets up a battle: enemies holds one row per enemy of {enemy id, level, sprite id}. Party
    * members get a copy of their character stats, enemies get fresh stats at their level with full
    * hp, and the round is opened by advanceRound.
    */
   public final void startBattle(GameCanvas host, int sceneIndex, int[] partyIds, int[][] enemies, int battleMode) {
      this.host = host;
      this.sceneIndex = sceneIndex;
      this.battleMode = battleMode;
      // Resets the host's screen transition so the battle is drawn from the first frame.
      GameCanvas.wipeStep = 0;
      GameCanvas.screenCovered = false;
      // Preloads every image the battle draws; release frees the same ids, so the two lists must
      // stay in step.
      GameCanvas.getImage(this.backgroundIds[this.sceneIndex]);
      GameCanvas.getImage(17);
      GameCanvas.getImage(16);
      GameCanvas.getImage(26);
      GameCanvas.getImage(34);
      GameCanvas.getImage(7);
      GameCanvas.getImage(15);
      GameCanvas.getImage(43);
      GameCanvas.getImage(25);
      GameCanvas.getImage(45);
      GameCanvas.getImage(14);
      GameCanvas.getImage(47);
      this.partyIds = partyIds;
      // actionTypes only has party slots, while targets and actionIds later get one slot per
      // battler.
      this.partySize = partyIds.length;
      this.actionTypes = new int[this.partySize];
      this.enemyIds = new int[enemies.length];
      this.enemyCount = this.enemyIds.length;
      this.battlers = new Actor[this.partySize + this.enemyCount];

      for (int member = 0; member < this.partySize; ++member) {
         // The sprite comes from unitImageIds by character id, so each character keeps its own
         // look whatever its party position.
         this.battlers[member] = GameCanvas.spawnObject(this.unitImageIds[partyIds[member]], 0, false);
         this.battlers[member].stats = new Stats();
         // The battle works on a copy; release writes it back to GameCanvas.characters when the
         // battle ends.
         this.battlers[member].stats.copyFrom(GameCanvas.characters[this.partyIds[member]]);
         this.battlers[member].index = member;
         if (this.partySize == 1) {
            // A lone member is drawn one slot below its own (the middle one for character 0), and two
            // members are shifted down by 20.
            this.battlers[member].x = this.unitX[partyIds[member] + 1];
            this.battlers[member].y = this.unitY[partyIds[member] + 1];
         } else if (this.partySize == 2) {
            this.battlers[member].x = this.unitX[partyIds[member]];
            this.battlers[member].y = this.unitY[partyIds[member]] + 20;
         } else if (this.partySize == 3) {
            this.battlers[member].x = this.unitX[partyIds[member]];
            this.battlers[member].y = this.unitY[partyIds[member]];
         }
      }

      this.enemyMaxLevel = 0;

      for (int slot = this.partySize; slot < this.battlers.length; ++slot) {
         // slot - partySize is the enemy's row in enemies and its position in enemyIds.
         this.enemyIds[slot - this.partySize] = enemies[slot - this.partySize][0];
         lastEnemyLevel = enemies[slot - this.partySize][1];
         this.battlers[slot] = GameCanvas.spawnObject(enemies[slot - this.partySize][2], 0, false);
         this.battlers[slot].stats = new Stats();
         this.battlers[slot].stats.initStats(enemies[slot - this.partySize][0], enemies[slot - this.partySize][1]);
         // initStats sets up the enemy for its level, and fillHp starts it at full hp.
         this.battlers[slot].stats.fillHp();
         if (this.minLevel > enemies[slot - this.partySize][1]) {
            this.minLevel = enemies[slot - this.partySize][1];
         }

         if (enemies[slot - this.partySize][1] > this.enemyMaxLevel) {
            this.enemyMaxLevel = enemies[slot - this.partySize][1];
         }

         // Enemies take indices after the party, so with 2 members and 3 enemies they are 2, 3 and
         // 4.
         this.battlers[slot].index = slot;
         // A lone enemy takes x 45 from row 1 and the fixed y 158, the middle height of the
         // three-enemy layout. Example: three enemies put the second at (45, 158) from row 1.
         if (this.enemyCount == 1) {
            this.battlers[slot].x = this.enemyX[this.enemyCount == 2 ? 0 : 1][slot - this.partySize];
            this.battlers[slot].y = 158;
         } else {
            this.battlers[slot].x = this.enemyX[this.enemyCount == 2 ? 0 : 1][slot - this.partySize];
            this.battlers[slot].y = this.enemyY[this.enemyCount == 2 ? 0 : 1][slot - this.partySize];
         }
      }

      // Sized for every battler because enemies store their own targets and skill ids in phase 1.
      this.targets = new int[this.battlers.length];
      this.actionIds = new int[this.battlers.length];
      this.battleResult = 0;
      this.showingResult = false;
      this.advanceRound();
   }

   /**
    * Marks every member as having no chosen action, value -1.
    */
   private void clearActions() {
      for (int member = 0; member < this.actionTypes.length; ++member) {
         this.actionTypes[member] = -1;
      }

   }

   /**
    * Ends the battle: copies each member's stats back to GameCanvas.characters, drops the battle
    * objects and frees the images loaded by startBattle.
    */
   public final void release() {
      for (int member = 0; member < this.partySize; ++member) {
         Actor actor;
         (actor = this.actorAt(member)).stats.levelUpPending = false;
         GameCanvas.characters[this.partyIds[member]].copyFrom(actor.stats);
      }

      // minLevel goes back to 99 so the next startBattle finds the lowest level again.
      this.minLevel = 99;
      this.partyIds = null;
      this.enemyIds = null;
      this.battlers = null;
      this.skillEffect = null;
      GameCanvas.clearAnimations();
      GameCanvas.releaseImage(this.backgroundIds[this.sceneIndex]);
      GameCanvas.releaseImage(17);
      GameCanvas.releaseImage(16);
      GameCanvas.releaseImage(26);
      GameCanvas.releaseImage(34);
      GameCanvas.releaseImage(7);
      GameCanvas.releaseImage(15);
      GameCanvas.releaseImage(43);
      GameCanvas.releaseImage(25);
      GameCanvas.releaseImage(45);
      GameCanvas.releaseImage(14);
      GameCanvas.releaseImage(47);
      System.gc();
   }

   /**
    * Starts a new round: ticks down each unit's timed statuses, then makes the first member able
    * to act the chooser for phase 0. With no such member it starts the action phase at once.
    */
   private void advanceRound() {
      boolean found = false;

      for (int slot = 0; slot < this.battlers.length; ++slot) {
         Actor actor;
         // Statuses 4 and 5 count down their turns and clear their flag at 0. Example:
         // statusTurns[4] of 1 becomes 0 and the flag is cleared this round.
         if (hasStatus((actor = this.actorAt(slot)).stats, 4)) {
            --actor.stats.statusTurns[4];
            if (actor.stats.statusTurns[4] <= 0) {
               actor.stats.statusFlags[4] = 0;
            }
         }

         if (hasStatus(actor.stats, 5)) {
            --actor.stats.statusTurns[5];
            if (actor.stats.statusTurns[5] <= 0) {
               actor.stats.statusFlags[5] = 0;
            }
         }

         // Only one of statuses 2, 3 and 1 is ticked per unit per round, in that order. Status 2
         // also clears statusDamage when it runs out.
         if (hasStatus(actor.stats, 2)) {
            --actor.stats.statusTurns[2];
            if (actor.stats.statusTurns[2] <= 0) {
               actor.stats.statusDamage = 0;
               actor.stats.statusFlags[2] = 0;
            }
         } else if (hasStatus(actor.stats, 3)) {
            --actor.stats.statusTurns[3];
            if (actor.stats.statusTurns[3] <= 0) {
               actor.stats.statusFlags[3] = 0;
            }
         } else if (hasStatus(actor.stats, 1) && actor.stats.hp > 0 && slot < this.partySize) {
            actor.stats.statusFlags[1] = 0;
            actor.setState(0, true);
         }
      }

      this.activeIndex = -1;

      while (!found) {
         // Runs out once activeIndex passes the last member; startRound then begins phase 1
         // without showing the menu.
         if (++this.activeIndex > this.partySize - 1) {
            this.activeIndex = 0;
            this.startRound();
            return;
         }

         Actor actor;
         // Members with status 3 or no hp are skipped; the chosen one is shown in state 5, the
         // chooser highlight.
         if (!hasStatus((actor = this.actorAt(this.activeIndex)).stats, 3) && actor.stats.hp > 0) {
            actor.setState(5, true);
            found = true;
         }
      }

      // Every member starts the round with action -1 until setAction stores a choice.
      this.clearActions();
      this.phase = 0;
   }

   /**
    * Per-frame logic for phases 0 and 1. In phase 1, with awaitingActor set, it starts the action
    * of actorIndex; afterwards it calls that action's handler each frame until the action requests
    * the next actor.
    */
   private void updateState() {
      if (!this.showingResult && this.battleResult == 0) {
         switch (this.phase) {
            // Phase 0 only keeps the prompt on screen; handleInput does the choosing.
            case 0:
               this.message = "请选择指令";
               return;
            case 1:
               // Each round's first update allows escape again, until nextCommand clears it.
               canEscape = true;
               // Start of one actor's turn; the message is cleared and the advance request is
               // reset so the earlier actor's request does not skip this one.
               if (this.awaitingActor) {
                  this.message = null;
                  this.advanceRequested = false;
                  this.awaitingActor = false;
                  // Party member: a fallen one passes at once; otherwise its status damage is
                  // shown and it plays the animation for its command.
                  if (this.actorIndex < this.partySize) {
                     Actor actor;
                     // A fallen member is skipped without an animation; advanceActor sets
                     // awaitingActor again for the next battler.
                     if ((actor = this.actorAt(this.actorIndex)).stats.hp <= 0) {
                        this.advanceActor();
                        return;
                     }

                     // A member under status 3 shows its statusDamage as a kind 1 floating text.
                     if (hasStatus(actor.stats, 3) && actor.stats.statusDamage > 0) {
                        this.showFloatingText(String.valueOf(actor.stats.statusDamage), actor.x, actor.y - 50, actor.index, 1);
                     }

                     // Attack plays state 1; skill, item and ransom play state 2, the state their
                     // handlers wait on.
                     switch (this.actionTypes[this.actorIndex]) {
                        case 0:
                           actor.setState(1, true);
                           return;
                        case 1:
                           actor.setState(2, true);
                           return;
                        case 2:
                           actor.setState(2, true);
                           return;
                        case 5:
                           actor.setState(2, true);
                           break;
                        default:
                           break;
                     }

                     return;
                  }

                  // Indices from partySize up are enemies, which choose their move in enemyTurn.
                  this.enemyTurn();
                  return;
               }

               // Set by a finished action or by the last floating text; moves on to the next
               // battler.
               if (this.advanceRequested) {
                  this.advanceActor();
                  return;
               }

               // Each handler below waits for the member's animation to end before applying the
               // action.
               if (this.actorIndex < this.partySize) {
                  switch (this.actionTypes[this.actorIndex]) {
                     // A member with no action, for example one that could not choose this round,
                     // moves on unless a floating text is still playing.
                     case -1:
                        if (!this.waitingForText) {
                           this.advanceRequested = true;
                           break;
                        }

                        return;
                     case 0:
                        this.meleeAttack();
                        return;
                     case 1:
                        this.castSpell();
                        return;
                     case 2:
                        this.handleItemUse();
                        return;
                     case 5:
                        this.handleMassAttack();
                        return;
                     default:
                        break;
                  }

                  return;
               }

               // Enemy skills run through castEnemySkill; actionIds 0, the plain attack, is
               // carried out by updateEnemyUnit.
               if (this.actionIds[this.actorIndex] > 0) {
                  this.castEnemySkill();
               }
               break;
            default:
               break;
         }
      }
   }

   /**
    * Moves phase 1 to the next battler by Actor.index and starts a new round after the last enemy.
    */
   private void advanceActor() {
      this.awaitingActor = true;
      ++this.actorIndex;
      if (this.actorIndex > this.battlers.length - 1) {
         this.advanceRound();
      }
   }

   // Enemy turn: picks a random living party member and sometimes a skill
   private void enemyTurn() {
      Actor actor;
      // An enemy with flag 4 set passes its turn.
      if ((actor = this.actorAt(this.actorIndex)).hasFlag(4)) {
         this.advanceActor();
         return;
      }

      // A living enemy without status 3 picks a target among living party members and plays state
      // 1; the hit is carried out when that animation ends.
      if (actor.stats.hp > 0 && !hasStatus(actor.stats, 3)) {
         // A roll of 2 or less picks a skill, any higher roll a plain attack with actionIds 0.
         if (GameCanvas.randomInt(0, 0, 100) > 2) {
            int target;
            if ((target = this.randomPartyUnit().index) != -1) {
               actor.setState(1, true);
               this.targets[this.actorIndex] = target;
               this.actionIds[this.actorIndex] = 0;
               return;
            }
         } else {
            int target;
            if ((target = this.randomPartyUnit().index) != -1) {
               actor.setState(1, true);
               this.targets[this.actorIndex] = target;
               int[] skillIds;
               // A random usable skill is chosen; with none available the enemy falls back to a
               // plain attack.
               if ((skillIds = GameCanvas.getUsableSkillIds(actor.stats, this.enemyIds[this.actorIndex - this.partySize])).length > 0) {
                  this.actionIds[this.actorIndex] = skillIds[GameCanvas.randomInt(0, 0, skillIds.length)];
                  return;
               }

               this.actionIds[this.actorIndex] = 0;
            }
         }

         return;
      }

      // An enemy that cannot act still shows its statusDamage if it is alive, then passes.
      if (actor.stats.statusDamage > 0 && actor.stats.hp > 0) {
         this.showFloatingText(String.valueOf(actor.stats.statusDamage), actor.x, actor.y - 50, actor.index, 1);
      }

      this.advanceActor();
   }

   /**
    * Picks living party members at random until one has hp; the loop only ends on a living pick,
    * so at least one member must be alive.
    */
   private Actor randomPartyUnit() {
      Actor actor;
      while ((actor = this.actorAt(GameCanvas.randomInt(0, 0, this.partySize))).stats.hp <= 0) {
      }

      return actor;
   }

   /**
    * Same as randomPartyUnit over the enemy index range; at least one enemy must have hp.
    */
   private Actor randomEnemyUnit() {
      Actor actor;
      while ((actor = this.actorAt(GameCanvas.randomInt(0, this.partySize, this.partySize + this.enemyCount))).stats.hp <= 0) {
      }

      return actor;
   }

   /**
    * Moves one party member's animation states on each frame: returns finished attack, cast and
    * hit animations to state 0, shows the number of a finished hit, marks members at 0 hp fallen
    * and finishes the victory pose.
    */
   private void updatePartyUnit(int member) {
      if (GameCanvas.checkChecksum7()) {
         return;
      }

      Actor actor;
      switch ((actor = this.actorAt(member)).getState()) {
         // A standing member at 0 hp goes to state 4, the fallen pose.
         case 0:
            if (actor.stats.hp <= 0) {
               actor.setState(4, true);
               return;
            }
            break;
         // States 1 and 2 are the attack and cast animations; when one ends the member returns to
         // state 0.
         case 1:
         case 2:
            if (actor.animDone) {
               if (hasStatus(actor.stats, 2)) {
                  this.showFloatingText(String.valueOf(actor.stats.statusDamage), actor.x, actor.y - 50, actor.index, 1);
               }

               actor.setState(0, true);
               return;
            }
            break;
         // State 3 is the hit animation; the damage number starts only when it ends, and that
         // number's end takes the hp.
         case 3:
            if (actor.animDone) {
               actor.setState(0, true);
               if (actor.stats.pendingDamage > 0) {
                  this.showFloatingText(String.valueOf(actor.stats.pendingDamage), actor.x, actor.y - 50, actor.index, 1);
                  return;
               }

               // A pendingDamage of 0, from a miss, becomes -1 so the kind 1 text has nothing to
               // subtract, and a miss text of kind 0 is shown instead.
               actor.stats.pendingDamage = -1;
               this.showFloatingText("\u672a\u51fb\u4e2d", actor.x - 18, actor.y - 50, actor.index, 0);
               return;
            }
            break;
         // A fallen member whose hp has come back, for example by revival, stands up again.
         case 4:
            if (actor.stats.hp > 0 && actor.animDone) {
               actor.setState(0, true);
               return;
            }
            break;
         // State 6 is the victory pose set by render; state 7 follows, and render waits for every
         // living member to reach it before showing the results.
         case 6:
            if (actor.animDone) {
               actor.setState(7, true);
            }
            break;
         default:
            break;
      }
   }

   /**
    * Enemy counterpart of updatePartyUnit; an enemy at 0 hp gets flag 64, which marks it defeated
    * for targeting, counting and drawing, and is no longer updated.
    */
   private void updateEnemyUnit(int enemy) {
      Actor actor;
      if ((actor = this.actorAt(enemy + this.partySize)).stats.hp <= 0) {
         actor.setFlag(64, true);
      }

      if (actor.hasFlag(64)) {
         return;
      }

      switch (actor.getState()) {
         case 0:
            if (actor.stats.hp <= 0) {
               actor.setFlag(64, true);
               return;
            }
            break;
         case 1:
            if (actor.animDone) {
               // Damage is staged in the target's pendingDamage and only taken off its hp once
               // its floating text finishes; see the kind 1 branch in render.
               if (hasStatus(actor.stats, 2)) {
                  this.showFloatingText(String.valueOf(actor.stats.statusDamage), actor.x, actor.y - 50, actor.index, 1);
               }

               actor.setState(0, true);
               // Enemy plain attack: the damage is worked out once the enemy's attack animation
               // ends, not when the enemy chose.
               if (this.actionIds[this.actorIndex] == 0) {
                  Actor target;
                  // A target that died earlier in the round is replaced by a random living member.
                  if ((target = this.actorAt(this.targets[this.actorIndex])).stats.hp <= 0) {
                     target = this.randomPartyUnit();
                  }

                  // A target under status 1 is hit with power 1 instead of the attacker's attack.
                  if (hasStatus(target.stats, 1)) {
                     target.stats.pendingDamage = this.calcDamage(actor.stats, target.stats, 1);
                  } else {
                     target.stats.pendingDamage = this.calcDamage(actor.stats, target.stats, actor.stats.attack);
                  }

                  target.setState(3, true);
                  return;
               }
            }
            break;
         // Same hit and miss display as for party members.
         case 3:
            if (actor.animDone) {
               actor.setState(0, true);
               if (actor.stats.pendingDamage > 0) {
                  this.showFloatingText(String.valueOf(actor.stats.pendingDamage), actor.x, actor.y - 50, actor.index, 1);
                  return;
               }

               actor.stats.pendingDamage = -1;
               this.showFloatingText("\u672a\u51fb\u4e2d", actor.x - 18, actor.y - 50, actor.index, 0);
            }
            break;
         default:
            break;
      }
   }

   /**
    * Carries out a member's plain attack when its state 1 animation ends. It runs once because
    * updatePartyUnit, called right after updateState in render, returns the member to state 0 in
    * the same frame.
    */
   private void meleeAttack() {
      Actor actor;
      switch ((actor = this.actorAt(this.actorIndex)).getState()) {
         case 1:
            if (actor.animDone) {
               Actor target;
               // A target already marked defeated is replaced by a random living enemy.
               if ((target = this.actorAt(this.targets[this.actorIndex])).hasFlag(64)) {
                  target = this.randomEnemyUnit();
               }

               short bonus = 0;
               // The attack bonus of the item in GameCanvas.equippedItems at the member's slot is
               // added when there is one.
               if (GameCanvas.equippedItems[this.actorIndex] != null) {
                  bonus = GameCanvas.equippedItems[this.actorIndex].attackBonus;
               }

               // Example: attack 30, bonus 6 and own defense 12 give 30 + 6 - 4 = 32; a roll of 10
               // keeps 32, a roll of 11 gives 35.
               target.stats.pendingDamage = this.calcDamage(
                  actor.stats,
                  target.stats,
                  (actor.stats.attack + bonus - actor.stats.defense / 3) * GameCanvas.randomInt(0, 9, 11) / 10
               );
               target.setState(3, true);
            }
            break;
         default:
            break;
      }
   }

   /**
    * Applies the chosen skill when the member's state 2 animation ends; updatePartyUnit then
    * returns the member to state 0 in the same frame, so it runs once.
    */
   private void castSpell() {
      Actor actor;
      switch ((actor = this.actorAt(this.actorIndex)).getState()) {
         case 2:
            if (actor.animDone) {
               this.applyEffect(GameCanvas.skills[this.actionIds[this.actorIndex]], actor);
            }
            break;
         default:
            break;
      }
   }

   /**
    * Enemy version of castSpell, keyed on the state 1 animation, which updateEnemyUnit ends in the
    * same frame.
    */
   private void castEnemySkill() {
      Actor actor;
      switch ((actor = this.actorAt(this.actorIndex)).getState()) {
         case 1:
            if (actor.animDone) {
               this.applyEffect(GameCanvas.skills[this.actionIds[this.actorIndex]], actor);
            }
            break;
         default:
            break;
      }
   }

   /**
    * Pays the skill's cost, starts its effect animation and stages its damage on one target or on
    * a whole side. Support skills, whose attack is -1, get -1 in pendingDamage, and
    * applyEffectToAll handles them when the animation ends.
    */
   private void applyEffect(CharacterInfo skill, Actor caster) {
      // The energy cost is taken here, when the skill is cast; the menu only checked that the
      // member had enough.
      caster.stats.addEnergy(-skill.mp);
      // screenFlash 1 starts the flashing for up to 1000 frames; render ends it when the effect
      // animation finishes.
      if (skill.screenFlash == 1) {
         this.flashTimer = 1000;
      }

      if (skill.targetAll == 0) {
         Actor target = this.actorAt(this.targets[this.actorIndex]);
         // A single-target skill whose target died is sent to a random living unit on the same
         // side. When revives is 1, the dead target is kept so the effect can act on it.
         if (skill.revives != 1 && (target.stats.hp <= 0 || target.hasFlag(64))) {
            if (target.index < this.partySize) {
               target = this.randomPartyUnit();
            } else {
               target = this.randomEnemyUnit();
            }

            this.targets[this.actorIndex] = target.index;
         }

         // Stores the skill id so render can find the skill again through actionIds while its
         // effect plays.
         this.actionIds[this.actorIndex] = skill.id;
         this.skillEffect = GameCanvas.spawnObject(skill.effectSprite, 0, false);
         this.skillEffect.setState(skill.effectState, true);
         this.skillEffect.x = target.x;
         this.skillEffect.y = target.y;

         // calcSkillDamage returns -1 for a support skill, which marks no damage on the target.
         target.stats.pendingDamage = calcSkillDamage(caster.stats, target.stats, skill.attack);
         return;
      }

      // All-target skills draw one shared animation at every hit position.
      this.skillEffect = GameCanvas.spawnObject(skill.effectSprite, 0, false);
      this.skillEffect.setState(skill.effectState, true);
      // An offensive skill hits every enemy not marked defeated; their positions go to hitX and
      // hitY for drawing.
      if (skill.attack != -1) {
         this.hitX = new int[this.enemyCount];
         this.hitY = new int[this.enemyCount];

         for (int enemy = 0; enemy < this.enemyCount; ++enemy) {
            Actor target;
            if (!(target = this.actorAt(enemy + this.partySize)).hasFlag(64)) {
               target.stats.pendingDamage = calcSkillDamage(caster.stats, target.stats, skill.attack);
               this.hitX[enemy] = target.x;
               this.hitY[enemy] = target.y;
            }
         }

         return;
      }

      // A support skill for the whole party hits every living member; targets -1 shows that no
      // single unit is aimed at.
      this.targets[this.actorIndex] = -1;
      this.hitX = new int[this.partySize];
      this.hitY = new int[this.partySize];

      for (int member = 0; member < this.partySize; ++member) {
         Actor target;
         if ((target = this.actorAt(member)).stats.hp > 0) {
            target.stats.pendingDamage = calcSkillDamage(caster.stats, target.stats, skill.attack);
            this.hitX[member] = target.x;
            this.hitY[member] = target.y;
         }
      }
   }

   /**
    * Runs when a skill's animation ends: units holding damage play the hit state, and support
    * skills apply their cures, revival, buffs and heals. Heals are shown as kind 2 texts, which
    * add the amount when they finish.
    */
   private void applyEffectToAll(CharacterInfo skill) {
      // set when no floating text will be shown, so the turn advances directly
      boolean advanceNow = false;

      // Each battler is checked, so all-target and single-target damage are handled by the same
      // loop.
      for (int slot = 0; slot < this.battlers.length; ++slot) {
         // A non-negative pendingDamage marks a unit that has damage pending, so it plays the hit
         // state.
         if (this.battlers[slot].stats.pendingDamage >= 0) {
            this.battlers[slot].setState(3, true);
         } else if (skill.attack == -1) {
            if (skill.targetAll == 0) {
               if (this.targets[this.actorIndex] == slot) {
                  Actor target;
                  if ((target = this.actorAt(this.targets[this.actorIndex])).stats.hp > 0) {
                     // slotB 1 cures statuses 2 and 3.
                     if (skill.slotB == 1) {
                        target.stats.statusFlags[2] = 0;
                        target.stats.statusFlags[3] = 0;
                     }

                     if (skill.revives == 1) {
                        target.stats.addHp(skill.hp + target.stats.level * 11);
                     }

                     if (skill.buffLevel > 0) {
                        target.stats.statusFlags[4] = 1;
                        target.stats.statusTurns[4] = skill.statusTurns;
                     }

                     if (skill.slotD > 0) {
                        target.stats.statusFlags[5] = 1;
                        target.stats.statusTurns[5] = skill.statusTurns;
                     }
                  } else if (skill.revives == 1) {
                     // A negative pendingDamage holds a heal amount. Example: hp 100 at level 5
                     // gives -155, shown as 155.
                     target.stats.pendingDamage = -(skill.hp + target.stats.level * 11);
                     this.showFloatingText(String.valueOf(Math.abs(target.stats.pendingDamage)), target.x, target.y - 50, target.index, 2);
                  }

                  advanceNow = true;

                  if (skill.hp > 0) {
                     target.stats.pendingDamage = -(skill.hp + target.stats.level * 11);
                     this.showFloatingText(String.valueOf(Math.abs(target.stats.pendingDamage)), target.x, target.y - 50, target.index, 2);
                     advanceNow = false;
                  }
               }
            } else if (this.battlers[slot].index < this.partySize && this.battlers[slot].stats.hp > 0) {
               if (skill.slotD > 0) {
                  this.battlers[slot].stats.statusFlags[5] = 1;
                  this.battlers[slot].stats.statusTurns[5] = skill.statusTurns;
                  advanceNow = true;
               } else if (skill.hp > 0) {
                  Actor target;
                  (target = this.battlers[slot]).stats.pendingDamage = -(skill.hp + target.stats.level * 11);
                  this.showFloatingText(String.valueOf(Math.abs(target.stats.pendingDamage)), target.x, target.y - 50, target.index, 2);
               }
            }
         }
      }

      // Without a floating text nothing would request the next actor, so the request is made here.
      if (advanceNow) {
         this.advanceRequested = true;
      }
   }

   /**
    * Applies the chosen item when the member's state 2 animation ends.
    */
   private void handleItemUse() {
      Entity entity;
      switch ((entity = this.actorAt(this.actorIndex)).getState()) {
         case 2:
            if (entity.animDone) {
               this.applyItem();
            }
            break;
         default:
            break;
      }
   }

   /**
    * Stages an item's hp and energy gains as kind 2 and kind 3 floating texts, on every living
    * member or on the one target. Items of type 7 also work on a fallen target.
    */
   private void applyItem() {
      Item item;
      // An item with targetAll set affects every living member.
      if ((item = GameCanvas.goods[this.actionIds[this.actorIndex]]).targetAll != 0) {
         for (int member = 0; member < this.partySize; ++member) {
            Actor target;
            if ((target = this.actorAt(member)).stats.hp > 0) {
               if (item.hpChange > 0) {
                  this.showFloatingText(String.valueOf(item.hpChange), target.x, target.y - 50, target.index, 2);
                  target.stats.pendingHeal = item.hpChange;
               }

               if (item.energyChange > 0) {
                  this.showFloatingText(String.valueOf(item.energyChange), target.x, target.y - 40, target.index, 3);
                  target.stats.pendingEnergy = item.energyChange;
               }
            }
         }

         return;
      }

      Actor target = this.actorAt(this.targets[this.actorIndex]);
      // Type 7 items skip the hp check, so they also work on a fallen member.
      if (item.type == 7) {
         if (item.hpChange > 0) {
            this.showFloatingText(String.valueOf(item.hpChange), target.x, target.y - 50, target.index, 2);
            target.stats.pendingHeal = item.hpChange;
         }

         if (item.energyChange > 0) {
            this.showFloatingText(String.valueOf(item.energyChange), target.x, target.y - 40, target.index, 3);
            target.stats.pendingEnergy = item.energyChange;
         }
      } else if (target.stats.hp > 0) {
         if (item.hpChange > 0) {
            this.showFloatingText(String.valueOf(item.hpChange), target.x, target.y - 50, target.index, 2);
            target.stats.pendingHeal = item.hpChange;
         }

         if (item.energyChange > 0) {
            this.showFloatingText(String.valueOf(item.energyChange), target.x, target.y - 40, target.index, 3);
            target.stats.pendingEnergy = item.energyChange;
         }
      } else {
         // An ordinary item on a fallen ally has no effect and shows no number, so the turn
         // moves on here.
         this.advanceRequested = true;
      }
   }

   /**
    * Runs the ransom attack when the member's state 2 animation ends.
    */
   private void handleMassAttack() {
      Entity entity;
      switch ((entity = this.actorAt(this.actorIndex)).getState()) {
         case 2:
            if (entity.animDone) {
               this.castMassAttack();
            }
            break;
         default:
            break;
      }
   }

   /**
    * Takes ransomCost from the gold and stages 2000 damage on every enemy not marked defeated;
    * render sets those enemies to the hit state when the effect animation ends.
    */
   private void castMassAttack() {
      // The gold was checked when the command was confirmed and is only taken now.
      GameCanvas.addGold(-this.ransomCost);
      this.ransomEffect = GameCanvas.spawnObject(100, 0, false);
      this.ransomEffect.setState(0, true);
      this.hitX = new int[this.enemyCount];
      this.hitY = new int[this.enemyCount];

      for (int enemy = 0; enemy < this.enemyCount; ++enemy) {
         Actor target;
         if (!(target = this.actorAt(enemy + this.partySize)).hasFlag(64)) {
            target.stats.pendingDamage = 2000;
            this.hitX[enemy] = target.x;
            this.hitY[enemy] = target.y;
         }
      }
   }

   /**
    * Damage of a plain attack. The formula depends on whether the attacker's classId is below 3,
    * then the defender may evade, which gives 0, or the attacker may land a critical hit, which
    * doubles it.
    */
   private int calcDamage(Stats attacker, Stats defender, int power) {
      int damage;
      if (attacker.classId < 3) {
         // The random term is divided by 10 in integer arithmetic, so it adds 0 for rolls below 10
         // and 1 from 10 on.
         damage = power + defender.attack - defender.defense / 3 + GameCanvas.randomInt(0, 2, 11) / 10;
      } else if ((damage = power - defender.defense * 40 / 200 + GameCanvas.randomInt(0, 1, 10)) <= 0) {
         damage = GameCanvas.randomInt(0, 1, 30);
      }

      // A power of -1 skips the evade and critical rolls.
      if (power != -1) {
         // The defender evades when the roll is at or below its evade value; 0 damage later shows
         // as a miss.
         if (GameCanvas.randomInt(0, 0, 100) > defender.evade) {
            if (GameCanvas.randomInt(0, 0, 100) < attacker.critical) {
               this.message = "\u4f1a\u5fc3\u4e00\u51fb";
               damage *= 2;
            }
         } else {
            damage = 0;
         }
      }

      return damage;
   }

   /**
    * Damage of an offensive skill, or -1 unchanged for a support skill. Example: target attack 20,
    * power 50 and target defense 40 give 20 + 50 - 10 = 60, then 60 to 72 depending on the roll.
    */
   private static int calcSkillDamage(Stats caster, Stats target, int power) {
      int result = power;
      if (power != -1) {
         // The caster's critical chance can double the result; there is no evade roll for skills.
         result = (target.attack + power - target.defense / 4) * GameCanvas.randomInt(0, 10, 12) / 10;
         if (GameCanvas.randomInt(0, 0, 100) < caster.critical) {
            result *= 2;
         }
      }

      return result;
   }

   /**
    * Sends key presses to the handler of the current phase; phases 1 to 3 ignore input while
    * actions play.
    */
   public final void handleInput() {
      switch (this.phase) {
         case 0:
            // The mask 513 moves the cursor from the right column to the left, from 4 to 1 for
            // example; 1026 moves it back.
            if (GameCanvas.isPressed(513)) {
               this.menuCursor = this.menuCursor != 3
                  && this.menuCursor != 4
                  && this.menuCursor != 5 ? this.menuCursor : this.menuCursor - 3;
               return;
            }

            if (GameCanvas.isPressed(1026)) {
               this.menuCursor = this.menuCursor != 0
                  && this.menuCursor != 1
                  && this.menuCursor != 2 ? this.menuCursor : this.menuCursor + 3;
               return;
            }

            // 260 and 2056 step through all six buttons with wraparound: from 0, 260 goes to 5.
            if (GameCanvas.isPressed(260)) {
               this.menuCursor = this.menuCursor > 0 ? this.menuCursor - 1 : this.menuPositions.length - 1;
               return;
            }

            if (GameCanvas.isPressed(2056)) {
               this.menuCursor = this.menuCursor < this.menuPositions.length - 1 ? this.menuCursor + 1 : 0;
               return;
            }

            // 176 confirms, here and in the other phase handlers, and 64 cancels.
            if (GameCanvas.isPressed(176)) {
               this.runMenuAction(this.menuCursor);
               return;
            }
            break;
         case 1:
         case 2:
         case 3:
            return;
         case 4:
            this.handleAttackTargeting();
            return;
         case 5:
            this.handleAllyTargeting();
            return;
         case 6:
            this.handleSkillMenuInput();
            return;
         case 7:
            this.handleItemMenuInput();
            return;
         case 8:
            this.handleResultInput();
            return;
         case 9:
            this.handleRefillMenu();
            return;
         case 10:
            this.handleReviveInput();
            return;
         case 11:
            this.handleRansomInput();
            break;
         default:
            break;
      }
   }

   /**
    * Revives and refills the whole party, cures statuses 2 and 3 and starts a new round.
    */
   private void restoreUnits() {
      this.phase = 0;

      for (int member = 0; member < this.partySize; ++member) {
         Actor actor;
         (actor = this.actorAt(member)).stats.addHp(actor.stats.maxHp);
         actor.stats.addEnergy(actor.stats.maxEnergy);
         actor.stats.statusFlags[2] = 0;
         actor.stats.statusFlags[3] = 0;
      }

      this.advanceRound();
   }

   /**
    * Shows the defeat page: page 4 with battleResult 3, which stops updateState.
    */
   private void startResultPhase() {
      this.phase = 0;
      this.showingResult = true;
      this.resultPage = 4;
      this.battleResult = 3;
      this.settleRewards(this.resultPage);
   }

   /**
    * Input of the revive prompt drawn by render in phase 10: 32 restarts the fight with a restored
    * party, 64 takes the defeat.
    */
   private void handleReviveInput() {
      if (GameCanvas.isPressed(32)) {
         this.restoreUnits();
         return;
      }

      if (GameCanvas.isPressed(64)) {
         this.startResultPhase();
      }
   }

   /**
    * Opens the refill shop on the hp option with its description as the message.
    */
   private void openRefillMenu() {
      this.refillIndex = 0;
      this.message = refillDescriptions[this.refillIndex];
      this.phase = 9;
   }

   /**
    * Buys the selected refill for living members while gold lasts; the shop stays open until
    * cancelled, so it can be bought again, and it does not use up the member's turn.
    */
   private void handleRefillMenu() {
      if (GameCanvas.isPressed(176)) {
         if (GameCanvas.gold >= refillCosts[this.refillIndex]) {
            for (int member = 0; member < this.partySize; ++member) {
               Actor actor;
               if ((actor = this.actorAt(member)).stats.hp > 0) {
                  if (this.refillIndex == 0) {
                     actor.stats.addHp(actor.stats.maxHp);
                  } else {
                     actor.stats.addEnergy(actor.stats.maxEnergy);
                  }
               }
            }

            // Gold is taken once per purchase, whatever the number of members refilled.
            GameCanvas.addGold(-refillCosts[this.refillIndex]);
            return;
         }

         this.message = "\u91d1\u94b1\u4e0d\u8db3";
         return;
      }

      if (GameCanvas.isPressed(64)) {
         this.phase = 0;
         return;
      }

      // The mask 2316 toggles between the two options.
      if (GameCanvas.isPressed(2316)) {
         if (this.refillIndex == 0) {
            this.refillIndex = 1;
         } else {
            this.refillIndex = 0;
         }

         this.message = refillDescriptions[this.refillIndex];
      }
   }

   /**
    * Runs the command under the cursor; only attack, skill, item and ransom lead on to a target
    * and a stored action.
    */
   private void runMenuAction(int option) {
      if (GameCanvas.checkChecksum7()) {
         return;
      }

      this.command = option;
      switch (option) {
         case 0:
            this.startAttack(true);
            return;
         case 1:
            this.openSkillMenu();
            return;
         case 2:
            this.openItemMenu();
            return;
         case 3:
            // Escape succeeds about 20% of the time, only in battleMode 0 (a random battle), and only
            // before any member has chosen a command this round (nextCommand clears canEscape).
            if (GameCanvas.randomInt(0, 0, 100) >= 80 && this.battleMode == 0 && canEscape) {
               this.host.enterState(10, 7, null);
               return;
            }

            this.message = "\u9003\u8dd1\u5931\u8d25";
            return;
         case 4:
            this.openRefillMenu();
            return;
         case 5:
            this.openRansomMenu();
            break;
         default:
            break;
      }
   }

   /**
    * Works out the ransom price and opens its prompt; the price only counts enemies still alive.
    */
   private void openRansomMenu() {
      if (GameCanvas.checkChecksum7()) {
         return;
      }

      // Example: two living enemies with maxHp 300 and 450 make the price 5000 + 750 = 5750.
      this.ransomCost = 5000;
      this.lines = GameCanvas.wrapText(this.tip, GameCanvas.smallFont, 170, '^');

      for (int slot = this.partySize; slot < this.enemyCount + this.partySize; ++slot) {
         Actor enemy;
         if ((enemy = this.actorAt(slot)).stats.hp > 0) {
            this.ransomCost += enemy.stats.maxHp;
         }
      }

      this.phase = 11;
   }

   /**
    * Closes the ransom prompt without acting.
    */
   private void closeRansomMenu() {
      this.lines = null;
      this.phase = 0;
   }

   /**
    * Confirming starts enemy targeting for all enemies with command still 5, so
    * handleAttackTargeting stores the ransom as action 5.
    */
   private void handleRansomInput() {
      if (GameCanvas.isPressed(176)) {
         if (GameCanvas.gold >= this.ransomCost) {
            this.startAttack(false);
            return;
         }

         this.message = "\u91d1\u94b1\u4e0d\u8db3";
         return;
      }

      if (GameCanvas.isPressed(64)) {
         this.closeRansomMenu();
      }
   }

   /**
    * Opens enemy targeting. For one target it highlights the first enemy not marked defeated with
    * state 4; otherwise it highlights every living enemy.
    */
   private void startAttack(boolean single) {
      this.singleTarget = single;
      Actor target = null;
      // The chooser leaves its state 5 highlight while targeting.
      this.actorAt(this.activeIndex).setState(0, true);
      if (single) {
         this.targetIndex = 0;
         boolean found = false;

         // Searches from the first enemy for one not marked defeated; at least one must be left.
         while (!found) {
            if ((target = this.actorAt(this.targetIndex + this.partySize)).hasFlag(64)) {
               if (++this.targetIndex > this.enemyCount) {
                  this.targetIndex = 0;
               }
               continue;
            }

            found = true;
         }

         this.message = "\u666e\u901a\u7269\u7406\u653b\u51fb";
         target.setState(4, true);
      } else {
         for (int slot = this.partySize; slot < this.enemyCount + this.partySize; ++slot) {
            Actor enemy;
            if ((enemy = this.actorAt(slot)).stats.hp > 0) {
               enemy.setState(4, true);
            }
         }

         this.message = "\u5168\u4f53\u654c\u4eba";
      }

      this.phase = 4;
   }

   /**
    * Leaves targeting: the chooser gets its highlight back and the enemies return to state 0.
    */
   private void cancelAttackTargeting() {
      this.actorAt(this.activeIndex).setState(5, true);

      for (int slot = this.partySize; slot < this.enemyCount + this.partySize; ++slot) {
         Actor enemy;
         if ((enemy = this.actorAt(slot)).stats.hp > 0) {
            enemy.setState(0, true);
         }
      }

      this.actorAt(this.targetIndex + this.partySize).setState(0, true);
      this.phase = 0;
   }

   /**
    * Confirms the target for the pending command or, for single targets, moves the cursor with 260
    * and 2056 over enemies not marked defeated.
    */
   private void handleAttackTargeting() {
      if (GameCanvas.isPressed(64)) {
         this.cancelAttackTargeting();
         return;
      }

      if (GameCanvas.isPressed(176)) {
         // Attack and ransom store action id 0; the skill takes its id from the member's skill
         // list at skillCursor.
         if (this.command == 0) {
            this.setAction(this.activeIndex, this.targetIndex + this.partySize, 0);
            return;
         }

         if (this.command == 1) {
            this.setAction(this.activeIndex, this.targetIndex + this.partySize, GameCanvas.getSkillAt(this.partyIds[this.activeIndex], this.skillCursor).id);
            return;
         }

         if (this.command == 5) {
            this.setAction(this.activeIndex, this.targetIndex + this.partySize, 0);
            return;
         }
      } else if (this.singleTarget) {
         boolean found = false;
         if (GameCanvas.isPressed(260)) {
            this.actorAt(this.targetIndex + this.partySize).setState(0, true);

            // Steps back with wraparound until an enemy not marked defeated is found, then
            // highlights it.
            while (!found) {
               if (--this.targetIndex < 0) {
                  this.targetIndex = this.enemyCount - 1;
               }

               if (!this.actorAt(this.targetIndex + this.partySize).hasFlag(64)) {
                  this.actorAt(this.targetIndex + this.partySize).setState(4, true);
                  found = true;
               }
            }

            return;
         }

         if (GameCanvas.isPressed(2056)) {
            this.actorAt(this.targetIndex + this.partySize).setState(0, true);

            while (!found) {
               if (++this.targetIndex > this.enemyCount - 1) {
                  this.targetIndex = 0;
               }

               if (!this.actorAt(this.targetIndex + this.partySize).hasFlag(64)) {
                  this.actorAt(this.targetIndex + this.partySize).setState(4, true);
                  found = true;
               }
            }

            return;
         }
      }
   }

   /**
    * Stores one member's choice and moves on to the next member.
    */
   private void setAction(int member, int target, int actionId) {
      this.actionTypes[member] = this.command;
      this.targets[member] = target;
      this.actionIds[member] = actionId;
      this.nextCommand();
   }

   /**
    * Returns every unit to its resting pose and hands the menu to the next member who can act;
    * after the last member it starts the action phase.
    */
   private void nextCommand() {
      if (GameCanvas.checkChecksum13()) {
         return;
      }

      this.command = 0;

      // Living members rest in state 0, or state 3 under status 1; fallen ones stay in state 4.
      for (int member = 0; member < this.partySize; ++member) {
         Actor actor;
         if ((actor = this.actorAt(member)).stats.hp > 0) {
            if (actor.stats.statusFlags[1] == 1) {
               actor.setState(3, true);
            } else {
               actor.setState(0, true);
            }
         } else {
            actor.setState(4, true);
         }
      }

      for (int enemy = 0; enemy < this.enemyCount; ++enemy) {
         Actor actor;
         if ((actor = this.actorAt(enemy + this.partySize)).stats.hp > 0 && actor.getState() != 0) {
            actor.setState(0, true);
         }
      }

      boolean found = false;

      // Members with no hp or with status 3 are skipped and keep action -1.
      while (!found) {
         if (++this.activeIndex > this.partySize - 1) {
            this.startRound();
            return;
         }

         Actor actor;
         if ((actor = this.actorAt(this.activeIndex)).stats.hp > 0 && !hasStatus(actor.stats, 3)) {
            // Once one member has chosen, escape is no longer possible this round.
            canEscape = false;
            actor.setState(5, true);
            found = true;
         }
      }

      this.phase = 0;
   }

   /**
    * Opens ally targeting, starting on the chooser for one target or highlighting every living
    * member for all.
    */
   private void startAllyTargeting(boolean single) {
      this.singleTarget = single;
      if (!single) {
         for (int member = 0; member < this.partySize; ++member) {
            Actor actor;
            if ((actor = this.actorAt(member)).stats.hp > 0) {
               actor.setState(5, true);
            }
         }
      } else {
         this.targetIndex = this.activeIndex;
         this.actorAt(this.activeIndex).setState(5, true);
      }

      this.message = "\u9009\u62e9\u961f\u53cb";
      this.phase = 5;
   }

   /**
    * Puts the target back in state 0 and gives the chooser its highlight again.
    */
   private void cancelAllyTargeting() {
      this.actorAt(this.targetIndex).setState(0, true);
      this.actorAt(this.activeIndex).setState(5, true);
      this.phase = 0;
   }

   /**
    * Confirms a skill or an item on the ally under the cursor, or moves the cursor with 260 and
    * 2056.
    */
   private void handleAllyTargeting() {
      if (GameCanvas.isPressed(64)) {
         this.cancelAllyTargeting();
         return;
      }

      if (GameCanvas.isPressed(176)) {
         if (this.command == 1) {
            this.setAction(this.activeIndex, this.targetIndex, GameCanvas.getSkillAt(this.partyIds[this.activeIndex], this.skillCursor).id);
            return;
         }

         // The item leaves the bag as soon as the target is confirmed, before it is used.
         if (this.command == 2) {
            GameCanvas.bag.remove(GameCanvas.goods[this.selectedItemId]);
            this.setAction(this.activeIndex, this.targetIndex, this.selectedItemId);
            return;
         }
      } else if (this.singleTarget) {
         boolean found = false;
         // The old target first gets back its resting pose, state 3, 0 or 4 by status and hp.
         if (GameCanvas.isPressed(260)) {
            if (hasStatus(this.actorAt(this.targetIndex).stats, 1)) {
               this.actorAt(this.targetIndex).setState(3, true);
            } else if (this.actorAt(this.targetIndex).stats.hp > 0) {
               this.actorAt(this.targetIndex).setState(0, true);
            } else {
               this.actorAt(this.targetIndex).setState(4, true);
            }

            this.actorAt(this.activeIndex).setState(0, true);

            // Every member can be chosen: a living one is shown in state 5, a fallen one in state
            // 8.
            while (!found) {
               if (--this.targetIndex < 0) {
                  this.targetIndex = this.partySize - 1;
               }

               if (this.actorAt(this.targetIndex).stats.hp > 0) {
                  this.actorAt(this.targetIndex).setState(5, true);
                  found = true;
                  continue;
               }

               if (this.actorAt(this.targetIndex).stats.hp <= 0) {
                  this.actorAt(this.targetIndex).setState(8, true);
                  found = true;
               }
            }

            return;
         }

         if (GameCanvas.isPressed(2056)) {
            if (hasStatus(this.actorAt(this.targetIndex).stats, 1)) {
               this.actorAt(this.targetIndex).setState(3, true);
            } else if (this.actorAt(this.targetIndex).stats.hp > 0) {
               this.actorAt(this.targetIndex).setState(0, true);
            } else {
               this.actorAt(this.targetIndex).setState(4, true);
            }

            this.actorAt(this.activeIndex).setState(0, true);

            while (!found) {
               if (++this.targetIndex > this.partySize - 1) {
                  this.targetIndex = 0;
               }

               if (this.actorAt(this.targetIndex).stats.hp > 0) {
                  this.actorAt(this.targetIndex).setState(5, true);
                  found = true;
                  continue;
               }

               if (this.actorAt(this.targetIndex).stats.hp <= 0) {
                  this.actorAt(this.targetIndex).setState(8, true);
                  found = true;
               }
            }

            return;
         }
      }
   }

   /**
    * Starts phase 1 at the first battler, whose action updateState starts on the next frame.
    */
   private void startRound() {
      this.actorIndex = 0;
      this.awaitingActor = true;
      this.phase = 1;
   }

   /**
    * Lists the chooser's usable skills and shows the first one's description.
    */
   private void openSkillMenu() {
      this.skillMenuOpen = true;
      this.scrollTop = 0;
      this.skillCursor = 0;
      this.skillList = GameCanvas.getUsableSkillIds(this.actorAt(this.activeIndex).stats, this.partyIds[this.activeIndex]);
      this.rowCount = GameCanvas.countUsableSkills(this.partyIds[this.activeIndex]);
      this.message = GameCanvas.getSkillAt(this.partyIds[this.activeIndex], this.skillCursor).description;
      this.phase = 6;
   }

   private void closeSkillMenu() {
      this.skillMenuOpen = false;
      this.phase = 0;
   }

   /**
    * Draws up to visibleRows skill names 18 pixels apart from the one at scrollTop, with the
    * cursor beside the selected row. Example: scrollTop 2 and skillCursor 3 put the cursor at y
    * 279.
    */
   private void drawSkillMenu(Graphics graphics) {
      graphics.setColor(16777215);
      graphics.setFont(font);
      int end = this.scrollTop + this.visibleRows;

      for (int row = this.scrollTop; row < end && row < this.rowCount; ++row) {
         graphics.drawString(GameCanvas.skills[this.skillList[row]].name, 119, 259 + (row - this.scrollTop) * 18, 20);
      }

      GameCanvas.drawFrame(graphics, 0, GameCanvas.getImage(25), 99, 261 + (this.skillCursor - this.scrollTop) * 18, 2, 20, 12, 15);
      GameCanvas.drawFrame(graphics, 0, GameCanvas.getImage(9), 216, 259, 0, 20, 9, 12);
      GameCanvas.drawFrame(graphics, 0, GameCanvas.getImage(9), 216, 301, 3, 20, 9, 12);
   }

   /**
    * Picks a skill, or moves the cursor with scrolling and wraparound; the description follows the
    * cursor.
    */
   private void handleSkillMenuInput() {
      if (GameCanvas.isPressed(64)) {
         this.closeSkillMenu();
         return;
      }

      if (GameCanvas.isPressed(176)) {
         CharacterInfo skill = GameCanvas.getSkillAt(this.partyIds[this.activeIndex], this.skillCursor);
         // Only checks that there is enough energy; the cost is taken when the skill is cast.
         if (this.actorAt(this.activeIndex).stats.energy >= skill.mp) {
            this.closeSkillMenu();
            // Skills whose attack is -1 target allies; all others target enemies.
            if (isSelfTargeted(skill)) {
               this.startAllyTargeting(skill.targetAll == 0);
               return;
            }

            this.startAttack(skill.targetAll == 0);
            return;
         }

         this.message = "\u7075\u529b\u4e0d\u8db3";
         return;
      }

      if (GameCanvas.isPressed(260)) {
         if (this.skillCursor > 0) {
            --this.skillCursor;
            if (this.skillCursor < this.scrollTop) {
               --this.scrollTop;
            }
         } else {
            this.skillCursor = this.rowCount - 1;
            this.scrollTop = this.rowCount - this.visibleRows;
            if (this.scrollTop < 0) {
               this.scrollTop = 0;
            }
         }

         this.message = GameCanvas.getSkillAt(this.partyIds[this.activeIndex], this.skillCursor).description;
         return;
      }

      if (GameCanvas.isPressed(2056)) {
         if (this.skillCursor < this.rowCount - 1) {
            ++this.skillCursor;
            // Scrolls by one row when the cursor moves past the last visible row; down from the
            // last row goes back to the top.
            if (this.skillCursor > this.scrollTop + this.visibleRows - 1) {
               ++this.scrollTop;
            }
         } else {
            this.skillCursor = 0;
            this.scrollTop = 0;
         }

         this.message = GameCanvas.getSkillAt(this.partyIds[this.activeIndex], this.skillCursor).description;
      }
   }

   /**
    * Opens the item list with items of types 6 and 7 from the bag through the host's pager.
    */
   private void openItemMenu() {
      this.itemMenuOpen = true;
      this.selectedItemId = -1;
      this.host.openBagList(GameCanvas.bag.filter(new int[]{6, 7}), 4, 25);
      if (!GameCanvas.itemPager.isEmpty()) {
         this.message = GameCanvas.itemPager.current().description;
      } else {
         this.message = "\u65e0\u7269\u54c1";
      }

      this.phase = 7;
   }

   private void closeItemMenu() {
      this.itemMenuOpen = false;
      this.phase = 0;
   }

   /**
    * Draws one page of the pager: each row 22 pixels tall from y 110 with the name and
    * right-aligned price, the cursor on the selected item, and arrows when items lie above or
    * below the page.
    */
   private void drawItemMenu(Graphics graphics) {
      graphics.drawImage(GameCanvas.getImage(15), 30, 100, 20);
      Item[] items = GameCanvas.itemPager.items;
      int offset = GameCanvas.itemPager.offset;
      int count = GameCanvas.itemPager.count;
      int pageSize = GameCanvas.itemPager.pageSize;
      int cursor = GameCanvas.itemPager.cursor;
      graphics.setColor(16777215);
      graphics.setFont(font);
      if (pageSize > 0) {
         int itemIndex;
         for (int row = 0; row < pageSize && (itemIndex = offset + row) < count; ++row) {
            int rowY = 110 + row * 22;
            // Centres the name in the row from the font's line height.
            int textY = rowY + (22 - GameCanvas.lineHeight + 3) / 4;
            graphics.drawString(items[itemIndex].name, 95, textY, 20);
            this.host.drawDigitsRight(graphics, GameCanvas.getImage(46), (new StringBuffer()).append(items[itemIndex].price).toString(), 174, rowY + 5, 7, 0);
            if (cursor == itemIndex) {
               GameCanvas.drawFrame(graphics, 0, GameCanvas.getImage(25), 75, rowY, 2, 20, 12, 15);
            }
         }

         if (count > pageSize) {
            if (GameCanvas.itemPager.offset > 0) {
               GameCanvas.drawFrame(graphics, 0, GameCanvas.getImage(9), 182, 112, 0, 20, 9, 12);
            }

            if (GameCanvas.itemPager.offset + GameCanvas.itemPager.pageSize < GameCanvas.itemPager.count) {
               GameCanvas.drawFrame(graphics, 0, GameCanvas.getImage(9), 182, 182, 3, 20, 9, 12);
            }
         }
      }
   }

   /**
    * Picks an item or lets the pager move its cursor; items above the level limit give a message
    * instead of targeting.
    */
   private void handleItemMenuInput() {
      if (GameCanvas.isPressed(64)) {
         this.closeItemMenu();
         return;
      }

      if (!GameCanvas.itemPager.isEmpty()) {
         // navigate reports a cursor move, after which the message shows the new item's
         // description.
         if (GameCanvas.itemPager.navigate()) {
            this.message = GameCanvas.itemPager.current().description;
            return;
         }

         if (GameCanvas.isPressed(176)) {
            Item item;
            // The item's usability is checked against the level of characters[0] only.
            if ((item = GameCanvas.itemPager.current()).requiredLevel <= GameCanvas.characters[0].level) {
               this.closeItemMenu();
               this.selectedItemId = item.id;
               this.startAllyTargeting(GameCanvas.itemPager.current().targetAll == 0);
               return;
            }

            this.message = (new StringBuffer("\u65e0\u6cd5\u4f7f\u7528,\u9700\u8981\u7b49\u7ea7")).append(item.requiredLevel).toString();
         }
      }
   }

   private static boolean isSelfTargeted(CharacterInfo skill) {
      return skill.attack == -1;
   }

   /**
    * Finds the battler whose Actor.index matches; returns null when none does.
    */
   private Actor actorAt(int index) {
      for (int slot = 0; slot < this.battlers.length; ++slot) {
         if (this.battlers[slot].index == index) {
            return this.battlers[slot];
         }
      }

      return null;
   }

   /**
    * Counts enemies without flag 64; render ends the battle as a victory when it reaches 0.
    */
   private int countAliveEnemies() {
      int alive = 0;

      for (int slot = this.partySize; slot < this.partySize + this.enemyCount; ++slot) {
         Actor enemy;
         if (!(enemy = this.actorAt(slot)).hasFlag(64)) {
            ++alive;
         }
      }

      return alive;
   }

   /**
    * Counts members with hp above 0; render handles the defeat when it reaches 0.
    */
   private int countAlivePartyUnits() {
      int alive = 0;

      for (int member = 0; member < this.partySize; ++member) {
         Actor actor;
         if ((actor = this.actorAt(member)).stats.hp > 0) {
            ++alive;
         }
      }

      return alive;
   }

   /**
    * Statuses are kept as flags of 1 in Stats.statusFlags.
    */
   private static boolean hasStatus(Stats stats, int status) {
      return stats.statusFlags[status] == 1;
   }

   /**
    * Called every frame: moves the battle on, then draws backdrop, units, effects, floating texts,
    * panels and menus, and finally checks whether the battle is won or lost. Phase 10 draws only
    * its prompt, which holds the battle still.
    */
   public final void render(Graphics graphics) {
      graphics.setFont(GameCanvas.smallFont);
      if (this.phase == 10) {
         graphics.setColor(0);
         graphics.fillRect(0, 0, 240, 320);
         graphics.setColor(16777215);
         graphics.drawString(
            "\u662f\u5426\u60f3\u8981\u590d\u6d3b",
            120 - graphics.getFont().stringWidth("\u662f\u5426\u60f3\u8981\u590d\u6d3b") / 2,
            50,
            20
         );
         graphics.drawString(
            "\u91cd\u65b0\u6295\u5165\u6218\u6597",
            120 - graphics.getFont().stringWidth("\u91cd\u65b0\u6295\u5165\u6218\u6597") / 2,
            80,
            20
         );
         graphics.drawString("\u786e\u5b9a", 0, 320 - graphics.getFont().getHeight(), 20);
         graphics.drawString(
            "\u53d6\u6d88",
            240 - graphics.getFont().stringWidth("\u53d6\u6d88"),
            320 - graphics.getFont().getHeight(),
            20
         );
         return;
      }

      // Animations are advanced before updateState so animDone is current when the handlers check
      // it.
      for (int slot = 0; slot < this.battlers.length; ++slot) {
         if (this.battlers[slot] != null) {
            this.battlers[slot].update();
         }
      }

      // updateState runs before the per-unit updates, so an action applied when an animation ends
      // happens before that animation is reset.
      this.updateState();

      for (int member = 0; member < this.partySize; ++member) {
         this.updatePartyUnit(member);
      }

      for (int enemy = 0; enemy < this.enemyCount; ++enemy) {
         this.updateEnemyUnit(enemy);
      }

      GameCanvas.fillBackground(graphics, 0);
      graphics.drawImage(GameCanvas.getImage(this.backgroundIds[this.sceneIndex]), 0, 48, 20);
      // The flash is drawn over the backdrop each frame until the timer runs out or the effect
      // ends.
      if (this.flashTimer > 0) {
         if (--this.flashTimer % 2 == 0) {
            graphics.setColor(0);
         } else {
            graphics.setColor(16777215);
         }

         graphics.fillRect(0, 0, 240, 320);
      }

      // Units are sorted before drawing, which is why they are looked up by Actor.index elsewhere.
      this.host.sortSprites(this.battlers, this.battlers.length);

      for (int slot = 0; slot < this.battlers.length; ++slot) {
         if (!this.battlers[slot].hasFlag(64)) {
            if (this.battlers.length == 1) {
               this.battlers[slot + 1].render(graphics);
            } else {
               this.battlers[slot].render(graphics);
            }

            // Only enemies get a bar over their heads; party hp shows in the panel.
            if (this.battlers[slot].index >= this.partySize) {
               drawHpBar(graphics, this.battlers[slot]);
            }
         }
      }

      // The ransom animation is drawn at every hit position; when it ends, every unit holding
      // damage plays the hit state, which then shows its number.
      if (this.ransomEffect != null) {
         for (int hit = 0; hit < this.hitX.length; ++hit) {
            if (this.hitX[hit] != 0 && this.hitY[hit] != 0) {
               this.ransomEffect.drawAt(graphics, this.hitX[hit], this.hitY[hit], false, false);
            }
         }

         this.ransomEffect.update();
         if (this.ransomEffect.animDone) {
            for (int slot = 0; slot < this.battlers.length; ++slot) {
               if (this.battlers[slot].stats.pendingDamage >= 0) {
                  this.battlers[slot].setState(3, true);
               }
            }

            this.ransomEffect = null;
         }
      }

      // All-target skills draw at each hit position, single ones at the effect's own position,
      // which applyEffect set to the target.
      if (this.skillEffect != null) {
         CharacterInfo skill;
         if ((skill = GameCanvas.skills[this.actionIds[this.actorIndex]]).targetAll != 0) {
            for (int hit = 0; hit < this.hitX.length; ++hit) {
               if (this.hitX[hit] != 0 && this.hitY[hit] != 0) {
                  this.skillEffect.drawAt(graphics, this.hitX[hit], this.hitY[hit], false, false);
               }
            }
         } else {
            this.skillEffect.render(graphics);
         }

         this.skillEffect.update();
         // The end of the effect applies the skill and stops the flash.
         if (this.skillEffect.animDone) {
            this.applyEffectToAll(skill);
            this.flashTimer = 0;
            this.skillEffect = null;
         }
      }

      // Numbers only appear once no skill effect is playing, so they do not overlap it.
      if (this.skillEffect == null) {
         for (int entry = 0; entry < this.floatingTexts.size(); ++entry) {
            ((FloatingText) this.floatingTexts.elementAt(entry)).render(graphics);
         }

         // Pending values are applied here, only after the text is done, so hp changes in step
         // with the numbers shown. Kind 1 subtracts pendingDamage, kind 2 adds pendingHeal or else
         // the absolute pendingDamage, and kind 3 adds pendingEnergy; each field is then reset
         // to -1 so it is applied once.
         for (int entry = 0; entry < this.floatingTexts.size(); ++entry) {
            FloatingText text;
            if ((text = (FloatingText) this.floatingTexts.elementAt(entry)).done) {
               Actor actor = this.actorAt(text.battlerIndex);
               if (text.kind == 1) {
                  if (actor.stats.pendingDamage >= 0) {
                     actor.stats.addHp(-actor.stats.pendingDamage);
                     actor.stats.pendingDamage = -1;
                  }
               } else if (text.kind == 2) {
                  if (actor.stats.pendingHeal > 0) {
                     actor.stats.addHp(actor.stats.pendingHeal);
                     actor.stats.pendingHeal = -1;
                  } else {
                     actor.stats.addHp(Math.abs(actor.stats.pendingDamage));
                     actor.stats.pendingDamage = -1;
                  }
               } else if (text.kind == 3 && actor.stats.pendingEnergy > 0) {
                  actor.stats.addEnergy(actor.stats.pendingEnergy);
                  actor.stats.pendingEnergy = -1;
               }

               this.floatingTexts.removeElementAt(entry);
            }
         }
      }

      // Once every number has been applied, the current actor's turn ends.
      if (this.floatingTexts.size() == 0 && this.waitingForText) {
         this.waitingForText = false;
         this.advanceRequested = true;
      }

      this.drawPanelOverlay(graphics);
      if (this.message != null) {
         graphics.setColor(16777215);
         graphics.setFont(font);
         // Clipped to a strip 220 pixels wide so the message scrolls through a window. Example: a
         // 100-pixel message crosses from 240 until it passes -100, about 85 frames.
         graphics.setClip(10, this.messageY + 2, 220, 20);
         if (this.messageX > -graphics.getFont().stringWidth(this.message)) {
            this.messageX -= 4;
            graphics.drawString(this.message, this.messageX, this.messageY + 2, 20);
         } else {
            this.messageX = 240;
         }

         graphics.setClip(0, 0, 240, 320);
      }

      if (this.skillMenuOpen) {
         this.drawSkillMenu(graphics);
      }

      if (this.itemMenuOpen) {
         this.drawItemMenu(graphics);
      }

      // The command panel is only drawn while a member chooses.
      if (this.phase == 0) {
         this.drawPartyPanel(graphics, 0, 251);
      }

      if (this.phase == 4) {
         graphics.setFont(font);
         graphics.setColor(16777215);
         graphics.drawString("\u8bf7\u9009\u62e9\u653b\u51fb\u5bf9\u8c61", 105, 271, 20);
      }

      // After a victory the results wait until every living member has finished the victory pose;
      // page 0, experience, is then settled.
      if (this.battleResult != 0) {
         if (!this.showingResult) {
            this.showingResult = true;

            for (int member = 0; member < this.partySize; ++member) {
               Actor actor = this.actorAt(member);
               if (actor.stats.hp > 0 && actor.getState() != 7) {
                  this.showingResult = false;
               }
            }

            if (this.showingResult) {
               if (this.battleResult == 2) {
                  this.resultPage = 0;
               }

               this.settleRewards(this.resultPage);
            }
         }
      } else {
         // All enemies marked defeated: survivors start the victory pose, and battleResult 2 stops
         // further checks.
         if (this.countAliveEnemies() == 0) {
            for (int member = 0; member < this.partySize; ++member) {
               Actor actor;
               if ((actor = this.actorAt(member)).stats.hp > 0) {
                  actor.setState(6, true);
               }
            }

            this.battleResult = 2;
         }

         // All members fallen: the defeat page opens; both branches set the same fields.
         if (this.countAlivePartyUnits() == 0) {
            if (this.battleMode != 2) {
               this.startResultPhase();
            } else {
               this.phase = 0;
               this.showingResult = true;
               this.resultPage = 4;
               this.battleResult = 3;
               this.settleRewards(this.resultPage);
            }
         }
      }

      if (this.showingResult) {
         graphics.drawImage(GameCanvas.getImage(15), 30, 100, 20);
         this.drawResultPanel(graphics, 30, 105);
      }

      // The refill shop shows both prices, the current gold and a marker on the selected option.
      if (this.phase == 9) {
         graphics.setColor(16777215);
         graphics.setFont(font);
         int priceX = 98 + graphics.getFont().stringWidth("\u56de\u6625") + 20;
         graphics.drawString("\u56de\u6625", 98, 258, 20);
         graphics.drawString(String.valueOf(refillCosts[0]), priceX, 258, 20);
         graphics.drawString("\u9192\u795e", 98, 278, 20);
         graphics.drawString(String.valueOf(refillCosts[1]), priceX, 278, 20);
         graphics.drawString("\u624b\u6301\u91d1:", 98, 298, 20);
         graphics.drawString(
            String.valueOf(GameCanvas.gold),
            98 + graphics.getFont().stringWidth("\u624b\u6301\u91d1:") + 5,
            298,
            20
         );
         GameCanvas.drawFrame(graphics, 0, GameCanvas.getImage(9), 78, 258 + this.refillIndex * 20, 0, 20, 9, 12);
         return;
      }

      // The ransom prompt shows its wrapped tip and the confirm and cancel icons.
      if (this.phase == 11) {
         graphics.drawImage(GameCanvas.getImage(15), 30, 100, 20);
         graphics.setColor(16777215);

         for (int line = 0; line < this.lines.length; ++line) {
            graphics.drawString(this.lines[line], 35, 110 + line * GameCanvas.lineHeight, 20);
         }

         GameCanvas.drawIconAtCorner(graphics, 208, 218);
         GameCanvas.drawIconAtTop(graphics, 32, 218);
      }
   }

   /**
    * Draws the six command buttons in two columns with their cursor, plus the chooser's stats,
    * only while activeIndex is a party member.
    */
   private void drawPartyPanel(Graphics graphics, int x, int y) {
      if (this.activeIndex < this.partySize) {
         for (int button = 0; button < 6; ++button) {
            this.buttonOffsetX = button > 2 ? 50 : 0;
            this.buttonOffsetY = button > 2 ? 39 : 0;
            // Buttons are 13 pixels apart; the right column moves up 39 so button 3 lines up with
            // button 0. Example: with y 251, buttons 1 and 4 are both at y 272.
            GameCanvas.drawFrame(graphics, button, GameCanvas.getImage(16), x + 120 + this.buttonOffsetX, y + 6 + button * 78 / 6 + 2 - this.buttonOffsetY, 0, 20, 26, 13);
         }

         GameCanvas.drawFrame(graphics, 0, GameCanvas.getImage(17), x + 76, y + 14, 0, 20, 25, 27);
         GameCanvas.drawFrame(graphics, 0, GameCanvas.getImage(17), x + 205, y + 14, 3, 20, 25, 27);
         GameCanvas.drawFrame(
            graphics,
            0,
            GameCanvas.getImage(25),
            this.menuPositions[this.menuCursor][0],
            this.menuPositions[this.menuCursor][1],
            3,
            20,
            12,
            15
         );
         // Clipped to a 19 by 22 area so only that part of the image shows.
         graphics.setClip(x + 90, y + 45, 19, 22);
         graphics.drawImage(GameCanvas.getImage(26), x + 90, y + 45, 20);
         graphics.setClip(0, 0, 240, 320);
         this.drawUnitStats(graphics, 0, 250, this.activeIndex);
      }
   }

   /**
    * Draws the top and bottom frame parts and, while a member is choosing, its portrait, name and
    * level.
    */
   private void drawPanelOverlay(Graphics graphics) {
      this.host.uiActor.animation.draw(graphics, this.host.uiActor.images, 120, 24, 8, false, false);
      this.host.uiActor.animation.draw(graphics, this.host.uiActor.images, 120, 285, 10, false, false);
      if (this.activeIndex < this.partySize) {
         graphics.drawImage(GameCanvas.getImage(34), 4, 277, 20);
         GameCanvas.drawFrame(graphics, this.activeIndex, GameCanvas.getImage(7), 17, 237, 0, 20, 39, 48);
         GameCanvas.drawFrame(graphics, this.activeIndex, GameCanvas.getImage(38), 13, 298, 0, 20, 49, 20);
         GameCanvas.drawDigits(graphics, GameCanvas.getImage(46), (new StringBuffer()).append(GameCanvas.characters[this.activeIndex].level).toString(), 45, 286, 7, 0);
      }
   }

   /**
    * Draws a member's hp and energy as numbers and bars. Each bar is covered from the right by the
    * missing share of 51 pixels, so maxHp and maxEnergy must not be 0.
    */
   private void drawUnitStats(Graphics graphics, int x, int y, int index) {
      Actor actor = this.actorAt(index);
      this.host.drawDigitsRight(graphics, GameCanvas.getImage(45),
              String.valueOf(actor.stats.hp),
              x + 135, y + 50, 5, 0);
      GameCanvas.drawFrame(graphics, 0, GameCanvas.getImage(14), x + 147, y + 50, 0, 20, 51, 6);
      graphics.setColor(8154726);
      // Example: maxHp 200 and hp 150 miss 51 * 50 / 200 = 12 pixels, so the fill starts at x +
      // 187 and is 10 wide.
      graphics.fillRect(x + 148
               + 51
               - 51 * (actor.stats.maxHp - actor.stats.hp)
                  / actor.stats.maxHp,
         y + 51,
         51 * (actor.stats.maxHp - actor.stats.hp) / actor.stats.maxHp - 2,
         4
      );
      this.host.drawDigitsRight(
         graphics,
         GameCanvas.getImage(45),
         String.valueOf(actor.stats.energy),
         x + 135,
         y + 60,
         5,
         0
      );
      GameCanvas.drawFrame(graphics, 1, GameCanvas.getImage(14), x + 147, y + 60, 0, 20, 51, 6);
      graphics.setColor(8154726);
      graphics.fillRect(x + 148
               + 51
               - 51 * (actor.stats.maxEnergy - actor.stats.energy)
                  / actor.stats.maxEnergy,
         y + 61,
         51
            * (actor.stats.maxEnergy - actor.stats.energy)
            / actor.stats.maxEnergy
            - 2,
         4
      );
   }

   /**
    * Draws a 40 by 5 outlined hp bar above an enemy; the red part shrinks faster than the hp
    * ratio.
    */
   private static void drawHpBar(Graphics graphics, Actor actor) {
      int left = actor.x - 20;
      int top = actor.y - 50;
      Stats stats;
      long hp = (stats = actor.stats).hp;
      long maxHp = stats.maxHp;
      graphics.setColor(16777215);
      graphics.drawRect(left, top, 40, 5);
      graphics.setColor(16711680);
      // A 2-pixel red sliver is always drawn, so the bar never looks fully empty.
      graphics.fillRect(left + 1, top + 1, 2, 4);
      // The bar width is the square root of the cubed hp ratio times 1531: isqrt(ratio^3
      // * 1531), and 1531 is about 39 squared, so full hp gives 39 pixels. Half hp gives
      // isqrt(1531/8) = isqrt(191), which is 13. The values are longs so hp cubed does not
      // overflow.
      graphics.fillRect(left + 1, top + 1, isqrt((int) (hp * hp * hp * 1531L / (maxHp * maxHp * maxHp))), 4);
   }

   /**
    * Queues a number or text over a unit. kind tells render what to apply when it ends: 1 damage,
    * 2 heal, 3 energy, 0 nothing; waitingForText holds the turn until the list is empty.
    */
   private void showFloatingText(String text, int x, int y, int battlerIndex, int kind) {
      this.waitingForText = true;
      FloatingText floatingText = new FloatingText(text, x, y, battlerIndex, kind);
      this.floatingTexts.addElement(floatingText);
   }

   /**
    * Draws the result page over the party panel; each list starts from a left edge centred on its
    * heading.
    */
   private void drawResultPanel(Graphics graphics, int x, int y) {
      this.drawPartyPanel(graphics, 0, 251);
      graphics.drawImage(GameCanvas.getImage(43), 87, 12, 20);
      graphics.setColor(16777215);
      graphics.setFont(font);
      switch (this.resultPage) {
         case 0: {
            // Shifts bind after additions, so this is (x + 240 - width) >> 1. Example: x 30 and
            // width 48 give 111.
            int left = x + (240 - graphics.getFont().stringWidth("\u83b7\u5f97\u7ecf\u9a8c")) >> 1;
            int top = y;
            int row = 1;
            graphics.drawString("\u83b7\u5f97\u7ecf\u9a8c", left, top, 20);

            for (int member = 0; member < this.partySize; ++member) {
               // Only members who got experience, the living ones, are listed.
               if (this.expGains[member] > 0) {
                  graphics.drawString(GameCanvas.skillSlots[this.partyIds[member]].label, left - 60, top + row * 25, 20);
                  graphics.drawString(String.valueOf(this.expGains[member]), left + 10, top + row * 25, 20);
                  ++row;
               }
            }

            return;
         }
         case 1: {
            int left = x + (240 - graphics.getFont().stringWidth("\u83b7\u5f97")) >> 1;
            int top = y + 15;
            int row = 0;

            // Each dropped item gets a row, and the gold comes last.
            for (int reward = 0; reward < this.itemRewards.length; ++reward) {
               if (this.itemRewards[reward] != null) {
                  graphics.drawString("\u83b7\u5f97", left - 60, top + row * 25, 20);
                  graphics.drawString(this.itemRewards[reward].name, left - 10, top + row * 25, 20);
                  ++row;
               }
            }

            graphics.drawString("\u91d1\u94b1", left - 60, top + row * 25, 20);
            graphics.drawString((new StringBuffer()).append(this.goldReward).toString(), left - 10, top + row * 25, 20);
            return;
         }
         case 2: {
            int left = x + (240 - graphics.getFont().stringWidth("\u7b49\u7ea7")) >> 1;
            int top = y + 15;
            int row = 0;

            for (int member = 0; member < this.partySize; ++member) {
               // Members flagged for a level up are listed.
               if (this.actorAt(member).stats.levelUpPending) {
                  graphics.drawString(GameCanvas.skillSlots[this.partyIds[member]].label, left - 60, top + row * 25, 20);
                  graphics.drawString("\u7b49\u7ea7\u63d0\u5347", left + 5, top + row * 25, 20);
                  ++row;
               }
            }

            return;
         }
         case 3: {
            int left = x + (240 - graphics.getFont().stringWidth("\u9886\u609f")) >> 1;
            int top = y + 15;
            int row = 0;

            for (int member = 0; member < this.partySize; ++member) {
               if (this.actorAt(member).stats.levelUpPending) {
                  // A member is reported when one of its skills has a level equal to its new
                  // level; the row is still used when none matches.
                  CharacterInfo learned = null;
                  SkillSlot job = GameCanvas.skillSlots[this.partyIds[member]];

                  for (int skill = 0; skill < job.ids.length; ++skill) {
                     if (this.actorAt(member).stats.level == GameCanvas.skills[job.ids[skill]].level) {
                        learned = GameCanvas.skills[job.ids[skill]];
                        break;
                     }
                  }

                  if (learned != null) {
                     graphics.drawString(job.label, left - 70, top + row * 25, 20);
                     graphics.drawString((new StringBuffer("\u9886\u609f ")).append(learned.name).toString(), left - 30, top + row * 25, 20);
                  }

                  ++row;
               }
            }

            return;
         }
         // The defeat page only shows its text.
         case 4:
            GameCanvas.drawOutlinedStringLeft(
               graphics,
               "\u6218\u6597\u5931\u8d25",
               (x + (240 - graphics.getFont().stringWidth("\u6218\u6597\u5931\u8d25")) >> 1) - 10,
               y + 30
            );
            break;
         default:
            break;
      }
   }

   /**
    * Experience each living member gets: a quarter of a listed enemy's maxHp when one is present,
    * otherwise a value from lastEnemyLevel and the number of enemies.
    */
   private int calcExpGain() {
      if (GameCanvas.checkChecksum13()) {
         return 0;
      }

      int exp;
      // Example: a listed enemy with maxHp 2000 gives 500.
      if (this.findBossUnit() != null) {
         exp = this.findBossUnit().stats.maxHp * 25 / 100;
      } else {
         // Example: lastEnemyLevel 10 with 3 enemies gives 100 * 3 + 200 = 500. lastEnemyLevel holds the level
         // of the last enemy set up, not the highest.
         exp = lastEnemyLevel * lastEnemyLevel * this.enemyIds.length + 200;
      }

      return exp;
   }

   /**
    * Rolls one drop: with probability about 20% an item near the given level, otherwise null.
    */
   private static Item rollItemDrop(int level) {
      if (GameCanvas.randomInt(0, 0, 100) < 20) {
         int dropLevel;
         // Drop level is the given level plus or minus 5; at 0 or below one of three fixed goods
         // is chosen. Example: level 3 gives drop levels from -2 to 8.
         if ((dropLevel = GameCanvas.randomInt(0, level - 5, level + 5)) <= 0) {
            int[] basicItems = new int[]{9, 90, 91};
            return GameCanvas.goods[basicItems[GameCanvas.randomInt(0, 0, basicItems.length)]];
         }

         int candidate;
         // Draws random goods until one below the drop level that is not of type 9 comes up; such
         // a good must exist for the loop to end.
         do {
            candidate = GameCanvas.randomInt(0, 0, GameCanvas.goods.length);
         } while (GameCanvas.goods[candidate].requiredLevel >= dropLevel
                  || GameCanvas.goods[candidate].type == 9);

         return GameCanvas.goods[candidate];
      }

      return null;
   }

   /**
    * Pays the rewards of a result page, page 0 experience and page 1 items and gold, and always
    * switches to the result phase.
    */
   private void settleRewards(int page) {
      switch (page) {
         case 0:
            // Each defeated enemy's id is reported through GameCanvas.onTaskEvent.
            for (int enemy = 0; enemy < this.enemyCount; ++enemy) {
               GameCanvas.onTaskEvent(this.enemyIds[enemy]);
            }

            this.expGains = new int[this.partySize];

            for (int member = 0; member < this.partySize; ++member) {
               Actor actor;
               // Only living members gain experience; addExperience may set levelUpPending, which
               // the later pages read.
               if ((actor = this.actorAt(member)).stats.hp > 0) {
                  this.expGains[member] = this.calcExpGain();
                  actor.stats.addExperience(this.expGains[member]);
               }
            }
            break;
         case 1:
            // Each enemy gets its own drop roll, and the result goes straight into the bag.
            this.itemRewards = new Item[this.enemyCount];

            for (int enemy = 0; enemy < this.enemyCount; ++enemy) {
               this.itemRewards[enemy] = rollItemDrop(lastEnemyLevel);
               GameCanvas.bag.add(this.itemRewards[enemy]);
            }

            if (this.findBossUnit() != null) {
               this.goldReward = this.findBossUnit().stats.maxHp * 25 / 100;
            } else {
               // Without a listed enemy, gold grows with the highest enemy level. Example: level 8
               // gives (100 + 80) * 3 = 540.
               this.goldReward = (100 + 10 * this.enemyMaxLevel) * 3;
            }

            GameCanvas.addGold(this.goldReward);
            break;
         default:
            break;
      }

      this.phase = 8;
   }

   /**
    * Steps through the result pages with the confirm key and leaves the battle through
    * host.enterState when the last page is done.
    */
   private void handleResultInput() {
      this.message = "";
      if (GameCanvas.isPressed(176)) {
         switch (this.resultPage) {
            case 0:
               this.resultPage = 1;
               break;
            case 1:
               // Members who levelled up are rebuilt at the level in GameCanvas.characterLevels
               // with full hp and energy before page 2; without level ups the battle ends here.
               if (this.anyLevelUpPending()) {
                  for (int member = 0; member < this.partySize; ++member) {
                     Actor actor;
                     if ((actor = this.actorAt(member)).stats.levelUpPending) {
                        actor.stats.initStats(actor.index, GameCanvas.characterLevels[actor.index]);
                        actor.stats.fillHp();
                        actor.stats.fillEnergy();
                     }
                  }

                  this.resultPage = 2;
                  break;
               }

               this.host.enterState(10, 7, null);
               return;
            case 2:
               // Page 3 is only shown when some member learned a skill.
               if (this.anyNewSkillLearned()) {
                  this.resultPage = 3;
                  break;
               }

               this.host.enterState(10, 7, null);
               break;
            case 3:
               this.host.enterState(10, 7, null);
               break;
            // A defeat in mode 2 restores the party and returns like a win; any other defeat leads
            // to state 13.
            case 4:
               if (this.battleMode == 2) {
                  for (int member = 0; member < this.partySize; ++member) {
                     Actor actor;
                     (actor = this.actorAt(member)).stats.addHp(actor.stats.maxHp);
                     actor.stats.addEnergy(actor.stats.maxEnergy);
                  }

                  this.host.enterState(10, 7, null);
                  break;
               }

               this.host.enterState(13, 7, null);
               break;
            default:
               break;
         }

         // Each press settles the rewards of the page it moves to: items and gold on the way to
         // page 1. Experience, page 0, is settled in render.
         this.settleRewards(this.resultPage);
      }
   }

   /**
    * True when any member is flagged for a level up.
    */
   private boolean anyLevelUpPending() {
      for (int member = 0; member < this.partySize; ++member) {
         Actor actor;
         if ((actor = this.actorAt(member)).stats.levelUpPending) {
            return true;
         }
      }

      return false;
   }

   /**
    * True when any member flagged for a level up has a skill whose level equals its current level,
    * the same test as page 3 of drawResultPanel.
    */
   private boolean anyNewSkillLearned() {
      for (int member = 0; member < this.partySize; ++member) {
         Actor actor;
         if ((actor = this.actorAt(member)).stats.levelUpPending) {
            SkillSlot job = GameCanvas.skillSlots[this.partyIds[member]];

            for (int skill = 0; skill < job.ids.length; ++skill) {
               if (actor.stats.level == GameCanvas.skills[job.ids[skill]].level) {
                  return true;
               }
            }
         }
      }

      return false;
   }

   /**
    * Returns the first enemy whose classId is in the fixed list, or null; calcExpGain and the gold
    * reward use its maxHp.
    */
   private Actor findBossUnit() {
      for (int enemy = 0; enemy < this.enemyCount; ++enemy) {
         Actor actor;
         if ((actor = this.actorAt(enemy + this.partySize)).stats.classId == 12
            || actor.stats.classId == 13
            || actor.stats.classId == 14
            || actor.stats.classId == 15
            || actor.stats.classId == 21
            || actor.stats.classId == 25
            || actor.stats.classId == 47
            || actor.stats.classId == 48
            || actor.stats.classId == 55
            || actor.stats.classId == 56) {
            return actor;
         }
      }

      return null;
   }

   /**
    * Integer square root by Newton's method from a start of 2, for at most 25 steps; 0 or less
    * gives 0.
    */
   private static int isqrt(int value) {
      if (value <= 0) {
         return 0;
      } else {
         int root = 2;
         int previous = 0;

         for (int step = 0; step < 25; ++step) {
            // Stops once the estimate no longer falls. Example for 191: 48, 25, 16, 13, then 13
            // again, so the result is 13.
            root = (root + value / root) / 2;
            if (previous <= root && step != 0) {
               break;
            }

            previous = root;
         }

         return root;
      }
   }

   /**
    * One number or text shown over a battler; render reads battlerIndex and kind to apply the
    * value when done is set.
    */
   private class FloatingText {

      private DamageText[] texts;
      /**
       * Each character of a number is drawn 7 pixels right of the previous one.
       */
      private int charSpacing = 7;
      private int battlerIndex = -1;
      private int kind = -1;
      private boolean done;

      FloatingText(String text, int x, int y, int battlerIndex, int kind) {
         this.battlerIndex = battlerIndex;
         this.kind = kind;
         // A number is split into one DamageText per character, with pos * 2 passed for each; the
         // miss text stays in one piece.
         if (!text.equals("\u672a\u51fb\u4e2d")) {
            this.texts = new DamageText[text.length()];

            for (int pos = 0; pos < this.texts.length; ++pos) {
               this.texts[pos] = new DamageText(BattleScreen.this,
                  String.valueOf(text.charAt(pos)),
                  x + pos * this.charSpacing,
                  y,
                  pos * 2,
                  kind
               );
            }
         } else {
            this.texts = new DamageText[1];
            this.texts[0] = new DamageText(BattleScreen.this, text, x, y, 0, kind);
         }

         this.done = false;
      }

      /**
       * Draws every piece and sets done when the last one has finished.
       */
      public final void render(Graphics graphics) {
         if (!this.done) {
            for (int pos = 0; pos < this.texts.length; ++pos) {
               this.texts[pos].paint(graphics);
               if (pos == this.texts.length - 1 && this.texts[pos].finished) {
                  this.done = true;
               }
            }
         }
      }
   }
}
