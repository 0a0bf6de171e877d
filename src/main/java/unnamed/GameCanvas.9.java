package unnamed;

import game.Main;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {
    public static Font font;
    public static final int lineHeight;
    public static Sprite currentScene;
    public boolean running;
    public boolean dirty;
    public boolean dirty2;
    public static int currentLevel;
    public int cursorLeftAnim;
    public static boolean smallScreen;
    public static AnimationData[] animations;
    public static short[] keyCodes;
    private static String[] arra;
    private static byte[] data;
    private int frameCount;
    private long frameDeadline;
    private static long frameTimer;
    private static MIDlet midlet;
    private Image cachedImage;
    private byte headerMagic;
    private final byte[] buffer256;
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
    private static long checksum7;
    private static long checksum13;
    private static int checksum14;


    public static void fillBackground(final Graphics graphics, final int n) {
        graphics.setColor(n);
        graphics.fillRect(0, 0, 240, 320);
    }

    private static int computeAnchorOffset(int anchor, final int n, int n2, int n3) {
        int n4 = 0;
        int n5 = 0;
        if ((n & 0x4) != 0x0) {
            final int n6 = n2;
            n2 = n3;
            n3 = n6;
        }
        if ((anchor & 0x40) != 0x0) {
            throw new IllegalArgumentException();
        }
        if ((anchor & 0x1) != 0x0) {
            n4 = n2 >> 1;
        } else if ((anchor & 0x8) != 0x0) {
            n4 = n2;
        }
        if ((anchor & 0x2) != 0x0) {
            n5 = n3 >> 1;
        } else if ((anchor & 0x20) != 0x0) {
            n5 = n3;
        }
        anchor = (n4 << 16 | n5);
        return anchor;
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
            logError("subS");
        }
        final String[] lines = new String[vector.size()];
        vector.copyInto(lines);
        return lines;
    }

    private static boolean isLatinChar(final char c) {
        return (short)c < 255;
    }

    // Reads a UTF-16 text resource (after a 2-byte header) and returns its lines
    private static String[] readLines(final String s) {
        final StringBuffer buffer = new StringBuffer();
        final Vector vector = new Vector();
        try {
            final DataInputStream stream = new DataInputStream(openResource(s.getClass(), s));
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
            stream.close();
        }
        catch (EOFException ex) {
        }
        catch (IOException ex) {
            logError(s);
        }
        if (buffer.length() > 0) {
            vector.addElement(buffer.toString());
        }
        final String[] lines = new String[vector.size()];
        vector.copyInto(lines);
        return lines;
    }

    public static void drawIconAtTop(final Graphics graphics, final int n, final int n2) {
        drawFrame(graphics, 0, getImage(48), n, n2 - 20, 0, 20, 20, 20);
    }

    public static void drawIconAtCorner(final Graphics graphics, final int n, final int n2) {
        drawFrame(graphics, 1, getImage(48), n - 20, n2 - 20, 0, 20, 20, 20);
    }

    private static void drawCenterIcon(final Graphics graphics) {
        drawFrame(graphics, 2, getImage(48), 120, 160, 0, 3, 20, 20);
    }

    public final void sortSprites(final Sprite[] array, final int n) {
        if (n > 1) {
            final Sprite[] array2 = new Sprite[n >> 1];
            final Sprite[] array3 = new Sprite[n - (n >> 1)];
            for (int i = 0; i < n >> 1; ++i) {
                array2[i] = array[i];
            }
            for (int j = n >> 1; j < n; ++j) {
                array3[j - (n >> 1)] = array[j];
            }
            sortSprites(array2, n >> 1);
            sortSprites(array3, n - (n >> 1));
            if (GameCanvas.smallScreen) {
                for (int k = 0; k < n; ++k) {
                    for (int l = k + 1; l < n; ++l) {
                        final int n2 = cellToScreen(array[k].x, array[k].y * array[k].depth);
                        final short n3 = (short)(n2 & 0xFFFF);
                        final short n4 = (short)(n2 >> 16 & 0xFFFF);
                        final int n5 = n4 + array[k].bounds[2];
                        final int n6 = n3 + array[k].bounds[3];
                        final int n7 = cellToScreen(array[l].x, array[l].y * array[l].depth);
                        final short n8 = (short)(n7 & 0xFFFF);
                        final short n9 = (short)(n7 >> 16 & 0xFFFF);
                        final int n10 = n9 + array[l].bounds[2];
                        final int n11 = n8 + array[l].bounds[3];
                        if (n6 > n8 && n5 > n9 && (n3 >= n11 || n4 >= n10)) {
                            final Sprite sprite = array[l];
                            array[l] = array[k];
                            array[k] = sprite;
                        }
                    }
                }
            }
            else {
                mergeSprites(array, array2, array3, n >> 1, n - (n >> 1));
            }
        }
    }

    private void mergeSprites(final Sprite[] array, final Sprite[] array2, final Sprite[] array3, final int n, final int n2) {
        int i = 0;
        int j = 0;
        int j2 = 0;
        while (i < n + n2) {
            if (j < n && j2 < n2 && isSmallerArea(array2[j], array3[j2])) {
                array[i] = array2[j];
                ++j;
            }
            else if (j < n && j2 < n2 && !isSmallerArea(array2[j], array3[j2])) {
                array[i] = array3[j2];
                ++j2;
            }
            else if (j >= n) {
                array[i] = array3[j2];
                ++j2;
            }
            else if (j2 >= n2) {
                array[i] = array2[j];
                ++j;
            }
            ++i;
        }
    }

    private static boolean isSmallerArea(final Sprite sprite, final Sprite sprite2) {
        return sprite.baseY * sprite.depth <= sprite2.baseY * sprite2.depth;
    }

    public static void drawOutlinedString(final Graphics graphics, final String s, int n, final int n2) {
        graphics.setColor(0);
        graphics.drawString(s, n + 1, n2, 17);
        graphics.drawString(s, n - 1, n2, 17);
        graphics.drawString(s, n, n2 + 1, 17);
        graphics.drawString(s, n, n2 - 1, 17);
        graphics.setColor(16777215);
        graphics.drawString(s, n, n2, 17);
    }

    private static void collectSegmentIndices(final short[] array) {
        int n = 0;
        int n3;
        for (int i = 0; i < array.length; ++i, n = n3) {
            final AnimationData animationData = GameCanvas.animations[array[i]];
            n3 = n;
            if ((animationData.version & 0x1) == 0x0) {
                n3 = n + animationData.indices.length;
            }
        }
        GameCanvas.keyCodes = new short[n];
        int n2 = -1;
        for (int j = 0; j < array.length; ++j) {
            final AnimationData animationData2 = GameCanvas.animations[array[j]];
            if ((animationData2.version & 0x1) == 0x0) {
                for (int k = 0; k < animationData2.indices.length; ++k) {
                    GameCanvas.keyCodes[++n2] = (short)animationData2.indices[k];
                }
            }
        }
    }

    private void rc4Init(final byte[] array) {
        for (int i = 0; i < 256; ++i) {
            this.buffer256[i] = (byte)i;
        }
        int n = 0;
        for (int j = 0; j < 256; ++j) {
            n = (n + this.buffer256[j] + array[j % array.length] & 0xFF);
            final byte b = this.buffer256[j];
            this.buffer256[j] = this.buffer256[n];
            this.buffer256[n] = b;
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
            loadPhase = (loadPhase + this.buffer256[loadStep] & 0xFF);
            final byte b = this.buffer256[loadStep];
            this.buffer256[loadStep] = this.buffer256[loadPhase];
            this.buffer256[loadPhase] = b;
            array2[n2 + i] = (byte)(array[n + i] ^ this.buffer256[this.buffer256[loadStep] + this.buffer256[loadPhase] & 0xFF]);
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
            for (int i = 0; i < GameCanvas.arra.length; ++i) {
                GameCanvas.arra[i] = new StringBuffer().append("").append((GameCanvas.data[n] & 0xFF) << 24 | (GameCanvas.data[n + 1] & 0xFF) << 16 | (GameCanvas.data[n + 2] & 0xFF) << 8 | (GameCanvas.data[n + 3] & 0xFF)).toString();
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

    private final static void DrawEffect(Graphics graphics, String text, int x, int y) {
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
        buffer256 = new byte[256];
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
        return GameCanvas.checksum13 != hashString(GameCanvas.arra[13]) - GameCanvas.frameTimer;
    }

    public static boolean checkChecksum14() {
        return GameCanvas.checksum14 != hashString(GameCanvas.arra[14]) - GameCanvas.frameTimer;
    }

    public static boolean checkChecksum7() {
        return GameCanvas.checksum7 != hashString(GameCanvas.arra[7]) - GameCanvas.frameTimer;
    }

    static {
        checksum7 = -531976851L;
        checksum13 = 1760009450L;
        checksum14 = -93731927;
    }
}
