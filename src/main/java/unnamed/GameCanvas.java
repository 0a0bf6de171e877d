package unnamed;

import game.Main;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {
   // Writes the whole game state into the single record of the "HWQ" store.
   private void saveGame() {
      RecordStore store = null;
      try {
         collectLevelTargets();
         // Passing true creates the store on the first save. hasSaveRecord opens it without
         // creating it.
         store = RecordStore.openRecordStore("HWQ", true);
         ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(byteStream);
         out.writeInt(currentLevel);
         out.writeInt(Actor.player.x);
         out.writeInt(Actor.player.targetY);
         out.writeInt(BattleScreen.lastEnemyLevel);
         // The count comes before the strings so a reader knows how many writeUTF entries follow.
         // writeUTF fails on a string over 65535 encoded bytes, and that failure drops the whole
         // save.
         out.writeInt(partyMembers.size());

         int i;
         for(int member = 0; member < partyMembers.size(); ++member) {
            out.writeUTF((String)partyMembers.elementAt(member));
         }

         out.writeInt(gold);

         Item item;
         // One block per character. The loop runs over characterLevels.length but reads characters[i],
         // so both arrays must have the same length (3 here) and every characters entry must be
         // non-null. Otherwise a NullPointerException ends the save in the catch below and nothing
         // is written.
         for(i = 0; i < characterLevels.length; ++i) {
            out.writeInt(characterLevels[i]);
            Stats stats = characters[i];
            out.writeBoolean(stats.inParty);
            out.writeInt(stats.hp);
            out.writeInt(stats.energy);
            out.writeInt(stats.expGained);
            // Equipment is saved as a short count followed by one short id per slot, -1 for a slot
            // left null by unequipping. Values outside the short range keep only their low 16 bits.
            out.writeShort(stats.equipment.count);

            for(int e = 0; e < stats.equipment.count; ++e) {
               out.writeShort((item = stats.equipment.items[e]) != null ? item.id : -1);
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

         // Each task entry takes a fixed 9 bytes: two booleans, one byte, one int and one short.
         out.writeShort(tasks.length);

         for(i = 0; i < tasks.length; ++i) {
            ItemData itemData = tasks[i];
            out.writeBoolean(itemData.started);
            out.writeBoolean(itemData.finished);
            out.writeByte(itemData.kind);
            out.writeInt(itemData.count);
            out.writeShort(itemData.targetId);
         }

         out.writeInt(activeTaskIndex);
         out.writeBoolean(taskInProgress);
         // Only the active flag of each area script entry is saved, so a reader must rebuild the
         // entries in the same order before applying the flags.
         out.writeShort(itemCatalog.count);

         for(i = 0; i < itemCatalog.count; ++i) {
            out.writeBoolean(itemCatalog.items[i].active);
         }

         // scriptVars always has 400 entries, so this part is a 2-byte length followed by 800
         // bytes.
         out.writeShort(scriptVars.length);

         for(i = 0; i < scriptVars.length; ++i) {
            out.writeShort(scriptVars[i]);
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

         out.close();
      } catch (Exception ignored) {
      } finally {
         if (store != null) {
            try {
               store.closeRecordStore();
            } catch (Exception e) {
               ;
            }
         }
      }

   }

   public static Font smallFont;
   public static Font textFont;
   public static final int charWidth;
   public static final int lineHeight;
   public Actor uiActor;
   public static Actor portraitActor;
   public Main game;
   public boolean paused;
   public boolean quitRequested;
   public boolean loadPending;
   public boolean newGamePending;
   public boolean reloadTables;
   public boolean redrawPending;
   public static int currentLevel;
   public static int levelCount;
   public static BattleScreen battleScreen;
   //脚本相关
   public static int[] levelRange;
   public static int spawnX;
   public static int spawnY;
   public static int[] savedEntityX;
   public static int[] savedEntityY;
   public static int gold;
   public static Vector partyMembers;
   public static int[][] splashPath;
   public static int splashStep;
   public static int splashPhase;
   public static int slide1X;
   public static int slide2X;
   public static int slide3X;
   public static int titleRevealWidth;
   public static int splashFrame;
   public int mainMenuFrames;
   public int cursorLeftAnim;
   public int cursorRightAnim;
   public static String[] menuLabels;
   public int menuCursor;
   public int mainMenuCount;
   public static int[][] levelTargets;
   public static int battleMode;
   public static int battleScene;
   public static int[] enemyGroupIds;
   public static boolean autoBattle;
   public static boolean saveDialogOpen;
   public static String[] pauseMenuLabels;
   public static String[] gameMenuLabels;
   public static int gameMenuCount;
   public static int listX;
   public static int listY;
   public static int listCursor;
   public static boolean gameMenuOpen;
   public static int panelX;
   public static int panelY;
   public static int activeChar;
   public static int skillMember;
   public static int systemMenuCursor;
   public static int cellPadding;
   public static int cellWidth;
   public static int cellHeight;
   public static String[] systemMenuLabels;
   public static int hintIndex;
   public static int listRow;
   public static int layerCount;
   public static Stats[] characters;
   public static int[] characterLevels;
   public static int menuCharacter;
   public static Item[] equippedItems;
   public static int statColumnX;
   public static int statColumnRise;
   public static int[][] equipSlotCoords;
   public static final int[][] slotItemTypes;
   public static int equipSlot;
   public static int skillListCursor;
   public static int skillPageSize;
   public static int skillListTop;
   public static int[] usableSkillIds;
   public CharacterInfo selectedSkill;
   public static int skillTarget;
   public boolean skillUsed;
   public static String selectedDescription;
   public static int itemCategory;
   public static int[][] itemCategoryTypes;
   public static int itemTarget;
   public Item pendingItem;
   public boolean itemUsed;
   public static String[] taskLines;
   public static int rowSpacing;
   public static boolean taskInProgress;
   public static boolean taskInfoOpen;
   public static final short[] scriptVars;
   public static int scriptCount;
   public static int currentScript;
   public static int scriptPos;
   public static short[][][] scripts;
   public static short[] scriptOwners;
   public static boolean scriptRunning;
   public static boolean commandPending;
   public static boolean hidden;
   public int currentState;
   private int previousState;
   private int nextState;
   public static int introFrame;
   public int displayFlags;
   public static final String[] helpTexts;
   // The loading fade thread and the game loop poll each other's loaded and fadeLevel.
   public volatile boolean loaded;
   public boolean loadingActive;
   public boolean animated;
   public volatile int fadeLevel;
   public int fadeStep;
   public static String[] creditLines;
   public static int creditHeight;
   public static int creditScroll;
   public static int creditTimer;
   public static boolean creditFill;
   public static Image backgroundImage;
   public static boolean autoAdvance;
   //对话框相关
   public static boolean dialogActive;
   public static String dialogTitle;
   public static int dialogPortrait;
   public static int dialogPortraitFrame;
   public static boolean dialogDone;
   public static String[] dialogLines;
   public static char[][] dialogChars;
   public static final int charsPerLine;
   public static int lineStart;
   public static int lineEnd;
   public static int revealedChars;
   public static int charDelay;
   public static int charTimer;
   public static boolean lastPage;
   public static int portraitOffset;
   public static Image dialogBox;
   public static int dialogTextColor;
   public static boolean dialogConfirmed;
   public static int confirmTicks;
   public static boolean bannerOpen;
   public static int bannerWipe;
   public static String bannerTitle;
   public static String[] bannerLines;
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
   public static int messageTextY;
   public static int messageIconX;
   public static int messageIconY;
   public static boolean cloudsShown;
   public static int cloud1X;
   public static int cloud1Y;
   public static int cloud2X;
   public static int cloud2Y;
   public static boolean wipeRunning;
   public static boolean wipeDone;
   public static int wipeMode;
   public static int wipeStep;
   public static boolean screenCovered;
   public static boolean flashing;
   public static boolean flashDone;
   public static int flashTick;
   public static int flashDuration;
   public static boolean shaking;
   public static boolean shakeDone;
   public static int shakeStep;
   public static int shakeDuration;
   public static final int[] dirOffsetX;
   public static final int[] dirOffsetY;
   public static int activeTaskIndex;
   public static boolean shopClosed;
   public static int shopKind;
   public static int shopMinLevel;
   public static int shopMaxLevel;
   public ItemList shopStock;
   public static final int[][] shopItemTypes;
   public static byte shopMode;
   public Item tradeItem;
   public static int tradeQuantity;
   public static int tradeUnitPrice;
   public static int marqueeX;
   public static int marqueeStartX;
   public static ItemList bag;
   public static ItemList itemPager;
   public static Item[] goods;
   public static ItemData[] tasks;
   public static CharacterInfo[] skills;
   public static SkillSlot[] skillSlots;
   public static ItemList itemCatalog;
   public static boolean hasCameraLimits;
   public static short[] cameraLimits;
   public static int cameraLeft;
   public static int cameraTop;
   public static int focusX;
   public static int focusY;
   public static int shakeTicks;
   public static Actor focusTarget;
   public static boolean cameraStable;
   public static int tileWidthShift;
   public static int tileHeightShift;
   public static boolean useTileBuffer;
   public static short[][][] mapData;
   public static Image[] tileSheets;
   public static byte[] tilesPerSheetRow;
   public static boolean mapDirty;
   public static boolean diamondMap;
   public static int mapLayerCount;
   public static short[] layerRows;
   public static short[] layerCols;
   public static byte[] layerTileWidths;
   public static byte[] layerTileHeights;
   public static byte[] layerModes;
   public static Image offscreenImage;
   public static Graphics offscreenGraphics;
   public static int offscreenWidth;
   public static int offscreenHeight;
   public static int mapRowCount;
   public static int mapColCount;
   public static int tileWidth;
   public static int tileHeight;
   public static int mapPixelWidth;
   public static int mapPixelHeight;
   public static int bufferRows;
   public static int bufferCols;
   // cachedLeft to cachedRight and cachedTop to cachedBottom are the inclusive tile range currently
   // drawn into the offscreen buffer.
   public static int cachedLeft;
   public static int cachedRight;
   public static int cachedTop;
   public static int cachedBottom;
   public static int objectRowCount;
   public static int objectColCount;
   public static int objectCellWidth;
   public static int objectCellHeight;
   public static int iconGap;
   public static Random random;
   public static String[] nameTable;
   public static byte[] sceneData;
   public static int headerCount;
   public static byte[] descBytes;
   public static int sceneObjectCount;
   public static int sceneAnimCount;
   public static short[] sceneAnimIds;
   public static int[] savedEntityFlags;
   public static int[] objectRecordOffsets;
   public static int[] returnTimers;
   public static short[] spriteBounds;
   public static int timelineCount;
   public static short[] timelineLengths;
   public static short[] timelineActorCounts;
   public static short[][] timelineActors;
   public static byte[][][] timelineKeyframes;
   public static int currentTimeline;
   public static int timelineStep;
   public static boolean timelinePlaying;
   public static boolean timelinePaused;
   public static boolean timelineSkipping;
   public static Image[] animImages;
   public static AnimationData[] animations;
   public static int animationCount;
   public static int[] animationVersions;
   public static final Object[] imageCache;
   public static Actor[] entities;
   public static Actor[] visibleActors;
   public static int visibleCount;
   public static int activeCount;
   public static int objectCapacity;
   public static int freeIndex;
   public static int pendingSpawns;
   public static byte[] resourceIndex;
   public static int resourceCount;
   public static Player[] players;
   public static boolean soundOn;
   public static int currentSound;
   public static int currentSoundLoops;
   public static long lastSoundTime;
   public static int keyStatePrev;
   public static int keyPressedMask;
   public static int keyReleasedMask;
   public static int keyDoublePressMask;
   public static int keyTapPending;
   public static int framesSinceTap;
   public static int keyState;
   public static int[] keyStateArray;
   public static short[] sceneImageIds;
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
      // The same font is then used for text.
      smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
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
      spawnX = -1;
      spawnY = -1;
      gold = 0;
      splashPath = new int[][]{{240, 28}, {142, 34}, {80, 47}, {43, 68}, {59, 76}, {77, 92}, {89, 114}, {20, 114}, {-140, 114},
            {1, 39}, {35, 51}, {64, 64}, {93, 82}, {51, 99}, {25, 121}, {44, 135}, {150, 135}, {260, 135},
            {240, 185}, {151, 157}, {87, 148}, {43, 118}, {78, 96}, {121, 66}, {88, 50}, {20, 50}, {-140, 50}};
      slide1X = -118;
      slide2X = -103;
      slide3X = 361;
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
      gameMenuOpen = false;
      panelX = 40;
      panelY = 64;
      activeChar = 0;
      skillMember = 0;
      systemMenuCursor = 0;
      cellPadding = 2;
      cellWidth = 16;
      cellHeight = 16;
      systemMenuLabels = new String[]{"\u8fd4\u56de\u6e38\u620f", "\u6e38\u620f\u8bbe\u7f6e", "\u6e38\u620f\u5e2e\u52a9",
            "\u5173\u95ed\u6e38\u620f"};
      hintIndex = 0;
      listRow = 0;
      layerCount = 0;
      characters = new Stats[3];
      // Its length must equal characters.length, because saveGame walks characters by this array's
      // length.
      characterLevels = new int[]{1, 1, 1};
      menuCharacter = 0;
      equippedItems = new Item[3];
      statColumnX = 0;
      statColumnRise = 0;
      equipSlotCoords = new int[][]{{52, 96}, {52, 116}, {52, 136}, {102, 107}, {102, 127}};
      slotItemTypes = new int[][]{{0, 3, 4, 5, 5}, {1, 3, 4, 5, 5}, {2, 3, 4, 5, 5}};
      skillListCursor = 0;
      skillPageSize = 4;
      itemCategoryTypes = new int[][]{{0, 2, 1, 3, 5, 4, 6, 7, 11}};
      rowSpacing = 25;
      scriptVars = new short[400];
      currentScript = -1;
      scriptPos = -1;
      scriptRunning = false;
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
      cloud1X = 0;
      cloud1Y = 0;
      cloud2X = 0;
      cloud2Y = 0;
      wipeDone = true;
      wipeMode = -1;
      // Paired with dirOffsetY by index, these give 2-pixel diagonal steps: (-2,-2), (2,-2),
      // (2,2), (-2,2). Screen y grows downward.
      dirOffsetX = new int[]{-2, 2, 2, -2};
      dirOffsetY = new int[]{-2, -2, 2, 2};
      shopItemTypes = new int[][]{{5, 0, 1, 2, 3, 4}, {6, 7}, {8, 10, 11}};
      marqueeStartX = 210;
      bag = new ItemList();
      itemPager = new ItemList();
      itemCatalog = new ItemList();
      hasCameraLimits = false;
      cameraLimits = new short[4];
      useTileBuffer = true;
      // Seeding from the clock gives a different sequence on each run.
      random = new Random(System.currentTimeMillis());
      // There is one cache slot per ImagePaths entry, so indexes into both tables line up.
      imageCache = new Object[ImagePaths.imagePaths.length];
      objectCapacity = 240;
      currentSound = 0;
      currentSoundLoops = -1;
      keyStateArray = new int[32];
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
      this.skillUsed = false;
      this.itemUsed = false;
      this.fadeLevel = 0;
      this.fadeStep = 1;
      this.game = main;
      // This replaces the static vector with a fresh one for each new canvas. saveGame reads
      // partyMembers, so it must be non-null before any save.
      partyMembers = new Vector();
      this.enterState(1, 6, null);
      this.setFullScreenMode(true);
      // Every field is set here, before the game thread below is started. The thread therefore
      // never sees this instance partly built.
      resetScriptVars();
      (new Thread(this)).start();
   }

   private static boolean hasSaveRecord() {
      try {
         // Passing false makes a missing store throw instead of being created. That case reaches
         // the catch and reports no save.
         RecordStore store = RecordStore.openRecordStore("HWQ", false);
         int records = store.getNumRecords();
         store.closeRecordStore();
         if (records <= 0) {
            return false;
         }
         return true;
      } catch (Exception ignored) {
         return false;
      }
   }

   /**
    * Fields are read in exactly the order the record was written, so any change to the layout has
    * to change both sides together. If a read fails partway, the fields read so far keep their new
    * values and the rest keep their old ones.
    */
   private static void loadSave() {
      DataInputStream stream = null;
      RecordStore store = null;

      try {
         store = RecordStore.openRecordStore("HWQ", false);
         byte[] record = store.getRecord(1);
         ByteArrayInputStream input = new ByteArrayInputStream(record);
         stream = new DataInputStream(input);
         currentLevel = stream.readInt();
         spawnX = stream.readInt();
         spawnY = stream.readInt();
         BattleScreen.lastEnemyLevel = stream.readInt();
         int messageCount = stream.readInt();

         for(int i = 0; i < messageCount; ++i) {
            partyMembers.addElement(stream.readUTF());
         }

         gold = stream.readInt();

         for(int i = 0; i < characterLevels.length; ++i) {
            characterLevels[i] = stream.readInt();
            characters[i] = new Stats();
            characters[i].initStats(i, characterLevels[i]);
            characters[i].inParty = stream.readBoolean();
            characters[i].hp = stream.readInt();
            characters[i].energy = stream.readInt();
            characters[i].expGained = stream.readInt();
            short slotCount = stream.readShort();

            for(int slot = 0; slot < slotCount; ++slot) {
               short itemId;
               // An id of -1 marks an empty slot. Skipping it still advances slot, so each item
               // keeps its saved slot index.
               if((itemId = stream.readShort()) != -1) {
                  characters[i].equipment.set(goods[itemId], slot);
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

         // The stored quest count indexes tasks directly and must not exceed tasks.length.
         for(int i = 0; i < questCount; ++i) {
            ItemData quest = tasks[i];
            quest.started = stream.readBoolean();
            quest.finished = stream.readBoolean();
            quest.kind = stream.readByte();
            quest.count = stream.readInt();
            quest.targetId = stream.readShort();
         }

         activeTaskIndex = stream.readInt();
         taskInProgress = stream.readBoolean();
         short itemFlagCount = stream.readShort();

         // The stored count indexes itemCatalog.items directly and must not exceed its length.
         for(int i = 0; i < itemFlagCount; ++i) {
            itemCatalog.items[i].active = stream.readBoolean();
         }

         short flagCount = stream.readShort();

         for(int i = 0; i < flagCount; ++i) {
            scriptVars[i] = stream.readShort();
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
         if(store != null) {
            try {
               store.closeRecordStore();
            } catch (Exception e) {
               ;
            }
         }
      }

   }

   private static void resetScriptVars() {
      // Flags 0 and 1 start at 1 and every other flag starts at 0.
      scriptVars[0] = 1;
      scriptVars[1] = 1;
      scriptVars[2] = 0;

      for(int i = 3; i < scriptVars.length; ++i) {
         scriptVars[i] = 0;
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
         showScroller(readLines("/help.txt")[1], false, false, null);
         break;
      case 6:
         showScroller(readLines("/help.txt")[0], false, false, null);
         return;
      case 10:
         this.prepareLevel();
         return;
      case 12:
         this.refreshDescription();
         return;
      case 13:
         getImage(10);
         return;
      case 14:
         getImage(10);
         return;
      case 16:
         menuCharacter = 0;
         return;
      case 17:
      case 18:
         return;
      case 19:
         menuCharacter = 0;
         skillListCursor = 0;
         usableSkillIds = getUsableSkillIds(characters[menuCharacter], menuCharacter);
         return;
      case 21:
         itemCategory = 0;
         openBagList(bag.filter(itemCategoryTypes[itemCategory]), 4, 25);
         return;
      case 25:
         taskLines = wrapText(tasks[activeTaskIndex].text, textFont, 130, '^');
         return;
      case 28:
         this.buildShopList();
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
         hideScroller();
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
         battleScreen.release();
         battleScreen = null;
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
      ++splashFrame;
      // Phases 0 to 2 each move one image along splashPath, one step every second frame. Phase 0
      // runs to step 9, phase 1 to step 17, and phase 2 to the last step.
      switch(splashPhase) {
      case 0:
         graphics.drawImage(getImage(22), splashPath[splashStep][0], splashPath[splashStep][1], 20);
         if(splashStep < 9) {
            if(splashFrame % 2 == 0) {
               ++splashStep;
            }
            break;
         }

         splashPhase = 1;
         break;
      case 1:
         graphics.drawImage(getImage(21), splashPath[splashStep][0], splashPath[splashStep][1], 20);
         if(splashStep < 17) {
            if(splashFrame % 2 == 0) {
               ++splashStep;
            }
            break;
         }

         splashPhase = 2;
         break;
      case 2:
         graphics.drawImage(getImage(56), splashPath[splashStep][0], splashPath[splashStep][1], 20);
         if(splashStep < splashPath.length - 1) {
            if(splashFrame % 2 == 0) {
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
      if(slide1X == 59) {
         graphics.drawImage(getImage(56), slide3X, 147, 20);
         if(slide3X > 115) {
            // This moves 22 pixels per frame until at or below 115, then holds at 115, which
            // starts the text reveal on the next check.
            slide3X -= 22;
         } else {
            slide3X = 115;
         }
      }

      if(slide1X == 59) {
         graphics.drawImage(getImage(21), slide2X, 149, 20);
         if(slide2X < 7) {
            slide2X += 20;
         } else {
            slide2X = 7;
         }
      }

      if(splashPhase == 3) {
         graphics.drawImage(getImage(22), slide1X, 133, 20);
         if(slide1X < 59) {
            slide1X += 20;
         } else {
            slide1X = 59;
         }
      }

      if(slide3X == 115) {
         // Grows 10 pixels per frame and is held at 214. Starting from 0 it goes 200, 210, 214,
         // and reaching 214 ends the splash.
         titleRevealWidth = titleRevealWidth < 214 ? titleRevealWidth + 10 : 214;
         graphics.setClip(15, 19, titleRevealWidth, 116);
         graphics.drawImage(getImage(55), 15, 19, 20);
         // Restores the full 240x320 clip so later drawing is not cut to the reveal area.
         graphics.setClip(0, 0, 240, 320);
         graphics.drawImage(getImage(54), 22, 62, 20);
      }

      if(titleRevealWidth == 214) {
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
      drawOutlinedString(graphics, soundOn ? "开" : "关", (240 - graphics.getFont().stringWidth("声音")) / 2 + 25, (320 - graphics.getFont().getHeight()) / 2);
      drawIconAtCorner(graphics, 240, 320);
      drawIconAtTop(graphics, 0, 320);
   }

   private void enterMainMenu() {
      mainMenuFrames = 0;
      getImage(10);
      getImage(35);
      getImage(3);
      stopCurrentSound();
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
      drawFrame(graphics, menuCursor, getImage(35), 92, 280, 0, 20, 56, 102 / mainMenuCount);
      // Both arrow counters cycle 4, 3, 2, 1, 0, 4. Taking them mod 3 shifts the arrows by 0 to 2
      // pixels.
      cursorLeftAnim = cursorLeftAnim > 0 ? cursorLeftAnim - 1 : 4;
      cursorRightAnim = cursorRightAnim > 0 ? cursorRightAnim - 1 : 4;
      drawFrame(graphics, 0, getImage(24), 44 - cursorLeftAnim % 3, 277, 0, 20, 17, 22);
      drawFrame(graphics, 0, getImage(24), 179 - cursorRightAnim % 3, 277, 2, 20, 17, 22);
      // updateMainMenu ignores keys until this reaches 11, so the menu draws for 11 frames before
      // it accepts input.
      if(mainMenuFrames < 11) {
         ++mainMenuFrames;
      }

   }

   private void updateMainMenu() {
      if(mainMenuFrames < 11) {
         return;
      }

      if(isPressed(513)) {
         // The cursor wraps at both ends of the list.
         menuCursor = menuCursor > 0 ? menuCursor - 1 : mainMenuCount - 1;
         return;
      }

      if(isPressed(1026)) {
         menuCursor = menuCursor < mainMenuCount - 1 ? menuCursor + 1 : 0;
         return;
      }

      if(isPressed(176)) {
         switch(menuCursor) {
         case 0:
            newGamePending = true;
            reloadTables = true;
            enterState(10, 7, null);
            return;
         case 1:
            // Without save data, Continue falls back to a new game. Both paths set reloadTables so the
            // data tables reload.
            if(hasSaveRecord()) {
               loadPending = true;
            } else {
               newGamePending = true;
            }

            reloadTables = true;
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
            quitRequested = true;
            break;
         default:
            break;
         }
      }

   }

   private void updateSoundToggle() {
      if(isPressed(32)) {
         soundOn = !soundOn;
         if(soundOn) {
            // If no track has played yet, the toggle starts track 0.
            if(currentSound == -1) {
               currentSound = 0;
            }

            playSound(currentSound, currentSoundLoops);
            return;
         }

         stopCurrentSound();
         return;
      }

      if(isPressed(64)) {
         // Back returns to the in-game menu during play and to the main menu otherwise.
         if(gameMenuOpen) {
            enterState(12, 2, null);
            return;
         }

         enterState(4, 2, null);
      }

   }

   private void prepareLevel() {
      try {
         // These levels show the drifting clouds and every other level hides them; the
         // list has to be kept in step with the level numbering.
         if(currentLevel >= 6 && currentLevel <= 16 || currentLevel == 24 || currentLevel == 25 || currentLevel >= 29 && currentLevel <= 33 || currentLevel >= 39 && currentLevel <= 42 || currentLevel >= 57 && currentLevel <= 63) {
            showClouds();
         } else {
            hideClouds();
         }

         // The menu sets reloadTables together with loadPending or newGamePending, so the tables load
         // before loadSave reads into goods, tasks and itemCatalog.
         if(reloadTables) {
            loadGoods();
            loadTasks();
            buildItemCatalog();
            loadSkills();
            loadNpcSkills();
         }

         if(loadPending) {
            if(partyMembers != null) {
               partyMembers.removeAllElements();
            }

            loadSave();
         }

         // New game: the -1 values for spawnX and spawnY mean there is no stored player
         // position, so the check further down leaves the spawn point alone.
         if(newGamePending) {
            if(partyMembers != null) {
               partyMembers.removeAllElements();
            }

            partyMembers.addElement(String.valueOf(0));
            currentLevel = 0;
            spawnX = -1;
            spawnY = -1;
            characterLevels = new int[]{1, 1, 1};
            resetScriptVars();

            for(int i = 0; i < characters.length; ++i) {
               characters[i] = new Stats();
               characters[i].initStats(i, characterLevels[i]);
            }

            setCharacterActive(0, true);
         }

         waitMillis(100);
         initObjects();
         loadSceneData(currentLevel);
         readScriptBlocks(parseLayers(parseSceneHeader()));

         for(int i = 0; i < sceneAnimIds.length; ++i) {
            loadAnimation(sceneAnimIds[i]);
         }

         waitMillis(50);
         collectImageIds(sceneAnimIds);
         loadImagesSorted(sceneImageIds);
         waitMillis(50);
         loadMap(0, currentLevel);
         initMapMetrics();
         visibleCount = 0;
         activeCount = 0;
         // Returning from a battle (state 29) keeps savedEntityFlags and returnTimers, so entities
         // come back as they were. Any other entry resets every entity to -1, meaning nothing is
         // stored.
         if(this.previousState != 29) {
            savedEntityFlags = new int[sceneObjectCount];
            returnTimers = new int[sceneObjectCount];

            for(int i = 0; i < sceneObjectCount; ++i) {
               savedEntityFlags[i] = -1;
               returnTimers[i] = 0;
            }
         }

         for(int i = 0; i < sceneObjectCount; ++i) {
            entities[i].loadFromData(i);
            entities[i].registerPlayer();
            // Entities of kind 2 never take a saved state. The restored y is copied from targetY
            // so the entity starts at rest rather than moving.
            if(savedEntityFlags[i] != -1 && entities[i].kind != 2) {
               entities[i].flags = savedEntityFlags[i];
               entities[i].x = savedEntityX[i];
               entities[i].targetY = savedEntityY[i];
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

         this.uiActor = spawnObject(42, 0, false);
         if(spawnX != -1 && spawnY != -1) {
            Actor.player.x = spawnX;
            Actor.player.targetY = spawnY;
            Actor.player.y = Actor.player.targetY;
         }

         setFocus(Actor.player, true);
         screenCovered = true;
         newGamePending = false;
         loadPending = false;
         reloadTables = false;
         autoBattle = true;
      } catch (Exception e) {
         ;
      }

   }

   /**
    * Clears the player reference first and then tears down every scene structure, leaving nothing
    * from the old level for the next prepareLevel.
    */
   private static void resetGame() {
      timelinePlaying = false;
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

      for(int i = 0; i < sceneObjectCount; ++i) {
         if(entities[i].kind == 3 && entities[i].hasFlag(16)) {
            ++count;
         }
      }

      // Two passes: the first counts and the second fills, so the array has exactly the right
      // size. A level with no flagged targets gets an empty array, not null, so prepareLevel can
      // tell it apart from a level whose list was never stored.
      levelTargets[currentLevel] = new int[count];
      int index = 0;

      for(int i = 0; i < sceneObjectCount; ++i) {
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
               groups[filled][0] = slot.id;
               // The +1 lets the maximum level (slot.maxLevel) itself be drawn when the upper bound is exclusive.
               groups[filled][1] = randomInt(0, slot.minLevel, slot.maxLevel + 1);
               groups[filled][2] = slot.spriteIndex;
               ++filled;
            }

            if(filled >= groupCount) {
               picking = false;
            }
         }
      } else {
         // Fixed battles take one group per id, at the slot's minLevel, with no randomness.
         groups = new int[enemyGroupIds.length][3];

         for(int i = 0; i < groups.length; ++i) {
            SkillSlot slot = skillSlots[enemyGroupIds[i]];
            groups[i][0] = slot.id;
            groups[i][1] = slot.minLevel;
            groups[i][2] = slot.spriteIndex;
         }
      }

      cameraLeft = 0;
      cameraTop = 0;
      battleScreen = new BattleScreen();
      battleScreen.startBattle(this, battleScene, this.getActiveIndices(), groups, battleMode);
   }

   private void updateScreen() {
      // Paused, banner, save input, message and loading are checked in that order, and the first
      // that applies takes all input for the frame.
      if(paused) {
         if(isPressed(64)) {
            paused = false;
            return;
         }
      } else {
         if(bannerOpen) {
            updateBanner();
            return;
         }

         if(saveDialogOpen) {
            this.handleSaveDialogInput();
            return;
         }

         if(hasMessage) {
            handleMessageKey();
            return;
         }

         if(!loadingActive) {
            switch(currentState) {
            case 1:
               return;
            case 2:
               // The choice made on this screen sets soundOn, and either key moves on to the
               // splash (state 3).
               if(isPressed(32)) {
                  enterState(3, 6, null);
                  soundOn = true;
                  return;
               }

               if(isPressed(64)) {
                  enterState(3, 6, null);
                  soundOn = false;
                  return;
               }
               break;
            case 3:
               if(isPressed(176)) {
                  enterState(4, 6, null);
                  return;
               }
               break;
            case 4:
               this.updateMainMenu();
               return;
            case 5:
            case 6:
               if(isPressed(64)) {
                  if(gameMenuOpen) {
                     enterState(12, 2, null);
                     return;
                  }

                  enterState(4, 2, null);
                  return;
               }
               break;
            case 10:
               this.handleWorldInput();
               return;
            case 12:
               this.handleMenuInput();
               return;
            case 13:
            case 14:
               if(isPressed(176)) {
                  enterState(4, 6, null);
                  return;
               }
               break;
            case 16:
               this.handleEquipInput();
               return;
            case 17:
               this.handleEquipViewKeys();
               return;
            case 18:
               this.handleItemMenuKeys();
               return;
            case 19:
               this.handleSkillListKeys();
               return;
            case 21:
               this.handleItemListKeys();
               return;
            case 22:
               this.handleItemTargetKeys();
               return;
            case 23:
               this.handleSkillUseKeys();
               return;
            case 25:
               this.handleTaskInfoKeys();
               return;
            case 28:
               this.updateShopMenu();
               return;
            case 29:
               battleScreen.handleInput();
               break;
            case 32:
               this.updateTradeList();
               return;
            case 33:
               this.updateQuantity();
               return;
            case 34:
               this.handleEquipGridKeys();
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
      if(decodeStage < 1) {
         // decodes one stored string per frame while loading
         if(this.clickCount < 20) {
            stringTable[this.clickCount] = unscrambleString(stringTable[this.clickCount]);
            ++this.clickCount;
         }

         graphics.setColor(0);
         graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
         graphics.setColor(16777215);
         // The loading screen is painted on each frame until decodeStage reaches 1, and no game
         // state is drawn before then.
         if(this.cachedImage != null) {
            graphics.drawImage(this.cachedImage, this.getWidth() / 2, this.getHeight() / 2, 3);
         }

         return;
      }

      graphics.setFont(textFont);
      if(loadingActive) {
         this.drawLoadingScreen(graphics);
         return;
      }

      if(paused) {
         fillBackground(graphics, 0);
         graphics.drawImage(getImage(42), 0, 0, 20);
         // The subtraction binds before the shift, so x is (240 - width) / 2. drawOutlinedString
         // centres the text on x, so it sits half its width left of the screen centre.
         drawOutlinedString(graphics, "暂停", 240 - graphics.getFont().stringWidth("暂停") >> 1, 160);
         graphics.drawImage(getImage(2), 180, 294, 20);
         return;
      }

      if(saveDialogOpen) {
         drawSaveDialog(graphics);
         return;
      }

      switch(currentState) {
      case 1:
         this.drawIntroAnimation(graphics);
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
         paintWorld(graphics);
         break;
      case 12:
         // These screens clear cloudsShown before drawing, so the cloud overlay below is skipped
         // for them.
         cloudsShown = false;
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
         this.drawEquipView(graphics);
         break;
      case 18:
         drawItemPanel(graphics);
         break;
      case 19:
         this.drawSkillList(graphics);
         break;
      case 21:
         this.drawItemList(graphics);
         break;
      case 22:
         drawItemTarget(graphics);
         break;
      case 23:
         this.drawSelectCharacter(graphics);
         break;
      case 25:
         this.drawTaskInfo(graphics);
         break;
      case 28:
         cloudsShown = false;
         this.drawShopMenu(graphics);
         break;
      case 29:
         if(battleScreen != null) {
            cloudsShown = false;
            battleScreen.render(graphics);
         }
         break;
      case 31:
         drawSaveDialog(graphics);
         break;
      case 32:
         drawTradeList(graphics);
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

      if(cloudsShown) {
         drawClouds(graphics);
      }

      // Overlays stack in this order: transition, black cover, dialog, menu, message, flash. Each
      // one draws over the ones before it.
      if(!gameMenuOpen) {
         if(wipeRunning) {
            updateTransition();
            drawCellWipe(graphics);
         }

         // The screen is covered black while screenCovered is set or once wipeStep reaches 10.
         if(screenCovered || wipeStep >= 10) {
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

         if(hasMessage) {
            drawMessage(graphics);
         }

         if(flashing) {
            drawFlash(graphics);
         }
      }

      // The banner is drawn last, so it sits above every other layer whether in game or not.
      if(bannerOpen) {
         drawBanner(graphics);
      }

   }

	// Pads the number with leading zeros to eight digits.
	private static String padNumber(int value)
	{
		// Example: 42 becomes "00000042". Values of 10000000 and up get no zeros, so anything of
		// 100000000 or more comes out longer than eight digits.
		String text = String.valueOf(value);
		if (value < 10)
		{
			text = new StringBuffer("0000000").append(text).toString();
		}
		else if (value < 100)
		{
			text = new StringBuffer("000000").append(text).toString();
		}
		else if (value < 1000)
		{
			text = new StringBuffer("00000").append(text).toString();
		}
		else if (value < 10000)
		{
			text = new StringBuffer("0000").append(text).toString();
		}
		else if (value < 100000)
		{
			text = new StringBuffer("000").append(text).toString();
		}
		else if (value < 1000000)
		{
			text = new StringBuffer("00").append(text).toString();
		}
		else if (value < 10000000)
		{
			text = new StringBuffer("0").append(text).toString();
		}
		return text;
	}

	private void paintWorld(Graphics g)
	{
		if (shaking)
		{
			drawShake(g);
		}
		// Activate actors queued for spawning.
		if (pendingSpawns > 0)
		{
			for (int i = 0; i < pendingSpawns; i++)
			{
				// Active actors fill entities[0..activeCount), so queued ones land just past that
				// range. activeCount grows only after the loop, so every index comes from the old
				// count: with 3 active and 2 pending, slots 3 and 4 are filled and the count
				// becomes 5.
				int index = i + activeCount;
				swapObjects(entities, index, freeIndex);
				entities[index].index = index;
				entities[freeIndex].reset();
				collectObject(index);
				freeIndex++;
			}
			activeCount += pendingSpawns;
			pendingSpawns = 0;
		}
		// Actors of kind 2 whose state is 2 get an extra update ahead of everyone else, so they
		// update twice this frame.
		for (int i = 0; i < activeCount; i++)
		{
			if (entities[i].kind == 2 && entities[i].getState() == 2)
			{
				entities[i].update();
			}
		}
		for (int i = 0; i < activeCount; i++)
		{
			entities[i].update();
		}
		// Actors flagged 64 are removed only after every actor has updated, so none disappears
		// partway through this frame's updates.
		for (int i = 0; i < activeCount; i++)
		{
			Actor actor;
			if ((actor = entities[i]).hasFlag(64))
			{
				removeObject(actor.index);
			}
		}
		// Sorting comes before drawing so actors are painted back to front. They go between the
		// background and foreground layers.
		sortSprites(visibleActors, visibleCount);
		updateCamera(false);
		drawMapLayers(g);
		for (int i = 0; i < visibleCount; i++)
		{
			visibleActors[i].render(g);
		}
		drawOverlayLayer(g);
	}

	private void handleWorldInput()
	{
		if (!timelinePlaying && !scriptRunning)
		{
			if (isPressed(64))
			{
				paused = true;
				endInputFrame();
				return;
			}
			if (!scriptRunning)
			{
				if (isPressed(32))
				{
					openMenu();
					endInputFrame();
					return;
				}
				// -1 in activeTaskIndex means there is no task, so the screen opens only when a task
				// is set and the key is enabled.
				if (taskInProgress && isPressed(1048576) && activeTaskIndex != -1)
				{
					openTaskInfo();
					return;
				}
				if (isPressed(65536))
				{
					autoBattle = !autoBattle;
				}
			}
		}
	}

	private static void openSaveDialog()
	{
		saveDialogOpen = true;
	}

	private static void closeSaveDialog()
	{
		saveDialogOpen = false;
	}

	private static void drawSaveDialog(Graphics g)
	{
		g.drawImage(getImage(50), 0, 139, 20);
		g.setColor(16777215);
		g.drawString("是否保存?",
				240 - g.getFont().stringWidth("是否保存?") >> 1, 151, 0);
		g.drawImage(getImage(51), 0, 294, 20);
		g.drawImage(getImage(2), 180, 294, 20);
	}

	private void handleSaveDialogInput()
	{
		// Confirm saves before closing and then reports success; 64 closes without saving.
		if (isPressed(176))
		{
			saveGame();
			closeSaveDialog();
			showBanner("保存成功");
			return;
		}
		if (isPressed(64))
		{
			closeSaveDialog();
		}
	}

	private void drawWorldScreen(Graphics g)
	{
		paintWorld(g);
	}

	private void openMenu()
	{
		// These calls are made only for their effect and the results are discarded. closeMenu
		// releases exactly this set of ids, so the two lists must be kept matching.
		getImage(7);
		getImage(52);
		getImage(38);
		getImage(40);
		getImage(19);
		getImage(51);
		getImage(2);
		getImage(34);
		getImage(44);
		getImage(65);
		getImage(9);
		getImage(45);
		getImage(46);
		getImage(4);
		getImage(41);
		getImage(59);
		getImage(57);
		getImage(1);
		gameMenuOpen = true;
		cloudsShown = false;
		listCursor = 0;
		enterState(12, 4, null);

	}

	private void closeMenu()
	{
		releaseImage(7);
		releaseImage(52);
		releaseImage(38);
		releaseImage(40);
		releaseImage(19);
		releaseImage(51);
		releaseImage(2);
		releaseImage(34);
		releaseImage(44);
		releaseImage(65);
		releaseImage(9);
		releaseImage(45);
		releaseImage(46);
		releaseImage(4);
		releaseImage(41);
		releaseImage(59);
		releaseImage(57);
		releaseImage(1);
		gameMenuOpen = false;
		// Music is restored before leaving the menu for state 10.
		playSound(currentSound, currentSoundLoops);
		enterState(10, 2, null);

	}

	private void handleMenuInput()
	{
		if (isPressed(513))
		{
			listCursor = listCursor > 0 ? listCursor - 1 : gameMenuCount - 1;

		}
		else if (isPressed(1026))
		{
			listCursor = listCursor < gameMenuCount - 1 ? listCursor + 1 : 0;

		}
		else if (isPressed(260))
		{
			switch (listCursor)
			{
				case 0:
					activeChar = activeChar > 0 ? activeChar - 1 : partyMembers.size() - 1;
					break;
				case 1:
					// Navigation runs only on a non-empty list. The shown name is refreshed only
					// when navigate reports a change.
					if (!itemPager.isEmpty() && itemPager.navigate())
						refreshSelectedDescription();
					break;
				case 2:
					skillMember = skillMember > 0 ? skillMember - 1 : partyMembers.size() - 1;
					break;
				case 4:
					// At the top of the visible rows, the list scrolls instead of the cursor. All
					// three values stop at 0 rather than wrapping.
					if (listRow == 0)
						hintIndex = hintIndex > 0 ? hintIndex - 1 : 0;
					listRow = listRow > 0 ? listRow - 1 : 0;
					layerCount = layerCount > 0 ? layerCount - 1 : 0;
					break;
				case 5:
					systemMenuCursor = systemMenuCursor > 0 ? systemMenuCursor - 1 : systemMenuLabels.length - 1;
					break;
			}
		}
		else if (isPressed(2056))
		{
			switch (listCursor)
			{
				case 0:
					activeChar = activeChar < partyMembers.size() - 1 ? activeChar + 1 : 0;
					break;
				case 1:
					if (!itemPager.isEmpty() && itemPager.navigate())
						refreshSelectedDescription();
					break;
				case 2:
					skillMember = skillMember < partyMembers.size() - 1 ? skillMember + 1 : 0;
					break;
				case 5:
					systemMenuCursor = systemMenuCursor < systemMenuLabels.length - 1 ? systemMenuCursor + 1 : 0;
					break;
			}
		}
		else if (isPressed(176))
		{
			switch (listCursor)
			{
				case 0:
					openEquipScreen();
					break;

				case 1:
					// Only item kinds 6 and 7 can be used from this page; any other kind just
					// shows a status message.
					if (!itemPager.isEmpty() && isPressed(176))
					{
						if (itemPager.current().type != 6 && itemPager.current().type != 7)
							showBanner("无法使用");
						else
							selectItemToUse(itemPager.current());

					}
					break;

				case 2:
					openSkillList();
					break;

				case 4:
					openShop(1, 1, 20);
					break;

				case 5:
					switch (systemMenuCursor)
					{
						case 0:
							closeMenu();
							break;
						case 1:
							enterState(35, 4, null);
							break;
						case 2:
							enterState(6, 4, null);
							break;

						case 3:
							// The menu is closed first, which releases its images and restores
							// music, before the state change and the game reset.
							closeMenu();
							enterState(4, 7, null);
							resetGame();
							break;
					}
					break;
			}
			endInputFrame();

		}
		else if (isPressed(64))
		{
			closeMenu();
			endInputFrame();
		}

	}

	private void refreshDescription()
	{
		itemCategory = 0;
		openBagList(bag.filter(itemCategoryTypes[itemCategory]), 4, 25);
		// With no task (activeTaskIndex -1) the task page stays empty. The text wraps at 120 pixels
		// and also breaks at each '^'.
		taskLines = activeTaskIndex == -1 ? null : wrapText(tasks[activeTaskIndex].text, textFont, 120, '^');

	}

	private void drawMenuPage(Graphics g)
	{
		if (!gameMenuOpen)
			return;
		paintWorld(g);
		uiActor.animation.draw(g, uiActor.images, 120, 160, listCursor, false, false);
		switch (listCursor)
		{
			case 0:
				for (int row = 0; row < partyMembers.size(); ++row)
				{
					g.setColor(13280340);
					// Party rows are 48 pixels apart, so row 2's box starts at panelY + 134. The
					// highlight is drawn after all the plain boxes so it covers the selected one.
					g.fillRoundRect(panelX + 15, row * 48 + panelY + 38, 130, 43, 10, 10);
					drawFrame(g, row, getImage(38), panelX + 80, row * 48 + panelY + 50, 0, 20, 49, 20);
					drawFrame(g, 0, getImage(40), panelX + 63, row * 48 + panelY + 46, 0, 20, 82, 27);
				}

				g.setColor(10975288);
				g.fillRoundRect(panelX + 15, activeChar * 48 + panelY + 38, 130, 43, 10, 10);
				g.drawImage(getImage(26), panelX + 70, activeChar * 48 + panelY + 45, 20);
				// These y offsets (47, 95, 143) follow the same 48-pixel pitch. Only slots 0 to 2
				// get stats.
				switch (activeChar)
				{
					case 0:
						drawCharacterStats(g, 0, panelX + 140, panelY + 47);
						break;
					case 1:
						drawCharacterStats(g, 1, panelX + 140, panelY + 95);
						break;
					case 2:
						drawCharacterStats(g, 2, panelX + 140, panelY + 143);
						break;
				}
				for (int row = 0; row < partyMembers.size(); row++)
				{
					drawFrame(g, row, getImage(7), panelX + 15, row * 48 + panelY + 33, 0, 20, 39, 48);
				}
				break;
			case 1:
			{
				g.setColor(13280340);
				g.fillRoundRect(panelX + 15, panelY + 39, 128, 100, 10, 10);
				drawPanelFrame(g, 13, 32, 141, true, true);

				int listLeft = listX;
				int listTop = listY;
				Item[] items = itemPager.items;
				int first = itemPager.offset;
				int size = itemPager.count;
				int rows = itemPager.pageSize;
				int selected = itemPager.cursor;
				g.setColor(3484169);
				if (rows > 0)
				{
					int index;
					// Draws at most `rows` lines and stops early at the end of the list.
					for (int row = 0; row < rows && (index = first + row) < size; row++)
					{
						int rowY;
						// The text is pushed down by a quarter of the row's spare height.
						int textY = (rowY = listTop + 45 + row * 22) + (22 - lineHeight + 3) / 4;
						if (selected == index)
						{
							g.setColor(10975288);
							g.fillRect(listLeft + 15, rowY, 128, 20);
							drawFrame(g, 0, getImage(25), listLeft + 14, rowY, 3, 20, 12, 15);
							g.setColor(3484169);
							g.setClip(listLeft + 10, 0, 140, 320);
							g.drawString(selectedDescription, marqueeX, listTop + 148, 20);
							g.setClip(0, 0, 240, 320);
							// The description of the selected row scrolls left 3 pixels per frame. It
							// jumps back to marqueeStartX once its right end passes listLeft + 6.
							marqueeX -= 3;
							if (marqueeX + textFont.stringWidth(selectedDescription) < listLeft + 6)
								marqueeX = marqueeStartX;
						}
						drawOutlinedString(g, items[index].name, listLeft + 65, textY);
						drawDigitsRight(g, getImage(46), new StringBuffer().append(items[index].count).toString(), listLeft + 125, rowY + 5, 7, 0);
					}
					// Arrows appear only when the list is longer than the window: the top arrow
					// when rows are hidden above, the bottom one when rows are hidden below.
					if (size > rows)
					{
						if (itemPager.offset > 0)
						{
							drawFrame(g, 0, getImage(9), listLeft + 130, listTop + 46, 0, 20, 9, 12);
						}
						if (itemPager.offset + itemPager.pageSize < itemPager.count)
						{
							drawFrame(g, 0, getImage(9), listLeft + 130, listTop + 118, 3, 20, 9, 12);
						}
					}
				}

				// Gold is shown zero-padded to eight digits.
				drawDigits(g, getImage(45), padNumber(gold), panelX + 109, panelY + 170, 5, 0);
				break;
			}

			case 2:
				for (int row = 0; row < partyMembers.size(); ++row)
				{
					g.setColor(13280340);
					g.fillRoundRect(panelX + 15, row * 48 + panelY + 38, 130, 43, 10, 10);
				}
				g.setColor(10975288);
				g.fillRoundRect(panelX + 15, skillMember * 48 + panelY + 38, 130, 43, 10, 10);
				for (int row = 0; row < partyMembers.size(); row++)
				{
					drawFrame(g, row, getImage(38), panelX + 32, row * 48 + panelY + 50, 0, 20, 49, 20);
					drawFrame(g, 0, getImage(40), panelX + 15, row * 48 + panelY + 46, 0, 20, 82, 27);
				}

				for (int row = 0; row < partyMembers.size(); row++)
				{
					drawFrame(g, row, getImage(7), panelX + 105, row * 48 + panelY + 33, 0, 20, 39, 48);
				}

				break;

			case 3:
				g.setColor(13280340);
				g.fillRoundRect(panelX + 15, panelY + 39, 128, 130, 10, 10);
				drawPanelFrame(g, 13, 32, 171, true, true);
				if (taskLines == null)
					break;
				g.setColor(3484169);
				for (int line = 0; line < taskLines.length; line++)
				{
					drawOutlinedString(g, taskLines[line], panelX + 80, panelY + 40 + line * rowSpacing);
				}
				break;
			case 4:
				g.setColor(13280340);
				g.fillRoundRect(panelX + 15, panelY + 52, 128, 101, 10, 10);
				g.setColor(3484169);
				g.setClip(panelX + 18, 0, 124, 320);
				drawOutlinedString(g, "“确定键”进入药店", marqueeX, panelY + 100);
				g.setClip(0, 0, 240, 320);
				marqueeX -= 3;
				if (marqueeX + textFont.stringWidth("“确定键”进入药店") < panelX + 6)
				{
					marqueeX = marqueeStartX;
				}
				drawPanelFrame(g, 13, 45, 155, true, true);
				break;
			case 5:
				g.setColor(10975288);
				g.fillRoundRect(panelX + 15, panelY + 55, 130, 108, 10, 10);
				for (int option = 0; option < systemMenuLabels.length; option++)
				{
					// Rows are 68 / count + 10 pixels apart. With 4 labels that is 17 + 10 = 27,
					// and each frame is 17 tall. systemMenuLabels must not be empty, or this divides
					// by zero.
					drawFrame(g, option, getImage(52), panelX + 50, option * (68 / systemMenuLabels.length + 10) + panelY + 60, 0, 20, 56, 68 / systemMenuLabels.length);
				}
				g.drawImage(getImage(53), panelX + 35, systemMenuCursor * (68 / systemMenuLabels.length + 10) + panelY + 59, 20);
				drawPanelFrame(g, 15, 45, 168, true, true);
				break;
		}

		for (int index = 0; index < characters.length; index++)
		{
			characters[index].getClass();
		}

		g.drawImage(getImage(51), 0, 294, 20);
		g.drawImage(getImage(2), 180, 294, 20);

	}

	private void drawCharacterStats(Graphics g, int slot, int x, int y)
	{
		drawDigitsRight(g, getImage(45), new StringBuffer().append(characters[slot].hp).append("/").append(characters[slot].maxHp).toString(), x, y, 5, 0);
		drawDigitsRight(g, getImage(45), new StringBuffer().append(characters[slot].energy).append("/").append(characters[slot].maxEnergy).toString(), x, y + 10, 5, 0);
		drawDigitsRight(g, getImage(45), new StringBuffer().append(characters[menuCharacter].expNeeded - characters[menuCharacter].expGained).toString(), x, y + 20, 5, 0);

	}

	/**
	 * Each edge is two 66-pixel halves, making 132 pixels. The right half sits at x + 66 and uses
	 * a different transform value from the left.
	 */
	private static void drawPanelFrame(Graphics g, int x, int topY, int bottomY, boolean top, boolean bottom)
	{
		if (top)
		{
			drawFrame(g, 0, getImage(0), panelX + x, panelY + topY, 1, 20, 66, 5);
			drawFrame(g, 0, getImage(0), panelX + x + 66, panelY + topY, 3, 20, 66, 5);

		}
		if (bottom)
		{
			drawFrame(g, 0, getImage(0), panelX + x, panelY + bottomY, 0, 20, 66, 5);
			drawFrame(g, 0, getImage(0), panelX + x + 66, panelY + bottomY, 2, 20, 66, 5);

		}

	}

	private static void setCharacterActive(int character, boolean active)
	{
		// Character 0 never goes through the membership list. Members are stored as decimal
		// strings, so matching uses String.valueOf.
		if (character != 0)
		{
			// Join the party only if not already a member.
			boolean found = false;
			for (int i = 0; i < partyMembers.size(); ++i)
			{
				if (partyMembers.elementAt(i).equals(String.valueOf(character)))
				{
					found = true;
					break;
				}
			}
			if (!found)
			{
				partyMembers.addElement(String.valueOf(character));
			}
		}

		// Hp and energy are refilled whether the character is being activated or deactivated.
		// Deactivating does not remove the character from partyMembers.
		characters[character].inParty = active;
		characters[character].fillHp();
		characters[character].fillEnergy();

	}

	private static int[] getActiveIndices()
	{
		int i;
		int count = 0;

		// Counts first so the result is sized exactly. If no one is active, the result is an empty
		// array.
		for (i = 0; i < characters.length; ++i)
		{
			if (characters[i].inParty)
				++count;

		}

		int[] activeIndices = new int[count];
		int j = 0;

		for (i = 0; i < characters.length; ++i)
		{
			if (characters[i].inParty)
				activeIndices[j++] = i;

		}

		return activeIndices;
	}

	private void openEquipScreen()
	{
		equipSlot = 0;
		enterState(16, 4, null);

	}

	private void returnToGameMenu()
	{
		enterState(12, 4, null);

	}

	private void drawEquipScreen(Graphics g)
	{
		paintWorld(g);
		uiActor.animation.draw(g, uiActor.images, 120, 160, listCursor, false, false);

		int left = listX;
		int top = listY;
		g.setColor(10975288);
		// The box is 7 cells plus 8 gaps wide, leaving padding on both outer sides.
		g.fillRoundRect(panelX + 16, panelY + 159, cellWidth * 7 + cellPadding * 8, cellHeight + cellPadding * 2, 10, 10);
		g.drawRoundRect(panelX + 16, panelY + 159, cellWidth * 7 + cellPadding * 8, cellHeight + cellPadding * 2 - 1, 10, 10);
		drawPanelFrame(g, 13, 92, 144, true, true);
		drawFrame(g, 0, getImage(65), panelX + 13, panelY + 33, 0, 20, 18, 18);
		drawFrame(g, 1, getImage(65), panelX + 13, panelY + 33 + 18 + 2, 0, 20, 18, 18);
		drawFrame(g, 2, getImage(65), panelX + 13, panelY + 33 + 18 + 2 + 18 + 2, 0, 20, 18, 18);
		drawFrame(g, 3, getImage(65), panelX + 63, panelY + 44, 0, 20, 18, 18);
		drawFrame(g, 3, getImage(65), panelX + 63, panelY + 44 + 18 + 2, 0, 20, 18, 18);
		drawFrame(g, activeChar, getImage(1), panelX + 34, panelY + 40, 0, 20, 28, 43);
		int count = characters[activeChar].equipment.count;
		for (int slot = 0; slot < count; ++slot)
		{
			Item item;
			if ((item = characters[activeChar].equipment.items[slot]) == null || item.id == -1)
				continue;
			// Kinds 0 to 2 share the first icon slot, 3 and 4 use the second and third, and kind 5
			// shows only from equipment slots 3 or 4. This paint pass also records the character's
			// equipped kind 0 to 2 item in equippedItems.
			if (item.type == 0 || item.type == 1 || item.type == 2)
			{
				equippedItems[activeChar] = item;
				drawFrame(g, item.icon, getImage(18), panelX + 14, panelY + 34, 0, 20, 16, 16);
			}
			else if (item.type == 3)
			{
				drawFrame(g, item.icon, getImage(18), panelX + 14, panelY + 34 + 18 + 2, 0, 20, 16, 16);
			}
			else if (item.type == 4)
			{
				drawFrame(g, item.icon, getImage(18), panelX + 14, panelY + 34 + 18 + 2 + 18 + 2, 0, 20, 16, 16);
			}
			else if (item.type == 5)
			{
				if (slot == 3)
					drawFrame(g, item.icon, getImage(18), panelX + 64, panelY + 45, 0, 20, 16, 16);
				else if (slot == 4)
					drawFrame(g, item.icon, getImage(18), panelX + 64, panelY + 45 + 18 + 2, 0, 20, 16, 16);
			}
		}
		Item item = characters[activeChar].equipment.items[equipSlot];

		g.setColor(3484169);
		if (item != null && item.id != -1)
		{
			marqueeX -= 3;
			g.setClip(left + 18, 0, 124, 320);
			g.drawString(new StringBuffer().append(item.name).append("：").append(item.description).toString(), marqueeX, top + 160, 20);
			g.setClip(0, 0, 240, 320);
			if (marqueeX + textFont.stringWidth(item.description) < left + 6)
				marqueeX = marqueeStartX;

		}
		g.drawImage(getImage(4), equipSlotCoords[equipSlot][0], equipSlotCoords[equipSlot][1], 20);
		g.drawImage(getImage(34), panelX + 88, panelY + 31, 20);
		drawDigits(g, getImage(46), new StringBuffer().append(characters[activeChar].level).toString(), panelX + 130, panelY + 39, 7, 0);
		g.drawImage(getImage(26), panelX + 83, panelY + 52, 20);
		drawCharacterStats(g, activeChar, panelX + 150, panelY + 54);
		for (int row = 0; row < 4; ++row)
		{
			// Rows 2 and 3 form a second column 64 pixels right and 34 (two 17-pixel rows) up. So
			// row 2 sits at y 108, the same as row 0.
			statColumnX = row > 1 ? 64 : 0;
			statColumnRise = row > 1 ? 34 : 0;
			drawFrame(g, row, getImage(44), panelX + 16 + statColumnX, panelY + 108 + row * 17 - statColumnRise, 0, 20, 21, 11);
		}
		drawDigits(g, getImage(47), new StringBuffer().append(characters[activeChar].attack).toString(), panelX + 44, panelY + 110, 6, 1);
		drawDigits(g, getImage(47), new StringBuffer().append(characters[activeChar].defense).toString(), panelX + 44, panelY + 128, 6, 1);
		// Evade and critical figures include the bonuses from every non-null equipment slot.
		drawDigits(g, getImage(47), new StringBuffer().append(characters[activeChar].evade + sumEvadeBonus()).append("%").toString(), panelX + 114, panelY + 128, 6, 1);
		drawDigits(g, getImage(47), new StringBuffer().append(characters[activeChar].critical + sumCriticalBonus()).append("%").toString(), panelX + 114, panelY + 110, 6, 1);
		g.drawImage(getImage(51), 0, 294, 20);
		g.drawImage(getImage(2), 180, 294, 20);

	}

	private void handleEquipInput()
	{
		if (isPressed(513))
		{
			// Slots 0 to 2 form the left column and 3 to 4 the right. Left from 3 or 4 goes to 1
			// or 2, and right from any left slot goes to 3.
			equipSlot = equipSlot != 3 && equipSlot != 4 ? equipSlot : equipSlot - 2;
		}
		else if (isPressed(1026))
		{
			equipSlot = equipSlot >= 0 && equipSlot < 3 ? 3 : equipSlot;
		}
		else if (isPressed(260))
		{
			// Up and down stay within 0 to 4 and do not wrap.
			equipSlot = equipSlot > 0 ? equipSlot - 1 : 0;
		}
		else if (isPressed(2056))
		{
			equipSlot = equipSlot < 4 ? equipSlot + 1 : 4;
		}
		else if (isPressed(176))
		{
			openEquipChoices();
		}
		else if (isPressed(64))
		{
			returnToGameMenu();
			endInputFrame();
		}
	}

	private static int sumEvadeBonus()
	{
		int bonus = 0;
		int count = characters[activeChar].equipment.count;
		int i = 0;
		while (i < count)
		{
			if (characters[activeChar].equipment.items[i] != null)
				bonus += characters[activeChar].equipment.items[i].evadeBonus;
			++i;
		}
		return bonus;
	}

	private static int sumCriticalBonus()
	{
		int bonus = 0;
		int count = characters[activeChar].equipment.count;
		int i = 0;
		while (i < count)
		{
			if (characters[activeChar].equipment.items[i] != null)
				bonus += characters[activeChar].equipment.items[i].criticalBonus;
			++i;
		}
		return bonus;

	}

	// Direction 0 searches forward, any other value backward, wrapping around.
	private static int nextActiveIndex(int direction, int current)
	{
		boolean found = false;
		int idx = current;
		// Needs at least one active character, or this never ends. If only the current one is
		// active, it wraps all the way round and returns it.
		while (!found)
		{
			if (direction == 0)
			{
				if (++idx >= characters.length)
					idx = 0;
			}
			else
			{
				if (--idx < 0)
					idx = characters.length - 1;
			}
			if (characters[idx].inParty)
				found = true;
		}
		return idx;
	}

	private void backToEquipScreen()
	{
		enterState(16, 4, null);

	}

    private void drawEquipView(Graphics g) {
        paintWorld(g);
        uiActor.animation.draw(g, uiActor.images, 120, 160, listCursor, false, false);
        int startX = listX;
        int startY = listY;
        int count = characters[menuCharacter].equipment.count;
        g.setColor(0xffffff);
        for (int i = 0; i < count; i++) {
            g.setColor(0x333333);
            Item item;
            if ((item = characters[menuCharacter].equipment.items[i]) != null && item.id != -1) {
                g.drawString(item.name, startX + 47, startY + 76 + i * 22, 20);
            }
        }
        Item item;
        if ((item = characters[menuCharacter].equipment.items[equipSlot]) != null && item.id != -1) {
            // Marquee: the text moves 3 px left per frame and restarts at marqueeStartX once its right
            // end passes the clip's left edge.
            marqueeX -= 3;
            g.setClip(startX + 6, 0, 164, 320);
            g.drawString(item.description, marqueeX, startY + 163, 20);
            g.setClip(0, 0, 240, 320);
            if (marqueeX + textFont.stringWidth(item.description) < startX + 6) {
                marqueeX = marqueeStartX;
            }
        }
        drawFrame(g, 0, getImage(48), startX + 5, startY + 75 + equipSlot * 22, 0, 20, 10, 20);
    }

    private void handleEquipViewKeys() {
        if (isPressed(64)) {
            backToEquipScreen();
            endInputFrame();
            return;
        }
        if (isPressed(260)) {
            // equipSlot wraps within 0..3, so of the five slots in slotItemTypes[activeChar] and
            // drawEquipView only the first four can be picked here.
            if (--equipSlot < 0) {
                equipSlot = 3;
                return;
            }
        } else if (isPressed(2056)) {
            if (++equipSlot > 3) {
                equipSlot = 0;
                return;
            }
        } else {
            if (isPressed(513)) {
                menuCharacter = nextActiveIndex(1, menuCharacter);
                return;
            }
            if (isPressed(1026)) {
                menuCharacter = nextActiveIndex(0, menuCharacter);
                return;
            }
            if (isPressed(176)) {
                openEquipChoices();
            }
        }
    }

    private void openEquipChoices() {
        openBagList(bag.filter(new int[]{slotItemTypes[activeChar][equipSlot]}), 3, 25);
        enterState(18, 4, null);
    }

    private void applyEquipChange() {
        characters[activeChar].initStats(characters[activeChar].classId, characters[activeChar].level);
        enterState(16, 4, null);
    }

    private void drawItemPanel(Graphics g) {
        paintWorld(g);
        uiActor.animation.draw(g, uiActor.images, 120, 160, listCursor, false, false);
        g.setColor(0xcaa454);
        g.fillRoundRect(panelX + 15, panelY + 52, 128, 101, 10, 10);
        g.setColor(0x352a09);
        g.drawString("0键卸除装备",
                (240 - g.getFont().stringWidth("0键卸除装备")) / 2, panelY + 32, 20);
        int startX = listX;
        int startY = listY;
        Item[] items = itemPager.items;
        int offset = itemPager.offset;
        int count = itemPager.count;
        int pageSize = itemPager.pageSize;
        int cursor = itemPager.cursor;
        g.setColor(0x352a09);
        if (pageSize > 0) {
            int index;
            for (int row = 0; row < pageSize && (index = offset + row) < count; row++) {
                int rowY;
                // Rows are 22 px apart, and the text is pushed down by a quarter of the spare
                // height: with lineHeight 15, (22-15+3)/4 = 2 px.
                int textY = (rowY = startY + 70 + row * 22) + (22 - lineHeight + 3) / 4;
                if (cursor == index) {
                    g.setColor(0xa77838);
                    g.fillRect(startX + 15, rowY, 128, 20);
                    drawFrame(g, 0, getImage(25), startX + 14, rowY, 2, 20, 12, 15);
                    g.setColor(0x352a09);
                    g.setClip(startX + 10, 0, 140, 320);
                    g.drawString(selectedDescription, marqueeX, startY + 163, 20);
                    g.setClip(0, 0, 240, 320);
                    marqueeX -= 3;
                    if (marqueeX + textFont.stringWidth(selectedDescription) < startX + 6) {
                        marqueeX = marqueeStartX;
                    }
                }
                drawOutlinedString(g, items[index].name, startX + 65, textY);
                drawDigitsRight(g, getImage(46), new StringBuffer().append(items[index].count).toString(), startX + 125, rowY + 5, 7, 0);
            }
            // Scroll arrows appear only when the list is longer than a page: up while offset is
            // above 0, down while rows remain past the page.
            if (count > pageSize) {
                if (itemPager.offset > 0) {
                    drawFrame(g, 0, getImage(9), startX + 130, startY + 66, 0, 20, 9, 12);
                }
                if (itemPager.offset + itemPager.pageSize < itemPager.count) {
                    drawFrame(g, 0, getImage(9), startX + 130, startY + 124, 3, 20, 9, 12);
                }
            }
        }
        drawPanelFrame(g, 13, 45, 155, true, true);
        g.drawImage(getImage(51), 0, 294, 20);
        g.drawImage(getImage(2), 180, 294, 20);
    }

    private void handleItemMenuKeys() {
        if (isPressed(64)) {
            applyEquipChange();
            endInputFrame();
            return;
        }
        // Unequip always clears the slot. Only a real item, not null and id not -1, goes back to
        // the bag, and stats are rebuilt afterwards.
        if (isPressed(65536)) {
            Item item;
            if ((item = characters[activeChar].equipment.items[equipSlot]) != null && item.id != -1) {
                bag.add(item);
            }
            characters[activeChar].equipment.items[equipSlot] = null;
            applyEquipChange();
            endInputFrame();
            return;
        }
        if (!itemPager.isEmpty()) {
            if (itemPager.navigate()) {
                refreshSelectedDescription();
                return;
            }
            // Stats are rebuilt only when useItem reports success.
            if (isPressed(176) && useItem(itemPager.current(), activeChar)) {
                characters[activeChar].initStats(characters[activeChar].classId, characters[activeChar].level);
                applyEquipChange();
                endInputFrame();
            }
        }
    }

    private void openSkillList() {
        enterState(19, 4, null);
    }

    private void returnToMain() {
        enterState(12, 4, null);
    }

    private void drawSkillList(Graphics g) {
        paintWorld(g);
        uiActor.animation.draw(g, uiActor.images, 120, 160, listCursor, false, false);
        // usableSkillIds is rebuilt on every paint, and the key handler uses it for wrapping. With no
        // usable skill the array is empty and usableSkillIds[skillListCursor] below fails.
        usableSkillIds = getUsableSkillIds(characters[skillMember], skillMember);
        g.setColor(0xcaa454);
        g.fillRoundRect(panelX + 15, panelY + 52, 128, 101, 10, 10);
        drawPanelFrame(g, 13, 44, 155, true, true);
        g.setColor(0x352a09);
        // Shows only the window skillListTop to skillListTop+skillPageSize-1, with rows drawn relative to
        // skillListTop, 22 px apart.
        for (int index = skillListTop; index < skillListTop + skillPageSize && index < usableSkillIds.length; index++) {
            CharacterInfo info = skills[usableSkillIds[index]];
            if (index == skillListCursor) {
                g.setColor(0xa77838);
                g.fillRect(panelX + 15, panelY + 60 + (index - skillListTop) * 22, 128, 20);
                drawFrame(g, 0, getImage(25), panelX + 14, panelY + 60 + (index - skillListTop) * 22, 3, 20, 12, 15);
            }
            drawOutlinedString(g, info.name, panelX + 77, panelY + 60 + (index - skillListTop) * 22);
        }
        CharacterInfo info;
        if ((info = skills[usableSkillIds[skillListCursor]]) != null && info.id > 0) {
            marqueeX -= 3;
            g.setColor(0x352a09);
            g.setClip(panelX + 10, 0, 140, 320);
            g.drawString(info.description, marqueeX, panelY + 163, 20);
            g.setClip(0, 0, 240, 320);
            if (marqueeX + textFont.stringWidth(info.description) < panelX + 6) {
                marqueeX = marqueeStartX;
            }
        }
        if (skillListTop > 0) {
            drawFrame(g, 0, getImage(9), panelX + 130, panelY + 58, 0, 20, 9, 12);
        }
        if (skillListTop + skillPageSize < usableSkillIds.length) {
            drawFrame(g, 0, getImage(9), panelX + 130, panelY + 128, 3, 20, 9, 12);
        }
        g.drawImage(getImage(51), 0, 294, 20);
        g.drawImage(getImage(2), 180, 294, 20);
    }

    private void handleSkillListKeys() {
        if (isPressed(64)) {
            returnToMain();
            endInputFrame();
            return;
        }
        if (isPressed(260)) {
            if (skillListCursor > 0) {
                skillListCursor--;
                if (skillListCursor < skillListTop) {
                    skillListTop--;
                }
            } else {
                // Wrapping up goes to the last skill and scrolls the window so it ends there,
                // clamped at 0. With 7 skills and a window of 4: skillListCursor 6, skillListTop 3.
                skillListCursor = usableSkillIds.length - 1;
                skillListTop = usableSkillIds.length - skillPageSize;
                if (skillListTop < 0) {
                    skillListTop = 0;
                }
            }
            // Restarting the marquee makes the new description scroll from its start position.
            marqueeX = marqueeStartX;
            return;
        }
        if (isPressed(2056)) {
            if (skillListCursor < usableSkillIds.length - 1) {
                skillListCursor++;
                // Moving past the bottom row scrolls the window by one, so skillListCursor always stays
                // inside the window.
                if (skillListCursor > skillListTop + skillPageSize - 1) {
                    skillListTop++;
                }
            } else {
                skillListCursor = 0;
                skillListTop = 0;
            }
            marqueeX = marqueeStartX;
            return;
        }
        if (isPressed(176)) {
            CharacterInfo info;
            // The skill is used only when slotB is 1 and the acting character has HP left;
            // anything else shows the refusal banner.
            if ((info = getSkillAt(skillMember, skillListCursor)).slotB == 1 && characters[skillMember].hp > 0) {
                selectSkill(info);
                return;
            }
            showBanner("无法使用");
        }
    }

    public static int countUsableSkills(int actor) {
        int count = 0;
        SkillSlot slot = skillSlots[actor];
        for (int index = 0; index < slot.ids.length; index++) {
            if (slot.ids[index] > 0 && characters[actor].level >= skills[slot.ids[index]].level) {
                count++;
            }
        }
        return count;
    }

    /**
     * Counts first, then fills an array of exactly that size. Both passes and countUsableSkills
     * must use the same rule: a positive id whose required level the actor has reached.
     */
    public static int[] getUsableSkillIds(Stats stats, int actor) {
        int count = 0;
        SkillSlot slot = skillSlots[actor];
        for (int index = 0; index < slot.ids.length; index++) {
            if (slot.ids[index] > 0 && stats.level >= skills[slot.ids[index]].level) {
                count++;
            }
        }
        int[] usable = new int[count];
        int next = 0;
        for (int index = 0; index < slot.ids.length; index++) {
            if (slot.ids[index] > 0 && stats.level >= skills[slot.ids[index]].level) {
                usable[next] = slot.ids[index];
                next++;
            }
        }
        return usable;
    }

    /**
     * Uses the same filter as getUsableSkillIds, so wanted matches an index into usableSkillIds. If
     * fewer than wanted+1 skills pass, found stays 0 and the entry for slot 0 is returned.
     */
    public static CharacterInfo getSkillAt(int actor, int wanted) {
        SkillSlot slot = skillSlots[actor];
        int seen = 0;
        int found = 0;
        for (int index = 0; index < slot.ids.length; index++) {
            if (slot.ids[index] > 0 && characters[actor].level >= skills[slot.ids[index]].level) {
                if (seen == wanted) {
                    found = index;
                    break;
                }
                seen++;
            }
        }
        return skills[slot.ids[found]];
    }

    private void selectSkill(CharacterInfo skill) {
        this.selectedSkill = skill;
        skillTarget = 0;
        skillUsed = false;
        enterState(23, 4, null);
    }

    private void openSkillScreen() {
        enterState(19, 4, null);
    }

    /**
     * Draws the skill list first, then the character-choice box over it.
     */
    private void drawSelectCharacter(Graphics g) {
        drawSkillList(g);
        g.drawImage(getImage(59), 55, 125, 20);
        g.setColor(0x352a09);
        g.drawString("选择人物",
                240 - g.getFont().stringWidth("选择人物") >> 1, 135, 20);
        drawFrame(g, skillTarget, getImage(41), 102, 160, 0, 20, 36, 11);
        drawFrame(g, 0, getImage(25), 75, 160, 0, 20, 12, 15);
        drawFrame(g, 0, getImage(25), 153, 160, 3, 20, 12, 15);
        g.drawImage(getImage(51), 0, 294, 20);
        g.drawImage(getImage(2), 180, 294, 20);
    }

    private void handleSkillUseKeys() {
        // skillUsed is set after a skill is used, so the next input frame leaves for the skill
        // screen and the banner is not repeated.
        if (skillUsed) {
            openSkillScreen();
            return;
        }
        int found = 0;
        if (isPressed(513)) {
            // The search stops only at a character whose inParty flag is set, so at least one must
            // have it or this loop never ends.
            while (found == 0) {
                if (--skillTarget < 0) {
                    skillTarget = characters.length - 1;
                }
                if (characters[skillTarget].inParty) {
                    found = 1;
                }
            }
            return;
        }
        if (isPressed(1026)) {
            while (found == 0) {
                if (++skillTarget > characters.length - 1) {
                    skillTarget = 0;
                }
                if (characters[skillTarget].inParty) {
                    found = 1;
                }
            }
            return;
        }
        if (isPressed(176)) {
            if (applySkill(selectedSkill, skillTarget)) {
                characters[menuCharacter].addEnergy(-selectedSkill.menuEnergyCost);
                skillUsed = true;
                showBanner(new StringBuffer("使用技能").append(selectedSkill.name).toString());
                return;
            }
            showBanner("无法使用");
            return;
        }
        if (isPressed(64)) {
            openSkillScreen();
            endInputFrame();
        }
    }

    /**
     * Applies the effect as well as checking it, so a true result means the HP change has already
     * happened. The caller deducts energy only after true, and nothing changes when energy is
     * below skill.menuEnergyCost.
     */
    private static boolean applySkill(CharacterInfo skill, int target) {
        if (characters[menuCharacter].energy >= skill.menuEnergyCost) {
            // A nonzero targetAll applies skill.menuHeal to every character with inParty set and
            // ignores the chosen target.
            if (skill.targetAll != 0) {
                for (int other = 0; other < characters.length; other++) {
                    if (characters[other].inParty) {
                        characters[other].addHp(skill.menuHeal);
                    }
                }
                return true;
            }
            // revives 1 heals the target even at 0 HP; other skills need hp above 0. The amount is
            // menuHeal plus level times 11: menuHeal 30 at level 5 gives 85.
            if (skill.revives == 1) {
                characters[target].addHp(skill.menuHeal + characters[target].level * 11);
                return true;
            }
            if (characters[target].hp > 0) {
                characters[target].addHp(skill.menuHeal + characters[target].level * 11);
                return true;
            }
        }
        return false;
    }

    private void closeEquipGrid() {
        enterState(12, 4, null);
    }

    private void drawSlotGrid(Graphics g) {
        paintWorld(g);
        uiActor.animation.draw(g, uiActor.images, 120, 160, listCursor, false, false);
        g.setColor(0xa77838);
        for (int slot = 0; slot < 3; slot++) {
            g.drawRoundRect(panelX + 28 + slot * (cellWidth + 25), panelY + 66, cellWidth, cellHeight, 10, 10);
            g.fillRoundRect(panelX + 28 + slot * (cellWidth + 25), panelY + 66, cellWidth, cellHeight, 10, 10);
        }
        g.setColor(0xa77838);
        // The backing panel fits 7 columns by 3 rows with padding on both sides: with cellWidth 16
        // and cellPadding 2 it is 16*7+2*8 = 128 px wide.
        g.fillRoundRect(panelX + 15, panelY + 99, cellWidth * 7 + cellPadding * 8, cellWidth * 3 + cellPadding * 4, 10, 10);
        g.setColor(0xcaa454);
        for (int col = 0; col < 7; col++) {
            for (int row = 0; row < 3; row++) {
                g.fillRoundRect(panelX + 17 + col * (cellWidth + cellPadding), panelY + 101 + row * (cellHeight + cellPadding), cellWidth, cellHeight, 10, 10);
                // The outline is one pixel smaller than the fill so it stays inside the cell.
                g.drawRoundRect(panelX + 17 + col * (cellWidth + cellPadding), panelY + 101 + row * (cellHeight + cellPadding), cellWidth - 1, cellHeight - 1, 10, 10);
            }
        }
        drawPanelFrame(g, 13, 0, 53, false, true);
        drawPanelFrame(g, 13, 91, 157, true, true);
        g.drawImage(getImage(51), 0, 294, 20);
        g.drawImage(getImage(2), 180, 294, 20);
    }

    private void handleEquipGridKeys() {
        if (isPressed(64)) {
            closeEquipGrid();
            endInputFrame();
            return;
        }
        // Left and right are excluded here, so they never reach the pager's navigation.
        if (!isPressed(1026) && !isPressed(513) && !itemPager.isEmpty() && itemPager.navigate()) {
            refreshSelectedDescription();
        }
    }

    private void closeItemList() {
        enterState(12, 4, null);
    }

    private void drawItemList(Graphics g) {
        paintWorld(g);
        uiActor.animation.draw(g, uiActor.images, 120, 160, listCursor, false, false);
        g.setColor(0xcaa454);
        g.fillRoundRect(panelX + 15, panelY + 39, 128, 94, 10, 10);
        drawPanelFrame(g, 13, 32, 135, true, true);
        int startX = listX;
        int startY = listY;
        Item[] items = itemPager.items;
        int offset = itemPager.offset;
        int count = itemPager.count;
        int pageSize = itemPager.pageSize;
        int cursor = itemPager.cursor;
        g.setColor(0x333333);
        if (pageSize > 0) {
            int index;
            for (int row = 0; row < pageSize && (index = offset + row) < count; row++) {
                int rowY;
                int textY = (rowY = startY + 45 + row * 22) + (22 - lineHeight + 3) / 4;
                g.drawString(items[index].name, startX + 65, textY, 20);
                if (cursor == index) {
                    drawFrame(g, 0, getImage(25), startX + 40, rowY, 3, 20, 12, 15);
                    g.setClip(startX + 10, 0, 140, 320);
                    g.drawString(selectedDescription, marqueeX, startY + 143, 20);
                    g.setClip(0, 0, 240, 320);
                    marqueeX -= 3;
                    if (marqueeX + textFont.stringWidth(selectedDescription) < startX + 6) {
                        marqueeX = marqueeStartX;
                    }
                }
            }
            if (count > pageSize) {
                if (itemPager.offset > 0) {
                    drawFrame(g, 0, getImage(9), startX + 122, startY + 46, 0, 20, 9, 12);
                }
                if (itemPager.offset + itemPager.pageSize < itemPager.count) {
                    drawFrame(g, 0, getImage(9), startX + 122, startY + 118, 3, 20, 9, 12);
                }
            }
        }
        drawDigits(g, getImage(45), padNumber(gold), panelX + 109, panelY + 170, 5, 0);
    }

    private void handleItemListKeys() {
        if (isPressed(64)) {
            closeItemList();
            endInputFrame();
            return;
        }
        if (isPressed(1026)) {
            // Left and right step through the itemCategoryTypes categories and stop at either end; each
            // step refilters the bag into the pager.
            if (itemCategory < itemCategoryTypes.length - 1) {
                itemCategory++;
                openBagList(bag.filter(itemCategoryTypes[itemCategory]), 4, 25);
                return;
            }
        } else if (isPressed(513)) {
            if (itemCategory > 0) {
                itemCategory--;
                openBagList(bag.filter(itemCategoryTypes[itemCategory]), 4, 25);
                return;
            }
        } else if (!itemPager.isEmpty()) {
            if (itemPager.navigate()) {
                refreshSelectedDescription();
                return;
            }
            if (isPressed(176)) {
                // Only kinds 6 and 7 can be used from this list; other kinds show the refusal
                // banner.
                if (itemPager.current().type == 6 || itemPager.current().type == 7) {
                    selectItemToUse(itemPager.current());
                    return;
                }
                showBanner("无法使用");
            }
        }
    }

    private void selectItemToUse(Item item) {
        this.pendingItem = item;
        itemTarget = 0;
        itemUsed = false;
        enterState(22, 4, null);
    }

    private void closeItemTarget() {
        enterState(12, 4, null);
    }

    /**
     * Draws the item list first, then the character-choice box over it.
     */
    private void drawItemTarget(Graphics g) {
        drawItemList(g);
        g.drawImage(getImage(59), 55, 125, 20);
        g.setColor(0x352a09);
        g.drawString("选择人物",
                240 - g.getFont().stringWidth("选择人物") >> 1, 135, 20);
        drawFrame(g, itemTarget, getImage(41), 102, 160, 0, 20, 36, 11);
        drawFrame(g, 0, getImage(25), 75, 160, 0, 20, 12, 15);
        drawFrame(g, 0, getImage(25), 153, 160, 3, 20, 12, 15);
        g.drawImage(getImage(51), 0, 294, 20);
        g.drawImage(getImage(2), 180, 294, 20);
    }

    private void handleItemTargetKeys() {
        // itemUsed is set after a successful use, so the next frame closes the selector. A
        // refused use shows no banner and keeps the selector open.
        if (itemUsed) {
            closeItemTarget();
            return;
        }
        int found = 0;
        if (isPressed(513)) {
            // The same rule holds: at least one character needs inParty set for this search to
            // stop.
            while (found == 0) {
                if (--itemTarget < 0) {
                    itemTarget = characters.length - 1;
                }
                if (characters[itemTarget].inParty) {
                    found = 1;
                }
            }
            return;
        }
        if (isPressed(1026)) {
            while (found == 0) {
                if (++itemTarget > characters.length - 1) {
                    itemTarget = 0;
                }
                if (characters[itemTarget].inParty) {
                    found = 1;
                }
            }
            return;
        }
        if (isPressed(176)) {
            if (useItem(pendingItem, itemTarget)) {
                itemUsed = true;
                showBanner(new StringBuffer("使用").append(pendingItem.name).toString());
                return;
            }
        } else if (isPressed(64)) {
            closeItemTarget();
            endInputFrame();
        }
    }

    private void openTaskInfo() {
        taskInfoOpen = true;
        enterState(25, 4, null);
    }

    private void closeTaskInfo() {
        taskInfoOpen = false;
        enterState(10, 2, null);
    }

    private void drawTaskInfo(Graphics g) {
        paintWorld(g);
        g.setColor(0x333333);
        ItemData data = tasks[activeTaskIndex];
        // taskLines holds the task text, wrapped on entering state 25.
        g.fillRoundRect(45, 100, 150, taskLines.length * rowSpacing + 20, 10, 10);
        for (int line = 0; line < taskLines.length; line++) {
            drawOutlinedString(g, taskLines[line], 120, 110 + line * rowSpacing);
        }
    }

    private void handleTaskInfoKeys() {
        if (isPressed(64)) {
            closeTaskInfo();
            endInputFrame();
        }
    }

    private void drawIntroAnimation(Graphics g) {
        // introFrame is incremented before it is checked, so the first frame drawn is 1. Frames
        // 1-44 show image 37, frames 45-64 show image 49, frame 65 is blank, and frame 66 goes to state 2.
        introFrame++;
        if (introFrame > 65) {
            enterState(2, 6, null);
            return;
        }
        // Fill background
        fillBackground(g, 0xffffff);
        if (introFrame < 45) {
            g.drawImage(getImage(37), 120, 160, 3);
            return;
        }
        if (introFrame < 65) {
            g.drawImage(getImage(49), 120, 160, 3);
        }
    }

    /**
     * Runs in one of two modes. While decodeStage is below 1 it plays fixed-step frames and then
     * starts the game and returns; otherwise it runs the main loop until quitRequested is set.
     */
    public final void run() {
        if (decodeStage < 1) {
            // Fixed-step frames until the deadline, then start the game
            while (frameTimer < frameDeadline) {
                // A hidden canvas spins here without advancing frameTimer, so the intro waits
                // rather than skipping frames while off screen.
                if (!isShown()) {
                    continue;
                }
                long now = System.currentTimeMillis();
                onIdle();
                repaint();
                serviceRepaints();
                int elapsed = (int) (System.currentTimeMillis() - now);
                // Only the rest of the frame budget is slept. frameTimer grows by frameCount
                // either way, so the intro lasts a fixed number of frames rather than a fixed wall
                // time: with frameCount 40, a 15 ms frame sleeps 25 ms and a 60 ms frame sleeps
                // none.
                if (elapsed < frameCount) {
                    try {
                        Thread.sleep(frameCount - elapsed);
                    } catch (Exception e) {}
                    frameTimer += frameCount;
                } else {
                    frameTimer += frameCount;
                }
            }
            enableLoading();
            // A failure in startGame is swallowed and run still returns, so this thread never
            // enters the main loop from this branch.
            try {
                startGame();
            } catch (Exception e) {}
            return;
        }
        // Main loop, about one frame every 50 ms
        while (!quitRequested) {
            try {
                updateKeyState();
                long now = System.currentTimeMillis();
                // While loadingActive is set, each pass only calls finishLoading and skips the
                // update, repaint and 50 ms wait.
                if (loadingActive) {
                    finishLoading();
                    continue;
                }
                updateScreen();
                repaint();
                serviceRepaints();
                waitMillis(50);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Sound is stopped before exitApp so nothing keeps playing after the application exits.
        stopSound(currentSound, true);
        game.exitApp();
    }

    // Yields until the given number of milliseconds has passed
    private static void waitMillis(int millis) {
        long startTime = getTimeIfEnabled();
        // Yields instead of sleeping, polling getTimeIfEnabled until millis have passed since the
        // start.
        do {
            Thread.yield();
        } while (getTimeIfEnabled() - startTime < millis);
    }

    
    
    // Runs a command the core interpreter does not handle; commandPending marks its first call.
    private static void executeCommand(short[] data) {
        // No command runs while a banner is open. bannerDone is therefore only polled after
        // hideBanner has cleared bannerOpen.
        if (bannerOpen)
            return;
        short d0;
        short d1;
        // Waiting ops use two phases. The first call starts the effect and clears commandPending.
        // Later calls poll a done flag and advance once it is set. Ops 14 to 17 instead retry on
        // every call until their call returns true.
        switch (data[0]) {
            case 9:
                d0=data[4];
                if (!commandPending) {
                    // data[4] picks the kind: 0 dialog, 1 banner, 2 menu.
                    switch (d0) {
                        case 0:
                            if (dialogDone) {
                                endDialog();
                                advanceScript();
                                return;
                            }
                            return;
                        case 1:
                            if (bannerDone) {
                                advanceScript();
                                return;
                            }
                            return;
                        case 2:
                            if (menuDone) {
                                hideMenu();
                                advanceScript();
                                return;
                            }
                            return;
                        
                    }
                    return;
                }
                switch (d0) {
                    
                    case 0:
                        showDialog(readString(data[1]), readString(data[2]), data[3], data[5]);
                        
                        break;
                    
                    case 1:
                        showBanner(readString(data[2]));
                        break;
                    case 2:
                        showMenu(readString(data[2]));
                        break;
                    
                }
                commandPending=false;
                return;
            case 10:
                // data[1] is a key bit index, and the op waits until that key is pressed.
                if (isPressed(1<<data[1])) {
                    advanceScript();
                    return;
                }
                return;
            case 11:
                if (commandPending) {
                    startTransition(data[1]);
                    commandPending=false;
                    return;
                }
                if (wipeDone) {
                    advanceScript();
                    return;
                }
                return;
            case 12:
                if (commandPending) {
                    setFocus(getObject(data[1]), ((data[2])==1));
                    
                    
                    commandPending=false;
                    return;
                }
                if (cameraStable) {
                    advanceScript();
                    return;
                }
                return;
            case 13:
                d1=data[1];
                if (!commandPending) {
                    switch (d1) {
                        
                        case 0:
                            if (flashDone) {
                                endFlash();
                                advanceScript();
                                return;
                            }
                            return;
                        case 1:
                            if (shakeDone) {
                                endShake();
                                advanceScript();
                                return;
                            }
                            return;
                    }
                    return;
                }
                switch (d1) {
                    case 0:
                        beginFlash(data[2]);
                        break;
                    case 1:
                        beginShake(data[2]);
                        break;
                }
                commandPending=false;
                return;
            case 14:
                if (startTask(data[1], data[2], data[3])) {
                    advanceScript();
                }
                return;
            case 15:
                if (finishTask(data[1])) {
                    advanceScript();
                    return;
                }
                return;
            case 16:
                if (giveItem(data[1], true)) {
                    updateTaskProgress();
                    advanceScript();
                    return;
                }
                return;
            case 17:
                
                if (removeItem(data[1])) {
                    advanceScript();
                    return;
                }
                return;
            case 18:
                if (commandPending) {
                    openShop(data[1], data[2], data[3]);
                    commandPending=false;
                    return;
                }
                if (shopClosed) {
                    advanceScript();
                    return;
                }
                return;
            case 19:
                return;
            case 20:
                // The script advances before switchTo runs, so the pointer has already moved on
                // when the switch happens.
                advanceScript();
                
                switchTo(data[1], data[2], data[3]);
                return;
            case 21:
                d0=data[1];
                
                // A data[2] of 0 restarts playback with sound d0. Any other value only stops the
                // current sound.
                if (data[2]==0) {
                    stopCurrentSound();
                    playSound(d0, -1);
                } else
                    stopCurrentSound();
                
                advanceScript();
                return;
            case 22:
                advanceScript();
                
                
                // Both at -1 is the condition op 25 checks before it moves the player.
                spawnX=-1;
                spawnY=-1;
                
                savedEntityX=new int[sceneObjectCount];
                savedEntityY=new int[sceneObjectCount];
                // Copies each entity's x and targetY into savedEntityX and savedEntityY at the same index.
                // sceneObjectCount must not exceed entities.length.
                for (int i=0; i<sceneObjectCount; i++) {
                    savedEntityX[i]=entities[i].x;
                    savedEntityY[i]=entities[i].targetY;
                    
                    
                }
                battleScene=data[1];
                battleMode=data[2];
                // A nonzero battleMode takes the enemy groups: data[3] ids, read from data[4] on.
                if (battleMode!=0) {
                    enemyGroupIds=new int[data[3]];
                    for (int i=0; i<enemyGroupIds.length; i++) {
                        enemyGroupIds[i]=data[4+i];
                    }
                } else {
                    Actor.player.engagedMonster.setFlag(16, true);
                    
                }
                Main.canvas.enterState(29, 7, null);
                
                return;
            case 23:
                levelRange=new int[2];
                levelRange[0]=data[1];
                
                levelRange[1]=data[2];
                
                
                advanceScript();
                return;
            case 24:
                {
                    Actor actor=getObject(data[1]);
                    // Flags 8 and 128 both follow data[2], and flag 16 is set when data[3] is 0.
                    actor.setFlag(8, data[2]!=0);
                    actor.setFlag(128, data[2]!=0);
                            actor.setFlag(16, data[3]==0);
                }
                advanceScript();
                return;
            case 25:
                if (Actor.player!=null&&spawnX==-1&&spawnY==-1) {
                    Actor.player.x=data[1];
                    Actor.player.targetY=data[2];
                    Actor.player.y=Actor.player.targetY;
                    
                }
                advanceScript();
                return;
            case 26:
                setCharacterActive(data[1], data[2]==0);
                advanceScript();
                return;
            case 27:
                d1=data[1];
                // Stats are rebuilt from the new value and then refilled, so the change takes
                // effect at full hp and energy.
                characterLevels[d1]=data[2];
                characters[d1].initStats(d1, characterLevels[d1]);
                characters[d1].fillHp();
                characters[d1].fillEnergy();
                advanceScript();
                return;
            case 28:
                if (commandPending) {
                    openSaveDialog();
                    commandPending=false;
                    return;
                }
                if (!saveDialogOpen) {
                    advanceScript();
                    return;
                }
                return;
            case 29:
                advanceScript();
                Main.canvas.enterState(14, 7, null);
                return;
        }
        
    }
    
    /**
     * Block layout: one byte with the block count, then per block a short id and a short entry
     * count, then per entry an opcode byte, an argument-count byte and that many shorts. Returns
     * the offset just past the data.
     */
    private static int readScriptBlocks(int offset) {
        // Offset 0 means there is no script data: no blocks are built and 1 is returned.
        if (offset==0)
            return offset+1;
        scriptCount=readByte(sceneData, offset++);
        scripts=new short[scriptCount][][];
        scriptOwners=new short[scriptCount];
        for (int script=0; script<scripts.length; script++) {
            scriptOwners[script]=readShort(sceneData, offset);
            offset+=2;
            short entryCount=readShort(sceneData, offset);
            offset+=2;
            scripts[script]=new short[entryCount][];
            for (int entry=0; entry<entryCount; entry++) {
                byte opcode=readByte(sceneData, offset++);
                // The stored byte is the argument count, so 0 gives an entry that holds only the
                // opcode.
                int count=readByte(sceneData, offset++)+1;
                scripts[script][entry]=new short[count];
                scripts[script][entry][0]=opcode;
                for (int k=1; k<count; k++) {
                    scripts[script][entry][k]=readShort(sceneData, offset);
                    offset+=2;
                }
                
            }
        }
        return offset;
    }
    
    public static void startScript(int scriptIndex) {
        scriptRunning=true;
        currentScript=scriptIndex;
        scriptPos=0;
        commandPending=true;
    }
    
    private static void resetScript() {
        scriptRunning=false;
        scriptPos=-1;
        currentScript=-1;
        commandPending=false;
    }
    
    public static void runScript() {
        if (!scriptRunning)
            return;
        executeOp(scripts[currentScript][scriptPos]);
    }
    
    /**
     * Opcodes -1 to 8 are handled here and anything else goes to executeCommand. Ops that advance
     * run the following op in the same call.
     */
    private static void executeOp(short[] data) {
        short index;
        short op;
        boolean holds;
        switch (data[0]) {
            case -1:
                advanceScript();
                return;
            case 0:
                index=data[1];
                op=data[2];
                // data[3] selects the right operand: 0 takes the literal in data[4], 1 reads
                // scriptVars at the index in data[5].
                switch (data[3]) {
                    case 0:
                        scriptVars[index]=calcValue(scriptVars[index], op, data[4]);
                        break;
                    case 1:
                        scriptVars[index]=calcValue(scriptVars[index], op, scriptVars[data[5]]);
                        break;
                }
                advanceScript();
                
                
                return;
            case 1:
                holds=false;
                index=data[1];
                op=data[2];
                switch (data[3]) {
                    case 0:
                        holds=compareValues(scriptVars[index], op, data[4]);
                        break;
                    case 1:
                        holds=compareValues(scriptVars[index], op, scriptVars[data[5]]);
                        break;
                }
                if (!holds) {
                    // Jump targets name the entry before the one to run, because advanceScript
                    // increments first: a stored 4 resumes at entry 5. The target is the last
                    // argument, so both compare forms find it.
                    scriptPos=data[data.length-1];
                    advanceScript();
                    return;
                }
                advanceScript();
                return;
            case 2:
                //jump
                scriptPos=data[1];
                advanceScript();
                return;
            case 3:
                advanceScript();
                return;
            case 4:
                advanceScript();
                return;
            case 5:
                scriptPos=data[1];
                advanceScript();
                return;
            case 6:
                scriptPos=data[1];
                advanceScript();
                return;
            case 7:
                //end
                resetScript();
                return;
            case 8:
                
                // The script index is used as the object id here. This op does not advance, so
                // each runScript call repeats it.
                Actor actor=getObject(currentScript);
                
                
                actor.jumpToTarget(data[1]);
                return;
            default:
                
                executeCommand(data);
                return;
        }
        
    }
    
    /**
     * Sets commandPending before moving on, so the next op sees its first call. Reaching index
     * length-1 ends the script, so the last entry of a block is never executed. Each op that
     * advances at once nests another call, so a run of such ops executes in one frame.
     */
    private static void advanceScript() {
        
        commandPending=true;
        scriptPos++;
        if (scriptPos<scripts[currentScript].length-1) {
            executeOp(scripts[currentScript][scriptPos]);
            return;
        }
        resetScript();
        
    }
    
    /**
     * Ops 0 to 5 are <, <=, >, >=, == and !=. Any other op gives false, so the conditional takes
     * its jump.
     */
    private static boolean compareValues(int a, int op, int b) {
        switch (op) {
            case 0:
                return a<b;
            case 1:
                return a<=b;
            case 2:
                return a>b;
            case 3:
                return a>=b;
            case 4:
                return a==b;
            case 5:
                return a!=b;
            
        }
        return false;
    }
    
    /**
     * Ops: 0 assign b, 1 and 6 add, 2 subtract, 3 multiply, 4 divide, 5 remainder, 7 abs(b), 8
     * and, 9 or, 10 xor, 11 not b, 12 and 13 shifts. Any other op returns a unchanged.
     */
    private static short calcValue(int a, int op, int b) {
        int result=a;
        switch (op) {
            case 0:
                result=b;
                break;
            case 1:
                result=a+b;
                break;
            case 2:
                result=a-b;
                break;
            case 3:
                result=a*b;
                break;
            case 4:
                result=a/b;
                break;
            case 5:
                result=a%b;
                break;
            case 6:
                result=a+b;
                break;
            case 7:
                result=Math.abs(b);
                break;
            case 8:
                result=a&b;
                break;
            case 9:
                result=a|b;
                break;
            case 10:
                result=a^b;
                break;
            case 11:
                result=~b;
                break;
            case 12:
                result=a<<b;
                break;
            case 13:
                result=a>>b;
                break;
        }
        // Only the upper bound throws: 30000 + 5000 = 35000 raises the exception, while a result
        // below Short.MIN_VALUE is narrowed by the cast. Ops 4 and 5 with b of 0 throw
        // ArithmeticException before this check.
        if(result>Short.MAX_VALUE){
            throw new NumberFormatException("数据溢出");
        }
        return (short)result;
    }
    
    public final void hideNotify() {
        // While decodeStage is 1, the first hide is ignored and only moves the stage to 2. Later
        // hides mark the canvas hidden and stop the sound.
        if (decodeStage==1) {
            decodeStage++;
            return;
        }
        hidden=true;
        stopSound(currentSound, false);
        
    }
    
    public final void showNotify() {
        
        hidden=false;
    }
    
    /**
     * displayFlags bits: 1 animated loading screen, 2 exit the previous state, 4 start the new
     * one, 8 stop sound now, 16 play sound once loading ends.
     */
    public final void enterState(int newState, int displayFlags, Object[] params) {
        endInputFrame();
        this.displayFlags=displayFlags;
        
        
        if ((displayFlags&8)!=0) {
            
            stopCurrentSound();
        }
        
        introFrame=0;
        
        this.nextState=newState;
        // previousState keeps the state being left. currentState only takes the new id in
        // finishLoading.
        previousState=currentState;
        
        animated=(displayFlags&1)!=0;
        startLoading();
    }
    
    private void startLoading() {
        loaded=false;
        loadingActive=true;
        fadeLevel=0;
        fadeStep=1;
        
        // Images 27 to 30 and 33 are loaded for the loading screen and released again by
        // releaseLoadingImages. Image 42 is not released there.
        if (animated) {
            getImage(42);
            getImage(27);
            getImage(28);
            getImage(29);
            getImage(30);
            getImage(33);
            wrapText(helpTexts[randomInt(0, 0, helpTexts.length)], textFont, 220, '^');
            new Thread() {
                public final void run() {
                    // The loop ends only when fadeLevel is exactly 255.
                    while (!(fadeLevel==255)) {
                        fadeLevel+=fadeStep;
                        if (loaded)
                            if (animated) {
                                // Once loading is done the step goes from 1 to 9, then is capped
                                // at 10.
                                fadeStep+=8;
                                if (fadeStep>10)
                                    fadeStep=10;
                            } else
                                fadeLevel=255;
                        // Holds the fade past 80 percent until loading finishes. Because of
                        // integer division this first applies at fadeLevel 207, where 20700/255 =
                        // 81.
                        while (fadeLevel*100/255>80&&!loaded)
                            Thread.yield();
                        // Without this clamp a step could overshoot 255, and the loop would never
                        // see exactly 255 and end.
                        if (fadeLevel>255) {
                            fadeLevel=255;
                        }
                        try {
                            repaint();
                            serviceRepaints();
                            Thread.sleep(30L);
                            System.gc();
                        } catch (InterruptedException ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }.start();
            Thread.yield();
            
        }
    }
    
    private void releaseLoadingImages() {
        releaseImage(27);
        releaseImage(28);
        releaseImage(29);
        releaseImage(30);
        releaseImage(33);
    }
    
    private void finishLoading() {
        if (!loaded) {
            if ((displayFlags&2)!=0) {
                onExitState(previousState);
            }
            if ((displayFlags&4)!=0) {
                onEnterState(nextState);
            }
            // Setting 253 lets the fade thread reach 255 on its next step.
            fadeLevel=253;
            loaded=true;
        }
        // An animated transition returns here on each call until the fade has reached 255.
        if (!(loaded&&fadeLevel>=255)&&animated) {
            return;
        }
        loadingActive=false;
        endInputFrame();
        currentState=nextState;
        resetTransition();
        releaseLoadingImages();
        if ((displayFlags&16)!=0) {
            
            playSound(currentSound, currentSoundLoops);
        }
    }
    
    private void drawLoadingScreen(Graphics g) {
        if (!animated) {
            return;
        }
        fillBackground(g, 0);
        g.drawImage(getImage(42), 0, 0, 20);
        // fadeLevel is scaled to 0..176, and each piece appears past its threshold. The last one
        // (>50) needs fadeLevel 74.
        if (fadeLevel*176/255>0) {
            g.drawImage(getImage(27), 114, 122, 20);
        }
        if (fadeLevel*176/255>3) {
            g.drawImage(getImage(28), 93, 69, 20);
            g.setColor(8936994);
            g.fillArc(155, 252, 8, 8, 0, 360);
        }
        if (fadeLevel*176/255>8) {
            g.drawImage(getImage(29), 127, 88, 20);
        }
        if (fadeLevel*176/255>12) {
            g.drawImage(getImage(30), 122, 133, 20);
            g.setColor(8936994);
            g.fillArc(170, 252, 8, 8, 0, 360);
        }
        if (fadeLevel*176/255>18) {
            drawFrame(g, 0, getImage(30), 70, 133, 2, 20, 48, 52);
        }
        if (fadeLevel*176/255>50) {
            drawFrame(g, 0, getImage(29), 61, 88, 2, 20, 52, 52);
            
            g.setColor(8936994);
            g.fillArc(185, 252, 8, 8, 0, 360);
        }
        g.drawImage(getImage(33), 89, 245, 20);
    }
    
    private static void showScroller(String text, boolean fill, boolean autoScroll, Image image) {
        creditLines=wrapText(text, textFont, 240, '^');
        // creditHeight holds the total text height, and the text starts just below the 320-pixel
        // screen.
        creditHeight=creditLines.length*lineHeight;
        creditScroll=320;
        creditTimer=0;
        creditFill=fill;
        backgroundImage=image;
        autoAdvance=autoScroll;
    }
    
    private static void scrollText() {
        creditScroll-=2;
        // Scrolling stops once the bottom of the text would pass above y=224, and the undo holds
        // it there. With autoAdvance, the scroller then closes on the 42nd stalled call.
        if (creditScroll+creditHeight<224) {
            creditScroll+=2;
            if (autoAdvance&&creditTimer++>40)
                hideScroller();
        }
    }
    
    private static void hideScroller() {
        creditLines=null;
        removeImage(backgroundImage);
        backgroundImage=null;
    }
    
    /**
     * creditLines is null after hideScroller, so this must only run while the scroller is shown.
     */
    private static void drawScroller(Graphics g) {
        if (creditFill) {
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
        }
        if (backgroundImage!=null) {
            g.drawImage(backgroundImage, 120, 160, 3);
        }
        for (int i=0; i<creditLines.length; i++) {
            drawOutlinedString(g, creditLines[i], 120, i*lineHeight+creditScroll);
        }
    }
    
    private static void showDialog(String title, String text, int portraitId, int portraitFrame) {
        confirmTicks=0;
        dialogConfirmed=false;
        dialogBox=getImage(8);
        dialogActive=true;
        dialogDone=false;
        dialogTitle=title;
        // dialogPortrait and dialogPortraitFrame hold the portrait id and frame. Id 0 means no portrait,
        // and id n spawns object n+43.
        dialogPortrait=portraitId;
        dialogPortraitFrame=portraitFrame;
        if (portraitId!=0) {
            portraitActor=spawnObject(portraitId+44-1, 0, false);
        }
        dialogLines=new String[2];
        dialogChars=new char[2][];
        lineStart=0;
        lineEnd=0;
        lastPage=false;
        splitDialogLines(text);
        nextDialogPage();
        endInputFrame();
    }
    
    private static void endDialog() {
        dialogActive=false;
        dialogDone=true;
        dialogTitle=null;
        dialogBox=null;
        dialogLines=null;
        dialogChars=null;
    }
    
    private void drawDialog(Graphics g) {
        if (!dialogActive) {
            return;
        }
        g.drawImage(dialogBox, 0, 241, 20);
        uiActor.animation.draw(g, uiActor.images, 120, 295, 8, false, false);
        if (dialogPortrait!=0) {
            portraitActor.animation.draw(g, portraitActor.images, portraitOffset+23, 310, dialogPortraitFrame, false, false);
        }
        g.setColor(16777215);
        g.drawString(dialogTitle, 12, 246, 0);
        // confirmTicks counts frames since the confirm. After 3 the text turns dim, and after 4 the
        // confirm is acted on.
        if (dialogConfirmed) {
            confirmTicks++;
            if (confirmTicks>3) {
                dialogTextColor=5591365;
            }
        } else {
            dialogTextColor=16777215;
        }
        // Without a portrait, rows hold 170/charWidth chars starting at x=35. With one, rows
        // hold charsPerLine chars starting at x=60. '&' cells are drawn in red using the char from
        // the second line.
        for (int i=0; i<revealedChars; i++) {
            char ch=dialogChars[0][i];
            if (dialogPortrait==0) {
                if (ch=='&') {
                    drawChar(g, dialogChars[1][i], 35+i%(170/charWidth)*charWidth, 273+i/(170/charWidth)*lineHeight+2, 16711680);
                } else {
                    drawChar(g, dialogChars[0][i], 35+i%(170/charWidth)*charWidth, 273+i/(170/charWidth)*lineHeight+2, dialogTextColor);
                }
            } else {
                if (ch=='&') {
                    drawChar(g, dialogChars[1][i], 60+i%charsPerLine*charWidth, 273+i/charsPerLine*lineHeight+2, 16711680);
                    continue;
                }
                drawChar(g, dialogChars[0][i], 60+i%charsPerLine*charWidth, 273+i/charsPerLine*lineHeight+2, dialogTextColor);
            }
        }
        
        // Once charTimer passes charDelay, the whole page is revealed at once. It appears on the
        // next paint, since drawing happens first.
        if (charTimer++>charDelay&&revealedChars<dialogChars[0].length) {
            revealedChars=dialogChars[0].length;
            charTimer=0;
        }
        if (dialogConfirmed&&confirmTicks>4) {
            // A first confirm completes the page. A second moves to the next page, or sets
            // dialogDone on the last one.
            if (revealedChars<dialogChars[0].length) {
                revealedChars=dialogChars[0].length;
            } else {
                if (lastPage) {
                    dialogDone=true;
                    return;
                }
                dialogConfirmed=false;
                confirmTicks=0;
                nextDialogPage();
            }
        }
    }
    
    private static void advanceDialog() {
        // Mask 144 is bits 4 and 7.
        if (isPressed(144)) {
            endInputFrame();
            dialogConfirmed=true;
        }
    }
    
    // Text between '∧' and '∨' is highlighted: the first line gets '&' markers, the second the characters.
    private static void splitDialogLines(String text) {
        StringBuffer buffer=new StringBuffer(text);
        StringBuffer firstLine=new StringBuffer();
        StringBuffer secondLine=new StringBuffer();
        int mode=1;
        // Each kept char adds one char to both lines, so they stay the same length and page
        // substrings line up. The markers themselves are dropped. Example: "a∧bc∨d" gives "a&&d"
        // and " bc ".
        for (int index=0; index<buffer.length(); index++) {
            char ch;
            if ((ch=buffer.charAt(index))=='∧') {
                mode=0;
                continue;
            }
            if (ch=='∨') {
                mode=1;
                continue;
            }
            if (mode!=0) {
                firstLine.append(ch);
                secondLine.append(' ');
                continue;
            }
            firstLine.append('&');
            secondLine.append(ch);
        }
        dialogLines[0]=firstLine.toString();
        dialogLines[1]=secondLine.toString();
    }
    
    private static void nextDialogPage() {
        revealedChars=0;
        // Only this array's length is used: a page holds charsPerLine*2 chars, which is two rows.
        dialogChars[0]=new char[charsPerLine*2];
        lineStart=lineEnd;
        lineEnd+=dialogChars[0].length;
        // Empty text gives an empty page that is already marked last.
        if (lineEnd>=dialogLines[0].length()) {
            lineEnd=dialogLines[0].length();
            lastPage=true;
        }
        dialogChars[0]=dialogLines[0].substring(lineStart, lineEnd).toCharArray();
        dialogChars[1]=dialogLines[1].substring(lineStart, lineEnd).toCharArray();
    }
    
    private static void drawChar(Graphics g, char ch, int x, int y, int color) {
        g.setColor(color);
        g.drawChar(ch, x, y, 20);
    }
    
    private static void showBanner(String title) {
        bannerImage=getImage(50);
        bannerWipe=0;
        bannerTitle=title;
        bannerLines=wrapText(title, textFont, 216, '^');
        bannerOpen=true;
        bannerDone=false;
        bannerTimer=0;
        // Centers the title assuming each char is charWidth wide. The shift applies after the
        // subtraction: 10 chars at width 12 give (240-120)>>1 = 60.
        bannerX=240-charWidth*title.length()>>1;
        // Title width measured in chars. Above 216/charWidth, the banner shows the first two
        // wrapped lines instead of the title.
        bannerLength=textFont.stringWidth(title)/charWidth;
        endInputFrame();
    }
    
    private static void hideBanner() {
        bannerOpen=false;
        bannerTitle=null;
        bannerLines=null;
        bannerDone=true;
        bannerTimer=0;
        bannerImage=null;
    }
    
    private static void drawBanner(Graphics g) {
        // bannerWipe drops by 16 on each paint, widening the clip evenly around x=120. After 8
        // paints it is -128, and the clip spans -8 to 248, the full width. Text is only drawn
        // after that.
        if (120+bannerWipe>0) {
            bannerWipe-=16;
        }
        g.setClip(120+bannerWipe, 139, -bannerWipe<<1, 42);
        g.drawImage(bannerImage, 0, 139, 20);
        g.setColor(16777215);
        if (120+bannerWipe<=0) {
            if (bannerLength>216/charWidth) {
                // Expects bannerLines to hold at least two lines here; any further lines are not
                // drawn.
                for (int i=0; i<2; i++) {
                    g.drawString(bannerLines[i], 12, 141+i*textFont.getHeight()+2, 0);
                }
            } else {
                g.drawString(bannerTitle, bannerX, 141+textFont.getHeight()/2, 0);
            }
        }
        g.setClip(0, 0, 240, 320);
    }
    
    private static void updateBanner() {
        if (isPressed(144)) {
            endInputFrame();
            hideBanner();
            return;
        }
        // Closes on its own on the 37th call after opening.
        if (bannerTimer++>35) {
            hideBanner();
        }
    }
    
    private static void showMenu(String text) {
        menuItems=wrapText(text, textFont, 214, '^');
        // Centers the block vertically with rows lineHeight+2 high. For example, 3 rows with
        // lineHeight of 16 give a height of 54 and a menuY of 133.
        menuY=320-menuItems.length*(lineHeight+2)>>1;
        menuHeight=menuItems.length*(lineHeight+2);
        menuItemCount=menuItems.length;
        menuRevealed=0;
        menuActive=true;
        menuDone=false;
        endInputFrame();
    }
    
    private static void hideMenu() {
        menuActive=false;
        menuDone=true;
        menuRevealed=0;
        menuItems=null;
        menuY=0;
    }
    
    private static void drawMenu(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        g.setColor(16777215);
        g.setClip(0, menuY, 240, menuRevealed);
        for (int i=0; i<menuItemCount; i++) {
            g.drawString(menuItems[i], 12, menuY+(lineHeight+2)*i, 0);
        }
        g.setClip(0, 0, 240, 320);
    }
    
    private static void updateMenu() {
        if (isPressed(144)) {
            // A first press reveals the whole menu, and a second press marks it done.
            if (menuRevealed<menuHeight) {
                menuRevealed=menuHeight;
            } else {
                menuDone=true;
            }
            endInputFrame();
            return;
        }
        // Otherwise the clip grows by one pixel per call, wiping the text in from the top.
        if (menuRevealed<menuHeight) {
            menuRevealed++;
        }
    }

   private static void clearMessage() {
      if (wipeStep >= 10) {
         wipeStep = 0;
      }

      messageIcon = null;
      messageTextY = 0;
      messageIconX = 0;
      messageIconY = 0;
      messageLines = null;
      hasMessage = false;
   }

   private static void drawMessage(Graphics graphics) {
      fillBackground(graphics, 0);
      if (messageIcon != null) {
         graphics.drawImage(messageIcon, messageIconX, messageIconY, 20);
      }

      if (showMessage) {
         graphics.setColor(16777215);

         // messageLines must be non-null whenever showMessage is true.
         for(int i = 0; i < messageLines.length; ++i) {
            graphics.drawString(messageLines[i], 10, messageTextY + (lineHeight + 2) * i, 20);
         }
      }

      ++messageTimer;
      // A message clears itself after being drawn more than 60 times.
      if (messageTimer > 60) {
         clearMessage();
      }

   }

   private static void handleMessageKey() {
      // For the first 20 draws of a message, the key does not dismiss it.
      if (messageTimer > 20 && isPressed(144)) {
         clearMessage();
      }

   }

   private static void showClouds() {
      cloudsShown = true;
   }

   private static void hideClouds() {
      cloudsShown = false;
      releaseImage(64);
   }

   private static void drawClouds(Graphics graphics) {
      // The first layer drifts left 2 pixels per draw and wraps to mapPixelWidth+146 at -146. The
      // second drifts right 1 pixel and wraps back to -146 at mapPixelWidth. Both are drawn offset by
      // cameraLeft and cameraTop.
      cloud1X = cloud1X > -146 ? cloud1X - 2 : mapPixelWidth + 146;
      cloud2X = cloud2X >= mapPixelWidth ? -146 : cloud2X + 1;
      graphics.drawImage(getImage(64), cloud1X - cameraLeft, cloud1Y - cameraTop, 20);
      drawFrame(graphics, 0, getImage(64), cloud2X - cameraLeft, cloud2Y - cameraTop, 0, 20, 86, 40);
   }

   private static void resetTransition() {
      wipeMode = -1;
      wipeStep = 0;
      wipeRunning = true;
      wipeDone = false;
   }

   /**
    * Odd modes run wipeStep up from 0 to 10, growing the cells until the screen is black, which
    * then stays filled. Even modes run it down from 10, shrinking the cells. wipeDone turns
    * true when the run ends.
    */
   private static void startTransition(int mode) {
      screenCovered = false;
      wipeMode = mode;
      wipeStep = 10;
      if (mode % 2 == 1) {
         wipeStep = 0;
      }

      wipeRunning = true;
      wipeDone = false;
   }

   /**
    * Moves wipeStep one step per call toward its end value, then clamps it there.
    */
   private static void updateTransition() {
      if (wipeRunning) {
         if (wipeMode % 2 == 1) {
            ++wipeStep;
            if (wipeStep >= 10) {
               wipeDone = true;
               wipeRunning = false;
               wipeStep = 10;
            }
         } else {
            --wipeStep;
            if (wipeStep < 0) {
               wipeDone = true;
               wipeRunning = false;
               wipeStep = 0;
            }
         }

      }
   }

   private static void drawCellWipe(Graphics graphics) {
      // wipeMode of -1, set by resetTransition, turns the wipe off entirely.
      if (wipeMode != -1) {
         graphics.setColor(0);
         // progress as a 16.16 fraction, capped at 1.0
         int scale = Math.min(wipeStep * 65536 / 10, 65536);

         if (!wipeDone) {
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
                  // top-left corner. At wipeStep 5 (scale 32768), cell (8,8) gets 32768 +
                  // 2*32768*64/64 = 98304, capped to 65536 and full size, while cell (0,0) is half
                  // size. The largest product, 2*65536*266, still fits in an int.
                  int cellScale = Math.min(scale + 2 * scale * (row * col) / 64, 65536);
                  graphics.fillRect(x + 0, y + 0, width * cellScale / 65536, height * cellScale / 65536);
               }
            }
         } else if (wipeMode % 2 == 1) {
            graphics.fillRect(0, 0, 240, 320);
         }

      }
   }

   private static void beginFlash(int duration) {
      flashing = true;
      flashDone = false;
      flashTick = 0;
      flashDuration = duration;
   }

   private static void endFlash() {
      flashing = false;
      flashDone = true;
      flashTick = -1;
      flashDuration = -1;
   }

   private static void drawFlash(Graphics graphics) {
      if (flashTick % 2 == 0) {
         graphics.setColor(0);
      } else {
         graphics.setColor(16777215);
      }

      graphics.fillRect(0, 0, 240, 320);
      // flashDone is set on the first draw where flashTick before the increment exceeds
      // flashDuration. For duration 4 that is the sixth draw (ticks 0 to 5). The colour alternates
      // black and white with tick parity.
      if (flashTick++ > flashDuration) {
         flashDone = true;
      }

   }

   private static void beginShake(int duration) {
      shaking = true;
      shakeDone = false;
      shakeStep = 0;
      shakeDuration = duration;
   }

   private static void endShake() {
      shaking = false;
      shakeDone = true;
      shakeStep = -1;
      shakeDuration = -1;
   }

   private static void drawShake(Graphics graphics) {
      // shakeStep must be 0 or more here. After endShake it is -1, and in Java -1 % 4 is -1,
      // which is not a valid index. Offsets cycle through the four table entries, one per draw.
      graphics.translate(dirOffsetX[shakeStep % 4], dirOffsetY[shakeStep % 4]);
      // Graphics.translate adds to the current origin, so each shift stacks on any translate
      // already applied to this Graphics.
      if (shakeStep++ > shakeDuration) {
         shakeDone = true;
         graphics.translate(0, 0);
      }
   }

   /**
    * A task starts only if it is neither started nor finished. The target is kept as a short. The
    * method returns true whether or not anything changed.
    */
   private static boolean startTask(int index, int kind, int target) {
      if (!tasks[index].started && !tasks[index].finished) {
         tasks[index].started = true;
         tasks[index].kind = (byte)kind;
         tasks[index].targetId = (short)target;
         activeTaskIndex = index;
         taskInProgress = true;
         // An active task takes its count from the bag right away, instead of waiting for the next
         // refresh.
         if (kind == ItemData.KIND_ITEM) {
            updateTaskProgress();
         }
      }

      return true;
   }

   private static boolean finishTask(int index) {
      // Only a started, unfinished task is finished. After that, neither startTask nor finishTask
      // alters the entry.
      if (tasks[index].started && !tasks[index].finished) {
         taskInProgress = false;
         activeTaskIndex = -1;
         tasks[index].finished = true;
      }

      return true;
   }

   private static void switchTo(int level, int x, int y) {
      // This runs before currentLevel changes, so it sees the level being left.
      collectLevelTargets();
      currentLevel = level;
      spawnX = x;
      spawnY = y;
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
         if ((previous = characters[activeChar].equipment.items[slot]) != null && previous.id != -1) {
            bag.add(previous);
         }

         characters[activeChar].equipment.set(item, slot);
         characters[activeChar].initStats(characters[activeChar].classId, characters[activeChar].level);
         bag.remove(item);
         return true;
      }
   }

   private static boolean useItem(Item item, int target) {
      if (item.isEquipment()) {
         // Equipment goes into slot equipSlot, and the target argument is ignored.
         return equipItem(item, equipSlot);
      } else {
         if (item.type == 6) {
            if (characters[0].level < item.requiredLevel) {
               showBanner(new StringBuffer("需要等级").append(item.requiredLevel).toString());
               return false;
            }

            // Every character that is both inParty and alive is affected. Only one unit is
            // removed, even if no character qualified.
            if (item.targetAll != 0) {
               for(int i = 0; i < characters.length; ++i) {
                  if (characters[i].inParty && characters[i].hp > 0) {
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
      shopClosed = false;
      shopStock = new ItemList();

      for(int i = 0; i < goods.length; ++i) {
         for(int j = 0; j < shopItemTypes[shopKind].length; ++j) {
            // A goods entry is stocked if its type appears in the shopItemTypes row for this shop,
            // usable is 0, and requiredLevel lies within [shopMinLevel, shopMaxLevel] inclusive. A type listed
            // twice in the row adds the entry twice.
            if (shopItemTypes[shopKind][j] == goods[i].type && goods[i].usable == 0 && goods[i].requiredLevel >= shopMinLevel && goods[i].requiredLevel <= shopMaxLevel) {
               shopStock.add(goods[i].copy());
            }
         }
      }

      shopMode = 0;
   }

   private static void markShopClosed() {
      shopClosed = true;
   }

   private static void openShop(int shopType, int minLevel, int maxLevel) {
      shopKind = shopType;
      shopMinLevel = minLevel;
      shopMaxLevel = maxLevel;
      Main.canvas.enterState(28, 4, null);
   }

   /**
    * Task counts are refreshed from the bag before the shop bounds are cleared to -1.
    */
   private void closeShop() {
      markShopClosed();
      updateTaskProgress();
      shopKind = -1;
      shopMinLevel = -1;
      shopMaxLevel = -1;
      this.enterState(10, 2, null);
   }

   private void drawShopMenu(Graphics graphics) {
      this.paintWorld(graphics);
      graphics.drawImage(getImage(59), 55, 125, 20);

      for(int i = 0; i < 2; ++i) {
         if (i == shopMode) {
            drawFrame(graphics, 0, getImage(25), 69, 137 + i * 22, 2, 20, 12, 15);
         }
      }

      graphics.setColor(3484169);
      graphics.setFont(smallFont);
      this.drawOutlinedString(graphics, shopKind == 0 ? "购买装备" : "购买药品", 125, 138);
      this.drawOutlinedString(graphics, "出售物品", 125, 160);
      graphics.drawImage(getImage(51), 0, 294, 20);
      graphics.drawImage(getImage(2), 180, 294, 20);
   }

   private void updateShopMenu() {
      if (isPressed(2316)) {
         if (shopMode == 0) {
            shopMode = 1;
         } else {
            shopMode = 0;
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
      switch (shopMode) {
         case 0:
            openBagList(shopStock, 4, 25);
            break;
         case 1:
            openBagList(bag, 4, 25);
      }

      this.enterState(32, 4, null);
   }

   private void backToShop() {
      this.enterState(28, 4, null);
   }

   private void drawTradeList(Graphics graphics) {
      this.paintWorld(graphics);
      uiActor.animation.draw(graphics, uiActor.images, 120, 160, 6 + shopMode, false, false);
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
            int textY = rowY + (22 - lineHeight + 3) / 4;
            if (cursor == offset + row) {
               graphics.setColor(10975288);
               graphics.fillRect(x + 15, rowY, 128, 20);
               drawFrame(graphics, 0, getImage(25), x + 14, rowY, 2, 20, 12, 15);
               graphics.setColor(3484169);

               // scroll the selected item's description through a clipped strip
               graphics.setClip(x + 10, 0, 140, 320);
               graphics.drawString(selectedDescription, marqueeX, y + 153, 20);
               graphics.setClip(0, 0, 240, 320);
               marqueeX -= 3;
               // The marquee wraps once the text's right end passes x+6, and restarts at
               // marqueeStartX. It moves 3 pixels left per draw.
               if (marqueeX + textFont.stringWidth(selectedDescription) < x + 6) {
                  marqueeX = marqueeStartX;
               }
            }

            this.drawOutlinedString(graphics, items[offset + row].name, x + 65, textY);
            short price = items[offset + row].price;
            // Selling pays a tenth of the price, rounded down by integer division, so a price of
            // 155 sells for 15. Buying shows the full price. beginTrade uses the same rule.
            int shownPrice = shopMode == 0 ? price : price * 10 / 100;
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

   private void updateTradeList() {
      if (isPressed(64)) {
         this.backToShop();
         GameCanvas.endInputFrame();
      } else if (!itemPager.isEmpty()) {
         if (itemPager.navigate()) {
            refreshSelectedDescription();
         } else if (isPressed(176)) {
            this.beginTrade(itemPager.current());
         }
      }

   }

   private void beginTrade(Item item) {
      tradeQuantity = 1;
      // Quantity starts at 1, and the unit price is fixed here for both buying and selling.
      tradeUnitPrice = shopMode == 0 ? item.price : item.price * 10 / 100;
      this.tradeItem = item;
      this.enterState(33, 4, null);
   }

   private void closeQuantity() {
      tradeQuantity = 0;
      this.tradeItem = null;
      this.enterState(32, 4, null);
   }

   private void drawQuantity(Graphics graphics) {
      drawTradeList(graphics);
      graphics.drawImage(getImage(59), 55, 125, 20);
      graphics.setColor(3484169);
      graphics.setFont(smallFont);
      graphics.drawString(shopMode == 0 ? "购买数量" : "贩卖数量", 103, 135, 20);
      drawFrame(graphics, 0, getImage(57), 77, 143, 0, 20, 7, 6);
      drawFrame(graphics, 1, getImage(57), 77, 169, 0, 20, 7, 6);
      drawDigitsRight(graphics, getImage(46), String.valueOf(tradeQuantity), 85, 154, 7, 0);
      drawDigitsRight(graphics, getImage(46), String.valueOf(tradeQuantity * tradeUnitPrice), 165, 154, 7, 0);
      graphics.drawImage(getImage(51), 0, 294, 20);
      graphics.drawImage(getImage(2), 180, 294, 20);
   }

   private void updateQuantity() {
      if (isPressed(2056)) {
         --tradeQuantity;
         if (tradeQuantity < 1) {
            tradeQuantity = 1;
         }
      } else if (isPressed(260)) {
         switch (shopMode) {
            case 0:
               if (bag.findById(tradeItem.id) == null) {
                  if (tradeQuantity < 99) {
                     ++tradeQuantity;
                  }
               } else if (tradeQuantity + bag.findById(tradeItem.id).count < 99) {
                  ++tradeQuantity;
               }
               break;
            case 1:
               // When selling, the amount is capped at the owned count. This expects the item to
               // be found in the bag.
               if (tradeQuantity < bag.findById(tradeItem.id).count) {
                  ++tradeQuantity;
               }
         }
      } else if (isPressed(176)) {
         int total = tradeQuantity * tradeUnitPrice;

         switch (shopMode) {
            case 0:
               // Buying is refused once the bag already holds 99 of the item.
               if (bag.findById(tradeItem.id) != null && bag.findById(itemPager.current().id).count >= 99) {
                  showBanner("已经持有最大数量");
               } else if (gold >= total) {
                  // Items are added one per unit, and gold is deducted only after the items are in
                  // the bag.
                  for(int i = 0; i < tradeQuantity; ++i) {
                     bag.add(tradeItem);
                  }

                  showBanner(new StringBuffer("获得 ").append(tradeItem.name).toString());
                  addGold(-total);
                  this.closeQuantity();
               } else {
                  showBanner("金钱不足");
               }
               break;
            case 1:
               // Selling removes one unit per step by id, then credits the whole total at once.
               for(int i = 0; i < tradeQuantity; ++i) {
                  removeItem(tradeItem.id);
               }

               addGold(total);
               this.closeQuantity();
         }
      } else if (isPressed(64)) {
         this.closeQuantity();
      }

   }

   public final void openBagList(ItemList list, int pageSize, int rowHeight) {
      itemPager = list;
      // For an empty list, the pager is swapped in but not reset, and selectedDescription keeps its old text.
      if (!itemPager.isEmpty()) {
         itemPager.reset(0, pageSize, rowHeight);
         itemPager.cursor = 0;
         refreshSelectedDescription();
      }

   }

   private static void refreshSelectedDescription() {
      // Requires a non-empty pager with a valid cursor.
      selectedDescription = itemPager.items[itemPager.cursor].description;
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
         goods = new Item[count];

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
            item.active = false;
            goods[i] = item;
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
         tasks = new ItemData[count];

         for(int i = 0; i < count; ++i) {
            ItemData task = new ItemData();
            // Only the second string of each record is kept. The other fields are read just to
            // move past them.
            stream.readUTF();
            task.text = stream.readUTF();
            stream.readUTF();
            stream.readByte();
            tasks[i] = task;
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

      int length = tasks.length;

      for(int i = 0; i < length; ++i) {
         ItemData task;
         // Active tasks mirror the owned count of item targetId. The count is overwritten, not added
         // to.
         if ((task = tasks[i]).kind == ItemData.KIND_ITEM && bag.findById(task.targetId) != null) {
            task.count = bag.findById(task.targetId).count;
         }
      }

   }

   public static void onTaskEvent(int targetId) {
      int length = tasks.length;

      for(int i = 0; i < length; ++i) {
         ItemData task;
         // Event-driven tasks add one per matching event. Only KIND_EVENT tasks that are
         // started and unfinished count.
         if ((task = tasks[i]).kind == ItemData.KIND_EVENT && task.started && !task.finished && task.targetId == targetId) {
            ++task.count;
         }
      }

   }

    private static void loadSkills() {
        DataInputStream inputStream = openStream("/Skill.bin");
        try {
            // The file starts with a count of header bytes to skip, then an unsigned short record
            // count.
            int skipCount = inputStream.readUnsignedByte();
            int index = 0;
            while (index < skipCount) {
                inputStream.readByte();
                ++index;
            }
            int count = inputStream.readUnsignedShort();
            skills = new CharacterInfo[count];
            index = 0;
            while (index < count) {
                CharacterInfo item = new CharacterInfo();
                // The index is stored as a byte, so indices above 127 wrap negative.
                item.id = (byte)index;
                item.name = inputStream.readUTF();
                item.description = inputStream.readUTF();
                item.level = inputStream.readByte();
                item.effectSprite = inputStream.readByte();
                item.effectState = inputStream.readByte();
                item.attack = inputStream.readShort();
                item.menuHeal = inputStream.readShort();
                // Unread bytes are consumed to keep each record aligned with the file layout.
                inputStream.readByte();
                item.statusTurns = inputStream.readByte();
                item.element = inputStream.readByte();
                item.hp = inputStream.readShort();
                item.mp = inputStream.readShort();
                item.menuEnergyCost = inputStream.readShort();
                item.targetAll = inputStream.readByte();
                inputStream.readByte();
                item.slotB = inputStream.readByte();
                item.revives = inputStream.readByte();
                item.slotD = inputStream.readByte();
                inputStream.readByte();
                skills[index] = item;
                ++index;
            }
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
        finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                }
                catch (IOException iOException) {}
            }
        }
    }

    private static void loadNpcSkills() {
        DataInputStream inputStream = openStream("/NpcSkill.bin");
        try {
            int skipCount = inputStream.readUnsignedByte();
            int index = 0;
            while (index < skipCount) {
                inputStream.readByte();
                ++index;
            }
            int count = inputStream.readUnsignedShort();
            skillSlots = new SkillSlot[count];
            index = 0;
            while (index < count) {
                SkillSlot item = new SkillSlot();
                item.label = inputStream.readUTF();
                item.spriteIndex = inputStream.readShort();
                item.minLevel = inputStream.readByte();
                item.maxLevel = inputStream.readByte();
                int idIndex = 0;
                // The length of ids fixes how many bytes each record reads, so it must match the
                // file.
                while (idIndex < item.ids.length) {
                    item.ids[idIndex] = inputStream.readByte();
                    ++idIndex;
                }
                item.id = (byte)index;
                skillSlots[index] = item;
                ++index;
            }
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
        finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                }
                catch (IOException iOException) {}
            }
        }
    }

    private static void buildItemCatalog() {
        int index = 0;
        while (index < goods.length) {
            if (goods[index].usable == 0) {
                // Only goods with usable 0 are added.
                itemCatalog.add(goods[index]);
            }
            ++index;
        }
    }

    private static void resetView() {
        // focusX and focusY are left as they are, so with no target the camera keeps aiming
        // at the last centre.
        GameCanvas.cameraLeft = 0;
        GameCanvas.cameraTop = 0;
        GameCanvas.focusTarget = null;
    }

    public static void setFocus(Actor actor, boolean snap) {
        GameCanvas.focusTarget = actor;
        // A snap also marks the map dirty, so the buffer is fully redrawn.
        GameCanvas.mapDirty = snap;
        GameCanvas.cameraStable = snap;
        GameCanvas.updateCamera(snap);
    }

    private static void updateCamera(boolean snap) {
        if (GameCanvas.focusTarget != null) {
            GameCanvas.focusX = GameCanvas.focusTarget.x;
            GameCanvas.focusY = GameCanvas.focusTarget.targetY;
        }
        // The focus point is the screen centre, so the top-left corner sits half the screen size
        // before it.
        int left = GameCanvas.focusX - 120;
        // cameraLimits holds minimum left, minimum top, maximum left and maximum top in that
        // order, and it replaces the map bounds while hasCameraLimits is set.
        short minLeft = hasCameraLimits ? cameraLimits[0] : 0;
        int maxLeft = hasCameraLimits ? cameraLimits[2] : mapPixelWidth - 240;
        // A left edge at or past the maximum becomes one below it, so the maximum is exclusive.
        // Without camera limits the screen stays inside the map width.
        left = left < minLeft ? minLeft : (left >= maxLeft ? maxLeft - 1 : left);
        int top = focusY - 160;
        short minTop = hasCameraLimits ? cameraLimits[1] : 0;
        int maxTop = hasCameraLimits ? cameraLimits[3] : mapPixelHeight - 320;
        top = top < minTop ? minTop : (top >= maxTop ? maxTop - 1 : top);
        // The shake alternates +4 and -4 on the vertical position while the counter runs down. A
        // snap overwrites the position just below, so the shake shows only on smooth moves.
        if (shakeTicks > 0) {
            GameCanvas.cameraTop += shakeTicks % 2 == 1 ? 4 : -4;
            --shakeTicks;
        }
        if (snap) {
            GameCanvas.cameraLeft = left;
            GameCanvas.cameraTop = top;
            GameCanvas.focusX = left + 120;
            GameCanvas.focusY = top + 160;
        } else {
            int stepX = left - GameCanvas.cameraLeft;
            int stepY = top - GameCanvas.cameraTop;
            int absX = Math.abs(stepX);
            int absY = Math.abs(stepY);
            // when one axis dominates, limit the step along it to 30 pixels, keeping the direction
            if (absX > absY) {
                if (absX > 30) {
                    // The slope is kept in 8.8 fixed point so the capped step keeps its direction.
                    // For stepX 90 and stepY 45 the slope is 128, stepX becomes 30 and stepY
                    // becomes 30 * 128 >> 8 = 15. stepX cannot be zero here because its magnitude
                    // exceeds 30.
                    int slope = stepY * 256 / stepX;
                    stepX = stepX > 0 ? 30 : -30;
                    stepY = stepX * slope >> 8;
                }
            } else if (absX < absY && absY > 30) {
                int slope = stepX * 256 / stepY;
                stepY = stepY > 0 ? 30 : -30;
                stepX = stepY * slope >> 8;
            }
            // Only half of the capped step is applied per call, so the camera eases toward the
            // target and moves at most 15 pixels per call along an axis that dominates.
            GameCanvas.cameraLeft += stepX / 2;
            GameCanvas.cameraTop += stepY / 2;
        }
        // Only the horizontal position is compared, in 4-pixel bands, so the camera counts as
        // stable once it is in the same band as the clamped target.
        GameCanvas.cameraStable = left >> 2 == GameCanvas.cameraLeft >> 2;
    }

    private static void clearTileData() {
        GameCanvas.tilesPerSheetRow = null;
        GameCanvas.layerRows = null;
        GameCanvas.layerCols = null;
        GameCanvas.layerTileWidths = null;
        GameCanvas.layerTileHeights = null;
        GameCanvas.mapData = null;
    }

    private static void loadMap(int mapId, int entryIndex) {
        DataInputStream inputStream = null;
        try {
            inputStream = openEntryStream("/p" + mapId + ".bin", entryIndex);
            // Each layer header holds a state byte, a column count, a row count, then a tile width
            // and a tile height.
            mapLayerCount = inputStream.readUnsignedByte();
            layerModes = new byte[mapLayerCount];
            layerRows = new short[mapLayerCount];
            layerCols = new short[mapLayerCount];
            layerTileWidths = new byte[mapLayerCount];
            layerTileHeights = new byte[mapLayerCount];
            mapData = new short[mapLayerCount][][];
            int layer = 0;
            while (layer < mapLayerCount) {
                layerModes[layer] = inputStream.readByte();
                layerCols[layer] = inputStream.readShort();
                layerRows[layer] = inputStream.readShort();
                layerTileWidths[layer] = inputStream.readByte();
                layerTileHeights[layer] = inputStream.readByte();
                mapData[layer] = new short[layerRows[layer]][layerCols[layer]];
                // the last layer is stored as bytes, the others as shorts
                if (layer + 1 == mapLayerCount) {
                    int row = 0;
                    while (row < layerRows[layer]) {
                        int col = 0;
                        while (col < layerCols[layer]) {
                            // Last-layer values are sign-extended bytes, so they range from -128
                            // to 127.
                            GameCanvas.mapData[layer][row][col] = inputStream.readByte();
                            ++col;
                        }
                        ++row;
                    }
                } else {
                    int row = 0;
                    while (row < layerRows[layer]) {
                        int col = 0;
                        while (col < layerCols[layer]) {
                            GameCanvas.mapData[layer][row][col] = inputStream.readShort();
                            ++col;
                        }
                        ++row;
                    }
                }
                ++layer;
            }
        }
        catch (Exception exception) {
            // After a failure the arrays stay partly filled.
            GameCanvas.logMessage("plfd");
        }
        finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                }
                catch (IOException iOException) {}
            }
        }
    }

    private static void loadTileImages(boolean fromArchive) {
        if (tileSheets == null) {
            // Loads only while tileSheets is null; releaseMapData clears it to force a reload.
            GameCanvas.tileSheets = new Image[ImageNames.levelTileSheets[currentLevel].length];
            GameCanvas.tilesPerSheetRow = new byte[GameCanvas.tileSheets.length];
            int index = 0;
            while (index < GameCanvas.tileSheets.length) {
                try {
                    int imageId = ImageNames.levelTileSheets[currentLevel][index];
                    // Consecutive equal image ids share one Image.
                    if (index > 0 && ImageNames.levelTileSheets[currentLevel][index - 1] == imageId) {
                        GameCanvas.tileSheets[index] = GameCanvas.tileSheets[index - 1];
                    } else if (fromArchive) {
                        DataInputStream inputStream = null;
                        try {
                            inputStream = GameCanvas.openEntryStream("/bi.bin", imageId);
                            // Each archive entry starts with an unsigned short byte length.
                            byte[] bytes = new byte[inputStream.readUnsignedShort()];
                            inputStream.readFully(bytes);
                            GameCanvas.tileSheets[index] = Image.createImage(bytes, 0, bytes.length);
                        }
                        catch (Exception exception) {}
                        finally {
                            if (inputStream != null) {
                                try {
                                    inputStream.close();
                                }
                                catch (IOException iOException) {}
                            }
                        }
                    } else {
                        GameCanvas.tileSheets[index] = Image.createImage("/" + ImageNames.tileSheetNames[imageId]);
                    }
                }
                catch (IOException iOException) {
                    GameCanvas.logMessage("!!! /" + ImageNames.tileSheetNames[ImageNames.levelTileSheets[currentLevel][index]]);
                }
                // number of tiles in one row of the tile sheet
                GameCanvas.tilesPerSheetRow[index] = (byte)(GameCanvas.tileSheets[index].getWidth() / layerTileWidths[index]);
                ++index;
            }
        }
    }

    private static void initMapMetrics() {
        // Requires loadMap to have run. Layer 0 gives the map grid and layer 3 the object grid, so
        // at least four layers are assumed.
        diamondMap = layerModes[mapLayerCount - 1] == 1;
        mapRowCount = layerRows[0];
        mapColCount = layerCols[0];
        tileWidth = layerTileWidths[0];
        tileHeight = layerTileHeights[0];
        mapPixelWidth = mapColCount * tileWidth;
        mapPixelHeight = mapRowCount * tileHeight;
        cloud1X = mapPixelWidth + 146;
        cloud1Y = 100;
        cloud2X = -146;
        cloud2Y = 200;
        objectRowCount = layerRows[3];
        objectColCount = layerCols[3];
        objectCellWidth = layerTileWidths[3];
        objectCellHeight = layerTileHeights[3];
        iconGap = objectRowCount * objectCellWidth;
        // the offscreen buffer covers the screen plus one extra tile in each direction
        GameCanvas.offscreenWidth = (240 + 240 % tileWidth) / tileWidth * tileWidth + tileWidth;
        GameCanvas.offscreenHeight = (320 + 320 % tileHeight) / tileHeight * tileHeight + tileHeight;
        // bufferRows is the number of tile rows and bufferCols the number of tile columns in the buffer;
        // cached drawing wraps tile positions modulo these.
        GameCanvas.bufferRows = offscreenHeight / tileHeight;
        GameCanvas.bufferCols = offscreenWidth / tileWidth;
        // The offscreen buffer exists only while useTileBuffer is set; otherwise drawMapLayers draws
        // tiles straight to the screen each frame.
        if (useTileBuffer) {
            GameCanvas.offscreenImage = Image.createImage(offscreenWidth, offscreenHeight);
            GameCanvas.offscreenGraphics = offscreenImage.getGraphics();
        }
        GameCanvas.loadTileImages(false);
        // tileWidthShift and tileHeightShift are shift amounts for the tile width and height. The shifts must
        // match tileWidth and tileHeight read from the map: 16 wide, and 8 or 16 high.
        if (diamondMap) {
            tileWidthShift = 4;
            tileHeightShift = 3;
        } else {
            tileWidthShift = 4;
            tileHeightShift = 4;
        }
        mapDirty = true;
    }

    private static void releaseMapData() {
        mapData = null;
        tileSheets = null;
        layerRows = null;
        layerCols = null;
        layerTileWidths = null;
        layerTileHeights = null;
        offscreenImage = null;
        offscreenGraphics = null;
        // With tileSheets null, drawMapLayers and drawOverlayLayer return early until the tiles
        // are reloaded.
        System.gc();
    }

    private void drawMapLayers(Graphics graphics) {
        if (tileSheets == null) {
            return;
        }
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        int viewX = cameraLeft;
        int viewY = cameraTop;
        int left = viewX >> tileWidthShift;
        int right = viewX + 240 >> tileWidthShift;
        int top = viewY / tileHeight;
        int bottom = viewY + 320 >> tileHeightShift;
        top = top < 0 ? 0 : top;
        bottom = bottom >= mapRowCount ? mapRowCount - 1 : bottom;
        left = left < 0 ? 0 : left;
        right = right >= mapColCount ? mapColCount - 1 : right;
        if (useTileBuffer) {
            if (mapDirty) {
                GameCanvas.cachedLeft = left;
                GameCanvas.cachedRight = right;
                GameCanvas.cachedTop = top;
                GameCanvas.cachedBottom = bottom;
                GameCanvas.drawTileLayers(offscreenGraphics, GameCanvas.cachedLeft, GameCanvas.cachedTop, GameCanvas.cachedRight, GameCanvas.cachedBottom, true, 0, 0);
                mapDirty = false;
            } else {
                // redraw only the columns and rows that scrolled into view
                if (left != GameCanvas.cachedLeft || right != GameCanvas.cachedRight) {
                    if (right > GameCanvas.cachedRight) {
                        GameCanvas.drawTileLayers(offscreenGraphics, GameCanvas.cachedRight + 1, top, right, bottom, true, 0, 0);
                    } else {
                        GameCanvas.drawTileLayers(offscreenGraphics, left, top, GameCanvas.cachedLeft - 1, bottom, true, 0, 0);
                    }
                    GameCanvas.cachedLeft = left;
                    GameCanvas.cachedRight = right;
                }
                // This pass runs after cachedLeft and cachedRight are updated and spans the new
                // column range, so a diagonal scroll also fills the corner.
                if (top != GameCanvas.cachedTop || bottom != GameCanvas.cachedBottom) {
                    if (bottom > GameCanvas.cachedBottom) {
                        GameCanvas.drawTileLayers(offscreenGraphics, left, GameCanvas.cachedBottom + 1, right, bottom, true, 0, 0);
                    } else {
                        GameCanvas.drawTileLayers(offscreenGraphics, left, top, right, GameCanvas.cachedTop - 1, true, 0, 0);
                    }
                    GameCanvas.cachedTop = top;
                    GameCanvas.cachedBottom = bottom;
                }
            }
            // the offscreen buffer wraps around, so the view may need up to four pieces
            int srcX = viewX % offscreenWidth;
            int srcY = viewY % offscreenHeight;
            int endX = (viewX + 240) % offscreenWidth;
            int endY = (viewY + 320) % offscreenHeight;
            if (endX > srcX) {
                if (endY > srcY) {
                    graphics.drawRegion(offscreenImage, srcX, srcY, 240, 320, 0, 0, 0, 0);
                } else {
                    graphics.drawRegion(offscreenImage, srcX, srcY, 240, 320 - endY, 0, 0, 0, 0);
                    graphics.drawRegion(offscreenImage, srcX, 0, 240, endY, 0, 0, 320 - endY, 0);
                }
            } else if (endY > srcY) {
                graphics.drawRegion(offscreenImage, srcX, srcY, 240 - endX, 320, 0, 0, 0, 0);
                graphics.drawRegion(offscreenImage, 0, srcY, endX, 320, 0, 240 - endX, 0, 0);
            } else {
                graphics.drawRegion(offscreenImage, srcX, srcY, 240 - endX, 320 - endY, 0, 0, 0, 0);
                graphics.drawRegion(offscreenImage, srcX, 0, 240 - endX, endY, 0, 0, 320 - endY, 0);
                graphics.drawRegion(offscreenImage, 0, srcY, endX, 320 - endY, 0, 240 - endX, 0, 0);
                graphics.drawRegion(offscreenImage, 0, 0, endX, endY, 0, 240 - endX, 320 - endY, 0);
            }
        } else {
            GameCanvas.drawTileLayers(graphics, left, top, right, bottom, false, viewX, viewY);
        }
        graphics.setClip(0, 0, clipWidth, clipHeight);
    }

    /**
     * Draws layers 0 and 1 over the inclusive tile bounds, either into the wrapping buffer or
     * directly, offset by the view.
     */
    private static void drawTileLayers(Graphics graphics, int left, int top, int right, int bottom, boolean cached, int offsetX, int offsetY) {
        graphics.setColor(0);
        if (cached) {
            int row = top;
            while (row <= bottom) {
                int col = left;
                while (col <= right) {
                    // The low 12 bits hold the tile number plus one, so 0 is an empty cell. The
                    // top four bits are the transform passed to drawRegion.
                    short cell = GameCanvas.mapData[0][row][col];
                    int tile = (cell & 0xFFF) - 1;
                    int transform = (cell & 0xF000) >> 12;
                    int destX = col % bufferCols << tileWidthShift;
                    int destY = row % bufferRows << tileHeightShift;
                    // tilesPerSheetRow gives the tiles per sheet row. With 16 per row and 16-pixel
                    // tiles, tile 37 comes from sheet column 5, row 2, at pixel 80, 32.
                    int srcX = tile % tilesPerSheetRow[0] << tileWidthShift;
                    int srcY = tile / tilesPerSheetRow[0] << tileHeightShift;
                    if (tile >= 0) {
                        graphics.drawRegion(tileSheets[0], srcX, srcY, tileWidth, tileHeight, transform, destX, destY, 0);
                    }
                    cell = GameCanvas.mapData[1][row][col];
                    tile = (cell & 0xFFF) - 1;
                    transform = (cell & 0xF000) >> 12;
                    destX = col % bufferCols << tileWidthShift;
                    destY = row % bufferRows << tileHeightShift;
                    srcX = tile % tilesPerSheetRow[1] << tileWidthShift;
                    srcY = tile / tilesPerSheetRow[1] << tileHeightShift;
                    if (tile >= 0) {
                        graphics.drawRegion(tileSheets[1], srcX, srcY, tileWidth, tileHeight, transform, destX, destY, 0);
                    }
                    ++col;
                }
                ++row;
            }
        } else {
            int row = top;
            while (row <= bottom) {
                int col = left;
                while (col <= right) {
                    short cell = GameCanvas.mapData[0][row][col];
                    int tile = (cell & 0xFFF) - 1;
                    int transform = (cell & 0xF000) >> 12;
                    // Layer 0 multiplies and layer 1 shifts; both give the same position only
                    // while tileWidth equals 1 << tileWidthShift and tileHeight equals 1 << tileHeightShift.
                    int destX = col * tileWidth - offsetX;
                    int destY = row * tileHeight - offsetY;
                    int srcX = tile % tilesPerSheetRow[0] << tileWidthShift;
                    int srcY = tile / tilesPerSheetRow[0] << tileHeightShift;
                    if (tile >= 0) {
                        graphics.drawRegion(tileSheets[0], srcX, srcY, tileWidth, tileHeight, transform, destX, destY, 0);
                    }
                    cell = GameCanvas.mapData[1][row][col];
                    tile = (cell & 0xFFF) - 1;
                    transform = (cell & 0xF000) >> 12;
                    destX = (col << tileWidthShift) - offsetX;
                    destY = (row << tileHeightShift) - offsetY;
                    srcX = tile % tilesPerSheetRow[1] << tileWidthShift;
                    srcY = tile / tilesPerSheetRow[1] << tileHeightShift;
                    if (tile >= 0) {
                        graphics.drawRegion(tileSheets[1], srcX, srcY, tileWidth, tileHeight, transform, destX, destY, 0);
                    }
                    ++col;
                }
                ++row;
            }
        }
    }

    /**
     * Layer 2 is drawn directly relative to the view on every call and is never cached.
     */
    private static void drawOverlayLayer(Graphics graphics) {
        if (tileSheets == null) {
            return;
        }
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        int viewX = GameCanvas.cameraLeft;
        int viewY = GameCanvas.cameraTop;
        int left = viewX >> tileWidthShift;
        int right = viewX + 240 >> tileWidthShift;
        int top = viewY / tileHeight;
        int bottom = viewY + 320 >> tileHeightShift;
        top = top < 0 ? 0 : top;
        bottom = bottom >= mapRowCount ? mapRowCount - 1 : bottom;
        left = left < 0 ? 0 : left;
        right = right >= mapColCount ? mapColCount - 1 : right;
        int row = top;
        while (row <= bottom) {
            int col = left;
            while (col <= right) {
                short cell = GameCanvas.mapData[2][row][col];
                int tile = (cell & 0xFFF) - 1;
                int transform = (cell & 0xF000) >> 12;
                int destX = (col << tileWidthShift) - viewX;
                int destY = (row << tileHeightShift) - viewY;
                int srcX = tile % tilesPerSheetRow[2] << tileWidthShift;
                int srcY = tile / tilesPerSheetRow[2] << tileHeightShift;
                if (tile >= 0) {
                    GameCanvas.drawTransformedRegion(graphics, tileSheets[2], srcX, srcY, tileWidth, tileHeight, transform, destX, destY, 0);
                }
                ++col;
            }
            ++row;
        }
        graphics.setClip(0, 0, clipWidth, clipHeight);
    }

    // finds the cell of the staggered diamond grid that contains the point, packed as column << 16 | row
    private static int pickCell(int x, int y) {
        int centerX = x / objectCellWidth * objectCellWidth + objectCellWidth / 2;
        int centerY = y / objectCellHeight * objectCellHeight + objectCellHeight / 2;
        int offsetX = (x - centerX) * objectCellHeight / 2;
        int offsetY = (y - centerY) * objectCellWidth / 2;
        int column;
        int row;
        // This is the diamond test |dx| / (w / 2) + |dy| / (h / 2) <= 1, multiplied through by w *
        // h / 4 to stay in integers.
        if (Math.abs(offsetX) + Math.abs(offsetY) <= objectCellWidth * objectCellHeight / 4) {
            column = x / objectCellWidth;
            row = y / objectCellHeight * 2;
        } else {
            // Points outside the centred diamond belong to the odd row, which is shifted by half a
            // cell. With 32 by 16 cells, point 31, 15 maps to column 0, row 1.
            int shiftedX = x - objectCellWidth / 2;
            int shiftedY = y - objectCellHeight / 2;
            column = shiftedX / objectCellWidth;
            row = shiftedY / objectCellHeight * 2 + 1;
        }
        // The row must be non-negative and fit in 16 bits for getTileAt to unpack it.
        return column << 16 | row;
    }

    private static int cellToScreen(int x, int y) {
        int shiftedX = x + mapPixelWidth;
        int shiftedY = y + (mapPixelHeight + (objectCellHeight >> 1));
        int halfWidth = objectCellWidth >> 1;
        int halfX = shiftedX >> 1;
        // The point is offset by the map width and by the map height plus half a cell, then split
        // into two diagonal axes in units of half objectCellWidth. The parts are added rather than
        // OR'd, and objectCellWidth must be at least 2.
        return ((shiftedY + halfX) / halfWidth << 16) + (shiftedY - halfX) / halfWidth;
    }

    private static int packCell(int x, int y) {
        return x / tileWidth << 16 | y / tileHeight;
    }

    public static int getTileAt(int x, int y, int layer, boolean diamond, boolean byCell) {
        if (byCell) {
            if (x >= 0 && y >= 0 && x < mapColCount && y < mapRowCount) {
                // Returns the stored value minus one with any transform bits included. An empty
                // cell and an out-of-range cell both return -1.
                return GameCanvas.mapData[layer][y][x] - 1;
            }
            return -1;
        }
        // Layer 3 is the object grid, bounded by objectColCount columns and objectRowCount rows; in
        // diamond mode the cell comes from pickCell.
        if (layer == 3) {
            int packed = packCell(x, y);
            if (diamond) {
                packed = GameCanvas.pickCell(x, y);
            }
            // The arithmetic shift keeps the column's sign, so a negative column fails the bounds
            // check.
            int column = (packed & -65536) >> 16;
            int row = packed & 65535;
            if (column >= 0 && row >= 0 && column < objectColCount && row < objectRowCount) {
                return GameCanvas.mapData[layer][row][column] - 1;
            }
            return -1;
        }
        int packed = packCell(x, y);
        int column = (packed & -65536) >> 16;
        int row = packed & 65535;
        if (column >= 0 && row >= 0 && column < mapColCount && row < mapRowCount) {
            return GameCanvas.mapData[layer][row][column] - 1;
        }
        return -1;
    }

    public static void drawDigits(Graphics graphics, Image image, String text, int x, int y, int digitWidth, int spacing) {
        String character = null;
        int code = 0;
        int charX = 0;
        int charY = 0;
        int glyph = 0;
        int savedClipX = graphics.getClipX();
        int savedClipY = graphics.getClipY();
        int savedClipWidth = graphics.getClipWidth();
        int savedClipHeight = graphics.getClipHeight();
        int index = 0;
        while (index < text.length()) {
            character = text.substring(index, index + 1);
            // For a one-character string, hashCode equals the character code.
            code = character.hashCode();
            charX = index * (digitWidth + spacing) + x;
            charY = y;
            // '/', '+', '-' and '%' follow the digits in the strip image
            if (code == 47) {
                code = 58;
            } else if (code == 43) {
                code = 59;
            } else if (code == 45) {
                code = 60;
            } else if (code == 37) {
                code = 61;
            }
            // Digits map to glyphs 0 to 9 and the four symbols to 10 to 13; any other character
            // gives an index outside that range.
            glyph = code - 48;
            graphics.setClip(charX, charY, digitWidth, image.getHeight());
            // The clip limits drawing to one glyph cell, and the strip is shifted left by whole
            // glyphs; anchor 20 is TOP | LEFT.
            graphics.drawImage(image, charX - glyph * digitWidth, charY, 20);
            ++index;
        }
        // Restores the caller's clip after the per-glyph clipping.
        graphics.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
    }

    public final void drawDigitsRight(Graphics graphics, Image image, String text, int x, int y, int digitWidth, int spacing) {
        // The text ends at x. For three characters with width 8 and spacing 1 it starts at x - 27.
        GameCanvas.drawDigits(graphics, image, text, x - text.length() * (digitWidth + spacing), y, digitWidth, spacing);
    }

    public static int randomInt(final int type, final int a, final int b) {
        // Returns 0 when both bounds are at most 0. Otherwise b must differ from a, or the
        // remainder divides by zero.
        if (b <= 0 & a <= 0) {
            return 0;
        }
        int temp = random.nextInt() >>> 1;
        int result;
        switch (type) {
            case 0:
                // >>>1 keeps temp non-negative, so the result lies in [a, b); for example, a=2 and
                // b=5 give 2 to 4.
                result = temp % (b - a) + a;
                break;
            case 1:
                // This is the mirror of case 0: a=2 and b=5 give -2 to -4.
                result = -temp % (b - a) - a;
                break;
            case 2: {
                int value = random.nextInt();
                // Java's remainder takes the dividend's sign, so the result falls in [a, b-1] or
                // [-(b-1), -a] with equal odds.
                result = (value < 0) ? value % (b - a) - a : value % (b - a) + a;
                break;
            }
            case 3:
                // The sign test and the magnitude come from separate draws, and the magnitude's
                // own sign is not forced.
                result = (random.nextInt() < 0) ? random.nextInt() % (b - a) - a : random.nextInt() % (b - a) + a;
                break;
            default:
                return 0;
        }
        return result;
    }

    private static String readString(final int index) {
        // Once nameTable is filled, it is used instead of the file.
        if (nameTable != null) return nameTable[index];

        String ret = "";
        Class cls = "".getClass();
        DataInputStream dataInputStream = new DataInputStream(openResource(cls, "/s.bin"));

        try {
            // s.bin has a 2-byte count and then the UTF strings back to back, so index N means
            // skipping N strings. On failure, "" is returned.
            dataInputStream.readUnsignedShort();
            for (int j = 0; j < index; ++j) {
                dataInputStream.readUTF();
            }
            ret = dataInputStream.readUTF();
        } catch (Exception e) {
            logMessage("s");
        } finally {
            try {
                dataInputStream.close();
                resourceIndex = null;
                System.gc();
            } catch (IOException exception) {
            }
        }
        return ret;
    }

    private static void loadSceneData(int sceneId) {
        DataInputStream stream = null;
        try {
            stream = openEntryStream("/c.bin", sceneId);
            int size = getEntrySize(sceneId);
            sceneData = new byte[size];
            stream.readFully(sceneData, 0, size);
        } catch (Exception e) {
            logMessage("scene");
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                    resourceIndex = null;
                    System.gc();
                } catch (IOException exception) {}
            }
        }
    }

    private static int parseSceneHeader() {
        int offset = 0;
        headerCount = readByte(sceneData, 0);
        ++offset;

        descBytes = new byte[headerCount];
        for (int i = 0; i < headerCount; ++i) {
            descBytes[i] = readByte(sceneData, offset);
            ++offset;
        }
        sceneAnimCount = readUnsigned(sceneData, offset, 2);
        offset += 2;

        sceneAnimIds = new short[sceneAnimCount];
        int k = 0;
        while (k < sceneAnimCount) {
            sceneAnimIds[k] = (short)readUnsigned(sceneData, offset, 2);
            ++k;
            offset+=2;
        }

        sceneObjectCount = readUnsigned(sceneData, offset, 2);
        offset += 2;
        objectRecordOffsets = new int[sceneObjectCount];
        spriteBounds = new short[4 * sceneObjectCount];

        // each record starts with its length; the bounds sit at fixed offsets inside it
        for (int j = 0; j < sceneObjectCount; ++j) {
            objectRecordOffsets[j] = offset;
            // Each record has a 6-byte lead, and its bounds are four shorts at offsets 14, 16, 18
            // and 20.
            spriteBounds[4 * j] = (short)readUnsigned(sceneData, offset + 14, 2);
            spriteBounds[4 * j + 1] = (short)readUnsigned(sceneData, offset + 16, 2);
            spriteBounds[4 * j + 2] = (short)readUnsigned(sceneData, offset + 18, 2);
            spriteBounds[4 * j + 3] = (short)readUnsigned(sceneData, offset + 20, 2);
            // The length field counts only the bytes after the 6-byte lead, so a length of 20
            // moves to the next record 26 bytes later.
            offset += 6 + readUnsigned(sceneData, offset, 2);
        }

        // Scene-defined entities fill slots 0 to sceneObjectCount-1, so the active range starts out at
        // exactly that size.
        activeCount = sceneObjectCount;
        return offset;
    }

    private static void clearSceneHeader() {
        headerCount = 0;
        descBytes = null;
        sceneObjectCount = 0;
        sceneAnimCount = 0;
        sceneAnimIds = null;
        objectRecordOffsets = null;
        spriteBounds = null;
    }

    private static void clearSceneLayers() {
        timelineCount = 0;
        timelineLengths = null;
        timelineActorCounts = null;
        timelineActors = null;
        timelineKeyframes = null;
    }

    private static int parseLayers(int offset) {
        timelineCount = readByte(sceneData, offset);
        if (timelineCount == 0) {
            offset++;
        } else {
            offset++;

            timelineLengths = new short[timelineCount];
            timelineActorCounts = new short[timelineCount];
            timelineActors = new short[timelineCount][];
            timelineKeyframes = new byte[timelineCount][][];

            for (int j = 0; j < timelineCount; ++j) {
                timelineLengths[j] = readShort(sceneData, offset);
                offset += 2;

                // Counts are signed bytes, so the data must keep them at 127 or less, or the array
                // allocation fails.
                byte actorCount = readByte(sceneData, offset);
                offset++;

                timelineActorCounts[j] = actorCount;
                timelineActors[j] = new short[actorCount];
                timelineKeyframes[j] = new byte[actorCount][];

                for (int e = 0; e < actorCount; ++e) {
                    timelineActors[j][e] = readShort(sceneData, offset);
                    offset += 2;

                    byte keyframeCount = readByte(sceneData, offset);
                    offset++;

                    // Each keyframe takes 10 bytes, so an actor with 3 keyframes holds 30 bytes.
                    timelineKeyframes[j][e] = new byte[keyframeCount * 10];
                    copyBytes(sceneData, offset, timelineKeyframes[j][e]);
                    offset += timelineKeyframes[j][e].length;
                }
            }
        }
        return offset;
    }

    public static void clearAnimations() {
        animImages = null;
        animations = null;
        animationCount = 0;
        animationVersions = null;
    }

    private static AnimationData loadAnimation(final int animIndex) {
        DataInputStream dataInputStream = null;
        // The first call reads only the entry count and sizes both arrays from it.
        if (animations == null) {
            try {
                dataInputStream = openStream("/a.bin");
                animationCount = dataInputStream.readShort();
                animations = new AnimationData[animationCount];
                animationVersions = new int[animationCount];
            } catch (Exception e) {
            } finally {
                if (dataInputStream != null) {
                    try {
                        dataInputStream.close();
                        dataInputStream = null;
                        resourceIndex = null;
                        System.gc();
                    } catch (IOException exception) {}
                }
            }
        }

        try {
            // Each animation is parsed once and then cached. If loading fails, the slot stays null
            // and null is returned.
            if (animations[animIndex] == null) {
                dataInputStream = openEntryStream("/a.bin", animIndex);
                // Skips a 2-byte field that sits ahead of the animation body.
                dataInputStream.readUnsignedShort();
                AnimationData animation = new AnimationData();
                animation.load(dataInputStream);
                animations[animIndex] = animation;
                animationVersions[animIndex] = animation.version;
            }
        } catch (Exception e) {
            logMessage("anim");
        } finally {
            if (dataInputStream != null) {
                try {
                    dataInputStream.close();
                    resourceIndex = null;
                    System.gc();
                } catch (IOException exception) {}
            }
        }
        return animations[animIndex];
    }

    private static void loadImagesSorted(short[] ids) {
        if (animImages == null) {
            animImages = new Image[ImageNames.imageNames.length];
        }

        // Sorts ids in place, so the caller's array is reordered. Entries in /ai.bin can only be
        // read forward in order, which is why the sort is needed.
        int j = ids.length - 1;
        for (int i = 0; i < ids.length - 1; i++) {
            for (int k = 0; k < j - i; k++) {
                if (ids[k] > ids[k + 1]) {
                    short temp = ids[k];
                    ids[k] = ids[k + 1];
                    ids[k + 1] = temp;
                }
            }
        }

        // number of images to skip before each requested one
        int[] skipCounts = new int[ids.length];
        // ids must hold at least one element. As an example, ids {2,5,6} give skips {2,2,0}. A
        // duplicate id gives -1, and that id is not read again.
        skipCounts[0] = ids[0];
        for (int i = 0; i < skipCounts.length - 1; i++) {
            skipCounts[i + 1] = ids[i + 1] - ids[i] - 1;
        }

        DataInputStream dataInputStream = null;
        try {
            dataInputStream = openStream("/ai.bin");
            resourceCount = dataInputStream.readUnsignedShort();
            resourceIndex = new byte[resourceCount * 6];
            dataInputStream.readFully(resourceIndex, 0, resourceCount * 6);

            for (int i = 0; i < skipCounts.length; i++) {
                if (skipCounts[i] == 0) {
                    if (animImages[ids[i]] == null)
                    {
                        int len = dataInputStream.readUnsignedShort();
                        byte[] imageBytes = new byte[len];
                        dataInputStream.readFully(imageBytes);
                        animImages[ids[i]] = Image.createImage(imageBytes, 0, len);
                    } else {
                        // A cached image's entry is still passed over, so the next id reads its own.
                        dataInputStream.skip(dataInputStream.readUnsignedShort());
                    }
                } else if (skipCounts[i] > 0) {
                    for (int dif = 0; dif < skipCounts[i]; dif++) {
                        // Each image is stored as a 2-byte length followed by its bytes, so a skip
                        // reads that length first.
                        dataInputStream.skip(dataInputStream.readUnsignedShort());
                    }
                    int len = dataInputStream.readUnsignedShort();
                    byte[] imageBytes = new byte[len];
                    dataInputStream.readFully(imageBytes);
                    animImages[ids[i]] = Image.createImage(imageBytes, 0, len);
                }
            }
        } catch (Exception e) {
            logMessage("   error animation image");
        } finally {
            if (dataInputStream != null) {
                try {
                    dataInputStream.close();
                } catch (IOException exception) {}
            }
        }
    }

    private static void loadAnimationImages(final int animIndex, final boolean fromArchive) {
        if (animImages == null) {
            animImages = new Image[ImageNames.imageNames.length];
        }

        AnimationData animation = animations[animIndex];
        // When bit 0 of version is set, no images are loaded and entities keep their current
        // images.
        if ((animation.version & 0x1) == 0) {
            for (int i = 0; i < animation.indices.length; i++) {
                int imageId = animation.indices[i];
                if (animImages[imageId] == null) {
                    // true reads the image from its /ai.bin entry; false loads the file named in
                    // ImageNames.
                    if (fromArchive) {
                        DataInputStream stream = null;
                        try {
                            stream = openEntryStream("/ai.bin", imageId);
                            int len = stream.readUnsignedShort();
                            byte[] buffer = new byte[len];
                            stream.readFully(buffer);
                            animImages[imageId] = Image.createImage(buffer, 0, len);
                        } catch (Exception e) {
                        } finally {
                            if (stream != null) {
                                try {
                                    stream.close();
                                    resourceIndex = null;
                                    System.gc();
                                } catch (IOException exception) {}
                            }
                        }
                    } else {

                        try {
                            animImages[imageId] = Image.createImage("/" + ImageNames.imageNames[imageId]);
                        } catch (Exception e) {
                            logMessage("   error animation image");
                        }
                    }
                }
            }

            // Live entities of this kind get a fresh image array that shares the cached Image
            // objects.
            for (int j = 0; j < activeCount; j++) {
                if (entities[j] != null && entities[j].animation != null && entities[j].kind == animIndex) {
                    entities[j].images = new Image[animation.indices.length];
                    for (int k = 0; k < animation.indices.length; k++) {
                        entities[j].images[k] = animImages[animation.indices[k]];
                    }
                }
            }
        }
    }

    public static Image getImage(int index) {

        // Loaded lazily. A failed load leaves null, which is returned, and the load is tried again
        // on the next call.
        if (imageCache[index] == null) {
            try {
                imageCache[index] = Image.createImage(ImagePaths.imagePaths[index]);
            } catch (IOException e) {
                logMessage("!!! " + ImagePaths.imagePaths[index]);
            }
        }
        return (Image) imageCache[index];
    }

    private static void removeImage(final Image image) {
        if (image != null) {
            for (int i = 0; i < imageCache.length; ++i) {
                // Only the first matching cache slot is cleared.
                if (image.equals(imageCache[i])) {
                    imageCache[i] = null;
                    break;
                }
            }
        }
    }

    public static void releaseImage(final int index) {
        imageCache[index] = null;
    }

    private static void resetObjects() {
        visibleCount = 0;
        activeCount = 0;

        // Reuses the Actor objects made by initObjects, which must have run first.
        for (int i = 0; i < objectCapacity; ++i) {
            entities[i].resetForReuse();
            entities[i].images = null;
            entities[i].index = -1;
        }
    }

    private static void initObjects() {
        visibleCount = 0;
        activeCount = 0;
        entities = new Actor[objectCapacity];
        visibleActors = new Actor[objectCapacity];

        for (int i = 0; i < objectCapacity; ++i) {
            entities[i] = new Actor();
            entities[i].index = -1;
        }

        freeIndex = objectCapacity;
        pendingSpawns = 0;
    }

    public static Actor spawnObject(int spriteIndex, int spriteKind, boolean usePool) {
        loadAnimation(spriteIndex);
        loadAnimationImages(spriteIndex, true);

        Actor obj;
        if (usePool) {
            // Pooled objects are taken from the top of entities downward, while scene objects grow
            // up from 0.
            --freeIndex;
            obj = entities[freeIndex].initObject(freeIndex, spriteIndex, spriteKind);
            entities[freeIndex].registerPlayer();
            ++pendingSpawns;
        } else {
            // An object made outside the pool is not stored in entities, but it still takes the
            // current freeIndex as its index.
            obj = new Actor();
            obj.initObject(freeIndex, spriteIndex, spriteKind);
            obj.registerPlayer();
        }
        return obj;
    }

    private static void swapObjects(final Actor[] list, final int a, final int b) {
        Actor obj = list[b];
        list[b] = list[a];
        list[a] = obj;
    }

    public static Actor getObject(int slot) {
        return entities[slot];
    }

    private static void removeObject(int slot) {
        // Scene-defined slots keep their place and index. They are reset and marked with flag 28
        // instead of shifting the array.
        if (slot < sceneObjectCount) {
            entities[slot].resetForReuse();
            entities[slot].index = slot;
            entities[slot].setFlag(28, true);
        } else {
            int i = slot;

            while (i < activeCount && slot < activeCount) {
                if (entities[i].index > -1) {
                    --entities[i + 1].index;
                    entities[i].index = -1;
                    entities[i].resetForReuse();

                    Actor temp = entities[i + 1];
                    entities[i + 1] = entities[i];
                    entities[i] = temp;
                }
                ++i;
            }
            --activeCount;
        }
        // Visibility is derived from entities, so it is rebuilt after every removal.
        buildVisibleList();

    }

    private static void collectObject(int index) {
        Actor obj = entities[index];
        // Skips free slots, objects with flag 80, objects without animation data, and animations
        // whose version has bit 0 set.
        if (obj.index > -1 && !obj.hasFlag(80) && obj.animation != null && (obj.animation.version & 1) == 0) {
            visibleActors[visibleCount] = obj;
            ++visibleCount;
        }
    }

    public static void buildVisibleList() {
        visibleCount = 0;
        for (int i = 0; i < activeCount; ++i) {
            collectObject(i);
        }
    }

    private static void logMessage(String message) {
        System.out.println(message);
    }

    private static DataInputStream openStream(String resourceName) {
        Class cls = resourceName.getClass();
        InputStream inputStream = openResource(cls, resourceName);
        return new DataInputStream(inputStream);
    }

    // Index entries are 6 bytes: end offset (4 bytes) and alias entry (2 bytes, -1 if none).
    private static DataInputStream openEntryStream(String resourceName, int index) throws Exception {
        Class cls = resourceName.getClass();
        InputStream inputStream = openResource(cls, resourceName);
        DataInputStream dataInputStream = new DataInputStream(inputStream);

        resourceCount = dataInputStream.readUnsignedShort();
        resourceIndex = new byte[resourceCount * 6];
        dataInputStream.readFully(resourceIndex, 0, resourceCount * 6);

        int dataOffset;
        // The 2-byte alias field reads back as -1 when it is all ones, meaning the entry owns its
        // data. Any other value makes the stream start at that aliased entry's data instead.
        short alias = (short) readUnsigned(resourceIndex, index * 6 + 4, 2);
        if (alias == -1) {
            // An entry's data starts where the previous entry ends, and entry 0 starts at 0. For
            // example, if entry 2 ends at 500, entry 3 is reached by skipping 500 bytes past the
            // index table.
            dataOffset = index > 0 ? readUnsigned(resourceIndex, (index - 1) * 6, 4) : 0;
            int resIndex = index - 1;
            // An end offset of all ones reads as -1 from the 4-byte field, so the walk moves back
            // until it finds a real end offset.
            while (dataOffset == -1) {
                dataOffset = readUnsigned(resourceIndex, resIndex-- * 6, 4);
            }
        } else {
            dataOffset = alias > 0 ? readUnsigned(resourceIndex, (alias - 1) * 6, 4) : 0;
            int resIndex = alias - 1;
            while (dataOffset == -1) {
                dataOffset = readUnsigned(resourceIndex, resIndex-- * 6, 4);
            }
        }

        // The skip is measured from the end of the index table, not from the start of the file.
        dataInputStream.skip(dataOffset);
        return dataInputStream;
    }

    private static int getEntrySize(int index) {
        int offset = 0;
        if (index > 0) {
            offset = readUnsigned(resourceIndex, (index - 1) * 6, 4);
        }
        // The size is this entry's end minus the previous entry's end; for example, ends of 120
        // and 300 give entry 1 a size of 180. This depends on resourceIndex, so it must be called
        // after openEntryStream and before resourceIndex is cleared.
        return readUnsigned(resourceIndex, index * 6, 4) - offset;
    }

    /**
     * Reads big-endian; for example, bytes 0x01 0x2C give 300. With a length of 4, a value whose
     * top bit is set comes back negative.
     */
    public final static int readUnsigned(byte[] buffer, int offset, int length) {
        int ret = 0;
        for (int i = 0; i < length; i++) {

            ret <<= 8;
            ret |= buffer[offset + i] & 0x00FF;
        }
        return ret;
    }

    public static short readShort(byte[] buffer, int offset) {
        // Signed big-endian 16-bit value. Only the high byte keeps its sign; the low byte is
        // masked.
        return (short)((buffer[offset] << 8) + (buffer[offset + 1] & 0x00FF));
    }

    public static byte readByte(byte[] buffer, int offset) {
        return buffer[offset];
    }

    private static byte[] copyBytes(byte[] source, int offset, byte[] dest) {
        System.arraycopy(source, offset, dest, 0, dest.length);
        return dest;
    }

    private static void loadSound(final int number) {
        if (players[number] == null) {
            DataInputStream stream = null;
            try {
                stream = openEntryStream("/sd.bin", number);
                byte[] buffer = new byte[getEntrySize(number)];
                stream.readFully(buffer);
                InputStream inputStream = new ByteArrayInputStream(buffer);
                players[number] = Manager.createPlayer(inputStream, "audio/midi");
                // Controls are only available after realize, and volume levels run from 0 to 100.
                players[number].realize();
                VolumeControl control = (VolumeControl) players[number].getControl("VolumeControl");
                control.setLevel(80);
                inputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (stream != null) {
                    try {
                        stream.close();
                        resourceIndex = null;
                        System.gc();
                    } catch (IOException exception) {}
                }
            }
            lastSoundTime = getTimeIfEnabled();
        }
    }

    private static void playSound(final int number, final int loopCount) {
        if (number < 0) {
            return;
        }

        // Recorded before the readiness check, so these hold the last request even when nothing
        // starts.
        currentSoundLoops = loopCount;
        currentSound = number;

        if (!soundOn || hidden) {
            return;
        }
        if (players == null) {
            try {
                // Opening entry 0 sets resourceCount, which sizes the player table to the number
                // of entries in /sd.bin.
                DataInputStream dataInputStream = openEntryStream("/sd.bin", 0);
                dataInputStream.close();
                players = new Player[resourceCount];
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        loadSound(number);

        // A missing player, or one that is already playing, makes the current sound stop first so
        // it can be restarted.
        if (players[number] == null || players[number].getState() == Player.STARTED) {
            stopCurrentSound();
        }

        try {
            // lastSoundTime is updated when a sound loads or stops. Starting too soon after either
            // waits a full 100 ms.
            if (getTimeIfEnabled() - lastSoundTime < 100L) {
                Thread.sleep(100L);
            }
            currentSoundLoops = loopCount;
            currentSound = number;
            players[number].setLoopCount(loopCount);

            players[number].start();
        } catch (Exception e) {
            logMessage("pSd");
        }
    }

    private static void stopSound(int number, final boolean closePlayer) {
        if (number >= 0 && players != null && players[number] != null) {
            try {
                players[number].stop();
                // Rewinds the player so the next start plays from the beginning.
                players[number].setMediaTime(0L);
                if (closePlayer) {
                    // Closing also forgets the current sound, so nothing is taken as playing
                    // afterward.
                    players[number].close();
                    currentSound = -1;
                    currentSoundLoops = -1;
                    System.gc();
                }
                lastSoundTime = getTimeIfEnabled();
            } catch (Exception e) {
                logMessage("sSd");
            }
        }
    }

    private static void stopCurrentSound() {
        stopSound(currentSound, false);
    }

    public static void endInputFrame() {
        // Anything pressed this frame is reported as released, and then every key state is
        // cleared. keyStateArray must have at least 32 entries.
        keyReleasedMask |= keyPressedMask;
        keyTapPending = 0;
        keyDoublePressMask = 0;
        keyPressedMask = 0;
        keyStatePrev = 0;
        framesSinceTap = 0;
        keyState = 0;
        for (int i = 0; i < 32; i++) {
            keyStateArray[i] = 0;
        }
    }

    private static int getKeyState() {
        return keyState;
    }

    private static void updateKeyState() {
        int state = getKeyState();
        // Pressed holds the bits that went down since the last update; released holds the bits
        // that came up.
        keyPressedMask = ~keyStatePrev & state;
        keyReleasedMask = keyStatePrev & ~state;
        keyStatePrev = state;
        ++framesSinceTap;

        if (keyPressedMask != 0) {
            // The same key pressed again within 3 updates of a tap counts as a double press. A
            // different key, or a slower press, starts a new tap.
            if (keyTapPending != 0 && framesSinceTap < 4 && keyTapPending == keyPressedMask) {
                keyDoublePressMask = keyPressedMask;//KEY_DOUBLE_PRESS
                keyTapPending = 0;
            } else {
                framesSinceTap = 0;
                keyDoublePressMask = 0;
                keyTapPending = keyPressedMask;
            }
        } else if (keyDoublePressMask != 0) {
            keyDoublePressMask = 0;
        }
    }

    public static boolean isHeld(int keyMask) {
        if ((keyStatePrev & keyMask) != 0) {
            return true;
        }
        return false;
    }

    public static boolean isPressed(int keyMask) {
        if ((keyPressedMask & keyMask) != 0) {
            return true;
        }
        return false;
    }

    public static boolean isReleased(int keyMask) {
        if ((keyReleasedMask & keyMask) != 0) {
            return true;
        }
        return false;
    }

    public final void keyPressed(int keyCode) {
        int mask = getKeyAction(keyCode);
        pressKey(mask);
    }

    public final void keyReleased(int keyCode) {
        int mask = getKeyAction(keyCode);
        releaseKey(mask);
    }

    private static void pressKey(int keyMask) {
        // A key let go and pressed again between two updates still counts as a new press.
        keyStatePrev &= ~keyMask;
        keyState |= keyMask;
    }

    private static void releaseKey(int keyMask) {
        keyState &= ~keyMask;
    }

    private int getKeyAction(int keyCode) {
        int mask = 0;
        switch (keyCode) {
            case KEY_NUM0:
                mask = 65536;
                break;
            case KEY_NUM1:
                mask = 4096;
                break;
            case KEY_NUM2:
                mask = 256;
                break;
            case KEY_NUM3:
                mask = 8192;
                break;
            case KEY_NUM4:
                mask = 512;
                break;
            case KEY_NUM5:
                mask = 128;
                break;
            case KEY_NUM6:
                mask = 1024;
                break;
            case KEY_NUM7:
                mask = 16384;
                break;
            case KEY_NUM8:
                mask = 2048;
                break;
            case KEY_NUM9:
                mask = 32768;
                break;
            case KEY_STAR:
                mask = 524288;
                break;
            case KEY_POUND:
                mask = 1048576;
                break;


        }
        if (mask == 0) {
            try {
                // Game actions are tried only when no digit mapping matched. UP maps to 4, LEFT to
                // 1, RIGHT to 2 and DOWN to 8. Codes that getGameAction rejects throw, and the
                // exception is ignored.
                switch (getGameAction(keyCode)) {
                    case UP:
                        return 4;
                    case LEFT:
                        return 1;
                    case RIGHT:
                        return 2;
                    case DOWN:
                        return 8;
                }
            } catch (Exception e) {
            }
            // device-specific soft and select key codes
            switch (Math.abs(keyCode)) {
                case 5:
                case 20:
                    return 16;
                case 6:
                case 22:
                    return 32;
                case 7:
                case 21:
                    return 64;
            }
        }
        return mask;
    }

    public static void drawTransformedRegion(Graphics g, Image image, int srcX, int srcY, int width, int height,
            int transform, int x, int y, int anchor) {
        // packed offset: x in the high half, y in the low half
        int offset = computeAnchorOffset(anchor, transform, width, height);
        // The anchor offset is subtracted here, so anchor 20, which is TOP|LEFT, is always passed
        // to drawRegion.
        g.drawRegion(image, srcX, srcY, width, height, transform, x - ((short) (offset >> 16) & 0xffff),
                y - (short) (offset & 0xffff), 20);
    }

    public static void drawFrame(Graphics g, int frame, Image image, int x, int y, int transform, int anchor,
            int frameWidth, int frameHeight) {
        // A frame of -1 means draw nothing.
        if (frame == -1) {
            return;
        }
        // Frames are laid out row by row. For example, a 96-wide image with 32-wide frames has 3
        // columns, so frame 4 is at (32, 32).
        int columns = image.getWidth() / frameWidth;
        drawTransformedRegion(g, image, frame % columns * frameWidth, frame / columns * frameHeight, frameWidth,
                frameHeight, transform, x, y, anchor);
    }

    public static void fillBackground(final Graphics graphics, final int color) {
        graphics.setColor(color);
        graphics.fillRect(0, 0, 240, 320);
    }

    private static int computeAnchorOffset(int anchor, final int transform, int width, int height) {
        int offsetX = 0;
        int offsetY = 0;
        if ((transform & 0x4) != 0x0) {
            final int swap = width;
            width = height;
            height = swap;
        }
        if ((anchor & 0x40) != 0x0) {
            throw new IllegalArgumentException();
        }
        if ((anchor & 0x1) != 0x0) {
            offsetX = width >> 1;
        } else if ((anchor & 0x8) != 0x0) {
            offsetX = width;
        }
        if ((anchor & 0x2) != 0x0) {
            offsetY = height >> 1;
        } else if ((anchor & 0x20) != 0x0) {
            offsetY = height;
        }
        return offsetX << 16 | offsetY;
    }

    // Splits the text into lines no wider than maxWidth, also breaking at every separator
    public static String[] wrapText(final String s, final Font font, final int maxWidth, final char separator) {
        final Vector vector = new Vector();
        try {
            final String text = new StringBuffer(String.valueOf(s)).append(separator).toString();
            int breakIndex = 0;
            int lineStart = 0;
            for (int i = 0; i < text.length(); ++i) {
                final char ch = text.charAt(i);
                final boolean isSeparator = ch == separator;
                if ((ch == ' ' || ch == ',') && isLatinChar(ch) || isSeparator || !isLatinChar(ch)) {
                    breakIndex = i;
                }
                final boolean tooWide = font.stringWidth(text.substring(lineStart, i + 1)) > maxWidth;
                if (tooWide || isSeparator) {
                    if (tooWide) {
                        breakIndex = i;
                    }
                    vector.addElement(text.substring(lineStart, breakIndex));
                    if (isSeparator) {
                        lineStart = breakIndex + 1;
                    } else {
                        lineStart = breakIndex;
                    }
                }
            }
        }
        catch (Exception ex) {
            logMessage("subS");
        }
        final String[] lines = new String[vector.size()];
        vector.copyInto(lines);
        return lines;
    }

    private static boolean isLatinChar(final char c) {
        return (short)c < 255;
    }

    // Reads a UTF-16 text resource (after a 2-byte header) and returns its lines
    private static String[] readLines(final String resourceName) {
        final StringBuffer buffer = new StringBuffer();
        final Vector vector = new Vector();
        DataInputStream stream = null;
        try {
            stream = new DataInputStream(openResource(resourceName.getClass(), resourceName));
            stream.skip(2L);
            char ch;
            while ((ch = stream.readChar()) != -1) {
                if (ch == '\n') {
                    buffer.deleteCharAt(buffer.length() - 1);
                    vector.addElement(buffer.toString());
                    buffer.delete(0, buffer.length());
                    continue;
                }
                buffer.append(ch);
            }
        }
        catch (EOFException ex) {
        }
        catch (IOException ex) {
            logMessage(resourceName);
        }
        finally {
            if (stream != null) {
                try {
                    stream.close();
                }
                catch (IOException ex) {}
            }
        }
        if (buffer.length() > 0) {
            vector.addElement(buffer.toString());
        }
        final String[] lines = new String[vector.size()];
        vector.copyInto(lines);
        return lines;
    }

    public static void drawIconAtTop(final Graphics graphics, final int x, final int y) {
        drawFrame(graphics, 0, getImage(48), x, y - 20, 0, 20, 20, 20);
    }

    public static void drawIconAtCorner(final Graphics graphics, final int x, final int y) {
        drawFrame(graphics, 1, getImage(48), x - 20, y - 20, 0, 20, 20, 20);
    }

    private static void drawCenterIcon(final Graphics graphics) {
        drawFrame(graphics, 2, getImage(48), 120, 160, 0, 3, 20, 20);
    }

    public final void sortSprites(final Actor[] sprites, final int count) {
        if (count > 1) {
            final Actor[] firstHalf = new Actor[count >> 1];
            final Actor[] secondHalf = new Actor[count - (count >> 1)];
            for (int i = 0; i < count >> 1; ++i) {
                firstHalf[i] = sprites[i];
            }
            for (int j = count >> 1; j < count; ++j) {
                secondHalf[j - (count >> 1)] = sprites[j];
            }
            sortSprites(firstHalf, count >> 1);
            sortSprites(secondHalf, count - (count >> 1));
            if (GameCanvas.diamondMap) {
                for (int k = 0; k < count; ++k) {
                    for (int l = k + 1; l < count; ++l) {
                        final int cellK = cellToScreen(sprites[k].x, sprites[k].y * sprites[k].depthScale);
                        final short lowK = (short)(cellK & 0xFFFF);
                        final short highK = (short)(cellK >> 16 & 0xFFFF);
                        final int highEndK = highK + sprites[k].localBounds[2];
                        final int lowEndK = lowK + sprites[k].localBounds[3];
                        final int cellL = cellToScreen(sprites[l].x, sprites[l].y * sprites[l].depthScale);
                        final short lowL = (short)(cellL & 0xFFFF);
                        final short highL = (short)(cellL >> 16 & 0xFFFF);
                        final int highEndL = highL + sprites[l].localBounds[2];
                        final int lowEndL = lowL + sprites[l].localBounds[3];
                        if (lowEndK > lowL && highEndK > highL && (lowK >= lowEndL || highK >= highEndL)) {
                            final Actor other = sprites[l];
                            sprites[l] = sprites[k];
                            sprites[k] = other;
                        }
                    }
                }
            }
            else {
                mergeSprites(sprites, firstHalf, secondHalf, count >> 1, count - (count >> 1));
            }
        }
    }

    private void mergeSprites(final Actor[] sprites, final Actor[] firstHalf, final Actor[] secondHalf, final int firstCount, final int secondCount) {
        int i = 0;
        int firstIndex = 0;
        int secondIndex = 0;
        while (i < firstCount + secondCount) {
            if (firstIndex < firstCount && secondIndex < secondCount && isDrawnBefore(firstHalf[firstIndex], secondHalf[secondIndex])) {
                sprites[i] = firstHalf[firstIndex];
                ++firstIndex;
            }
            else if (firstIndex < firstCount && secondIndex < secondCount && !isDrawnBefore(firstHalf[firstIndex], secondHalf[secondIndex])) {
                sprites[i] = secondHalf[secondIndex];
                ++secondIndex;
            }
            else if (firstIndex >= firstCount) {
                sprites[i] = secondHalf[secondIndex];
                ++secondIndex;
            }
            else if (secondIndex >= secondCount) {
                sprites[i] = firstHalf[firstIndex];
                ++firstIndex;
            }
            ++i;
        }
    }

    private static boolean isDrawnBefore(final Actor a, final Actor b) {
        return a.targetY * a.depthScale <= b.targetY * b.depthScale;
    }

    public static void drawOutlinedString(final Graphics graphics, final String text, int x, final int y) {
        graphics.setColor(0);
        graphics.drawString(text, x + 1, y, 17);
        graphics.drawString(text, x - 1, y, 17);
        graphics.drawString(text, x, y + 1, 17);
        graphics.drawString(text, x, y - 1, 17);
        graphics.setColor(16777215);
        graphics.drawString(text, x, y, 17);
    }

    private static void collectImageIds(final short[] animIds) {
        int total = 0;
        for (int i = 0; i < animIds.length; ++i) {
            final AnimationData animationData = GameCanvas.animations[animIds[i]];
            if ((animationData.version & 0x1) == 0x0) {
                total += animationData.indices.length;
            }
        }
        GameCanvas.sceneImageIds = new short[total];
        int last = -1;
        for (int j = 0; j < animIds.length; ++j) {
            final AnimationData animationData2 = GameCanvas.animations[animIds[j]];
            if ((animationData2.version & 0x1) == 0x0) {
                for (int k = 0; k < animationData2.indices.length; ++k) {
                    GameCanvas.sceneImageIds[++last] = (short)animationData2.indices[k];
                }
            }
        }
    }

    private void rc4Init(final byte[] array) {
        for (int i = 0; i < 256; ++i) {
            this.blockBuffer[i] = (byte)i;
        }
        int n = 0;
        for (int j = 0; j < 256; ++j) {
            n = (n + this.blockBuffer[j] + array[j % array.length] & 0xFF);
            final byte b = this.blockBuffer[j];
            this.blockBuffer[j] = this.blockBuffer[n];
            this.blockBuffer[n] = b;
        }
        this.loadStep = 0;
        this.loadPhase = 0;
    }

    private static final int hashString(final String s) {
        final byte[] bytes = s.getBytes();
        int n2 = 147;
        try {
            for (int i = bytes.length; i > 0; n2 = (n2 * 147 ^ bytes[i])) {
                --i;
            }
        }
        catch (Exception ex) {
        }
        return n2;
    }

    public static long getTimeIfEnabled() {
        if (GameCanvas.decodeStage >= 1) {
            return System.currentTimeMillis();
        }
        return 0L;
    }

    public static InputStream openResource(final Class clazz, String string) {
        if (GameCanvas.decodeStage >= 1) {
            if (clazz != null) {
                return clazz.getResourceAsStream(string);
            }
            if (!string.startsWith("/")) {
                string = new StringBuffer().append("/").append(string).toString();
            }
            return "".getClass().getResourceAsStream(string);
        }
        else {
            return null;
        }
    }

    private String unscrambleString(final String s) {
        final char[] array = new char[s.length()];
        s.getChars(0, s.length(), array, 0);
        int n = 0;
        for (int i = 0; i < array.length; ++i, ++n) {
            array[i] = (char)(array[i] - '\u0001' ^ n);
        }
        return new String(array);
    }

    private void rc4Crypt(final byte[] array, final int n, final byte[] array2, final int n2, final int n3) {
        int loadStep = this.loadStep;
        int loadPhase = this.loadPhase;
        for (int i = 0; i < n3; ++i) {
            loadStep = (loadStep + 1 & 0xFF);
            loadPhase = (loadPhase + this.blockBuffer[loadStep] & 0xFF);
            final byte b = this.blockBuffer[loadStep];
            this.blockBuffer[loadStep] = this.blockBuffer[loadPhase];
            this.blockBuffer[loadPhase] = b;
            array2[n2 + i] = (byte)(array[n + i] ^ this.blockBuffer[this.blockBuffer[loadStep] + this.blockBuffer[loadPhase] & 0xFF]);
        }
        this.loadStep = loadStep;
        this.loadPhase = loadPhase;
    }

    // SHA-1 initial state
    private final void resetDigest() {
        final long n = 0L;
        this.digestB = -271733879;
        this.digestA = 1732584193;
        this.digestD = 271733878;
        this.digestC = -1732584194;
        this.digestE = 0;
        this.byteCount = n;
        this.bufferLength = 0;
        this.digestE = -1009589776;
        this.messageBlock = new byte[64];
        this.tempInts = new int[80];
    }

    private static void writeIntBigEndian(final byte[] array, final int n, final int n2) {
        array[n] = (byte)(n2 >>> 24);
        array[n + 1] = (byte)(n2 >>> 16);
        array[n + 2] = (byte)(n2 >>> 8);
        array[n + 3] = (byte)n2;
    }

    // SHA-1 compression of one 64-byte block
    private void processDigestBlock(final byte[] array, int n) {
        final int[] tempInts = this.tempInts;
        int i = 0;
        while (i < 16) {
            tempInts[i] = (array[n] << 24 | (array[n + 1] & 0xFF) << 16 | (array[n + 2] & 0xFF) << 8 | (array[n + 3] & 0xFF));
            ++i;
            n += 4;
        }
        for (int k = 16; k < 80; ++k) {
            final int w = (tempInts[k - 3] ^ tempInts[k - 8] ^ tempInts[k - 14] ^ tempInts[k - 16]);
            tempInts[k] = (w << 1 | w >>> 31);
        }
        int a = this.digestA;
        int b = this.digestB;
        int c = this.digestC;
        int d = this.digestD;
        int e = this.digestE;
        int round;
        for (round = 0; round < 20; ++round) {
            final int t = (a << 5 | a >>> 27) + (b & c | ~b & d) + e + tempInts[round] + 1518500249;
            e = d;
            d = c;
            c = (b << 30 | b >>> 2);
            b = a;
            a = t;
        }
        for (; round < 40; ++round) {
            final int t = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + tempInts[round] + 1859775393;
            e = d;
            d = c;
            c = (b << 30 | b >>> 2);
            b = a;
            a = t;
        }
        for (; round < 60; ++round) {
            final int t = (a << 5 | a >>> 27) + (b & c | b & d | c & d) + e + tempInts[round] - 1894007588;
            e = d;
            d = c;
            c = (b << 30 | b >>> 2);
            b = a;
            a = t;
        }
        for (; round < 80; ++round) {
            final int t = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + tempInts[round] - 899497514;
            e = d;
            d = c;
            c = (b << 30 | b >>> 2);
            b = a;
            a = t;
        }
        this.digestA += a;
        this.digestB += b;
        this.digestC += c;
        this.digestD += d;
        this.digestE += e;
        this.byteCount += 512L;
    }

    private final void finishDigest(final byte[] array, final int n) {
        final byte[] messageBlock = this.messageBlock;
        if (messageBlock != null) {
            int pos = this.bufferLength;
            final long n2 = this.byteCount + (pos << 3);
            messageBlock[pos++] = -128;
            if (pos > 56) {
                while (pos < 64) {
                    messageBlock[pos++] = 0;
                }
                this.processDigestBlock(messageBlock, 0);
                pos = 0;
            }
            while (pos < 56) {
                messageBlock[pos++] = 0;
            }
            writeIntBigEndian(messageBlock, 56, (int)(n2 >> 32));
            writeIntBigEndian(messageBlock, 60, (int)n2);
            this.processDigestBlock(messageBlock, 0);
            this.messageBlock = null;
            this.tempInts = null;
        }
        writeIntBigEndian(array, n, this.digestA);
        writeIntBigEndian(array, n + 4, this.digestB);
        writeIntBigEndian(array, n + 8, this.digestC);
        writeIntBigEndian(array, n + 12, this.digestD);
        writeIntBigEndian(array, n + 16, this.digestE);
    }

    private final byte[] getDigest() {
        final byte[] array = new byte[20];
        this.finishDigest(array, 0);
        return array;
    }

    private final void updateDigest(final byte[] array, int startIndex, final int n) {
        if (this.bufferLength > 0) {
            final int n2 = 64 - this.bufferLength;
            if (n >= n2) {
                System.arraycopy(array, startIndex, this.messageBlock, this.bufferLength, n2);
                this.processDigestBlock(this.messageBlock, 0);
                this.bufferLength = 0;
                startIndex += n2;
                int n3 = n - n2;
                while (n3 >= 64) {
                    this.processDigestBlock(array, startIndex);
                    startIndex += 64;
                    n3 -= 64;
                }
                System.arraycopy(array, startIndex, this.messageBlock, this.bufferLength, n3);
                this.bufferLength += n3;
                return;
            }
        }
        int n4;
        int n3 = n4 = n;
        int j = startIndex;
        while (n4 >= 64) {
            this.processDigestBlock(array, startIndex);
            n4 -= 64;
            j = (startIndex += 64);
            n3 = n4;
        }
        System.arraycopy(array, j, this.messageBlock, this.bufferLength, n3);
        this.bufferLength += n3;
    }

    public static Displayable getCurrentDisplayable() {
        return (Display.getDisplay(GameCanvas.midlet).getCurrent() == null) ? null : ((GameCanvas.decodeStage < 1) ? null : Display.getDisplay(GameCanvas.midlet).getCurrent());
    }

    private void enableLoading() {
        ++GameCanvas.decodeStage;
    }

    private static int readIntBigEndian(final byte[] array, final int n) {
        return (array[n] & 0xFF) << 24 | (array[n + 1] & 0xFF) << 16 | (array[n + 2] & 0xFF) << 8 | (array[n + 3] & 0xFF);
    }

    // RC4 key is the SHA-1 of header bytes 1..7 and the key; the payload ends with a SHA-1 check value
    private byte[] decryptPayload(final byte[] array, final byte[] array2) {
        final int length = array2.length;
        if (length >= 36 && array2[0] == this.headerMagic) {
            this.resetDigest();
            this.updateDigest(array2, 1, 7);
            this.updateDigest(array, 0, array.length);
            this.rc4Init(this.getDigest());
            final byte[] array3 = new byte[length - 8];
            this.rc4Crypt(array2, 8, array3, 0, length - 8);
            this.resetDigest();
            this.updateDigest(array2, 0, 8);
            this.updateDigest(array3, 0, length - 28);
            final byte[] digest = this.getDigest();
            for (int i = 0; i < 20; ++i) {
                if (digest[i] != array3[length - 28 + i]) {
                    throw new IllegalArgumentException();
                }
            }
            final int beInt = readIntBigEndian(array3, 0);
            final int beInt2 = readIntBigEndian(array3, 4);
            final byte[] array4 = new byte[beInt];
            if (beInt2 == -1) {
                System.arraycopy(array3, 8, array4, 0, length - 36);
                return array4;
            }
            throw new IllegalArgumentException();
        }
        else {
            throw new IllegalArgumentException();
        }
    }

    private byte[] decryptResource() {
        try {
            final byte[] array = new byte[16];
            System.arraycopy(this.unscrambleString("ehdh1>5e").getBytes(), 0, array, 0, 8);
            System.arraycopy(this.unscrambleString(":d8fb5?b").getBytes(), 0, array, 8, 8);
            return this.decryptPayload(array, GameCanvas.data);
        }
        catch (Exception ex) {
            return null;
        }
    }

    private void initResources() {
        try {
            GameCanvas.data = this.decryptResource();
            int n = 0;
            for (int i = 0; i < GameCanvas.stringTable.length; ++i) {
                GameCanvas.stringTable[i] = new StringBuffer().append("").append((GameCanvas.data[n] & 0xFF) << 24 | (GameCanvas.data[n + 1] & 0xFF) << 16 | (GameCanvas.data[n + 2] & 0xFF) << 8 | (GameCanvas.data[n + 3] & 0xFF)).toString();
                n += 4;
            }
            this.cachedImage = Image.createImage(GameCanvas.data, 80, GameCanvas.data.length - 80);
            GameCanvas.data = null;
            if (this.cachedImage == null) {
                GameCanvas.midlet.notifyDestroyed();
            }
        }
        catch (Exception ex) {
            GameCanvas.data = null;
            GameCanvas.midlet.notifyDestroyed();
        }
    }

    public final static void drawOutlinedStringLeft(Graphics graphics, String text, int x, int y) {
    	graphics.setColor(0);
        graphics.drawString(text, x, y - 1, 20);
        graphics.drawString(text, x - 1, y, 20);
        graphics.drawString(text, x + 1, y, 20);
        graphics.drawString(text, x, y + 1, 20);
        graphics.setColor(16777215);
        graphics.drawString(text, x, y, 20);
    }

    public void startGame() throws Exception {
        ((Main)GameCanvas.midlet).recreateCanvas();
        ((Main)GameCanvas.midlet).resumeGame();
    }

    private void onIdle() {
    }

    public GameCanvas(MIDlet midlet, int n) {
        headerMagic = 2;
        frameCount = 64;
        frameDeadline = 2048L;
        frameTimer = 0L;
        GameCanvas.midlet = midlet;
        initResources();
        Display.getDisplay(GameCanvas.midlet).setCurrent(this);
    }

    public void startThread() {
        new Thread(this).start();
    }

    public static boolean checkChecksum13() {
        return GameCanvas.keyN != hashString(GameCanvas.stringTable[13]) - GameCanvas.frameTimer;
    }

    public static boolean checkChecksum14() {
        return GameCanvas.keyO != hashString(GameCanvas.stringTable[14]) - GameCanvas.frameTimer;
    }

    public static boolean checkChecksum7() {
        return GameCanvas.keyH != hashString(GameCanvas.stringTable[7]) - GameCanvas.frameTimer;
    }

    static {
        keyH = -531976851L;
        keyN = 1760009450L;
        keyO = -93731927;
    }
}
