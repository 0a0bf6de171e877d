package unnamed;

import game.Main;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
   public static Font smallFont;
   public static Font textFont;
   public static final int screenWidth;
   public static final int lineHeight2;
   public Actor activeStage;
   public static Actor currentScene;
   public boolean running;
   public boolean dirty2;
   public static int currentLevel;
   public static GameData gameData;
   public static int[] levelRange;
   public static int savedCol;
   public static int currentIndex;
   public static int[] flags;
   public static int gold;
   public static Vector messages;
   public static int[][] hotspotCoords;
   public static int lastKey;
   public static int cloudX;
   public static int animFrame;
   public static int scrollX;
   public static int scrollY;
   public static int keyRepeat;
   public static String[] menuLabels;
   public int tickCount;
   public static int listX;
   public static int listY;
   public static int panelX;
   public static int panelY;
   public static int activeChar;
   public static Hero[] characters;
   public static Item[] loadedItems;
   public static int battleTurn;
   public static int battleRound;
   public static int[][] battleCoords;
   public static final int[][] battleTable;
   public static int battleX;
   public static int battleY;
   public static int battleMax;
   public static int battleMin;
   public static int[] battleOrder;
   public CharacterInfo inputHandler;
   public static int frameTicks;
   public boolean menuOpen;
   public static String hint;
   public static int hintIndex;
   public static int[][] hintTable;
   public static int hintCount;
   public Item pendingItem;
   public boolean itemPending;
   public static String[] descLines;
   public static int lineHeight;
   public static boolean canOpenMenu;
   public static boolean hasMessage;
   public static String[] messageLines;
   public static int messageTimer;
   public static boolean showMessage;
   public static Image messageIcon;
   public static int hpValue;
   public static int messageIconX;
   public static int goldValue;
   public static boolean confirmSave;
   public static int battleWon;
   public static int battleLost;
   public static int battleFled;
   public static int battleStep;
   public static boolean autoBattle2;
   public static boolean cursorVisible;
   public static int lastKey2;
   public static int idleCounter;
   public static boolean levelDone;
   public static boolean irisActive;
   public static boolean flashActive;
   public static int irisTick;
   public static int flashTime;
   public static boolean fadeOut;
   public static boolean fadeIn;
   public static int damageShown;
   public static int healShown;
   public static final int[] dirOffsetX;
   public static final int[] dirOffsetY;
   public static int activeTaskIndex;
   public static boolean bossDefeated;
   public static int bossX;
   public static int bossY;
   public static int bossHp;
   public ItemList bossBag;
   public static final int[][] moveTable;
   public static byte moveMode;
   public Item moveTarget;
   public static int moveFromX;
   public static int moveFromY;
   public static int marqueeX;
   public static int marqueeResetX;
   public static ItemList bag;
   public static ItemList itemPager;
   public static Item[] areas;
   public static ItemData[] enemies;
   public static int cursorX3;
   public static int cursorY;
   public static int cloudLimit;

   private static void clearMessage() {
      if (idleCounter >= 10) {
         idleCounter = 0;
      }

      messageIcon = null;
      hpValue = 0;
      messageIconX = 0;
      goldValue = 0;
      messageLines = null;
      hasMessage = false;
   }

   private static void drawMessage(Graphics graphics) {
      fillBackground(graphics, 0);
      if (messageIcon != null) {
         graphics.drawImage(messageIcon, messageIconX, goldValue, 20);
      }

      if (showMessage) {
         graphics.setColor(16777215);

         // messageLines must be non-null whenever showMessage is true.
         for(int i = 0; i < messageLines.length; ++i) {
            graphics.drawString(messageLines[i], 10, hpValue + (lineHeight2 + 2) * i, 20);
         }
      }

      ++messageTimer;
      // A message clears itself after being drawn more than 60 times.
      if (messageTimer > 60) {
         clearMessage();
      }

   }

   private static void checkMessageTimeout() {
      // For the first 20 draws of a message, the key does not dismiss it.
      if (messageTimer > 20 && isPressed(144)) {
         clearMessage();
      }

   }

   private static void startFadeIn() {
      confirmSave = true;
   }

   private static void startFadeOut() {
      confirmSave = false;
      releaseImage(64);
   }

   private static void drawSlide(Graphics graphics) {
      // The first layer drifts left 2 pixels per draw and wraps to cloudLimit+146 at -146. The
      // second drifts right 1 pixel and wraps back to -146 at cloudLimit. Both are drawn offset by
      // cursorX3 and cursorY.
      battleWon = battleWon > -146 ? battleWon - 2 : cloudLimit + 146;
      battleFled = battleFled >= cloudLimit ? -146 : battleFled + 1;
      graphics.drawImage(getImage(64), battleWon - cursorX3, battleLost - cursorY, 20);
      drawFrame(graphics, 0, getImage(64), battleFled - cursorX3, battleStep - cursorY, 0, 20, 86, 40);
   }

   private static void resetTransition() {
      lastKey2 = -1;
      idleCounter = 0;
      autoBattle2 = true;
      cursorVisible = false;
   }

   /**
    * Odd modes run idleCounter up from 0 to 10, growing the cells until the screen is black, which
    * then stays filled. Even modes run it down from 10, shrinking the cells. cursorVisible turns
    * true when the run ends.
    */
   private static void startTransition(int mode) {
      levelDone = false;
      lastKey2 = mode;
      idleCounter = 10;
      if (mode % 2 == 1) {
         idleCounter = 0;
      }

      autoBattle2 = true;
      cursorVisible = false;
   }

   /**
    * Moves idleCounter one step per call toward its end value, then clamps it there.
    */
   private static void updateTransition() {
      if (autoBattle2) {
         if (lastKey2 % 2 == 1) {
            ++idleCounter;
            if (idleCounter >= 10) {
               cursorVisible = true;
               autoBattle2 = false;
               idleCounter = 10;
            }
         } else {
            --idleCounter;
            if (idleCounter < 0) {
               cursorVisible = true;
               autoBattle2 = false;
               idleCounter = 0;
            }
         }

      }
   }

   private static void drawIrisWipe(Graphics graphics) {
      // lastKey2 of -1, set by resetTransition, turns the wipe off entirely.
      if (lastKey2 != -1) {
         graphics.setColor(0);
         // progress as a 16.16 fraction, capped at 1.0
         int scale = Math.min(idleCounter * 65536 / 10, 65536);

         if (!cursorVisible) {
            for(int row = 0; row < 15; ++row) {
               for(int col = 0; col < 20; ++col) {
                  int x = col * 240 / 20;
                  int y = row * 320 / 15;
                  // Width and height are taken from the next cell's edge, so the cells tile the
                  // full 240x320 area with no gaps. 320/15 is not whole, so rows are 21 or 22
                  // pixels high.
                  int width = (col + 1) * 240 / 20 - x;
                  int height = (row + 1) * 320 / 15 - y;
                  // Cells with a larger row*col grow faster, so the cover sweeps in from the
                  // top-left corner. At idleCounter 5 (scale 32768), cell (8,8) gets 32768 +
                  // 2*32768*64/64 = 98304, capped to 65536 and full size, while cell (0,0) is half
                  // size. The largest product, 2*65536*266, still fits in an int.
                  int cellScale = Math.min(scale + 2 * scale * (row * col) / 64, 65536);
                  graphics.fillRect(x + 0, y + 0, width * cellScale / 65536, height * cellScale / 65536);
               }
            }
         } else if (lastKey2 % 2 == 1) {
            graphics.fillRect(0, 0, 240, 320);
         }

      }
   }

   private static void beginIris(int duration) {
      irisActive = true;
      flashActive = false;
      irisTick = 0;
      flashTime = duration;
   }

   private static void endIris() {
      irisActive = false;
      flashActive = true;
      irisTick = -1;
      flashTime = -1;
   }

   private static void drawIris(Graphics graphics) {
      if (irisTick % 2 == 0) {
         graphics.setColor(0);
      } else {
         graphics.setColor(16777215);
      }

      graphics.fillRect(0, 0, 240, 320);
      // flashActive is set on the first draw where irisTick before the increment exceeds
      // flashTime. For duration 4 that is the sixth draw (ticks 0 to 5). The colour alternates
      // black and white with tick parity.
      if (irisTick++ > flashTime) {
         flashActive = true;
      }

   }

   private static void beginShake(int duration) {
      fadeOut = true;
      fadeIn = false;
      damageShown = 0;
      healShown = duration;
   }

   private static void endShake() {
      fadeOut = false;
      fadeIn = true;
      damageShown = -1;
      healShown = -1;
   }

   private static void drawShake(Graphics graphics) {
      // damageShown must be 0 or more here. After endShake it is -1, and in Java -1 % 4 is -1,
      // which is not a valid index. Offsets cycle through the four table entries, one per draw.
      graphics.translate(dirOffsetX[damageShown % 4], dirOffsetY[damageShown % 4]);
      // Graphics.translate adds to the current origin, so each shift stacks on any translate
      // already applied to this Graphics.
      if (damageShown++ > healShown) {
         fadeIn = true;
         graphics.translate(0, 0);
      }
   }

   /**
    * A task starts only if it is neither selected nor locked. The target is kept as a short. The
    * method returns true whether or not anything changed.
    */
   private static boolean startTask(int index, int kind, int target) {
      if (!enemies[index].selected && !enemies[index].locked) {
         enemies[index].selected = true;
         enemies[index].tag = (byte)kind;
         enemies[index].stamp = (short)target;
         activeTaskIndex = index;
         canOpenMenu = true;
         // An active task takes its count from the bag right away, instead of waiting for the next
         // refresh.
         if (kind == ItemData.STATE_ACTIVE) {
            updateTaskProgress();
         }
      }

      return true;
   }

   private static boolean finishTask(int index) {
      // Only a selected, unlocked task is locked. After that, neither startTask nor finishTask
      // alters the entry.
      if (enemies[index].selected && !enemies[index].locked) {
         canOpenMenu = false;
         activeTaskIndex = -1;
         enemies[index].locked = true;
      }

      return true;
   }

   private static void switchTo(int level, int col, int index) {
      // This runs before currentLevel changes, so it sees the level being left.
      collectLevelTargets();
      currentLevel = level;
      savedCol = col;
      currentIndex = index;
      Main.canvas.enterState(10, 7, null);
   }

   private static boolean equipItem(Item item, int slot) {
      if (characters[activeChar].level < item.requiredLevel) {
         showBanner(new StringBuffer("需要等级").append(item.requiredLevel).toString());
         return false;
      } else {
         Item previous;
         // The old item returns to the bag only if it is a real item (id not -1). Stats are
         // recomputed after the slot changes, so the new bonuses apply before the item leaves the
         // bag.
         if ((previous = characters[activeChar].effects.items[slot]) != null && previous.id != -1) {
            bag.add(previous);
         }

         characters[activeChar].effects.set(item, slot);
         characters[activeChar].initStats(characters[activeChar].classId, characters[activeChar].level);
         bag.remove(item);
         return true;
      }
   }

   private static boolean useItem(Item item, int target) {
      if (item.isEquipment()) {
         // Equipment goes into slot battleX, and the target argument is ignored.
         return equipItem(item, battleX);
      } else {
         if (item.type == 6) {
            if (characters[0].level < item.requiredLevel) {
               showBanner(new StringBuffer("需要等级").append(item.requiredLevel).toString());
               return false;
            }

            // Every character that is both stunned and alive is affected. Only one unit is
            // removed, even if no character qualified.
            if (item.targetAll != 0) {
               for(int i = 0; i < characters.length; ++i) {
                  if (characters[i].stunned && characters[i].hp > 0) {
                     characters[i].addHp(item.hpChange);
                     characters[i].addEnergy(item.energyChange);
                  }
               }

               bag.remove(item);
            } else {
               if (characters[target].hp <= 0) {
                  showBanner("无法使用");
                  return false;
               }

               characters[target].addHp(item.hpChange);
               characters[target].addEnergy(item.energyChange);
               bag.remove(item);
            }
         } else if (item.type == 7) {
            if (characters[target].hp > 0) {
               showBanner("无法使用");
               return false;
            }

            characters[target].addHp(item.hpChange);
            characters[target].addEnergy(item.energyChange);
            bag.remove(item);
         }

         // After a use, the bag list is rebuilt with only types 6 to 11, at 5 rows of height 25.
         GameCanvas.getInstance().openBagList(bag.filter(new int[]{6, 7, 8, 9, 10, 11}), 5, 25);
         return true;
      }
   }

   private static boolean giveItem(int id, boolean announce) {
      if (announce) {
         showBanner(new StringBuffer("获得").append((new Item(id)).name).toString());
      }

      return bag.addById(id);
   }

   private static boolean removeItem(int id) {
      return bag.remove(bag.findById(id));
   }

   public static void addGold(int amount) {
      gold += amount;
      // The result is clamped to 0..99999999. For example, 99999990 + 20 gives 99999999, and 5 -
      // 10 gives 0.
      if (gold > 99999999) {
         gold = 99999999;
      }

      if (gold < 0) {
         gold = 0;
      }

   }

   private void buildShopList() {
      bossDefeated = false;
      bossBag = new ItemList();

      for(int i = 0; i < areas.length; ++i) {
         for(int j = 0; j < moveTable[bossX].length; ++j) {
            // A goods entry is stocked if its type appears in the moveTable row for this shop,
            // usable is 0, and requiredLevel lies within [bossY, bossHp] inclusive. A type listed
            // twice in the row adds the entry twice.
            if (moveTable[bossX][j] == areas[i].type && areas[i].usable == 0 && areas[i].requiredLevel >= bossY && areas[i].requiredLevel <= bossHp) {
               bossBag.add(areas[i].copy());
            }
         }
      }

      moveMode = 0;
   }

   private static void enableShop() {
      bossDefeated = true;
   }

   private static void openShop(int shopType, int minLevel, int maxLevel) {
      bossX = shopType;
      bossY = minLevel;
      bossHp = maxLevel;
      Main.canvas.enterState(28, 4, null);
   }

   /**
    * Task counts are refreshed from the bag before the shop bounds are cleared to -1.
    */
   private void closeShop() {
      enableShop();
      updateTaskProgress();
      bossX = -1;
      bossY = -1;
      bossHp = -1;
      this.enterState(10, 2, null);
   }

   private void drawShopMenu(Graphics graphics) {
      this.drawOverlay(graphics);
      graphics.drawImage(getImage(59), 55, 125, 20);

      for(int i = 0; i < 2; ++i) {
         if (i == moveMode) {
            drawFrame(graphics, 0, getImage(25), 69, 137 + i * 22, 2, 20, 12, 15);
         }
      }

      graphics.setColor(3484169);
      graphics.setFont(smallFont);
      this.drawOutlinedString(graphics, bossX == 0 ? "购买装备" : "购买药品", 125, 138);
      this.drawOutlinedString(graphics, "出售物品", 125, 160);
      graphics.drawImage(getImage(51), 0, 294, 20);
      graphics.drawImage(getImage(2), 180, 294, 20);
   }

   private void updateShopMenu() {
      if (isPressed(2316)) {
         if (moveMode == 0) {
            moveMode = 1;
         } else {
            moveMode = 0;
         }
      } else if (isPressed(64)) {
         this.closeMenu();
         this.closeShop();
         GameCanvas.endInputFrame();
      } else if (isPressed(176)) {
         this.confirmShopMenu();
      }

   }

   /**
    * Option 0 lists the shop stock, and option 1 lists the player's own bag for selling.
    */
   private void confirmShopMenu() {
      switch (moveMode) {
         case 0:
            openBagList(bossBag, 4, 25);
            break;
         case 1:
            openBagList(bag, 4, 25);
      }

      this.enterState(32, 4, null);
   }

   private void backToShop() {
      this.enterState(28, 4, null);
   }

   private void drawSellList(Graphics graphics) {
      this.drawOverlay(graphics);
      activeStage.animation.draw(graphics, activeStage.images, 120, 160, 6 + moveMode, false, false);
      graphics.setColor(13280340);
      graphics.fillRoundRect(panelX + 15, panelY + 45, 128, 101, 10, 10);
      graphics.setColor(3484169);
      drawPanelFrame(graphics, 13, 38, 148, true, true);
      int x = listX;
      int y = listY;
      Item[] items = itemPager.items;
      int offset = itemPager.offset;
      int count = itemPager.count;
      int pageSize = itemPager.pageSize;
      int cursor = itemPager.cursor;
      graphics.setColor(3355443);
      if (pageSize > 0) {
         // A short last page stops at the end of the list instead of drawing past count.
         for(int row = 0; row < pageSize && offset + row < count; ++row) {
            int rowY = y + 55 + row * 22;
            int textY = rowY + (22 - lineHeight2 + 3) / 4;
            if (cursor == offset + row) {
               graphics.setColor(10975288);
               graphics.fillRect(x + 15, rowY, 128, 20);
               drawFrame(graphics, 0, getImage(25), x + 14, rowY, 2, 20, 12, 15);
               graphics.setColor(3484169);

               // scroll the selected item's description through a clipped strip
               graphics.setClip(x + 10, 0, 140, 320);
               graphics.drawString(hint, marqueeX, y + 153, 20);
               graphics.setClip(0, 0, 240, 320);
               marqueeX -= 3;
               // The marquee wraps once the text's right end passes x+6, and restarts at
               // marqueeResetX. It moves 3 pixels left per draw.
               if (marqueeX + textFont.stringWidth(hint) < x + 6) {
                  marqueeX = marqueeResetX;
               }
            }

            this.drawOutlinedString(graphics, items[offset + row].name, x + 65, textY);
            short price = items[offset + row].price;
            // Selling pays a tenth of the price, rounded down by integer division, so a price of
            // 155 sells for 15. Buying shows the full price. beginSell uses the same rule.
            int shownPrice = moveMode == 0 ? price : price * 10 / 100;
            drawDigitsRight(graphics, getImage(46), new StringBuffer().append(shownPrice).toString(), x + 128 - 3, rowY + 5, 7, 0);
         }

         // Scroll arrows appear only when the list is longer than one page, and each arrow only
         // when there is more content in its direction.
         if (count > pageSize) {
            if (itemPager.offset > 0) {
               drawFrame(graphics, 0, getImage(9), x + 130, y + 54, 0, 20, 9, 12);
            }

            if (itemPager.offset + itemPager.pageSize < itemPager.count) {
               drawFrame(graphics, 0, getImage(9), x + 130, y + 134, 3, 20, 9, 12);
            }
         }
      }

      drawDigits(graphics, getImage(45), padNumber(gold), panelX + 49 + 60, panelY + 150 + 20, 5, 0);
      graphics.drawImage(getImage(51), 0, 294, 20);
      graphics.drawImage(getImage(2), 180, 294, 20);
   }

   private void updateSellList() {
      if (isPressed(64)) {
         this.backToShop();
         GameCanvas.endInputFrame();
      } else if (!itemPager.isEmpty()) {
         if (itemPager.navigate()) {
            refreshSelectedName();
         } else if (isPressed(176)) {
            this.beginSell(itemPager.current());
         }
      }

   }

   private void beginSell(Item item) {
      moveFromX = 1;
      // Quantity starts at 1, and the unit price is fixed here for both buying and selling.
      moveFromY = moveMode == 0 ? item.price : item.price * 10 / 100;
      this.moveTarget = item;
      this.enterState(33, 4, null);
   }

   private void cancelSell() {
      moveFromX = 0;
      this.moveTarget = null;
      this.enterState(32, 4, null);
   }

   private void drawQuantity(Graphics graphics) {
      drawSellList(graphics);
      graphics.drawImage(getImage(59), 55, 125, 20);
      graphics.setColor(3484169);
      graphics.setFont(smallFont);
      graphics.drawString(moveMode == 0 ? "购买数量" : "贩卖数量", 103, 135, 20);
      drawFrame(graphics, 0, getImage(57), 77, 143, 0, 20, 7, 6);
      drawFrame(graphics, 1, getImage(57), 77, 169, 0, 20, 7, 6);
      drawDigitsRight(graphics, getImage(46), String.valueOf(moveFromX), 85, 154, 7, 0);
      drawDigitsRight(graphics, getImage(46), String.valueOf(moveFromX * moveFromY), 165, 154, 7, 0);
      graphics.drawImage(getImage(51), 0, 294, 20);
      graphics.drawImage(getImage(2), 180, 294, 20);
   }

   private void updateQuantity() {
      if (isPressed(2056)) {
         --moveFromX;
         if (moveFromX < 1) {
            moveFromX = 1;
         }
      } else if (isPressed(260)) {
         switch (moveMode) {
            case 0:
               if (bag.findById(moveTarget.id) == null) {
                  if (moveFromX < 99) {
                     ++moveFromX;
                  }
               } else if (moveFromX + bag.findById(moveTarget.id).owned < 99) {
                  ++moveFromX;
               }
               break;
            case 1:
               // When selling, the amount is capped at the owned count. This expects the item to
               // be found in the bag.
               if (moveFromX < bag.findById(moveTarget.id).owned) {
                  ++moveFromX;
               }
         }
      } else if (isPressed(176)) {
         int total = moveFromX * moveFromY;

         switch (moveMode) {
            case 0:
               // Buying is refused once the bag already holds 99 of the item.
               if (bag.findById(moveTarget.id) != null && bag.findById(itemPager.current().id).owned >= 99) {
                  showBanner("已经持有最大数量");
               } else if (gold >= total) {
                  // Items are added one per unit, and gold is deducted only after the items are in
                  // the bag.
                  for(int i = 0; i < moveFromX; ++i) {
                     bag.add(moveTarget);
                  }

                  showBanner(new StringBuffer("获得 ").append(moveTarget.name).toString());
                  addGold(-total);
                  this.cancelSell();
               } else {
                  showBanner("金钱不足");
               }
               break;
            case 1:
               // Selling removes one unit per step by id, then credits the whole total at once.
               for(int i = 0; i < moveFromX; ++i) {
                  removeItem(moveTarget.id);
               }

               addGold(total);
               this.cancelSell();
         }
      } else if (isPressed(64)) {
         this.cancelSell();
      }

   }

   public final void openBagList(ItemList list, int pageSize, int rowHeight) {
      itemPager = list;
      // For an empty list, the pager is swapped in but not reset, and hint keeps its old text.
      if (!itemPager.isEmpty()) {
         itemPager.reset(0, pageSize, rowHeight);
         itemPager.cursor = 0;
         refreshSelectedName();
      }

   }

   private static void refreshSelectedName() {
      // Requires a non-empty pager with a valid cursor.
      hint = itemPager.items[itemPager.cursor].description;
   }

   private static void loadGoods() {
      DataInputStream stream = openStream("/goods.bin");

      try {
         // The first byte gives the number of header bytes to skip.
         int headerSize = stream.readUnsignedByte();

         for(int i = 0; i < headerSize; ++i) {
            stream.readByte();
         }

         int count = stream.readUnsignedShort();
         areas = new Item[count];

         for(int i = 0; i < count; ++i) {
            Item item;
            (item = new Item()).id = (short)i;
            item.name = stream.readUTF();
            item.description = stream.readUTF();
            item.price = stream.readShort();
            item.requiredLevel = stream.readByte();
            item.hpChange = stream.readShort();
            item.energyChange = stream.readShort();
            item.attackBonus = stream.readShort();
            item.defenseBonus = stream.readShort();
            item.speedBonus = stream.readByte();
            item.luckBonus = stream.readByte();
            item.magicBonus = stream.readByte();
            item.evadeBonus = stream.readByte();
            item.criticalBonus = stream.readByte();
            item.type = stream.readByte();
            item.slot = stream.readByte();
            item.subType = stream.readByte();
            item.targetAll = stream.readByte();
            item.usable = stream.readByte();
            item.accuracy = stream.readShort();
            item.range = stream.readByte();
            item.element = stream.readShort();
            item.duration = stream.readByte();
            item.effectId = stream.readShort();
            item.rarity = stream.readByte();
            item.learnedSkill = stream.readByte();
            item.sortOrder = stream.readByte();
            item.equipped = false;
            areas[i] = item;
         }
      } catch (Exception e) {
         e.printStackTrace();
      } finally {
         if (stream != null) {
            try {
               stream.close();
            } catch (IOException e) {
            }
         }

      }

   }

   private static void loadTasks() {
      DataInputStream stream = openStream("/task.bin");

      try {
         int headerSize = stream.readUnsignedByte();

         for(int i = 0; i < headerSize; ++i) {
            stream.readByte();
         }

         int count = stream.readUnsignedShort();
         enemies = new ItemData[count];

         for(int i = 0; i < count; ++i) {
            ItemData task = new ItemData();
            // Only the second string of each record is kept. The other fields are read just to
            // move past them.
            stream.readUTF();
            task.text = stream.readUTF();
            stream.readUTF();
            stream.readByte();
            enemies[i] = task;
         }
      } catch (Exception e) {
         e.printStackTrace();
      } finally {
         if (stream != null) {
            try {
               stream.close();
            } catch (IOException e) {
            }
         }

      }

   }

   private static void updateTaskProgress() {
      // With an empty bag, counts keep their last values.
      if (bag.count <= 0) {
         return;
      }

      int length = enemies.length;

      for(int i = 0; i < length; ++i) {
         ItemData task;
         // Active tasks mirror the owned count of item stamp. The count is overwritten, not added
         // to.
         if ((task = enemies[i]).tag == ItemData.STATE_ACTIVE && bag.findById(task.stamp) != null) {
            task.count = bag.findById(task.stamp).owned;
         }
      }

   }

   public static void onTaskEvent(int targetId) {
      int length = enemies.length;

      for(int i = 0; i < length; ++i) {
         ItemData task;
         // Event-driven tasks add one per matching event. Only tasks still in STATE_NONE that are
         // selected and unlocked count.
         if ((task = enemies[i]).tag == ItemData.STATE_NONE && task.selected && !task.locked && task.stamp == targetId) {
            ++task.count;
         }
      }

   }

}
