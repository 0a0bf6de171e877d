package unnamed;

import game.Main;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable
{
    public static Font defaultFont;
    public static Font textFont;
    public static final int lineHeight;
    public static final int lineHeight2;
    public Scene scene;
    public Main game;
    public boolean stopped;
    public boolean paused;
    public boolean initialized;
    public boolean busy;
    public static int counter;
    public static GameState gameState;
    public static int[] intTable;
    public static int state;
    public static int gold;
    public int screenWidth;
    public int screenHeight;
    public static String[] texts;
    public int scrollX;
    public int scrollY;
    public static int[][] mapData;
    public static int mapWidth;
    public static int mapHeight;
    public static int[] slotValues;
    public static boolean soundOn;
    public static boolean vibrateOn;
    public static String[] names;
    public static String[] descriptions;
    public static int timer;
    public static int listX;
    public static int listY;
    public static int bgOffset;
    public static boolean showPanel;
    public static int panelX;
    public static int panelY;
    public static int activeChar;
    public static int bagSelect;
    public static int cellPadding;
    public static int animTimer;
    public static int cellHeight;
    public static Stats[] characters;
    public static int actionCount;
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
    public static boolean hasMerchant;
    public static int introFrame;
    public static final String[] messages;
    public boolean isInDialog;
    public static int activeTaskIndex;
    public static int moveToX;
    public static int moveToY;
    public static ItemList bag;
    public static ItemList itemPager;
    public static ItemData[] itemData;
    public static CharacterInfo[] charInfos;
    public static SkillSlot[] skillSlots;
    public static int cameraX;
    private int frameCount;
    private long frameDeadline;
    private static long frameTimer;
    private byte headerMagic = 2;
    private int loadStep;
    private int loadPhase;
    private int digestE;
    private static int decodeStage;

    private void drawInventory(Graphics g) {
        drawOverlay(g);
        scene.animation.draw(g, scene.images, 120, 160, bgOffset, false, false);
        int startX = listX;
        int startY = listY;
        int count = characters[actionCount].effects.count;
        g.setColor(0xffffff);
        for (int i = 0; i < count; i++) {
            g.setColor(0x333333);
            Item item;
            if ((item = characters[actionCount].effects.items[i]) != null && item.id != -1) {
                g.drawString(item.name, startX + 47, startY + 76 + i * 22, 20);
            }
        }
        Item item;
        if ((item = characters[actionCount].effects.items[battleX]) != null && item.id != -1) {
            // Marquee: the text moves 3 px left per frame and restarts at moveToY once its right
            // end passes the clip's left edge.
            moveToX -= 3;
            g.setClip(startX + 6, 0, 164, 320);
            g.drawString(item.description, moveToX, startY + 163, 20);
            g.setClip(0, 0, 240, 320);
            if (moveToX + textFont.stringWidth(item.description) < startX + 6) {
                moveToX = moveToY;
            }
        }
        drawFrame(g, 0, getImage(48), startX + 5, startY + 75 + battleX * 22, 0, 20, 10, 20);
    }

    private void handleMainKeys() {
        if (isPressed(64)) {
            resetItemMenu();
            endInputFrame();
            return;
        }
        if (isPressed(260)) {
            // battleX wraps within 0..3, the four columns read through
            // battleTable[activeChar][battleX] and the four rows drawn in drawInventory.
            if (--battleX < 0) {
                battleX = 3;
                return;
            }
        } else if (isPressed(2056)) {
            if (++battleX > 3) {
                battleX = 0;
                return;
            }
        } else {
            if (isPressed(513)) {
                actionCount = nextActiveIndex(1, actionCount);
                return;
            }
            if (isPressed(1026)) {
                actionCount = nextActiveIndex(0, actionCount);
                return;
            }
            if (isPressed(176)) {
                openSkillSelect();
            }
        }
    }

    private void openSkillSelect() {
        openBagList(bag.filter(new int[]{battleTable[activeChar][battleX]}), 3, 25);
        enterState(18, 4, null);
    }

    private void applyEquipChange() {
        characters[activeChar].initStats(characters[activeChar].classId, characters[activeChar].level);
        enterState(16, 4, null);
    }

    private void drawItemPanel(Graphics g) {
        drawOverlay(g);
        scene.animation.draw(g, scene.images, 120, 160, bgOffset, false, false);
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
                // height: with lineHeight2 15, (22-15+3)/4 = 2 px.
                int textY = (rowY = startY + 70 + row * 22) + (22 - lineHeight2 + 3) / 4;
                if (cursor == index) {
                    g.setColor(0xa77838);
                    g.fillRect(startX + 15, rowY, 128, 20);
                    drawFrame(g, 0, getImage(25), startX + 14, rowY, 2, 20, 12, 15);
                    g.setColor(0x352a09);
                    g.setClip(startX + 10, 0, 140, 320);
                    g.drawString(hint, moveToX, startY + 163, 20);
                    g.setClip(0, 0, 240, 320);
                    moveToX -= 3;
                    if (moveToX + textFont.stringWidth(hint) < startX + 6) {
                        moveToX = moveToY;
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
            if ((item = characters[activeChar].effects.items[battleX]) != null && item.id != -1) {
                bag.add(item);
            }
            characters[activeChar].effects.items[battleX] = null;
            applyEquipChange();
            endInputFrame();
            return;
        }
        if (!itemPager.isEmpty()) {
            if (itemPager.navigate()) {
                refreshSelectedName();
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

    private void openStatusScreen() {
        enterState(19, 4, null);
    }

    private void returnToMain() {
        enterState(12, 4, null);
    }

    private void drawCharacterList(Graphics g) {
        drawOverlay(g);
        scene.animation.draw(g, scene.images, 120, 160, bgOffset, false, false);
        // battleOrder is rebuilt on every paint, and the key handler uses it for wrapping. With no
        // usable skill the array is empty and battleOrder[battleY] below fails.
        battleOrder = getUsableSkillIds(characters[bagSelect], bagSelect);
        g.setColor(0xcaa454);
        g.fillRoundRect(panelX + 15, panelY + 52, 128, 101, 10, 10);
        drawPanelFrame(g, 13, 44, 155, true, true);
        g.setColor(0x352a09);
        // Shows only the window battleMin to battleMin+battleMax-1, with rows drawn relative to
        // battleMin, 22 px apart.
        for (int index = battleMin; index < battleMin + battleMax && index < battleOrder.length; index++) {
            CharacterInfo info = charInfos[battleOrder[index]];
            if (index == battleY) {
                g.setColor(0xa77838);
                g.fillRect(panelX + 15, panelY + 60 + (index - battleMin) * 22, 128, 20);
                drawFrame(g, 0, getImage(25), panelX + 14, panelY + 60 + (index - battleMin) * 22, 3, 20, 12, 15);
            }
            drawOutlinedString(g, info.name, panelX + 77, panelY + 60 + (index - battleMin) * 22);
        }
        CharacterInfo info;
        if ((info = charInfos[battleOrder[battleY]]) != null && info.type > 0) {
            moveToX -= 3;
            g.setColor(0x352a09);
            g.setClip(panelX + 10, 0, 140, 320);
            g.drawString(info.description, moveToX, panelY + 163, 20);
            g.setClip(0, 0, 240, 320);
            if (moveToX + textFont.stringWidth(info.description) < panelX + 6) {
                moveToX = moveToY;
            }
        }
        if (battleMin > 0) {
            drawFrame(g, 0, getImage(9), panelX + 130, panelY + 58, 0, 20, 9, 12);
        }
        if (battleMin + battleMax < battleOrder.length) {
            drawFrame(g, 0, getImage(9), panelX + 130, panelY + 128, 3, 20, 9, 12);
        }
        g.drawImage(getImage(51), 0, 294, 20);
        g.drawImage(getImage(2), 180, 294, 20);
    }

    private void handleCharacterListKeys() {
        if (isPressed(64)) {
            returnToMain();
            endInputFrame();
            return;
        }
        if (isPressed(260)) {
            if (battleY > 0) {
                battleY--;
                if (battleY < battleMin) {
                    battleMin--;
                }
            } else {
                // Wrapping up goes to the last skill and scrolls the window so it ends there,
                // clamped at 0. With 7 skills and a window of 4: battleY 6, battleMin 3.
                battleY = battleOrder.length - 1;
                battleMin = battleOrder.length - battleMax;
                if (battleMin < 0) {
                    battleMin = 0;
                }
            }
            // Restarting the marquee makes the new description scroll from its start position.
            moveToX = moveToY;
            return;
        }
        if (isPressed(2056)) {
            if (battleY < battleOrder.length - 1) {
                battleY++;
                // Moving past the bottom row scrolls the window by one, so battleY always stays
                // inside the window.
                if (battleY > battleMin + battleMax - 1) {
                    battleMin++;
                }
            } else {
                battleY = 0;
                battleMin = 0;
            }
            moveToX = moveToY;
            return;
        }
        if (isPressed(176)) {
            CharacterInfo info;
            // The skill is used only when slotB is 1 and the acting character has HP left;
            // anything else shows the refusal banner.
            if ((info = getSkillAt(bagSelect, battleY)).slotB == 1 && characters[bagSelect].hp > 0) {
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
            if (slot.ids[index] > 0 && characters[actor].level >= charInfos[slot.ids[index]].level) {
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
            if (slot.ids[index] > 0 && stats.level >= charInfos[slot.ids[index]].level) {
                count++;
            }
        }
        int[] usable = new int[count];
        int next = 0;
        for (int index = 0; index < slot.ids.length; index++) {
            if (slot.ids[index] > 0 && stats.level >= charInfos[slot.ids[index]].level) {
                usable[next] = slot.ids[index];
                next++;
            }
        }
        return usable;
    }

    /**
     * Uses the same filter as getUsableSkillIds, so wanted matches an index into battleOrder. If
     * fewer than wanted+1 skills pass, found stays 0 and the entry for slot 0 is returned.
     */
    public static CharacterInfo getSkillAt(int actor, int wanted) {
        SkillSlot slot = skillSlots[actor];
        int seen = 0;
        int found = 0;
        for (int index = 0; index < slot.ids.length; index++) {
            if (slot.ids[index] > 0 && characters[actor].level >= charInfos[slot.ids[index]].level) {
                if (seen == wanted) {
                    found = index;
                    break;
                }
                seen++;
            }
        }
        return charInfos[slot.ids[found]];
    }

    private void selectSkill(CharacterInfo skill) {
        this.inputHandler = skill;
        frameTicks = 0;
        dirtyFlag = false;
        enterState(23, 4, null);
    }

    private void openSkillScreen() {
        enterState(19, 4, null);
    }

    /**
     * Draws the skill list first, then the character-choice box over it.
     */
    private void drawSelectCharacter(Graphics g) {
        drawCharacterList(g);
        g.drawImage(getImage(59), 55, 125, 20);
        g.setColor(0x352a09);
        g.drawString("选择人物",
                240 - g.getFont().stringWidth("选择人物") >> 1, 135, 20);
        drawFrame(g, frameTicks, getImage(41), 102, 160, 0, 20, 36, 11);
        drawFrame(g, 0, getImage(25), 75, 160, 0, 20, 12, 15);
        drawFrame(g, 0, getImage(25), 153, 160, 3, 20, 12, 15);
        g.drawImage(getImage(51), 0, 294, 20);
        g.drawImage(getImage(2), 180, 294, 20);
    }

    private void handleSkillUseKeys() {
        // dirtyFlag is set after a skill is used, so the next input frame leaves for the skill
        // screen and the banner is not repeated.
        if (dirtyFlag) {
            openSkillScreen();
            return;
        }
        int found = 0;
        if (isPressed(513)) {
            // The search stops only at a character whose stunned flag is set, so at least one must
            // have it or this loop never ends.
            while (found == 0) {
                if (--frameTicks < 0) {
                    frameTicks = characters.length - 1;
                }
                if (characters[frameTicks].stunned) {
                    found = 1;
                }
            }
            return;
        }
        if (isPressed(1026)) {
            while (found == 0) {
                if (++frameTicks > characters.length - 1) {
                    frameTicks = 0;
                }
                if (characters[frameTicks].stunned) {
                    found = 1;
                }
            }
            return;
        }
        if (isPressed(176)) {
            if (canUseSkill(inputHandler, frameTicks)) {
                characters[actionCount].addEnergy(-inputHandler.exp);
                dirtyFlag = true;
                showBanner(new StringBuffer("使用技能").append(inputHandler.name).toString());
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
     * below skill.exp.
     */
    private static boolean canUseSkill(CharacterInfo skill, int index) {
        if (characters[actionCount].energy >= skill.exp) {
            // A nonzero slotA applies skill.defense to every character with stunned set and
            // ignores the chosen index.
            if (skill.slotA != 0) {
                for (int other = 0; other < characters.length; other++) {
                    if (characters[other].stunned) {
                        characters[other].addHp(skill.defense);
                    }
                }
                return true;
            }
            // slotC 1 heals the target even at 0 HP; other skills need hp above 0. The amount is
            // defense plus level times 11: defense 30 at level 5 gives 85.
            if (skill.slotC == 1) {
                characters[index].addHp(skill.defense + characters[index].level * 11);
                return true;
            }
            if (characters[index].hp > 0) {
                characters[index].addHp(skill.defense + characters[index].level * 11);
                return true;
            }
        }
        return false;
    }

    private void closeEquipGrid() {
        enterState(12, 4, null);
    }

    private void drawSlotGrid(Graphics g) {
        drawOverlay(g);
        scene.animation.draw(g, scene.images, 120, 160, bgOffset, false, false);
        g.setColor(0xa77838);
        for (int slot = 0; slot < 3; slot++) {
            g.drawRoundRect(panelX + 28 + slot * (animTimer + 25), panelY + 66, animTimer, cellHeight, 10, 10);
            g.fillRoundRect(panelX + 28 + slot * (animTimer + 25), panelY + 66, animTimer, cellHeight, 10, 10);
        }
        g.setColor(0xa77838);
        // The backing panel fits 7 columns by 3 rows with padding on both sides: with animTimer 20
        // and cellPadding 2 it is 20*7+2*8 = 156 px wide.
        g.fillRoundRect(panelX + 15, panelY + 99, animTimer * 7 + cellPadding * 8, animTimer * 3 + cellPadding * 4, 10, 10);
        g.setColor(0xcaa454);
        for (int col = 0; col < 7; col++) {
            for (int row = 0; row < 3; row++) {
                g.fillRoundRect(panelX + 17 + col * (animTimer + cellPadding), panelY + 101 + row * (cellHeight + cellPadding), animTimer, cellHeight, 10, 10);
                // The outline is one pixel smaller than the fill so it stays inside the cell.
                g.drawRoundRect(panelX + 17 + col * (animTimer + cellPadding), panelY + 101 + row * (cellHeight + cellPadding), animTimer - 1, cellHeight - 1, 10, 10);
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
            refreshSelectedName();
        }
    }

    private void closeEquipList() {
        enterState(12, 4, null);
    }

    private void drawEquipList(Graphics g) {
        drawOverlay(g);
        scene.animation.draw(g, scene.images, 120, 160, bgOffset, false, false);
        g.setColor(0xcaa454);
        g.fillRoundRect(panelX + 15, panelY + 39, 128, 94, 10, 10);
        drawPanelFrame(g, 13, 32, 135, true, true);
        int startX = listX;
        int startY = listY;
        int unusedIndex = 0;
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
                int textY = (rowY = startY + 45 + row * 22) + (22 - lineHeight2 + 3) / 4;
                g.drawString(items[index].name, startX + 65, textY, 20);
                if (cursor == index) {
                    drawFrame(g, 0, getImage(25), startX + 40, rowY, 3, 20, 12, 15);
                    g.setClip(startX + 10, 0, 140, 320);
                    g.drawString(hint, moveToX, startY + 143, 20);
                    g.setClip(0, 0, 240, 320);
                    moveToX -= 3;
                    if (moveToX + textFont.stringWidth(hint) < startX + 6) {
                        moveToX = moveToY;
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

    private void handleEquipListKeys() {
        if (isPressed(64)) {
            closeEquipList();
            endInputFrame();
            return;
        }
        if (isPressed(1026)) {
            // Left and right step through the hintTable categories and stop at either end; each
            // step refilters the bag into the pager.
            if (descRow < hintTable.length - 1) {
                descRow++;
                openBagList(bag.filter(hintTable[descRow]), 4, 25);
                return;
            }
        } else if (isPressed(513)) {
            if (descRow > 0) {
                descRow--;
                openBagList(bag.filter(hintTable[descRow]), 4, 25);
                return;
            }
        } else if (!itemPager.isEmpty()) {
            if (itemPager.navigate()) {
                refreshSelectedName();
                return;
            }
            if (isPressed(176)) {
                // Only kinds 6 and 7 can be used from this list; other kinds show the refusal
                // banner.
                if (itemPager.current().kind == 6 || itemPager.current().kind == 7) {
                    selectEquipItem(itemPager.current());
                    return;
                }
                showBanner("无法使用");
            }
        }
    }

    private void selectEquipItem(Item item) {
        this.pendingItem = item;
        equipTarget = 0;
        dialogOpen = false;
        enterState(22, 4, null);
    }

    private void closeEquipSelect() {
        enterState(12, 4, null);
    }

    /**
     * Draws the equipment list first, then the character-choice box over it.
     */
    private void drawEquipSelect(Graphics g) {
        drawEquipList(g);
        g.drawImage(getImage(59), 55, 125, 20);
        g.setColor(0x352a09);
        g.drawString("选择人物",
                240 - g.getFont().stringWidth("选择人物") >> 1, 135, 20);
        drawFrame(g, equipTarget, getImage(41), 102, 160, 0, 20, 36, 11);
        drawFrame(g, 0, getImage(25), 75, 160, 0, 20, 12, 15);
        drawFrame(g, 0, getImage(25), 153, 160, 3, 20, 12, 15);
        g.drawImage(getImage(51), 0, 294, 20);
        g.drawImage(getImage(2), 180, 294, 20);
    }

    private void handleEquipSelectKeys() {
        // dialogOpen is set after a successful use, so the next frame closes the selector. A
        // refused use shows no banner and keeps the selector open.
        if (dialogOpen) {
            closeEquipSelect();
            return;
        }
        int found = 0;
        if (isPressed(513)) {
            // The same rule holds: at least one character needs stunned set for this search to
            // stop.
            while (found == 0) {
                if (--equipTarget < 0) {
                    equipTarget = characters.length - 1;
                }
                if (characters[equipTarget].stunned) {
                    found = 1;
                }
            }
            return;
        }
        if (isPressed(1026)) {
            while (found == 0) {
                if (++equipTarget > characters.length - 1) {
                    equipTarget = 0;
                }
                if (characters[equipTarget].stunned) {
                    found = 1;
                }
            }
            return;
        }
        if (isPressed(176)) {
            if (useItem(pendingItem, equipTarget)) {
                dialogOpen = true;
                showBanner(new StringBuffer("使用").append(pendingItem.name).toString());
                return;
            }
        } else if (isPressed(64)) {
            closeEquipSelect();
            endInputFrame();
        }
    }

    private void startTransition() {
        hasMerchant = true;
        enterState(25, 4, null);
    }

    private void endTransition() {
        hasMerchant = false;
        enterState(10, 2, null);
    }

    private void drawCharInfo(Graphics g) {
        drawOverlay(g);
        g.setColor(0x333333);
        ItemData data = itemData[activeTaskIndex];
    }

    private void handleCharInfoKeys() {
        if (isPressed(64)) {
            endTransition();
            endInputFrame();
        }
    }

    private void drawIntroAnimation(Graphics g) {
        // introFrame is incremented before it is checked, so the first frame drawn is 1. Frames
        // 1-44 show image 37, frames 45-65 show image 49, and frame 66 goes to state 2.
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
     * starts the game and returns; otherwise it runs the main loop until stopped is set.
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
        while (!stopped) {
            try {
                updateKeyState();
                long now = System.currentTimeMillis();
                // While isInDialog is set, each pass only calls finishLoading and skips the
                // update, repaint and 50 ms wait.
                if (isInDialog) {
                    finishLoading();
                    continue;
                }
                updateScreen();
                repaint();
                serviceRepaints();
                waitMillis(50);
            } catch (Exception e3) {
                e3.printStackTrace();
            }
        }
        // Sound is stopped before exitApp so nothing keeps playing after the application exits.
        stopSound(cameraX, true);
        game.exitApp();
    }

    // Yields until the given number of milliseconds has passed
    private static void waitMillis(int millis) {
        Object ref1 = null;
        long unusedLong = 0L;
        Object ref2 = null;
        long startTime = getTimeIfEnabled();
        // Yields instead of sleeping, polling getTimeIfEnabled until millis have passed since the
        // start.
        do {
            Thread.yield();
            Object ref3 = null;
            long unusedLong2 = 0L;
            Object ref4 = null;
        } while (getTimeIfEnabled() - startTime < millis);
    }

}
