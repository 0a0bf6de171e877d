package unnamed;

import game.Main;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {
   // Writes the whole game state into the single record of the "HWQ" store.
   private void saveGame() {
      try {
         collectLevelTargets();
         // Passing true creates the store on the first save. hasSaveRecord opens it without
         // creating it.
         RecordStore store = RecordStore.openRecordStore("HWQ", true);
         ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(byteStream);
         out.writeInt(currentLevel);
         out.writeInt(Actor.player.x);
         out.writeInt(Actor.player.targetY);
         out.writeInt(BattleScreen.maxLevel);
         // The count comes before the strings so a reader knows how many writeUTF entries follow.
         // writeUTF fails on a string over 65535 encoded bytes, and that failure drops the whole
         // save.
         out.writeInt(messages.size());

         int i;
         for(int msg = 0; msg < messages.size(); ++msg) {
            out.writeUTF((String)messages.elementAt(msg));
         }

         out.writeInt(gold);

         Item item;
         // One block per character. The loop runs over layerValues.length but reads characters[i],
         // so both arrays must have the same length (3 here) and every characters entry must be
         // non-null. Otherwise a NullPointerException ends the save in the catch below and nothing
         // is written.
         for(i = 0; i < layerValues.length; ++i) {
            out.writeInt(layerValues[i]);
            Stats stats = characters[i];
            out.writeBoolean(stats.stunned);
            out.writeInt(stats.hp);
            out.writeInt(stats.energy);
            out.writeInt(stats.expGained);
            // Effects are saved as a short count followed by their short ids. Values outside the
            // short range keep only their low 16 bits.
            out.writeShort(stats.effects.count);

            for(int e = 0; e < stats.effects.count; ++e) {
               out.writeShort(stats.effects.items[e].id);
            }
         }

         out.writeShort(bag.count);

         // Each item takes a short id and one byte of count. writeByte keeps only the low 8 bits,
         // so a count of 300 is stored as 44.
         for(i = 0; i < bag.count; ++i) {
            item = bag.items[i];
            out.writeShort(item.id);
            out.writeByte(item.count);
         }

         // Each enemy entry takes a fixed 9 bytes: two booleans, one byte, one int and one short.
         out.writeShort(enemies.length);

         for(i = 0; i < enemies.length; ++i) {
            ItemData itemData = enemies[i];
            out.writeBoolean(itemData.selected);
            out.writeBoolean(itemData.locked);
            out.writeByte(itemData.tag);
            out.writeInt(itemData.count);
            out.writeShort(itemData.stamp);
         }

         out.writeInt(activeTaskIndex);
         out.writeBoolean(canOpenMenu);
         // Only the active flag of each area script entry is saved, so a reader must rebuild the
         // entries in the same order before applying the flags.
         out.writeShort(areaScript.count);

         for(i = 0; i < areaScript.count; ++i) {
            out.writeBoolean(areaScript.items[i].active);
         }

         // dataTable always has 400 entries, so this part is a 2-byte length followed by 800
         // bytes.
         out.writeShort(dataTable.length);

         for(i = 0; i < dataTable.length; ++i) {
            out.writeShort(dataTable[i]);
         }

         // No count comes before this block, so a reader must already use the same levelCount
         // (100) to know how many level entries follow. Each entry is either a length followed by
         // that many ints, or the marker alone.
         for(i = 0; i < levelCount; ++i) {
            if (levelTargets[i] != null) {
               out.writeInt(levelTargets[i].length);

               for(int j = 0; j < levelTargets[i].length; ++j) {
                  out.writeInt(levelTargets[i][j]);
               }
            } else {
               // marks a level without targets
               out.writeInt(10000);
            }
         }

         // The whole record is built in memory before the store is touched, so an exception while
         // writing any field leaves the previous save unchanged.
         byte[] record = byteStream.toByteArray();
         // The store is expected to hold one record with id 1. Later saves overwrite it in place,
         // and only the first save adds it.
         if (store.getNumRecords() > 0) {
            store.setRecord(1, record, 0, record.length);
         } else {
            store.addRecord(record, 0, record.length);
         }

         store.closeRecordStore();
         out.close();
      } catch (Exception ignored) {
      }

   }

   public static Font smallFont;
   public static Font textFont;
   public static final int charWidth;
   public static final int lineHeight;
   public Actor activeStage;
   public static Actor currentScene;
   public Main game;
   public boolean paused;
   public boolean running;
   public boolean loadPending;
   public boolean needsRefresh;
   public boolean dirty;
   public boolean redrawPending;
   public static int currentLevel;
   public static int levelCount;
   public static BattleScreen gameState;
   public static int[] levelRange;
   public static int savedCol;
   public static int currentIndex;
   public static int[] flags;
   public static int[] itemCounts;
   public static int gold;
   public static Vector messages;
   public static int[][] hotspotCoords;
   public static int scrollX;
   public static int scrollY;
   public static int keyRepeat;
   public static int lastKey;
   public static int cloudX;
   public static int animFrame;
   public static int cameraY;
   public int cursorX;
   public int cursorLeftAnim;
   public int cursorRightAnim;
   public static String[] menuLabels;
   public int menuCursor;
   public int mainMenuCount;
   public static int[][] levelTargets;
   public static int battleMode;
   public static int battleLevel;
   public static int[] charOrder;
   public static boolean autoBattle;
   public static boolean inputLocked;
   public static String[] pauseMenuLabels;
   public static String[] gameMenuLabels;
   public static int gameMenuCount;
   public static int listX;
   public static int listY;
   public static int listCursor;
   public static boolean cheatEnabled;
   public static int panelX;
   public static int panelY;
   public static int activeChar;
   public static int bagSelect;
   public static int listTop;
   public static int cellPadding;
   public static int animTimer;
   public static int cellHeight;
   public static String[] systemMenuLabels;
   public static int hintIndex;
   public static int listRow;
   public static int layerCount;
   public static Stats[] characters;
   public static int[] layerValues;
   public static int actionCount;
   public static Item[] equippedItems;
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
   public boolean dirtyFlag;
   public static String hint;
   public static int descRow;
   public static int[][] hintTable;
   public static int equipTarget;
   public Item pendingItem;
   public boolean dialogOpen;
   public static String[] noticeLines;
   public static int rowSpacing;
   public static boolean canOpenMenu;
   public static boolean menuLocked;
   public static final short[] dataTable;
   public static int lockedCount;
   public static int mapTop;
   public static int mapFocus;
   public static short[][][] mapLayers;
   public static short[] blockIds;
   public static boolean busy;
   public static boolean commandPending;
   public static boolean hidden;
   public int lastState;
   private int eventCursor;
   private int eventCount;
   public static int introFrame;
   public int displayFlags;
   public static final String[] helpTexts;
   public boolean loaded;
   public boolean isInDialog;
   public boolean animated;
   public int fadeLevel;
   public int fadeStep;
   public static String[] creditLines;
   public static int creditIndex;
   public static int creditScroll;
   public static int creditTimer;
   public static boolean creditDone;
   public static Image backgroundImage;
   public static boolean autoAdvance;
   public static boolean dialogActive;
   public static String dialogTitle;
   public static int loadingPercent;
   public static int loadingMax;
   public static boolean dialogDone;
   public static String[] dialogLines;
   public static char[][] dialogChars;
   public static final int charsPerLine;
   public static int lineStart;
   public static int lineEnd;
   public static int shopPrice;
   public static int charDelay;
   public static int charTimer;
   public static boolean lastLine;
   public static int portraitOffset;
   public static Image dialogBox;
   public static int shopScroll;
   public static boolean shopConfirm;
   public static int bagCursor;
   public static boolean bagOpen;
   public static int bagCount;
   public static String bagTitle;
   public static String[] bagLabels;
   public static int bannerTimer;
   public static boolean bannerDone;
   public static int bannerLength;
   public static int bannerX;
   public static Image bannerImage;
   public static boolean menuActive;
   public static boolean menuDone;
   public static int menuRevealed;
   public static String[] menuItems;
   public static int menuItemCount;
   public static int menuHeight;
   public static int menuY;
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
   public static boolean autoPlay;
   public static boolean cursorVisible;
   public static int heldKey;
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
   public static int moveToX;
   public static int moveToY;
   public static ItemList bag;
   public static ItemList itemPager;
   public static Item[] areas;
   public static ItemData[] enemies;
   public static CharacterInfo[] skills;
   public static SkillSlot[] skillSlots;
   public static ItemList areaScript;
   public static boolean hasCameraLimits;
   public static short[] cameraLimits;
   public static int cursorCol;
   public static int cursorRow;
   public static int focusX;
   public static int encounterRate;
   public static int shakeTicks;
   public static Actor focusTarget;
   public static boolean cameraStable;
   public static int npcIndex;
   public static int npcLine;
   public static boolean musicReady;
   public static short[][][] mapData;
   public static Image[] spriteImages;
   public static byte[] spriteBytes;
   public static boolean mapDirty;
   public static boolean smallScreen;
   public static int spriteLayerCount;
   public static short[] animFrames;
   public static short[] animTimes;
   public static byte[] animIds;
   public static byte[] animFlags;
   public static byte[] animStates;
   public static Image offscreenImage;
   public static Graphics offscreenGraphics;
   public static int offscreenWidth;
   public static int offscreenHeight;
   public static int mapRowCount;
   public static int mapColCount;
   public static int tileWidth;
   public static int tileHeight;
   public static int cloudLimit;
   public static int mapPixelHeight;
   public static int clipX;
   public static int clipY;
   public static int cachedLeft;
   public static int cachedRight;
   public static int cachedTop;
   public static int cachedBottom;
   public static int objectRowCount;
   public static int margin;
   public static int borderSize;
   public static int iconSize;
   public static int iconGap;
   public static Random random;
   public static String[] nameTable;
   public static byte[] nameBytes;
   public static int headerCount;
   public static byte[] descBytes;
   public static int descCount;
   public static int descOffset;
   public static short[] frameOffsets;
   public static int[] expTable;
   public static int[] dropTable;
   public static int[] bonusTable;
   public static short[] spriteBounds;
   public static int tileLayerCount;
   public static short[] atkTable;
   public static short[] defTable;
   public static short[][] layerTiles;
   public static byte[][][] layerData;
   public static int shapeCount;
   public static int shapeIndex;
   public static boolean gameOver;
   public static boolean shapeDirty;
   public static boolean shapeLocked;
   public static Image[] animImages;
   public static AnimationData[] animations;
   public static int animationCount;
   public static int[] animationSizes;
   public static final Object[] imageCache;
   public static Actor[] entities;
   public static Actor[] effectActors;
   public static int effectCount;
   public static int activeCount;
   public static int objectCapacity;
   public static int freeIndex;
   public static int pendingSpawns;
   public static byte[] resourceIndex;
   public static int resourceCount;
   public static Player[] players;
   public static boolean soundReady;
   public static int cameraX;
   public static int cameraOffsetY;
   public static long lastSoundTime;
   public static int keyStatePrev;
   public static int keyPressedMask;
   public static int keyReleasedMask;
   public static int keyHoldMask;
   public static int keyTapPending;
   public static int keyHoldFrames;
   public static int keyState;
   public static int[] keyStateArray;
   public static short[] keyCodes;
   private static String[] stringTable;
   private static byte[] data;
   private int clickCount = 0;
   private int frameCount;
   private long frameDeadline;
   private static long frameTimer;
   private static MIDlet midlet;
   private Image cachedImage;
   private byte headerMagic = 2;
   private final byte[] blockBuffer = new byte[256];
   private int loadStep;
   private int loadPhase;
   private int digestA;
   private int digestB;
   private int digestC;
   private int digestD;
   private int digestE;
   private long byteCount;
   private int bufferLength;
   private byte[] messageBlock;
   private int[] tempInts;
   private static int decodeStage;
   private static int keyA = 285017570;
   private static long keyB = -1867857405;
   private static int keyC = 1402502940;
   private static long keyD = 815846602;
   private static int keyE = -664336614;
   private static long keyF = -72193853;
   private static int keyG = -1671684058;
   private static long keyH = -531976851;
   private static int keyI = -93731927;
   private static long keyJ = 1402502940;
   private static int keyK = 1760009450;
   private static long keyL = 285017570;
   private static int keyM = -779149751;
   private static long keyN = 1760009450;
   private static int keyO = -93731927;
   private static long keyP = 19545;
   private static int keyQ = 1037061210;
   private static long keyR = -1620181059;
   private static int keyS = 3172581;
   private static long keyT = 19526;

   static {
      stringTable = new String[20];
      data = new byte[2172];
      decodeStage = 0;
      // These are FACE_SYSTEM (0), STYLE_PLAIN (0) and SIZE_SMALL (8). The same font is then used
      // for text.
      smallFont = Font.getFont(0, 0, 8);
      Font.getDefaultFont();
      textFont = smallFont;
      // A single fixed glyph sets the width used for every character in text layout.
      charWidth = textFont.charWidth('\u4e2d');
      textFont.charWidth('A');
      // If the measured glyph is as wide as the font is high, two pixels of spacing are added. For
      // a 12-pixel glyph in a 12-pixel font, lineHeight is 14. Otherwise the font height is used
      // unchanged.
      lineHeight = charWidth == textFont.getHeight() ? charWidth + 2 : textFont.getHeight();
      // levelCount must be set before levelTargets is sized below, and the save loop walks the
      // same count.
      levelCount = 100;
      new Vector();
      savedCol = -1;
      currentIndex = -1;
      gold = 0;
      hotspotCoords = new int[][]{{240, 28}, {142, 34}, {80, 47}, {43, 68}, {59, 76}, {77, 92}, {89, 114}, {20, 114}, {-140, 114},
            {1, 39}, {35, 51}, {64, 64}, {93, 82}, {51, 99}, {25, 121}, {44, 135}, {150, 135}, {260, 135},
            {240, 185}, {151, 157}, {87, 148}, {43, 118}, {78, 96}, {121, 66}, {88, 50}, {20, 50}, {-140, 50}};
      keyRepeat = -118;
      lastKey = -103;
      cloudX = 361;
      menuLabels = new String[]{"\u52a0\u5165\u6c5f\u6e56", "\u518d\u6218\u5929\u4e0b", "\u58f0\u97f3", "\u5e2e\u52a9",
            "\u5173\u4e8e", "\u9690\u5f52\u5c71\u6797"};
      // Rows stay null until a level gets targets. A null row is saved as the marker value rather
      // than as a list.
      levelTargets = new int[levelCount][];
      autoBattle = true;
      pauseMenuLabels = new String[]{"\u8fd4\u56de\u6e38\u620f", "\u58f0\u97f3", "\u8fd4\u56de\u4e3b\u83dc\u5355"};
      gameMenuLabels = new String[]{"\u72b6\u6001", "\u7269\u54c1", "\u6280\u80fd", "\u4efb\u52a1", "\u70bc\u5668", "\u7cfb\u7edf"};
      gameMenuCount = gameMenuLabels.length;
      listX = 40;
      listY = 64;
      listCursor = 0;
      cheatEnabled = false;
      panelX = 40;
      panelY = 64;
      activeChar = 0;
      bagSelect = 0;
      listTop = 0;
      cellPadding = 2;
      animTimer = 16;
      cellHeight = 16;
      systemMenuLabels = new String[]{"\u8fd4\u56de\u6e38\u620f", "\u6e38\u620f\u8bbe\u7f6e", "\u6e38\u620f\u5e2e\u52a9",
            "\u5173\u95ed\u6e38\u620f"};
      hintIndex = 0;
      listRow = 0;
      layerCount = 0;
      characters = new Stats[3];
      // Its length must equal characters.length, because saveGame walks characters by this array's
      // length.
      layerValues = new int[]{1, 1, 1};
      actionCount = 0;
      equippedItems = new Item[3];
      battleTurn = 0;
      battleRound = 0;
      battleCoords = new int[][]{{52, 96}, {52, 116}, {52, 136}, {102, 107}, {102, 127}};
      int[][] battleRows = new int[3][];
      int[] battleFirstRow = new int[5];
      battleFirstRow[1] = 3;
      battleFirstRow[2] = 4;
      battleFirstRow[3] = 5;
      battleFirstRow[4] = 5;
      battleRows[0] = battleFirstRow;
      battleRows[1] = new int[]{1, 3, 4, 5, 5};
      battleRows[2] = new int[]{2, 3, 4, 5, 5};
      battleTable = battleRows;
      battleY = 0;
      battleMax = 4;
      int[][] hintRows = new int[1][];
      int[] hintFirstRow = new int[9];
      hintFirstRow[1] = 2;
      hintFirstRow[2] = 1;
      hintFirstRow[3] = 3;
      hintFirstRow[4] = 5;
      hintFirstRow[5] = 4;
      hintFirstRow[6] = 6;
      hintFirstRow[7] = 7;
      hintFirstRow[8] = 11;
      hintRows[0] = hintFirstRow;
      hintTable = hintRows;
      rowSpacing = 25;
      dataTable = new short[400];
      mapTop = -1;
      mapFocus = -1;
      busy = false;
      helpTexts = new String[]{"\u63097\u952e\u53ef\u5feb\u901f\u67e5\u770b\u4efb\u52a1",
            "*\u952e\u548c#\u952e\u80fd\u5728\u60a8\u67e5\u770b\u7269\u54c1\u548c\u4efb\u52a1\u83dc\u5355\u65f6\u4e0a\u4e0b\u7ffb\u9875",
            "\u6240\u6709\u7684\u4ed8\u8d39\u529f\u80fd\u90fd\u80fd\u83b7\u5f97\u8d60\u9001\u7684\u91d1\u5e01",
            "\u5546\u57ce\u836f\u6c34\u4e0d\u4f1a\u8017\u8d39\u56de\u5408\u6570",
            "\u6b7b\u4ea1\u540e\u9009\u62e9\u4ed8\u8d39\uff0c\u53ef\u7ee7\u7eed\u8fdb\u884c\u6218\u6597",
            "\u53d1\u9001\u4e24\u6b21\u590d\u6d3b\u77ed\u4fe1\u540e\uff0c\u4ee5\u540e\u65e0\u9650\u590d\u6d3b\uff0c\u518d\u5f3a\u7684\u654c\u4eba\u4e5f\u4e0d\u6015!",
            "\u53d1\u9001\u4e24\u6b21\u83b7\u5f97\u91d1\u94b1\u77ed\u4fe1\u540e\uff0c\u4ee5\u540e\u65e0\u9650\u91d1\u94b1\u4efb\u4f60\u82b1!",
            "\u8bf7\u968f\u65f6\u4fdd\u5b58\u6e38\u620f\u8fdb\u5ea6",
            "\u6218\u6597\u524d\u591a\u51c6\u5907\u836f\u6c34",
            "\u4e3a\u4e86\u66f4\u597d\u7684\u4eab\u53d7\u6218\u6597\uff0c\u6ce8\u610f\u662f\u5426\u6709\u66f4\u5f3a\u5927\u7684\u88c5\u5907\u53ef\u4f9b\u66f4\u6362",
            "\u4e0d\u77e5\u9053\u4e0b\u4e00\u6b65\u600e\u4e48\u529e\u65f6\uff0c\u8bb0\u5f97\u67e5\u770b\u4efb\u52a1"};
      dialogDone = true;
      dialogLines = new String[2];
      dialogChars = new char[2][];
      // This is how many fixed-width characters fit in 175 pixels. With charWidth 12 it gives 14,
      // because 175 / 12 rounds down.
      charsPerLine = 175 / charWidth;
      charDelay = 1;
      textFont.getHeight();
      portraitOffset = 8;
      battleWon = 0;
      battleLost = 0;
      battleFled = 0;
      battleStep = 0;
      cursorVisible = true;
      heldKey = -1;
      // Paired with dirOffsetY by index, these give 2-pixel diagonal steps: (-2,-2), (2,-2),
      // (2,2), (-2,2). Screen y grows downward.
      dirOffsetX = new int[]{-2, 2, 2, -2};
      dirOffsetY = new int[]{-2, -2, 2, 2};
      int[][] moveRows = new int[3][];
      int[] moveFirstRow = new int[6];
      moveFirstRow[0] = 5;
      moveFirstRow[2] = 1;
      moveFirstRow[3] = 2;
      moveFirstRow[4] = 3;
      moveFirstRow[5] = 4;
      moveRows[0] = moveFirstRow;
      moveRows[1] = new int[]{6, 7};
      moveRows[2] = new int[]{8, 10, 11};
      moveTable = moveRows;
      moveToY = 210;
      bag = new ItemList();
      itemPager = new ItemList();
      areaScript = new ItemList();
      hasCameraLimits = false;
      cameraLimits = new short[4];
      musicReady = true;
      // Seeding from the clock gives a different sequence on each run.
      random = new Random(System.currentTimeMillis());
      // There is one cache slot per ResourceTable entry, so indexes into both tables line up.
      imageCache = new Object[ResourceTable.entries.length];
      objectCapacity = 240;
      cameraX = 0;
      cameraOffsetY = -1;
      keyStateArray = new int[32];
      // sine of 0..90 degrees scaled by 4096; built but never stored
      int[] sineTable = new int[91];
      sineTable[1] = 71;
      sineTable[2] = 142;
      sineTable[3] = 214;
      sineTable[4] = 285;
      sineTable[5] = 357;
      sineTable[6] = 428;
      sineTable[7] = 499;
      sineTable[8] = 570;
      sineTable[9] = 641;
      sineTable[10] = 711;
      sineTable[11] = 781;
      sineTable[12] = 851;
      sineTable[13] = 921;
      sineTable[14] = 990;
      sineTable[15] = 1060;
      sineTable[16] = 1128;
      sineTable[17] = 1197;
      sineTable[18] = 1265;
      sineTable[19] = 1333;
      sineTable[20] = 1400;
      sineTable[21] = 1468;
      sineTable[22] = 1534;
      sineTable[23] = 1600;
      sineTable[24] = 1665;
      sineTable[25] = 1730;
      sineTable[26] = 1795;
      sineTable[27] = 1859;
      sineTable[28] = 1922;
      sineTable[29] = 1985;
      // sin 30° = 0.5, which at scale 4096 gives exactly 2048.
      sineTable[30] = 2048;
      sineTable[31] = 2109;
      sineTable[32] = 2170;
      sineTable[33] = 2230;
      sineTable[34] = 2290;
      sineTable[35] = 2349;
      sineTable[36] = 2407;
      sineTable[37] = 2464;
      sineTable[38] = 2521;
      sineTable[39] = 2577;
      sineTable[40] = 2632;
      sineTable[41] = 2686;
      sineTable[42] = 2740;
      sineTable[43] = 2793;
      sineTable[44] = 2845;
      sineTable[45] = 2896;
      sineTable[46] = 2946;
      sineTable[47] = 2995;
      sineTable[48] = 3043;
      sineTable[49] = 3091;
      sineTable[50] = 3137;
      sineTable[51] = 3183;
      sineTable[52] = 3227;
      sineTable[53] = 3271;
      sineTable[54] = 3313;
      sineTable[55] = 3355;
      sineTable[56] = 3395;
      sineTable[57] = 3434;
      sineTable[58] = 3473;
      sineTable[59] = 3510;
      sineTable[60] = 3547;
      sineTable[61] = 3582;
      sineTable[62] = 3616;
      sineTable[63] = 3649;
      sineTable[64] = 3681;
      sineTable[65] = 3712;
      sineTable[66] = 3741;
      sineTable[67] = 3770;
      sineTable[68] = 3797;
      sineTable[69] = 3823;
      sineTable[70] = 3849;
      sineTable[71] = 3872;
      sineTable[72] = 3895;
      sineTable[73] = 3917;
      sineTable[74] = 3937;
      sineTable[75] = 3956;
      sineTable[76] = 3974;
      sineTable[77] = 3991;
      sineTable[78] = 4006;
      sineTable[79] = 4020;
      sineTable[80] = 4033;
      sineTable[81] = 4045;
      sineTable[82] = 4056;
      sineTable[83] = 4065;
      sineTable[84] = 4073;
      sineTable[85] = 4080;
      sineTable[86] = 4086;
      sineTable[87] = 4090;
      sineTable[88] = 4093;
      sineTable[89] = 4095;
      sineTable[90] = 4096;
      Object unused = null;
      byte[] scratch = new byte[2172];
      try {
         // If the resource is missing, the null stream's NullPointerException is caught and data
         // keeps the contents it had. A single read may also return fewer than 2172 bytes.
         InputStream in = "".getClass().getResourceAsStream("/_bb");
         in.read(data);
         in.close();
      } catch (Exception ignored) {}
   }

   public static GameCanvas getInstance() {
      return Main.canvas;
   }

   public GameCanvas(Main main) {
      this.mainMenuCount = menuLabels.length;
      this.dirtyFlag = false;
      this.dialogOpen = false;
      this.fadeLevel = 0;
      this.fadeStep = 1;
      this.game = main;
      // This replaces the static vector with a fresh one for each new canvas. saveGame reads
      // messages, so it must be non-null before any save.
      messages = new Vector();
      this.enterState(1, 6, null);
      this.setFullScreenMode(true);
      // Every field is set here, before the game thread below is started. The thread therefore
      // never sees this instance partly built.
      resetFlags();
      (new Thread(this)).start();
   }

   private static boolean hasSaveRecord() {
      try {
         // Passing false makes a missing store throw instead of being created. That case reaches
         // the catch and reports no save.
         if (RecordStore.openRecordStore("HWQ", false).getNumRecords() <= 0) {
            return false;
         }
         return true;
      } catch (Exception ignored) {
         return false;
      }
   }
}
