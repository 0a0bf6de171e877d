package unnamed;

import game.Main;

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
    public boolean needsRefresh;
    public boolean dirty;
    public boolean dirty2;
    
    public static BattleScreen gameState;
    
    
    //脚本相关
    public static int[] levelRange;
    
    
    
    
    public static int savedCol;
    public static int currentIndex;
    public static int[] flags;
    public static int[] itemCounts;
    
    
    public static int gold;
    public static int battleMode;
    public static int battleLevel;
    public static int[] charOrder;
    
    
    public static boolean inputLocked;
    
    public static int panelY;
    public static int activeChar;
    public static int bagSelect;
    public static int listTop;
    public static int cellPadding;
    public static int animTimer;
    public static int cellHeight;
    public static String[] helpLabels;
    public static int hintIndex;
    public static int listRow;
    
    public static int layerCount;
    
    public static Stats[] characters;
    public static int[] layerValues;
    public static int actionCount;
    public static final int[][] battleTable;
    public static int battleY;
    public static int battleMax;
    
    public static int lineHeight;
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
    
    
    //对话框相关
    
    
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
    public static boolean cursorVisible;
    public static boolean flashActive;
    public static boolean fadeIn;
    public static boolean bossDefeated;
    public static boolean cameraStable;
    public static byte[] nameBytes;
    
    
    public static int descCount;
    public static Actor[] entities;
    public static int cameraX;
    public static int cameraY2;
    private static int decodeStage;
    private int eventCursor;
    private int eventCount;
    
    // Runs a command the core interpreter does not handle; commandPending marks its first call.
    private static void executeCommand(short[] data) {
        // No command runs while a banner is open. bannerDone is therefore only polled after
        // hideBanner has cleared bagOpen.
        if (bagOpen)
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
                if (cursorVisible) {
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
                            if (flashActive) {
                                endIris();
                                advanceScript();
                                return;
                            }
                            return;
                        case 1:
                            if (fadeIn) {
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
                        beginIris(data[2]);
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
                if (bossDefeated) {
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
                savedCol=-1;
                currentIndex=-1;
                
                flags=new int[descCount];
                itemCounts=new int[descCount];
                // Copies each entity's x and targetY into flags and itemCounts at the same index.
                // descCount must not exceed entities.length.
                for (int i=0; i<descCount; i++) {
                    flags[i]=entities[i].x;
                    itemCounts[i]=entities[i].targetY;
                    
                    
                }
                battleLevel=data[1];
                battleMode=data[2];
                // A nonzero battleMode takes a party order: data[3] entries, read from data[4] on.
                if (battleMode!=0) {
                    charOrder=new int[data[3]];
                    for (int i=0; i<charOrder.length; i++) {
                        charOrder[i]=data[4+i];
                    }
                } else {
                    Actor.player.follower.setFlag(16, true);
                    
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
                if (Actor.player!=null&&savedCol==-1&&currentIndex==-1) {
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
                layerValues[d1]=data[2];
                characters[d1].initStats(d1, layerValues[d1]);
                characters[d1].fillHp();
                characters[d1].fillEnergy();
                advanceScript();
                return;
            case 28:
                if (commandPending) {
                    lockInput();
                    commandPending=false;
                    return;
                }
                if (!inputLocked) {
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
        lockedCount=readByte(nameBytes, offset++);
        mapLayers=new short[lockedCount][][];
        blockIds=new short[lockedCount];
        for (int layer=0; layer<mapLayers.length; layer++) {
            blockIds[layer]=readShort2(nameBytes, offset);
            offset+=2;
            short cellCount=readShort2(nameBytes, offset);
            offset+=2;
            mapLayers[layer]=new short[cellCount][];
            for (int cell=0; cell<cellCount; cell++) {
                byte head=readByte(nameBytes, offset++);
                // The stored byte is the argument count, so 0 gives an entry that holds only the
                // opcode.
                int count=readByte(nameBytes, offset++)+1;
                mapLayers[layer][cell]=new short[count];
                mapLayers[layer][cell][0]=head;
                for (int k=1; k<count; k++) {
                    mapLayers[layer][cell][k]=readShort2(nameBytes, offset);
                    offset+=2;
                }
                
            }
        }
        return offset;
    }
    
    public static void startScript(int scriptIndex) {
        busy=true;
        mapTop=scriptIndex;
        mapFocus=0;
        commandPending=true;
    }
    
    private static void resetScript() {
        busy=false;
        mapFocus=-1;
        mapTop=-1;
        commandPending=false;
    }
    
    public static void runScript() {
        if (!busy)
            return;
        executeOp(mapLayers[mapTop][mapFocus]);
    }
    
    /**
     * Opcodes -1 to 8 are handled here and anything else goes to executeCommand. Ops that advance
     * run the following op in the same call.
     */
    private static void executeOp(short[] data) {
        short d0;
        short d1;
        boolean b0;
        switch (data[0]) {
            case -1:
                advanceScript();
                return;
            case 0:
                d0=data[1];
                d1=data[2];
                // data[3] selects the right operand: 0 takes the literal in data[4], 1 reads
                // dataTable at the index in data[5].
                switch (data[3]) {
                    case 0:
                        dataTable[d0]=calcValue(dataTable[d0], d1, data[4]);
                        break;
                    case 1:
                        dataTable[d0]=calcValue(dataTable[d0], d1, dataTable[data[5]]);
                        break;
                }
                advanceScript();
                
                
                return;
            case 1:
                b0=false;
                d0=data[1];
                d1=data[2];
                switch (data[3]) {
                    case 0:
                        b0=compareValues(dataTable[d0], d1, data[4]);
                        break;
                    case 1:
                        b0=compareValues(dataTable[d0], d1, dataTable[data[5]]);
                        break;
                }
                if (!b0) {
                    // Jump targets name the entry before the one to run, because advanceScript
                    // increments first: a stored 4 resumes at entry 5. The target is the last
                    // argument, so both compare forms find it.
                    mapFocus=data[data.length-1];
                    advanceScript();
                    return;
                }
                advanceScript();
                return;
            case 2:
                //jump
                mapFocus=data[1];
                advanceScript();
                return;
            case 3:
                advanceScript();
                return;
            case 4:
                advanceScript();
                return;
            case 5:
                mapFocus=data[1];
                advanceScript();
                return;
            case 6:
                mapFocus=data[1];
                advanceScript();
                return;
            case 7:
                //end
                resetScript();
                return;
            case 8:
                
                // The script index is used as the object id here. This op does not advance, so
                // each runScript call repeats it.
                Actor actor=getObject(mapTop);
                
                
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
        mapFocus++;
        if (mapFocus<mapLayers[mapTop].length-1) {
            executeOp(mapLayers[mapTop][mapFocus]);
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
        stopSound(cameraX, false);
        
    }
    
    public final void showNotify() {
        
        hidden=false;
    }
    
    /**
     * displayFlags bits: 1 animated loading screen, 2 exit the previous state, 4 start the new
     * one, 8 stop sound now, 16 play sound once loading ends.
     */
    public final void enterState(int eventCount, int displayFlags, Object[] params) {
        endInputFrame();
        this.displayFlags=displayFlags;
        
        
        if ((displayFlags&8)!=0) {
            
            stopCurrentSound();
        }
        
        introFrame=0;
        
        this.eventCount=eventCount;
        // eventCursor keeps the state being left. lastState only takes the new id in
        // finishLoading.
        eventCursor=lastState;
        
        animated=(displayFlags&1)!=0;
        startLoading();
    }
    
    private void startLoading() {
        loaded=false;
        isInDialog=true;
        fadeLevel=0;
        fadeStep=1;
        
        // Images 27 to 30 and 33 are loaded for the loading screen and released again by
        // preloadImages. Image 42 is not released there.
        if (animated) {
            getImage(42);
            getImage(27);
            getImage(28);
            getImage(29);
            getImage(30);
            getImage(33);
            wrapText(helpTexts[randomInt(0, 0, helpTexts.length)], textFont, 220, '^');
            new Thread() {
                public final GameCanvas outer;
                
                {
                    outer=GameCanvas.this;
                }
                
                public final void run() {
                    // The loop ends only when fadeLevel is exactly 255.
                    while (!(outer.fadeLevel==255)) {
                        outer.fadeLevel+=outer.fadeStep;
                        if (outer.loaded)
                            if (outer.animated) {
                                // Once loading is done the step goes from 1 to 9, then is capped
                                // at 10.
                                outer.fadeStep+=8;
                                if (outer.fadeStep>10)
                                    outer.fadeStep=10;
                            } else
                                outer.fadeLevel=255;
                        // Holds the fade past 80 percent until loading finishes. Because of
                        // integer division this first applies at fadeLevel 207, where 20700/255 =
                        // 81.
                        while (outer.fadeLevel*100/255>80&&!outer.loaded)
                            Thread.yield();
                        // Without this clamp a step could overshoot 255, and the loop would never
                        // see exactly 255 and end.
                        if (outer.fadeLevel>255) {
                            outer.fadeLevel=255;
                        }
                        try {
                            outer.repaint();
                            outer.serviceRepaints();
                            Thread.sleep(30L);
                            System.gc();
                        } catch (InterruptedException ex) {
                            InterruptedException e=      ex;
                            ex.printStackTrace();
                        }
                    }
                }
            }.start();
            Thread.yield();
            
        }
    }
    
    private void preloadImages() {
        releaseImage(27);
        releaseImage(28);
        releaseImage(29);
        releaseImage(30);
        releaseImage(33);
    }
    
    private void finishLoading() {
        if (!loaded) {
            if ((displayFlags&2)!=0) {
                exitState(eventCursor);
            }
            if ((displayFlags&4)!=0) {
                startState(eventCount);
            }
            // Setting 253 lets the fade thread reach 255 on its next step.
            fadeLevel=253;
            loaded=true;
        }
        // An animated transition returns here on each call until the fade has reached 255.
        if (!(loaded&&fadeLevel>=255)&&animated) {
            return;
        }
        isInDialog=false;
        endInputFrame();
        lastState=eventCount;
        resetTransition();
        preloadImages();
        if ((displayFlags&16)!=0) {
            
            playSound(cameraX, cameraY2);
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
        // creditIndex holds the total text height, and the text starts just below the 320-pixel
        // screen.
        creditIndex=creditLines.length*lineHeight2;
        creditScroll=320;
        creditTimer=0;
        creditDone=fill;
        backgroundImage=image;
        autoAdvance=autoScroll;
    }
    
    private static void scrollText() {
        creditScroll-=2;
        // Scrolling stops once the bottom of the text would pass above y=224, and the undo holds
        // it there. With autoAdvance, the scroller then closes on the 42nd stalled call.
        if (creditScroll+creditIndex<224) {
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
        if (creditDone) {
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
        }
        if (backgroundImage!=null) {
            g.drawImage(backgroundImage, 120, 160, 3);
        }
        for (int i=0; i<creditLines.length; i++) {
            drawOutlinedString(g, creditLines[i], 120, i*lineHeight2+creditScroll);
        }
    }
    
    private static void showDialog(String title, String text, int portraitId, int portraitFrame) {
        bagCursor=0;
        shopConfirm=false;
        dialogBox=getImage(8);
        dialogActive=true;
        dialogDone=false;
        dialogTitle=title;
        // loadingPercent and loadingMax hold the portrait id and frame. Id 0 means no portrait,
        // and id n spawns object n+43.
        loadingPercent=portraitId;
        loadingMax=portraitFrame;
        if (portraitId!=0) {
            currentScene=spawnObject(portraitId+44-1, 0, false);
        }
        dialogLines=new String[2];
        dialogChars=new char[2][];
        lineStart=0;
        lineEnd=0;
        lastLine=false;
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
        activeStage.animation.paint(g, activeStage.images, 120, 295, 8, false, false);
        if (loadingPercent!=0) {
            currentScene.animation.paint(g, currentScene.images, portraitOffset+23, 310, loadingMax, false, false);
        }
        g.setColor(16777215);
        g.drawString(dialogTitle, 12, 246, 0);
        // bagCursor counts frames since the confirm. After 3 the text turns dim, and after 4 the
        // confirm is acted on.
        if (shopConfirm) {
            bagCursor++;
            if (bagCursor>3) {
                shopScroll=5591365;
            }
        } else {
            shopScroll=16777215;
        }
        // Without a portrait, rows hold 170/screenWidth chars starting at x=35. With one, rows
        // hold charsPerLine chars starting at x=60. '&' cells are drawn in red using the char from
        // the second line.
        for (int i=0; i<shopPrice; i++) {
            char ch=dialogChars[0][i];
            if (loadingPercent==0) {
                if (ch=='&') {
                    drawChar(g, dialogChars[1][i], 35+i%(170/screenWidth)*screenWidth, 273+i/(170/screenWidth)*lineHeight2+2, 16711680);
                } else {
                    drawChar(g, dialogChars[0][i], 35+i%(170/screenWidth)*screenWidth, 273+i/(170/screenWidth)*lineHeight2+2, shopScroll);
                }
            } else {
                if (ch=='&') {
                    drawChar(g, dialogChars[1][i], 60+i%charsPerLine*screenWidth, 273+i/charsPerLine*lineHeight2+2, 16711680);
                    continue;
                }
                drawChar(g, dialogChars[0][i], 60+i%charsPerLine*screenWidth, 273+i/charsPerLine*lineHeight2+2, shopScroll);
            }
        }
        
        // Once charTimer passes charDelay, the whole page is revealed at once. It appears on the
        // next paint, since drawing happens first.
        if (charTimer++>charDelay&&shopPrice<dialogChars[0].length) {
            shopPrice=dialogChars[0].length;
            charTimer=0;
        }
        if (shopConfirm&&bagCursor>4) {
            // A first confirm completes the page. A second moves to the next page, or sets
            // dialogDone on the last one.
            if (shopPrice<dialogChars[0].length) {
                shopPrice=dialogChars[0].length;
            } else {
                if (lastLine) {
                    dialogDone=true;
                    return;
                }
                shopConfirm=false;
                bagCursor=0;
                nextDialogPage();
            }
        }
    }
    
    private static void advanceDialog() {
        // Mask 144 is bits 4 and 7.
        if (isPressed(144)) {
            endInputFrame();
            shopConfirm=true;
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
        shopPrice=0;
        // Only this array's length is used: a page holds charsPerLine*2 chars, which is two rows.
        dialogChars[0]=new char[charsPerLine*2];
        lineStart=lineEnd;
        lineEnd+=dialogChars[0].length;
        // Empty text gives an empty page that is already marked last.
        if (lineEnd>=dialogLines[0].length()) {
            lineEnd=dialogLines[0].length();
            lastLine=true;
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
        bagCount=0;
        bagTitle=title;
        bagLabels=wrapText(title, textFont, 216, '^');
        bagOpen=true;
        bannerDone=false;
        bannerTimer=0;
        // Centers the title assuming each char is screenWidth wide. The shift applies after the
        // subtraction: 10 chars at width 12 give (240-120)>>1 = 60.
        bannerX=240-screenWidth*title.length()>>1;
        // Title width measured in chars. Above 216/screenWidth, the banner shows the first two
        // wrapped lines instead of the title.
        bannerLength=textFont.stringWidth(title)/screenWidth;
        endInputFrame();
    }
    
    private static void hideBanner() {
        bagOpen=false;
        bagTitle=null;
        bagLabels=null;
        bannerDone=true;
        bannerTimer=0;
        bannerImage=null;
    }
    
    private static void drawBanner(Graphics g) {
        // bagCount drops by 16 on each paint, widening the clip evenly around x=120. After 8
        // paints it is -128, and the clip spans -8 to 248, the full width. Text is only drawn
        // after that.
        if (120+bagCount>0) {
            bagCount-=16;
        }
        g.setClip(120+bagCount, 139, -bagCount<<1, 42);
        g.drawImage(bannerImage, 0, 139, 20);
        g.setColor(16777215);
        if (120+bagCount<=0) {
            if (bannerLength>216/screenWidth) {
                // Expects bagLabels to hold at least two lines here; any further lines are not
                // drawn.
                for (int i=0; i<2; i++) {
                    g.drawString(bagLabels[i], 12, 141+i*textFont.getHeight()+2, 0);
                }
            } else {
                g.drawString(bagTitle, bannerX, 141+textFont.getHeight()/2, 0);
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
        // Centers the block vertically with rows lineHeight2+2 high. For example, 3 rows with
        // lineHeight2 of 16 give a height of 54 and a menuY of 133.
        menuY=320-menuItems.length*(lineHeight2+2)>>1;
        menuHeight=menuItems.length*(lineHeight2+2);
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
            g.drawString(menuItems[i], 12, menuY+(lineHeight2+2)*i, 0);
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
}
