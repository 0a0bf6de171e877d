package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class GameCanvas extends Canvas implements Runnable {

    public static Font smallFont;
    public final static int screenWidth;
    public final static int lineHeight2;

    public static Sprite currentScene;
    public boolean paused;
    public boolean running;
    public boolean dirty2;
    public static int currentLevel;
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
    public static short[] blockIds;
    public static boolean busy;
    public static boolean commandPending;
    public static boolean hidden;
    public int lastState;
    public static int introFrame;
    public int displayFlags;
    public final static String[] helpTexts;
    public static Random random;
    public static String[] nameTable;
    public static byte[] nameBytes;
    public static int headerCount;
    public static byte[] descBytes;
    public static int descCount;
    public static int descOffset;
    public static short[] frameOffsets;
    public static int[] dropTable;
    public static short[] spriteBounds;
    public static int layerCount2;
    public static short[] atkTable;
    public static short[] defTable;
    public static short[][] layerTiles;
    public static byte[][][] layerData;
    public static Image[] animImages;
    public static AnimationData[] animations;
    public static int animationCount;
    public static int[] animFlags;
    public final static Object[] imageCache;
    public static Sprite[] entities;
    public static Sprite[] effects2;
    public static int effectCount;
    public static int activeCount;
    public static int objectCapacity;
    public static int freeIndex;
    public static int pendingSpawns;
    public static byte[] resourceIndex;
    public static int resourceCount;
    public static Player[] players;
    public static boolean musicReady2;
    public static int currentSound;
    public static int currentLoopCount;
    public static long lastSoundTime;
    public static int keyStatePrev;
    public static int keyPressedMask;
    public static int keyReleasedMask;
    public static int keyHoldMask;
    public static int keyTapPending;
    public static int keyHoldFrames;
    public static int keyState;
    public static int[] keyStateArray;
    private int digestE;
    private int digestD;

    public static int randomInt(final int type, final int a, final int b) {
        // Returns 0 when both bounds are at most 0. Otherwise b must differ from a, or the
        // remainder divides by zero.
        if (b <= 0 & a <= 0) {
            return 0;
        }
        int temp = random.nextInt() >>> 1;
        int i;
        switch (type) {
            case 0:
                // >>>1 keeps temp non-negative, so the result lies in [a, b); for example, a=2 and
                // b=5 give 2 to 4.
                i = temp % (b - a) + a;
                break;
            case 1:
                // This is the mirror of case 0: a=2 and b=5 give -2 to -4.
                i = -temp % (b - a) - a;
                break;
            case 2: {
                int value = random.nextInt();
                // Java's remainder takes the dividend's sign, so the result falls in [a, b-1] or
                // [-(b-1), -a] with equal odds.
                i = (value < 0) ? value % (b - a) - a : value % (b - a) + a;
                break;
            }
            case 3:
                // The sign test and the magnitude come from separate draws, and the magnitude's
                // own sign is not forced.
                i = (random.nextInt() < 0) ? random.nextInt() % (b - a) - a : random.nextInt() % (b - a) + a;
                break;
            default:
                return 0;
        }
        return i;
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
        } catch (Exception e2) {
            logMessage("s");
        } finally {
            try {
                dataInputStream.close();
                resourceIndex = null;
                System.gc();
            } catch (IOException e3) {
            }
        }
        return ret;
    }

    private static void loadSceneData(int sceneId) {
        DataInputStream stream = null;
        try {
            stream = openAnimStream("/c.bin", sceneId);
            int size = getFrameSize(sceneId);
            nameBytes = new byte[size];
            stream.readFully(nameBytes, 0, size);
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
        headerCount = readByte(nameBytes, 0);
        ++offset;

        descBytes = new byte[headerCount];
        for (int i = 0; i < headerCount; ++i) {
            descBytes[i] = readByte(nameBytes, offset);
            ++offset;
        }
        descOffset = readUnsigned(nameBytes, offset, 2);
        offset += 2;

        frameOffsets = new short[descOffset];
        int k = 0;
        while (k < descOffset) {
            frameOffsets[k] = (short)readUnsigned(nameBytes, offset, 2);
            ++k;
            offset+=2;
        }

        descCount = readUnsigned(nameBytes, offset, 2);
        offset += 2;
        dropTable = new int[descCount];
        spriteBounds = new short[4 * descCount];

        // each record starts with its length; the bounds sit at fixed offsets inside it
        for (int j = 0; j < descCount; ++j) {
            dropTable[j] = offset;
            // Each record has a 6-byte lead, and its bounds are four shorts at offsets 14, 16, 18
            // and 20.
            spriteBounds[4 * j] = (short)readUnsigned(nameBytes, offset + 10 + 3 + 1, 2);
            spriteBounds[4 * j + 1] = (short)readUnsigned(nameBytes, offset + 12 + 3 + 1, 2);
            spriteBounds[4 * j + 2] = (short)readUnsigned(nameBytes, offset + 14 + 3 + 1, 2);
            spriteBounds[4 * j + 3] = (short)readUnsigned(nameBytes, offset + 16 + 3 + 1, 2);
            // The length field counts only the bytes after the 6-byte lead, so a length of 20
            // moves to the next record 26 bytes later.
            offset += 6 + readUnsigned(nameBytes, offset, 2);
        }

        // Scene-defined entities fill slots 0 to descCount-1, so the active range starts out at
        // exactly that size.
        activeCount = descCount;
        return offset;
    }

    private static void clearSceneHeader() {
        headerCount = 0;
        descBytes = null;
        descCount = 0;
        descOffset = 0;
        frameOffsets = null;
        dropTable = null;
        spriteBounds = null;
    }

    private static void clearSceneLayers() {
        layerCount2 = 0;
        atkTable = null;
        defTable = null;
        layerTiles = null;
        layerData = null;
    }

    private static int parseLayers(int offset) {
        layerCount2 = readByte(nameBytes, offset);
        if (layerCount2 == 0) {
            offset++;
        } else {
            offset++;

            atkTable = new short[layerCount2];
            defTable = new short[layerCount2];
            layerTiles = new short[layerCount2][];
            layerData = new byte[layerCount2][][];

            for (int j = 0; j < layerCount2; ++j) {
                atkTable[j] = readShort(nameBytes, offset);
                offset += 2;

                // Counts are signed bytes, so the data must keep them at 127 or less, or the array
                // allocation fails.
                byte tileCount = readByte(nameBytes, offset);
                offset++;

                defTable[j] = tileCount;
                layerTiles[j] = new short[tileCount];
                layerData[j] = new byte[tileCount][];

                for (int e = 0; e < tileCount; ++e) {
                    layerTiles[j][e] = readShort(nameBytes, offset);
                    offset += 2;

                    byte blockCount = readByte(nameBytes, offset);
                    offset++;

                    // Each block takes 10 bytes, so a tile with 3 blocks holds 30 bytes.
                    layerData[j][e] = new byte[blockCount * 10];
                    copyBytes(nameBytes, offset, layerData[j][e]);
                    offset += layerData[j][e].length;
                }
            }
        }
        return offset;
    }

    public static void clearAnimations() {
        animImages = null;
        animations = null;
        animationCount = 0;
        animFlags = null;
    }

    private static AnimationData loadAnimation(final int animIndex) {
        DataInputStream dataInputStream = null;
        // The first call reads only the entry count and sizes both arrays from it.
        if (animations == null) {
            try {
                dataInputStream = openStream("/a.bin");
                animationCount = dataInputStream.readShort();
                animations = new AnimationData[animationCount];
                animFlags = new int[animationCount];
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
                dataInputStream = openAnimStream("/a.bin", animIndex);
                // Skips a 2-byte field that sits ahead of the animation body.
                dataInputStream.readUnsignedShort();
                AnimationData data = new AnimationData();
                data.load(dataInputStream);
                animations[animIndex] = data;
                animFlags[animIndex] = data.version;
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
            animImages = new Image[ImagePaths.imagePaths.length];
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
        int[] arrayOne = new int[ids.length];
        // ids must hold at least one element. As an example, ids {2,5,6} give skips {2,2,0}. A
        // duplicate id gives -1, and that id is not read again.
        arrayOne[0] = ids[0];
        for (int i = 0; i < arrayOne.length - 1; i++) {
            arrayOne[i + 1] = ids[i + 1] - ids[i] - 1;
        }

        try {
            DataInputStream dataInputStream = openStream("/ai.bin");
            resourceCount = dataInputStream.readUnsignedShort();
            resourceIndex = new byte[resourceCount * 6];
            dataInputStream.readFully(resourceIndex, 0, resourceCount * 6);

            for (int i = 0; i < arrayOne.length; i++) {
                if (arrayOne[i] == 0) {
                    if (animImages[ids[i]] == null)
                    {
                        int len = dataInputStream.readUnsignedShort();
                        byte[] imageBytes = new byte[len];
                        dataInputStream.read(imageBytes);
                        animImages[ids[i]] = Image.createImage(imageBytes, 0, len);
                    }
                } else if (arrayOne[i] > 0) {
                    for (int dif = 0; dif < arrayOne[i]; dif++) {
                        // Each image is stored as a 2-byte length followed by its bytes, so a skip
                        // reads that length first.
                        dataInputStream.skip(dataInputStream.readUnsignedShort());
                    }
                    int len = dataInputStream.readUnsignedShort();
                    byte[] imageBytes = new byte[len];
                    dataInputStream.read(imageBytes);
                    animImages[ids[i]] = Image.createImage(imageBytes, 0, len);
                }
            }
        } catch (Exception e) {
            logMessage("   error animation image");
        }
    }

    private static void loadAnimationImages(final int animIndex, final boolean type) {
        if (animImages == null) {
            animImages = new Image[ImagePaths.imagePaths.length];
        }

        AnimationData data = animations[animIndex];
        // When bit 0 of version is set, no images are loaded and entities keep their current
        // images.
        if ((data.version & 0x1) == 0) {
            for (int i = 0; i < data.indices.length; i++) {
                int imageOffset = data.indices[i];
                if (animImages[imageOffset] == null) {
                    // true reads the image from its /ai.bin entry; false loads the file named in
                    // ImagePaths.
                    if (type) {
                        DataInputStream stream = null;
                        try {
                            stream = openAnimStream("/ai.bin", imageOffset);
                            int len = stream.readUnsignedShort();
                            byte[] buffer = new byte[len];
                            stream.read(buffer);
                            animImages[imageOffset] = Image.createImage(buffer, 0, len);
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
                            animImages[imageOffset] = Image.createImage("/" + ImagePaths.imagePaths[imageOffset]);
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
                    entities[j].images = new Image[data.indices.length];
                    for (int k = 0; k < data.indices.length; k++) {
                        entities[j].images[k] = animImages[data.indices[k]];
                    }
                }
            }
        }
    }

    public static Image getImage(int numberOfImage) {

        // Loaded lazily. A failed load leaves null, which is returned, and the load is tried again
        // on the next call.
        if (imageCache[numberOfImage] == null) {
            try {
                imageCache[numberOfImage] = Image.createImage(ImageFiles.paths[numberOfImage]);
            } catch (IOException e) {
                logMessage("!!! " + ImageFiles.paths[numberOfImage]);
            }
        }
        return (Image) imageCache[numberOfImage];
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

    public static void releaseImage(final int name) {
        imageCache[name] = null;
    }

    private static void resetObjects() {
        effectCount = 0;
        activeCount = 0;

        // Reuses the Sprite objects made by initObjects, which must have run first.
        for (int i = 0; i < objectCapacity; ++i) {
            entities[i].reset2();
            entities[i].images = null;
            entities[i].index = -1;
        }
    }

    private static void initObjects() {
        effectCount = 0;
        activeCount = 0;
        entities = new Sprite[objectCapacity];
        effects2 = new Sprite[objectCapacity];

        for (int i = 0; i < objectCapacity; ++i) {
            entities[i] = new Sprite();
            entities[i].index = -1;
        }

        freeIndex = objectCapacity;
        pendingSpawns = 0;
    }

    public static Sprite spawnObject(int spriteIndex, int spriteKind, boolean usePool) {
        loadAnimation(spriteIndex);
        loadAnimationImages(spriteIndex, true);

        Sprite obj;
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
            obj = new Sprite();
            obj.initObject(freeIndex, spriteIndex, spriteKind);
            obj.registerPlayer();
        }
        return obj;
    }

    private static void swapObjects(final Sprite[] list, final int a, final int b) {
        Sprite obj = list[b];
        list[b] = list[a];
        list[a] = obj;
    }

    public static Sprite getObject(int spriteIndex) {
        return entities[spriteIndex];
    }

    private static void removeObject(int spriteIndex) {
        // Scene-defined slots keep their place and index. They are reset and marked with flag 28
        // instead of shifting the array.
        if (spriteIndex < descCount) {
            entities[spriteIndex].reset2();
            entities[spriteIndex].index = spriteIndex;
            entities[spriteIndex].setFlag(28, true);
        } else {
            int i = spriteIndex;

            while (i < activeCount && spriteIndex < activeCount) {
                if (entities[i].index > -1) {
                    --entities[i + 1].index;
                    entities[i].index = -1;
                    entities[i].reset2();

                    Sprite temp = entities[i + 1];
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
        Sprite obj = entities[index];
        // Skips free slots, objects with flag 80, objects without animation data, and animations
        // whose version has bit 0 set.
        if (obj.index > -1 && !obj.hasFlag(80) && obj.animation != null && (obj.animation.version & 1) == 0) {
            effects2[effectCount] = obj;
            ++effectCount;
        }
    }

    public static void buildVisibleList() {
        effectCount = 0;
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
    private static DataInputStream openAnimStream(String resourceName, int index) throws Exception {
        Class cls = resourceName.getClass();
        InputStream inputStream = openResource(cls, resourceName);
        DataInputStream dataInputStream = new DataInputStream(inputStream);

        resourceCount = dataInputStream.readUnsignedShort();
        resourceIndex = new byte[resourceCount * 6];
        dataInputStream.readFully(resourceIndex, 0, resourceCount * 6);

        int offset_1;
        // The 2-byte alias field reads back as -1 when it is all ones, meaning the entry owns its
        // data. Any other value makes the stream start at that aliased entry's data instead.
        short alias = (short) readUnsigned(resourceIndex, index * 6 + 4, 2);
        if (alias == -1) {
            // An entry's data starts where the previous entry ends, and entry 0 starts at 0. For
            // example, if entry 2 ends at 500, entry 3 is reached by skipping 500 bytes past the
            // index table.
            offset_1 = index > 0 ? readUnsigned(resourceIndex, (index - 1) * 6, 4) : 0;
            int resIndex = index - 1;
            // An end offset of all ones reads as -1 from the 4-byte field, so the walk moves back
            // until it finds a real end offset.
            while (offset_1 == -1) {
                offset_1 = readUnsigned(resourceIndex, resIndex-- * 6, 4);
            }
        } else {
            offset_1 = alias > 0 ? readUnsigned(resourceIndex, (alias - 1) * 6, 4) : 0;
            int resIndex = alias - 1;
            while (offset_1 == -1) {
                offset_1 = readUnsigned(resourceIndex, resIndex-- * 6, 4);
            }
        }

        // The skip is measured from the end of the index table, not from the start of the file.
        dataInputStream.skip(offset_1);
        return dataInputStream;
    }

    private static int getFrameSize(int index) {
        int offset = 0;
        if (index > 0) {
            offset = readUnsigned(resourceIndex, (index - 1) * 6, 4);
        }
        // The size is this entry's end minus the previous entry's end; for example, ends of 120
        // and 300 give entry 1 a size of 180. This depends on resourceIndex, so it must be called
        // after openAnimStream and before resourceIndex is cleared.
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
                stream = openAnimStream("/sd.bin", number);
                byte[] buffer = new byte[getFrameSize(number)];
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
        currentLoopCount = loopCount;
        currentSound = number;

        if (!musicReady2 || hidden) {
            return;
        }
        if (players == null) {
            try {
                // Opening entry 0 sets resourceCount, which sizes the player table to the number
                // of entries in /sd.bin.
                DataInputStream dataInputStream = openAnimStream("/sd.bin", 0);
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
            currentLoopCount = loopCount;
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
                    currentLoopCount = -1;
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
        // cleared. Releasing one key therefore drops all held keys. keyStateArray must have at
        // least 32 entries.
        keyReleasedMask |= keyPressedMask;
        keyTapPending = 0;
        keyHoldMask = 0;
        keyPressedMask = 0;
        keyStatePrev = 0;
        keyHoldFrames = 0;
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
        int i = keyHoldFrames + 1;
        keyHoldFrames = i;

        if (keyPressedMask != 0) {
            // The same key pressed again within 3 updates of a tap counts as a double press. A
            // different key, or a slower press, starts a new tap.
            if (keyTapPending != 0 && i < 4 && keyTapPending == keyPressedMask) {
                keyHoldMask = keyPressedMask;//KEY_DOUBLE_PRESS
                keyTapPending = 0;
            } else {
                keyHoldFrames = 0;
                keyHoldMask = 0;
                keyTapPending = keyPressedMask;
            }
        } else if (keyHoldMask != 0) {
            keyHoldMask = 0;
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
        keyState |= keyMask;
    }

    private static void releaseKey(int keyMask) {
        keyState &= ~keyMask;
        endInputFrame();
    }

    private int getKeyAction(int keyCode) {
        int mask = 0;
        switch (keyCode) {
            // Key codes 48 to 57 are the digit keys, 42 is '*' and 35 is '#', following the MIDP
            // key code values.
            case 48:
                mask = 65536;
                break;
            case 49:
                mask = 4096;
                break;
            case 50:
                mask = 256;
                break;
            case 51:
                mask = 8192;
                break;
            case 52:
                mask = 512;
                break;
            case 53:
                mask = 128;
                break;
            case 54:
                mask = 1024;
                break;
            case 55:
                mask = 16384;
                break;
            case 56:
                mask = 2048;
                break;
            case 57:
                mask = 32768;
                break;
            case 42:
                mask = 524288;
                break;
            case 35:
                mask = 1048576;
                break;


        }
        if (mask == 0) {
            try {
                // Game actions are tried only when no digit mapping matched. UP maps to 4, LEFT to
                // 1, RIGHT to 2 and DOWN to 8. Codes that getGameAction rejects throw, and the
                // exception is ignored.
                switch (getGameAction(keyCode)) {
                    case 1:
                        return 4;
                    case 2:
                        return 1;
                    case 5:
                        return 2;
                    case 6:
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
        int offset = anchorOffset(anchor, transform, width, height);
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
}
