package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {
   public static Font smallFont;
   public static Font textFont;
   public static final int screenWidth;
   public static final int screenHeight;
   public Actor activeStage;
   public static Actor currentScene;
   public boolean paused;
   public boolean running;
   public boolean loadPending;
   public boolean needsRefresh;
   public boolean dirty;
   public boolean dirty2;
   public static int currentLevel;
   public static int levelCount;
   public static BattleScreen gameState;
   public static int[] levelRange;
   public static int savedCol;
   public static int currentIndex;
   public static int[] entityXs;
   public static int[] entityYs;
   public static int gold;
   public static Vector messages;
   public static int[][] splashPath;
   public static int splashStep;
   public static int splashPhase;
   public static int splashLogoX;
   public static int splashLeftX;
   public static int splashRightX;
   public static int splashRevealWidth;
   public static int splashTick;
   public int menuFadeTick;
   public int leftArrowTick;
   public int rightArrowTick;
   public int menuCursor;
   public int menuItemCount;
   public static int[][] levelTargets;
   public static int battleMode;
   public static int battleLevel;
   public static int[] battleGroupIds;
   public static boolean levelLoaded;
   public static boolean inputLocked;
   public static String[] menuLabels;
   public static int menuTop;
   public static int menuSize;
   public static boolean inGame;
   public static int pageIndex;
   public static int pageCount;
   public static int scrollOffset;
   public static int scrollLimit;
   public static String[] helpLines;
   public static int helpLineCount;
   public static Stats[] characters;
   public static int[] characterLevels;
   public static int selectedCharacter;
   public static int shopCursor;
   public static int shopScroll;
   public static int[][] shopStock;
   public static int sellCursor;
   public static int statusPage;
   public static int sellScroll;
   public static int[] characterStats;
   public static int quantity;
   public static int itemCategory;
   public static int[][] itemCategories;
   public static int equipCursor;
   public boolean redrawNeeded;
   public static String[] descriptionLines;
   public static boolean savedOption;
   public static boolean optionShown;
   public static final short[] gameFlags;
   public static int mapTop;
   public static int mapFocus;
   public static int mapLeft;
   public static short[][][] mapLayers;
   public static short[] blockIds;
   public static boolean busy;
   public static boolean commandPending;
   public static boolean hidden;
   public int state;
   private int previousState;
   public static int saveSlot;
   public boolean isInDialog;
   public static boolean dialogActive;
   public static boolean bannerShown;
   public static boolean menuActive;
   public static boolean messageShown;
   public static boolean slideActive;
   public static boolean transitionActive;
   public static int idleCounter;
   public static boolean screenBlack;
   public static boolean irisActive;
   public static int currentQuest;
   public static ItemList bag;
   public static Item[] allItems;
   public static Quest[] quests;
   public static SkillSlot[] skillSlots;
   public static ItemList itemCatalog;
   public static int battleTurn;
   public static int battleTick;
   public static int entityCount;
   public static short[] frameOffsets;
   public static int[] savedStates;
   public static int[] savedCounters;
   public static boolean gameOver;
   public static Actor[] entities;
   public static int effectCount;
   public static int activeCount;
   public static boolean soundEnabled;
   public static int currentSound;
   public static int soundLoop;
   public static short[] imageIds;
   private static String[] encodedStrings;
   private int decodedCount = 0;
   private Image splashImage;
   private long startTime;
   private static int loadStage;

   /**
    * Fields are read in exactly the order the record was written, so any change to the layout has
    * to change both sides together. If a read fails partway, the fields read so far keep their new
    * values and the rest keep their old ones.
    */
   private static void loadSave() {
      DataInputStream stream = null;

      try {
         RecordStore store = RecordStore.openRecordStore("HWQ", false);
         byte[] record = store.getRecord(1);
         ByteArrayInputStream input = new ByteArrayInputStream(record);
         stream = new DataInputStream(input);
         currentLevel = stream.readInt();
         savedCol = stream.readInt();
         currentIndex = stream.readInt();
         BattleScreen.maxLevel = stream.readInt();
         int messageCount = stream.readInt();

         for(int i = 0; i < messageCount; ++i) {
            messages.addElement(stream.readUTF());
         }

         gold = stream.readInt();

         for(int i = 0; i < characterLevels.length; ++i) {
            characterLevels[i] = stream.readInt();
            characters[i] = new Stats();
            characters[i].initStats(i, characterLevels[i]);
            characters[i].stunned = stream.readBoolean();
            characters[i].hp = stream.readInt();
            characters[i].energy = stream.readInt();
            characters[i].expGained = stream.readInt();
            short slotCount = stream.readShort();

            for(int slot = 0; slot < slotCount; ++slot) {
               short itemId;
               // An id of -1 marks an empty slot. Skipping it still advances slot, so each item
               // keeps its saved slot index.
               if((itemId = stream.readShort()) != -1) {
                  characters[i].effects.set(allItems[itemId], slot);
               }
            }

            // This runs again once the slots are filled, so the second call sees the loaded items.
            characters[i].initStats(i, characterLevels[i]);
         }

         // The old bag is emptied before it is replaced, so any other holder of that list also
         // sees it cleared.
         bag.clear();
         bag = new ItemList();
         short stackCount = stream.readShort();

         for(int i = 0; i < stackCount; ++i) {
            short itemId = stream.readShort();
            byte amount = stream.readByte();

            // Bag entries are stored as an id plus a count and expanded one unit at a time. The
            // count is a signed byte, so a negative value adds nothing.
            for(int k = 0; k < amount; ++k) {
               bag.addById(itemId);
            }
         }

         short questCount = stream.readShort();

         // The stored quest count indexes quests directly and must not exceed quests.length.
         for(int i = 0; i < questCount; ++i) {
            Quest quest = quests[i];
            quest.selected = stream.readBoolean();
            quest.locked = stream.readBoolean();
            quest.tag = stream.readByte();
            quest.count = stream.readInt();
            quest.stamp = stream.readShort();
         }

         currentQuest = stream.readInt();
         savedOption = stream.readBoolean();
         short itemFlagCount = stream.readShort();

         // The stored count indexes itemCatalog.items directly and must not exceed its length.
         for(int i = 0; i < itemFlagCount; ++i) {
            itemCatalog.items[i].stunned = stream.readBoolean();
         }

         short flagCount = stream.readShort();

         for(int i = 0; i < flagCount; ++i) {
            gameFlags[i] = stream.readShort();
         }

         for(int i = 0; i < levelCount; ++i) {
            int targetCount;
            // 10000 marks a level without stored targets
            if((targetCount = stream.readInt()) != 10000) {
               levelTargets[i] = new int[targetCount];

               for(int k = 0; k < levelTargets[i].length; ++k) {
                  levelTargets[i][k] = stream.readInt();
               }
            }
         }

         store.closeRecordStore();
      } catch (Exception e) {
         e.printStackTrace();
      } finally {
         if(stream != null) {
            try {
               stream.close();
            } catch (IOException e) {
               ;
            }
         }
      }

   }

   private static void resetFlags() {
      // Flags 0 and 1 start at 1 and every other flag starts at 0.
      gameFlags[0] = 1;
      gameFlags[1] = 1;
      gameFlags[2] = 0;

      for(int i = 3; i < gameFlags.length; ++i) {
         gameFlags[i] = 0;
      }

   }

   /**
    * Images fetched here are released by onExitState for the same state, so the two lists must
    * stay matched.
    */
   private void onEnterState(int newState) {
      switch(newState) {
      case 1:
         getImage(37);
         getImage(49);
         return;
      case 3:
         getImage(22);
         getImage(21);
         getImage(56);
         getImage(5);
         getImage(54);
         getImage(55);
         return;
      case 4:
         this.enterMainMenu();
         return;
      case 5:
         setScrollText(loadTextFile("/help.txt")[1], false, false, null);
         break;
      case 6:
         setScrollText(loadTextFile("/help.txt")[0], false, false, null);
         return;
      case 10:
         this.prepareLevel();
         return;
      case 12:
         this.openGameMenu();
         return;
      case 13:
         getImage(10);
         return;
      case 14:
         getImage(10);
         return;
      case 16:
         selectedCharacter = 0;
         return;
      case 17:
      case 18:
         return;
      case 19:
         selectedCharacter = 0;
         statusPage = 0;
         characterStats = computeStats(characters[selectedCharacter], selectedCharacter);
         return;
      case 21:
         itemCategory = 0;
         openItemList(bag.itemsOfTypes(itemCategories[itemCategory]), 4, 25);
         return;
      case 25:
         descriptionLines = wrapText(quests[currentQuest].description, textFont, 130, '^');
         return;
      case 28:
         this.openShop();
         return;
      case 29:
         this.startBattle();
         return;
      default:
         break;
      }
   }

   private void onExitState(int oldState) {
      switch(oldState) {
      case 1:
         releaseImage(37);
         releaseImage(49);
         break;
      case 3:
         releaseImage(22);
         releaseImage(21);
         releaseImage(56);
         releaseImage(5);
         releaseImage(54);
         releaseImage(55);
         break;
      case 4:
         this.exitMainMenu();
         break;
      case 5:
      case 6:
         clearScrollText();
         break;
      case 10:
         resetGame();
         break;
      case 13:
         releaseImage(10);
         break;
      case 14:
         releaseImage(10);
         break;
      // Leaving a battle drops the battle screen and gives the camera back to the player.
      case 29:
         gameState.release();
         gameState = null;
         setFocus(Actor.player, true);
         break;
      default:
         break;
      }

      // This runs after every state exit, so the images just released can be reclaimed before the
      // next state loads its own.
      System.gc();
   }

   private void drawSplash(Graphics graphics) {
      graphics.drawImage(getImage(5), 0, 0, 20);
      ++splashTick;
      // Phases 0 to 2 each move one image along splashPath, one step every second frame. Phase 0
      // runs to step 9, phase 1 to step 17, and phase 2 to the last step.
      switch(splashPhase) {
      case 0:
         graphics.drawImage(getImage(22), splashPath[splashStep][0], splashPath[splashStep][1], 20);
         if(splashStep < 9) {
            if(splashTick % 2 == 0) {
               ++splashStep;
            }
            break;
         }

         splashPhase = 1;
         break;
      case 1:
         graphics.drawImage(getImage(21), splashPath[splashStep][0], splashPath[splashStep][1], 20);
         if(splashStep < 17) {
            if(splashTick % 2 == 0) {
               ++splashStep;
            }
            break;
         }

         splashPhase = 2;
         break;
      case 2:
         graphics.drawImage(getImage(56), splashPath[splashStep][0], splashPath[splashStep][1], 20);
         if(splashStep < splashPath.length - 1) {
            if(splashTick % 2 == 0) {
               ++splashStep;
            }
            break;
         }

         splashPhase = 3;
         break;
      default:
         break;
      }

      // The steps that follow test exact positions (59, 115, 214). Each clamp snaps an overshoot
      // back to its target so those equality checks are eventually met.
      if(splashLogoX == 59) {
         graphics.drawImage(getImage(56), splashRightX, 147, 20);
         if(splashRightX > 115) {
            // This moves 22 pixels per frame until at or below 115, then holds at 115. That
            // starting the text reveal on the next check.
            splashRightX -= 22;
         } else {
            splashRightX = 115;
         }
      }

      if(splashLogoX == 59) {
         graphics.drawImage(getImage(21), splashLeftX, 149, 20);
         if(splashLeftX < 7) {
            splashLeftX += 20;
         } else {
            splashLeftX = 7;
         }
      }

      if(splashPhase == 3) {
         graphics.drawImage(getImage(22), splashLogoX, 133, 20);
         if(splashLogoX < 59) {
            splashLogoX += 20;
         } else {
            splashLogoX = 59;
         }
      }

      if(splashRightX == 115) {
         // Grows 10 pixels per frame and is held at 214. Starting from 0 it goes 200, 210, 214,
         // and reaching 214 ends the splash.
         splashRevealWidth = splashRevealWidth < 214 ? splashRevealWidth + 10 : 214;
         graphics.setClip(15, 19, splashRevealWidth, 116);
         graphics.drawImage(getImage(55), 15, 19, 20);
         // Restores the full 240x320 clip so later drawing is not cut to the reveal area.
         graphics.setClip(0, 0, 240, 320);
         graphics.drawImage(getImage(54), 22, 62, 20);
      }

      if(splashRevealWidth == 214) {
         graphics.setColor(16777215);
         graphics.fillRect(0, 0, 240, 320);
         enterState(4, 6, null);
      }

   }

   private void drawSoundSettings(Graphics graphics) {
      fillBackground(graphics, 0);
      graphics.drawImage(getImage(42), 0, 0, 20);
      graphics.setColor(16777215);
      // Both the label and the on/off value are placed relative to the label's width, so the value
      // sits at a fixed 40 pixels to the right of the label.
      drawOutlinedString(graphics, "声音", (240 - graphics.getFont().stringWidth("声音")) / 2 - 15, (320 - graphics.getFont().getHeight()) / 2);
      drawOutlinedString(graphics, soundEnabled ? "开" : "关", (240 - graphics.getFont().stringWidth("声音")) / 2 + 25, (320 - graphics.getFont().getHeight()) / 2);
      drawIconAtCorner(graphics, 240, 320);
      drawIconAtTop(graphics, 0, 320);
   }

   private void enterMainMenu() {
      menuFadeTick = 0;
      getImage(10);
      getImage(35);
      getImage(3);
      playSound(0, -1);
   }

   private void exitMainMenu() {
      releaseImage(10);
      releaseImage(35);
      releaseImage(3);
      clearAnimations();
   }

   private void drawMainMenu(Graphics graphics) {
      fillBackground(graphics, 0);
      graphics.drawImage(getImage(10), 0, 0, 20);
      graphics.drawImage(getImage(3), 72, 273, 20);
      drawFrame(graphics, menuCursor, getImage(35), 92, 280, 0, 20, 56, 102 / menuItemCount);
      // leftArrowTick cycles 4, 3, 2, 1, 0, 4. Taking it mod 3 shifts the arrow by 0 to 2 pixels.
      leftArrowTick = leftArrowTick > 0 ? leftArrowTick - 1 : 4;
      rightArrowTick = rightArrowTick > 0 ? rightArrowTick + 1 : 4;
      drawFrame(graphics, 0, getImage(24), 44 - leftArrowTick % 3, 277, 0, 20, 17, 22);
      drawFrame(graphics, 0, getImage(24), 179 - rightArrowTick % 3, 277, 2, 20, 17, 22);
      // updateMainMenu ignores keys until this reaches 11, so the menu draws for 11 frames before
      // it accepts input.
      if(menuFadeTick < 11) {
         ++menuFadeTick;
      }

   }

   private void updateMainMenu() {
      if(menuFadeTick < 11) {
         return;
      }

      if(isKeyPressed(513)) {
         // The cursor wraps at both ends of the list.
         menuCursor = menuCursor > 0 ? menuCursor - 1 : menuItemCount - 1;
         return;
      }

      if(isKeyPressed(1026)) {
         menuCursor = menuCursor < menuItemCount - 1 ? menuCursor + 1 : 0;
         return;
      }

      if(isKeyPressed(176)) {
         switch(menuCursor) {
         case 0:
            needsRefresh = true;
            dirty = true;
            enterState(10, 7, null);
            return;
         case 1:
            // Without save data, Continue falls back to a new game. Both paths set dirty so the
            // data tables reload.
            if(hasSaveData()) {
               loadPending = true;
            } else {
               needsRefresh = true;
            }

            dirty = true;
            enterState(10, 7, null);
            return;
         case 2:
            enterState(35, 4, null);
            return;
         case 3:
            enterState(6, 4, null);
            return;
         case 4:
            enterState(5, 4, null);
            return;
         case 5:
            running = true;
            break;
         default:
            break;
         }
      }

   }

   private void updateSoundToggle() {
      if(isKeyPressed(32)) {
         soundEnabled = !soundEnabled;
         if(soundEnabled) {
            // If no track has played yet, the toggle starts track 0.
            if(currentSound == -1) {
               currentSound = 0;
            }

            playSound(currentSound, soundLoop);
            return;
         }

         stopCurrentSound();
         return;
      }

      if(isKeyPressed(64)) {
         // Back returns to the in-game menu during play and to the main menu otherwise.
         if(inGame) {
            enterState(12, 2, null);
            return;
         }

         enterState(4, 2, null);
      }

   }

   private void prepareLevel() {
      try {
         // These levels start with a fade-in and every other level starts with a fade-out; the
         // list has to be kept in step with the level numbering.
         if(currentLevel >= 6 && currentLevel <= 16 || currentLevel == 24 || currentLevel == 25 || currentLevel >= 29 && currentLevel <= 33 || currentLevel >= 39 && currentLevel <= 42 || currentLevel >= 57 && currentLevel <= 63) {
            startFadeIn();
         } else {
            startFadeOut();
         }

         // The menu sets dirty together with loadPending or needsRefresh, so the tables load
         // before loadSave reads into allItems, quests and itemCatalog.
         if(dirty) {
            loadGoods();
            loadTasks();
            loadMonsters();
            loadSkills();
            loadNpcSkills();
         }

         if(loadPending) {
            if(messages != null) {
               messages.removeAllElements();
            }

            loadSave();
         }

         // New game: the -1 values for savedCol and currentIndex mean there is no stored player
         // position, so the check further down leaves the spawn point alone.
         if(needsRefresh) {
            if(messages != null) {
               messages.removeAllElements();
            }

            messages.addElement(String.valueOf(0));
            currentLevel = 0;
            savedCol = -1;
            currentIndex = -1;
            characterLevels = new int[]{1, 1, 1};
            resetFlags();

            for(int i = 0; i < characters.length; ++i) {
               characters[i] = new Stats();
               characters[i].initStats(i, characterLevels[i]);
            }

            setCharacterActive(0, true);
         }

         sleepMillis(100);
         initObjects();
         loadSceneData(currentLevel);
         readScriptBlocks(parseLayers(parseSceneHeader()));

         for(int i = 0; i < frameOffsets.length; ++i) {
            short frameOffset = frameOffsets[i];
            loadAnimation(frameOffset);
         }

         sleepMillis(50);
         collectSegmentIndices(frameOffsets);
         loadImagesSorted(imageIds);
         sleepMillis(50);
         loadMap(0, currentLevel);
         resetMapObjects();
         effectCount = 0;
         activeCount = 0;
         // Returning from a battle (state 29) keeps savedStates and savedCounters, so entities
         // come back as they were. Any other entry resets every entity to -1, meaning nothing is
         // stored.
         if(this.previousState != 29) {
            savedStates = new int[entityCount];
            savedCounters = new int[entityCount];

            for(int i = 0; i < entityCount; ++i) {
               savedStates[i] = -1;
               savedCounters[i] = 0;
            }
         }

         for(int i = 0; i < entityCount; ++i) {
            entities[i].loadFromData(i);
            entities[i].registerPlayer();
            // Entities of kind 2 never take a saved state. The restored y is copied from targetY
            // so the entity starts at rest rather than moving.
            if(savedStates[i] != -1 && entities[i].kind != 2) {
               entities[i].state = savedStates[i];
               entities[i].x = entityXs[i];
               entities[i].targetY = entityYs[i];
               entities[i].y = entities[i].targetY;
            } else if(entities[i].kind == 3 && levelTargets[currentLevel] != null) {
               for(int k = 0; k < levelTargets[currentLevel].length; ++k) {
                  if(i == levelTargets[currentLevel][k]) {
                     entities[i].setFlag(16, true);
                  }
               }
            }

            collectObject(i);
            ++activeCount;
         }

         this.activeStage = spawnObject(42, 0, false);
         if(savedCol != -1 && currentIndex != -1) {
            Actor.player.x = savedCol;
            Actor.player.targetY = currentIndex;
            Actor.player.y = Actor.player.targetY;
         }

         setFocus(Actor.player, true);
         screenBlack = true;
         needsRefresh = false;
         loadPending = false;
         dirty = false;
         levelLoaded = true;
      } catch (Exception e) {
         ;
      }

   }

   /**
    * Clears the player reference first and then tears down every scene structure, leaving nothing
    * from the old level for the next prepareLevel.
    */
   private static void resetGame() {
      gameOver = false;
      Actor.player = null;
      endDialog();
      resetView();
      clearSceneHeader();
      clearSceneLayers();
      clearAnimations();
      resetObjects();
      clearTileData();
      releaseMapData();
      resetScript();
      System.gc();
   }

   private static void collectLevelTargets() {
      int count = 0;

      for(int i = 0; i < entityCount; ++i) {
         if(entities[i].kind == 3 && entities[i].hasFlag(16)) {
            ++count;
         }
      }

      // Two passes: the first counts and the second fills, so the array has exactly the right
      // size. A level with no flagged targets gets an empty array, not null, so prepareLevel can
      // tell it apart from a level whose list was never stored.
      levelTargets[currentLevel] = new int[count];
      int index = 0;

      for(int i = 0; i < entityCount; ++i) {
         if(entities[i].kind == 3 && entities[i].hasFlag(16)) {
            levelTargets[currentLevel][index] = i;
            ++index;
         }
      }

   }

   private void startBattle() {
      int[][] groups;
      if(battleMode == 0) {
         int groupCount = randomInt(0, 2, 4);
         groups = new int[groupCount][3];
         int filled = 0;
         boolean picking = true;

         // pick random groups whose level range fits the current range
         while(picking) {
            // Random picks start at index 3, so the first three slots are used only by fixed
            // battles. At least one slot from 3 on must fit inside levelRange, or this loop never
            // ends.
            SkillSlot slot = skillSlots[randomInt(0, 3, skillSlots.length)];
            if(slot.minLevel >= levelRange[0] && slot.maxLevel <= levelRange[1]) {
               groups[filled][0] = slot.kind;
               // The +1 lets maxLevel itself be drawn when the upper bound is exclusive.
               groups[filled][1] = randomInt(0, slot.minLevel, slot.maxLevel + 1);
               groups[filled][2] = slot.value;
               ++filled;
            }

            if(filled >= groupCount) {
               picking = false;
            }
         }
      } else {
         // Fixed battles take one group per id, at the slot's minLevel, with no randomness.
         groups = new int[battleGroupIds.length][3];

         for(int i = 0; i < groups.length; ++i) {
            SkillSlot slot = skillSlots[battleGroupIds[i]];
            groups[i][0] = slot.kind;
            groups[i][1] = slot.minLevel;
            groups[i][2] = slot.value;
         }
      }

      battleTurn = 0;
      battleTick = 0;
      gameState = new BattleScreen();
      gameState.enter(this, battleLevel, this.getActiveIndices(), groups, battleMode);
   }

   private void updateScreen() {
      // Paused, banner, save input, message and dialog are checked in that order, and the first
      // that applies takes all input for the frame.
      if(paused) {
         if(isKeyPressed(64)) {
            paused = false;
            return;
         }
      } else {
         if(bannerShown) {
            updateBanner();
            return;
         }

         if(inputLocked) {
            this.handleSaveInput();
            return;
         }

         if(messageShown) {
            checkMessageTimeout();
            return;
         }

         if(!isInDialog) {
            switch(state) {
            case 1:
               return;
            case 2:
               // The choice made on this screen sets soundEnabled, and either key moves on to the
               // splash (state 3).
               if(isKeyPressed(32)) {
                  enterState(3, 6, null);
                  soundEnabled = true;
                  return;
               }

               if(isKeyPressed(64)) {
                  enterState(3, 6, null);
                  soundEnabled = false;
                  return;
               }
               break;
            case 3:
               if(isKeyPressed(176)) {
                  enterState(4, 6, null);
                  return;
               }
               break;
            case 4:
               this.updateMainMenu();
               return;
            case 5:
            case 6:
               if(isKeyPressed(64)) {
                  if(inGame) {
                     enterState(12, 2, null);
                     return;
                  }

                  enterState(4, 2, null);
                  return;
               }
               break;
            case 10:
               this.handleInput();
               return;
            case 12:
               this.handleMenuInput();
               return;
            case 13:
            case 14:
               if(isKeyPressed(176)) {
                  enterState(4, 6, null);
                  return;
               }
               break;
            case 16:
               this.handleEquipInput();
               return;
            case 17:
               this.handleMainKeys();
               return;
            case 18:
               this.handleItemMenuKeys();
               return;
            case 19:
               this.handleCharacterListKeys();
               return;
            case 21:
               this.handleEquipListKeys();
               return;
            case 22:
               this.handleEquipSelectKeys();
               return;
            case 23:
               this.handleSkillUseKeys();
               return;
            case 25:
               this.handleCharInfoKeys();
               return;
            case 28:
               this.updateShopMenu();
               return;
            case 29:
               gameState.handleInput();
               break;
            case 32:
               this.updateSellList();
               return;
            case 33:
               this.updateQuantity();
               return;
            case 34:
               this.handleSlotGridKeys();
               return;
            case 35:
               this.updateSoundToggle();
               return;
            default:
               break;
            }
         }
      }

   }

   /**
    * Anchor 20 is TOP|LEFT and anchor 3 is HCENTER|VCENTER. 16777215 is white and 0 is black.
    */
   public final void paint(Graphics graphics) {
      if(loadStage < 1) {
         // decodes one stored string per frame while loading
         if(this.decodedCount < 20) {
            encodedStrings[this.decodedCount] = unscrambleString(encodedStrings[this.decodedCount]);
            ++this.decodedCount;
         }

         graphics.setColor(0);
         graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
         graphics.setColor(16777215);
         // The loading screen is painted on each frame until loadStage reaches 1, and no game
         // state is drawn before then.
         if(this.splashImage != null) {
            graphics.drawImage(this.splashImage, this.getWidth() / 2, this.getHeight() / 2, 3);
         }

         return;
      }

      graphics.setFont(textFont);
      if(isInDialog) {
         this.drawDialogScreen(graphics);
         return;
      }

      if(paused) {
         fillBackground(graphics, 0);
         graphics.drawImage(getImage(42), 0, 0, 20);
         // The subtraction binds before the shift, so this is (240 - width) / 2, which centres the
         // text.
         drawOutlinedString(graphics, "暂停", 240 - graphics.getFont().stringWidth("暂停") >> 1, 160);
         graphics.drawImage(getImage(2), 180, 294, 20);
         return;
      }

      if(inputLocked) {
         drawSaveScreen(graphics);
         return;
      }

      switch(state) {
      case 1:
         this.drawStartup(graphics);
         break;
      case 2:
         fillBackground(graphics, 0);
         drawCenterIcon(graphics);
         this.drawIconAtCorner(graphics, 240, 320);
         this.drawIconAtTop(graphics, 0, 320);
         break;
      case 3:
         this.drawSplash(graphics);
         break;
      case 4:
         this.drawMainMenu(graphics);
         break;
      case 5:
      case 6:
         fillBackground(graphics, 0);
         graphics.drawImage(getImage(42), 0, 0, 20);
         graphics.setColor(3484169);
         scrollText();
         drawScroller(graphics);
         graphics.drawImage(getImage(2), 180, 294, 20);
         break;
      case 10:
         drawOverlay(graphics);
         break;
      case 12:
         // These screens clear slideActive before drawing, so the slide overlay below is skipped
         // for them.
         slideActive = false;
         drawMenuPage(graphics);
         break;
      case 13:
         graphics.drawImage(getImage(10), 0, 0, 20);
         break;
      case 14:
         graphics.drawImage(getImage(10), 0, 0, 20);
         break;
      case 16:
         drawEquipScreen(graphics);
         break;
      case 17:
         this.drawInventory(graphics);
         break;
      case 18:
         drawItemPanel(graphics);
         break;
      case 19:
         this.drawCharacterList(graphics);
         break;
      case 21:
         this.drawEquipList(graphics);
         break;
      case 22:
         drawEquipSelect(graphics);
         break;
      case 23:
         this.drawSelectCharacter(graphics);
         break;
      case 25:
         this.drawCharInfo(graphics);
         break;
      case 28:
         slideActive = false;
         this.drawShopMenu(graphics);
         break;
      case 29:
         if(gameState != null) {
            slideActive = false;
            gameState.render(graphics);
         }
         break;
      case 31:
         this.drawSavePanel(graphics);
         break;
      case 32:
         drawSellList(graphics);
         break;
      case 33:
         this.drawQuantity(graphics);
         break;
      case 34:
         drawSlotGrid(graphics);
         break;
      case 35:
         this.drawSoundSettings(graphics);
         break;
      default:
         break;
      }

      if(slideActive) {
         drawSlide(graphics);
      }

      // Overlays stack in this order: transition, black cover, dialog, menu, message, iris. Each
      // one draws over the ones before it.
      if(!inGame) {
         if(transitionActive) {
            updateTransition();
            drawIrisWipe(graphics);
         }

         // The screen is covered black while screenBlack is set or once idleCounter reaches 10.
         if(screenBlack || idleCounter >= 10) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
         }

         if(dialogActive) {
            advanceDialog();
            drawDialog(graphics);
         }

         if(menuActive) {
            updateMenu();
            drawMenu(graphics);
         }

         if(messageShown) {
            drawMessage(graphics);
         }

         if(irisActive) {
            drawIris(graphics);
         }
      }

      // The banner is drawn last, so it sits above every other layer whether in game or not.
      if(bannerShown) {
         drawBanner(graphics);
      }

   }
}
