package unnamed;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas holding the map, camera and tile-drawing state as statics; all view maths assumes a 240
 * by 320 pixel screen.
 */
public final class GameCanvas
extends Canvas
implements Runnable {
    public static Font smallFont;
    public static final int lineHeight2;
    public static final int lineHeight;
    public static Actor player;
    public boolean running;
    public boolean dirty2;
    public boolean ready;
    public static int currentLevel;
    public static BattleScreen gameState;
    public static int cameraY;
    public int cursorX;
    public static boolean enabled;
    public static boolean pending;
    public static final short[] valueTable;
    public static int counter;
    public static int selectedIndex;
    public static int currentIndex;
    public static short[][][] animationData;
    public static int battleWon;
    public static int battleLost;
    public static int battleFled;
    public static int battleStep;
    public static Item[] areas;
    public static CharacterInfo[] skills;
    public static SkillSlot[] effects;
    public static ItemList areaScript;
    public static boolean hasCameraLimits;
    public static short[] cameraLimits;
    public static int cursorX3;
    public static int cursorY;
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
    public static int layerCount3;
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
    /**
     * cachedLeft to cachedRight and cachedTop to cachedBottom are the inclusive tile range
     * currently drawn into the offscreen buffer.
     */
    public static int cachedLeft;
    public static int cachedRight;
    public static int cachedTop;
    public static int cachedBottom;
    public static int objectRowCount;
    public static int margin;
    public static int borderSize;
    public static int iconSize;
    public static int iconGap;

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
                item.type = (byte)index;
                item.name = inputStream.readUTF();
                item.description = inputStream.readUTF();
                item.level = inputStream.readByte();
                item.quality = inputStream.readByte();
                item.rarity = inputStream.readByte();
                item.attack = inputStream.readShort();
                item.defense = inputStream.readShort();
                // Unread bytes are consumed to keep each record aligned with the file layout.
                inputStream.readByte();
                item.speed = inputStream.readByte();
                item.element = inputStream.readByte();
                item.hp = inputStream.readShort();
                item.mp = inputStream.readShort();
                item.exp = inputStream.readShort();
                item.slotA = inputStream.readByte();
                inputStream.readByte();
                item.slotB = inputStream.readByte();
                item.slotC = inputStream.readByte();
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
            effects = new SkillSlot[count];
            index = 0;
            while (index < count) {
                SkillSlot item = new SkillSlot();
                item.label = inputStream.readUTF();
                item.value = inputStream.readShort();
                item.level = inputStream.readByte();
                item.slot = inputStream.readByte();
                int idIndex = 0;
                // The length of ids fixes how many bytes each record reads, so it must match the
                // file.
                while (idIndex < item.ids.length) {
                    item.ids[idIndex] = inputStream.readByte();
                    ++idIndex;
                }
                item.kind = (byte)index;
                effects[index] = item;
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

    private static void updateEntities() {
        int index = 0;
        while (index < areas.length) {
            if (areas[index].state == 0) {
                // Only areas with state 0 are added.
                areaScript.add(areas[index]);
            }
            ++index;
        }
    }

    private static void resetView() {
        // focusX and encounterRate are left as they are, so with no target the camera keeps aiming
        // at the last centre.
        GameCanvas.cursorX3 = 0;
        GameCanvas.cursorY = 0;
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
            GameCanvas.encounterRate = GameCanvas.focusTarget.targetY;
        }
        // The focus point is the screen centre, so the top-left corner sits half the screen size
        // before it.
        int left = GameCanvas.focusX - 120;
        // cameraLimits holds minimum left, minimum top, maximum left and maximum top in that
        // order, and it replaces the map bounds while hasCameraLimits is set.
        short minLeft = hasCameraLimits ? cameraLimits[0] : (short)0;
        int maxLeft = hasCameraLimits ? cameraLimits[2] : cloudLimit - 240;
        // A left edge at or past the maximum becomes one below it, so the maximum is exclusive.
        // Without camera limits the screen stays inside the map width.
        left = left < minLeft ? (int)minLeft : (left >= maxLeft ? maxLeft - 1 : left);
        int top = encounterRate - 160;
        short minTop = hasCameraLimits ? cameraLimits[1] : (short)0;
        int maxTop = hasCameraLimits ? cameraLimits[3] : mapPixelHeight - 320;
        top = top < minTop ? (int)minTop : (top >= maxTop ? maxTop - 1 : top);
        // The shake alternates +4 and -4 on the vertical position while the counter runs down. A
        // snap overwrites the position just below, so the shake shows only on smooth moves.
        if (shakeTicks > 0) {
            GameCanvas.cursorY += shakeTicks % 2 == 1 ? 4 : -4;
            --shakeTicks;
        }
        if (snap) {
            GameCanvas.cursorX3 = left;
            GameCanvas.cursorY = top;
            GameCanvas.focusX = left + 120;
            GameCanvas.encounterRate = top + 160;
        } else {
            int stepX = left - GameCanvas.cursorX3;
            int stepY = top - GameCanvas.cursorY;
            int absX = Math.abs(stepX);
            int absY = Math.abs(stepY);
            // limit the step along the dominant axis to 30 pixels, keeping the direction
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
            // target and moves at most 15 pixels per call along the dominant axis.
            GameCanvas.cursorX3 += stepX / 2;
            GameCanvas.cursorY += stepY / 2;
        }
        // Only the horizontal position is compared, in 4-pixel bands, so the camera counts as
        // stable once it is in the same band as the clamped target.
        GameCanvas.cameraStable = left >> 2 == GameCanvas.cursorX3 >> 2;
    }

    private static void clearTileData() {
        GameCanvas.spriteBytes = null;
        GameCanvas.animFrames = null;
        GameCanvas.animTimes = null;
        GameCanvas.animIds = null;
        GameCanvas.animFlags = null;
        GameCanvas.mapData = null;
    }

    private static void loadMap(int mapId, int entryIndex) {
        DataInputStream inputStream = null;
        try {
            inputStream = openAnimStream("/p" + mapId + ".bin", entryIndex);
            // Each layer header holds a state byte, a column count, a row count, then a tile width
            // and a tile height.
            layerCount3 = inputStream.readUnsignedByte();
            animStates = new byte[layerCount3];
            animFrames = new short[layerCount3];
            animTimes = new short[layerCount3];
            animIds = new byte[layerCount3];
            animFlags = new byte[layerCount3];
            mapData = new short[layerCount3][][];
            int layer = 0;
            while (layer < layerCount3) {
                animStates[layer] = inputStream.readByte();
                animTimes[layer] = inputStream.readShort();
                animFrames[layer] = inputStream.readShort();
                animIds[layer] = inputStream.readByte();
                animFlags[layer] = inputStream.readByte();
                mapData[layer] = new short[animFrames[layer]][animTimes[layer]];
                // the last layer is stored as bytes, the others as shorts
                if (layer + 1 == layerCount3) {
                    int row = 0;
                    while (row < animFrames[layer]) {
                        int col = 0;
                        while (col < animTimes[layer]) {
                            // Last-layer values are sign-extended bytes, so they range from -128
                            // to 127.
                            GameCanvas.mapData[layer][row][col] = inputStream.readByte();
                            ++col;
                        }
                        ++row;
                    }
                } else {
                    int row = 0;
                    while (row < animFrames[layer]) {
                        int col = 0;
                        while (col < animTimes[layer]) {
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
        if (spriteImages == null) {
            // Loads only while spriteImages is null; releaseMapData clears it to force a reload.
            GameCanvas.spriteImages = new Image[ImageNames.frameTable[currentLevel].length];
            GameCanvas.spriteBytes = new byte[GameCanvas.spriteImages.length];
            int index = 0;
            while (index < GameCanvas.spriteImages.length) {
                try {
                    int imageId = ImageNames.frameTable[currentLevel][index];
                    // Consecutive equal image ids share one Image.
                    if (index > 0 && ImageNames.frameTable[currentLevel][index - 1] == imageId) {
                        GameCanvas.spriteImages[index] = GameCanvas.spriteImages[index - 1];
                    } else if (fromArchive) {
                        DataInputStream inputStream = null;
                        try {
                            inputStream = GameCanvas.openAnimStream("/bi.bin", imageId);
                            // Each archive entry starts with an unsigned short byte length.
                            byte[] data = new byte[inputStream.readUnsignedShort()];
                            inputStream.read(data);
                            GameCanvas.spriteImages[index] = Image.createImage(data, 0, data.length);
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
                        GameCanvas.spriteImages[index] = Image.createImage("/" + ImageNames.smallImageNames[imageId]);
                    }
                }
                catch (IOException iOException) {
                    GameCanvas.logMessage("!!! /" + ImageNames.smallImageNames[ImageNames.frameTable[currentLevel][index]]);
                }
                // number of tiles in one row of the tile sheet
                GameCanvas.spriteBytes[index] = (byte)(GameCanvas.spriteImages[index].getWidth() / animIds[index]);
                ++index;
            }
        }
    }

    private static void initMapMetrics() {
        // Requires loadMap to have run. Layer 0 gives the map grid and layer 3 the object grid, so
        // at least four layers are assumed.
        smallScreen = animStates[layerCount3 - 1] == 1;
        mapRowCount = animFrames[0];
        mapColCount = animTimes[0];
        tileWidth = animIds[0];
        tileHeight = animFlags[0];
        cloudLimit = mapColCount * tileWidth;
        mapPixelHeight = mapRowCount * tileHeight;
        battleWon = cloudLimit + 146;
        battleLost = 100;
        battleFled = -146;
        battleStep = 200;
        objectRowCount = animFrames[3];
        margin = animTimes[3];
        borderSize = animIds[3];
        iconSize = animFlags[3];
        iconGap = objectRowCount * borderSize;
        // the offscreen buffer covers the screen plus one extra tile in each direction
        GameCanvas.offscreenWidth = (240 + 240 % tileWidth) / tileWidth * tileWidth + tileWidth;
        GameCanvas.offscreenHeight = (320 + 320 % tileHeight) / tileHeight * tileHeight + tileHeight;
        // clipX is the number of tile rows and clipY the number of tile columns in the buffer;
        // cached drawing wraps tile positions modulo these.
        GameCanvas.clipX = offscreenHeight / tileHeight;
        GameCanvas.clipY = offscreenWidth / tileWidth;
        // The offscreen buffer exists only while musicReady is set; otherwise drawMapLayers draws
        // tiles straight to the screen each frame.
        if (musicReady) {
            GameCanvas.offscreenImage = Image.createImage(offscreenWidth, offscreenHeight);
            GameCanvas.offscreenGraphics = offscreenImage.getGraphics();
        }
        GameCanvas.loadTileImages(false);
        // npcIndex and npcLine are shift amounts for the tile width and height. The shifts must
        // match tileWidth and tileHeight read from the map: 16 wide, and 8 or 16 high.
        if (smallScreen) {
            npcIndex = 4;
            npcLine = 3;
        } else {
            npcIndex = 4;
            npcLine = 4;
        }
        mapDirty = true;
    }

    private static void releaseMapData() {
        mapData = null;
        spriteImages = null;
        animFrames = null;
        animTimes = null;
        animIds = null;
        animFlags = null;
        offscreenImage = null;
        offscreenGraphics = null;
        // With spriteImages null, drawMapLayers and drawOverlayLayer return early until the tiles
        // are reloaded.
        System.gc();
    }

    private void drawMapLayers(Graphics graphics) {
        if (spriteImages == null) {
            return;
        }
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        int viewX = cursorX3;
        int viewY = cursorY;
        int left = viewX >> npcIndex;
        int right = viewX + 240 >> npcIndex;
        int top = viewY / tileHeight;
        int bottom = viewY + 320 >> npcLine;
        top = top < 0 ? 0 : top;
        bottom = bottom >= mapRowCount ? mapRowCount - 1 : bottom;
        left = left < 0 ? 0 : left;
        right = right >= mapColCount ? mapColCount - 1 : right;
        if (musicReady) {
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
                    int destX = col % clipY << npcIndex;
                    int destY = row % clipX << npcLine;
                    // spriteBytes gives the tiles per sheet row. With 16 per row and 16-pixel
                    // tiles, tile 37 comes from sheet column 5, row 2, at pixel 80, 32.
                    int srcX = tile % spriteBytes[0] << npcIndex;
                    int srcY = tile / spriteBytes[0] << npcLine;
                    if (tile >= 0) {
                        graphics.drawRegion(spriteImages[0], srcX, srcY, tileWidth, tileHeight, transform, destX, destY, 0);
                    }
                    cell = GameCanvas.mapData[1][row][col];
                    tile = (cell & 0xFFF) - 1;
                    transform = (cell & 0xF000) >> 12;
                    destX = col % clipY << npcIndex;
                    destY = row % clipX << npcLine;
                    srcX = tile % spriteBytes[1] << npcIndex;
                    srcY = tile / spriteBytes[1] << npcLine;
                    if (tile >= 0) {
                        graphics.drawRegion(spriteImages[1], srcX, srcY, tileWidth, tileHeight, transform, destX, destY, 0);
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
                    // while tileWidth equals 1 << npcIndex and tileHeight equals 1 << npcLine.
                    int destX = col * tileWidth - offsetX;
                    int destY = row * tileHeight - offsetY;
                    int srcX = tile % spriteBytes[0] << npcIndex;
                    int srcY = tile / spriteBytes[0] << npcLine;
                    if (tile >= 0) {
                        graphics.drawRegion(spriteImages[0], srcX, srcY, tileWidth, tileHeight, transform, destX, destY, 0);
                    }
                    cell = GameCanvas.mapData[1][row][col];
                    tile = (cell & 0xFFF) - 1;
                    transform = (cell & 0xF000) >> 12;
                    destX = (col << npcIndex) - offsetX;
                    destY = (row << npcLine) - offsetY;
                    srcX = tile % spriteBytes[1] << npcIndex;
                    srcY = tile / spriteBytes[1] << npcLine;
                    if (tile >= 0) {
                        graphics.drawRegion(spriteImages[1], srcX, srcY, tileWidth, tileHeight, transform, destX, destY, 0);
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
        if (spriteImages == null) {
            return;
        }
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        int viewX = GameCanvas.cursorX3;
        int viewY = GameCanvas.cursorY;
        int left = viewX >> npcIndex;
        int right = viewX + 240 >> npcIndex;
        int top = viewY / tileHeight;
        int bottom = viewY + 320 >> npcLine;
        int row = top;
        while (row <= bottom) {
            int col = left;
            while (col <= right) {
                short cell = GameCanvas.mapData[2][row][col];
                int tile = (cell & 0xFFF) - 1;
                int transform = (cell & 0xF000) >> 12;
                int destX = (col << npcIndex) - viewX;
                int destY = (row << npcLine) - viewY;
                int srcX = tile % spriteBytes[2] << npcIndex;
                int srcY = tile / spriteBytes[2] << npcLine;
                if (tile >= 0) {
                    GameCanvas.drawImageRegion(graphics, spriteImages[2], srcX, srcY, tileWidth, tileHeight, transform, destX, destY, 0);
                }
                ++col;
            }
            ++row;
        }
        graphics.setClip(0, 0, clipWidth, clipHeight);
    }

    // finds the cell of the staggered diamond grid that contains the point, packed as column << 16 | row
    private static int pickCell(int x, int y) {
        int centerX = x / borderSize * borderSize + borderSize / 2;
        int centerY = y / iconSize * iconSize + iconSize / 2;
        int offsetX = (x - centerX) * iconSize / 2;
        int offsetY = (y - centerY) * borderSize / 2;
        int column;
        int row;
        // This is the diamond test |dx| / (w / 2) + |dy| / (h / 2) <= 1, multiplied through by w *
        // h / 4 to stay in integers.
        if (Math.abs(offsetX) + Math.abs(offsetY) <= borderSize * iconSize / 4) {
            column = x / borderSize;
            row = y / iconSize * 2;
        } else {
            // Points outside the centred diamond belong to the odd row, which is shifted by half a
            // cell. With 32 by 16 cells, point 31, 15 maps to column 0, row 1.
            int shiftedX = x - borderSize / 2;
            int shiftedY = y - iconSize / 2;
            column = shiftedX / borderSize;
            row = shiftedY / iconSize * 2 + 1;
        }
        // The row must be non-negative and fit in 16 bits for getTileAt to unpack it.
        return column << 16 | row;
    }

    private static int cellToScreen(int x, int y) {
        int shiftedX = x + cloudLimit;
        int shiftedY = y + (mapPixelHeight + (iconSize >> 1));
        int halfWidth = borderSize >> 1;
        int halfX = shiftedX >> 1;
        // The point is offset by the map width and by the map height plus half a cell, then split
        // into two diagonal axes in units of half borderSize. The parts are added rather than
        // OR'd, and borderSize must be at least 2.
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
        // Layer 3 is the object grid, bounded by margin columns and objectRowCount rows; in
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
            if (column >= 0 && row >= 0 && column < margin && row < objectRowCount) {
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

}
