package unnamed;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable
{

	public static Font smallFont;

	public static Font textFont;

	public static final int smallFontHeight;

	public static final int fontHeight;

	public Actor activeStage;

	public static Actor currentScene;

	public boolean quitRequested;

	public boolean running;

	public boolean repaintNeeded;

	public static int frameCount;

	public static int[] keyCodes;

	public static int[] keyMasks;

	public static int gold;

	public static Vector partyMembers;

	public static int[][] mapData;

	public static int viewX;

	public static int viewY;

	public static int mapWidth;

	public static int mapHeight;

	public static int tileWidth;

	public static int tileHeight;

	public static int tileCount;

	public int stateTimer;

	public int stateStep;

	public static String[] messages;

	public int keyState;

	public static int[][] eventTable;

	public static boolean showInfo;

	public static boolean saveDialogOpen;

	public static String[] menuTabs;

	public static int menuTabCount;

	public static int listX;

	public static int listY;

	public static int menuPage;

	public static boolean menuOpen;

	public static int panelX;

	public static int panelY;

	public static int selectedCharacter;

	public static int statusCursor;

	public static int optionCursor;

	public static int cellPadding;

	public static int cellWidth;

	public static int cellHeight;

	public static String[] optionLabels;

	public static int scrollTop;

	public static int scrollCursor;

	public static int scrollOffset;

	public static Stats[] characters;

	public static int leaderIndex;

	public static Item[] equippedItems;

	public static int columnOffsetX;

	public static int columnOffsetY;

	public static int[][] slotCoords;

	public static int slotCursor;

	public static String itemHint;

	public static int filterIndex;

	public static int[][] itemFilters;

	public Item pickedItem;

	public static String[] descLines;

	public static int lineHeight;

	public static boolean taskKeyEnabled;

	public static boolean busy;

	public static boolean canOpenMenu;

	public static boolean showOverlay;

	public static int currentTask;

	public static int marqueeX;

	public static int marqueeStartX;

	public static ItemList bag;

	public static ItemList itemPager;

	public static ItemData[] records;

	public static boolean inputLocked;

	public static Actor[] actors;

	public static Actor[] drawList;

	public static int drawCount;

	public static int actorCount;

	public static int freeIndex;

	public static int pendingSpawns;

	public static int resumeTrack;

	public static int resumeMode;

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
		if (showOverlay)
		{
			drawOverlay(g);
		}
		// Activate actors queued for spawning.
		if (pendingSpawns > 0)
		{
			for (int i = 0; i < pendingSpawns; i++)
			{
				// Active actors fill actors[0..actorCount), so queued ones land just past that
				// range. actorCount grows only after the loop, so every index comes from the old
				// count: with 3 active and 2 pending, slots 3 and 4 are filled and the count
				// becomes 5.
				int index = i + actorCount;
				swapActors(actors, index, freeIndex);
				actors[index].index = index;
				actors[freeIndex].reset();
				spawnActor(index);
				freeIndex++;
			}
			actorCount += pendingSpawns;
			pendingSpawns = 0;
		}
		// Actors in state 2 whose phase is 2 get an extra update ahead of everyone else, so they
		// update twice this frame.
		for (int i = 0; i < actorCount; i++)
		{
			if (actors[i].state == 2 && actors[i].getPhase() == 2)
			{
				actors[i].update();
			}
		}
		for (int i = 0; i < actorCount; i++)
		{
			actors[i].update();
		}
		// Actors flagged 64 are removed only after every actor has updated, so none disappears
		// partway through this frame's updates.
		for (int i = 0; i < actorCount; i++)
		{
			Actor actor;
			if ((actor = actors[i]).hasFlag(64))
			{
				removeActor(actor.index);
			}
		}
		// Sorting comes before drawing so actors are painted back to front. They go between the
		// background and foreground layers.
		sortByDepth(drawList, drawCount);
		updateView(false);
		paintBackground(g);
		for (int i = 0; i < drawCount; i++)
		{
			drawList[i].paint(g);
		}
		paintForeground(g);
	}

	private void handleWorldInput()
	{
		if (!inputLocked && !busy)
		{
			if (isPressed(64))
			{
				quitRequested = true;
				endInputFrame();
				return;
			}
			if (!busy)
			{
				if (isPressed(32))
				{
					openMenu();
					endInputFrame();
					return;
				}
				// -1 in currentTask means there is no task, so the screen opens only when a task
				// is set and the key is enabled.
				if (taskKeyEnabled && isPressed(1048576) && currentTask != -1)
				{
					openTaskScreen();
					return;
				}
				if (isPressed(65536))
				{
					showInfo = !showInfo;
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
			showStatus("保存成功");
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
		menuOpen = true;
		canOpenMenu = false;
		menuPage = 0;
		changeState(12, 4, null);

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
		menuOpen = false;
		// Music is restored before leaving the menu for state 10.
		playMusic(resumeTrack, resumeMode);
		changeState(10, 2, null);

	}

	private void handleMenuInput()
	{
		if (isPressed(513))
		{
			menuPage = menuPage > 0 ? menuPage - 1 : menuTabs.length - 1;

		}
		else if (isPressed(1026))
		{
			menuPage = menuPage < menuTabCount - 1 ? menuPage + 1 : 0;

		}
		else if (isPressed(260))
		{
			switch (menuPage)
			{
				case 0:
					selectedCharacter = selectedCharacter > 0 ? selectedCharacter - 1 : partyMembers.size() - 1;
					break;
				case 1:
					// Navigation runs only on a non-empty list. The shown name is refreshed only
					// when navigate reports a change.
					if (!itemPager.isEmpty() && itemPager.navigate())
						refreshSelectedName();
					break;
				case 2:
					statusCursor = statusCursor > 0 ? statusCursor - 1 : partyMembers.size() - 1;
					break;
				case 4:
					// At the top of the visible rows, the list scrolls instead of the cursor. All
					// three values stop at 0 rather than wrapping.
					if (scrollCursor == 0)
						scrollTop = scrollTop > 0 ? scrollTop - 1 : 0;
					scrollCursor = scrollCursor > 0 ? scrollCursor - 1 : 0;
					scrollOffset = scrollOffset > 0 ? scrollOffset - 1 : 0;
					break;
				case 5:
					optionCursor = optionCursor > 0 ? optionCursor - 1 : optionLabels.length - 1;
					break;
			}
		}
		else if (isPressed(2056))
		{
			switch (menuPage)
			{
				case 0:
					selectedCharacter = selectedCharacter < partyMembers.size() - 1 ? selectedCharacter + 1 : 0;
					break;
				case 1:
					if (!itemPager.isEmpty() && itemPager.navigate())
						refreshSelectedName();
					break;
				case 2:
					statusCursor = statusCursor < partyMembers.size() - 1 ? statusCursor + 1 : 0;
					break;
				case 5:
					optionCursor = optionCursor < optionLabels.length - 1 ? optionCursor + 1 : 0;
					break;
			}
		}
		else if (isPressed(176))
		{
			switch (menuPage)
			{
				case 0:
					openItemMenu();
					break;

				case 1:
					// Only item kinds 6 and 7 can be used from this page; any other kind just
					// shows a status message.
					if (!itemPager.isEmpty() && isPressed(176))
					{
						if (itemPager.current().kind != 6 && itemPager.current().kind != 7)
							showStatus("无法使用");
						else
							useItem(itemPager.current());

					}
					break;

				case 2:
					openStatusScreen();
					break;

				case 4:
					openShop(1, 1, 20);
					break;

				case 5:
					switch (optionCursor)
					{
						case 0:
							closeMenu();
							break;
						case 1:
							changeState(35, 4, null);
							break;
						case 2:
							changeState(6, 4, null);
							break;

						case 3:
							// The menu is closed first, which releases its images and restores
							// music, before the state change and the game reset.
							closeMenu();
							changeState(4, 7, null);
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
		filterIndex = 0;
		openBagList(bag.filter(itemFilters[filterIndex]), 4, 25);
		// currentTask must be a valid index into records. The text wraps at 120 pixels and also
		// breaks at each '^'.
		descLines = wrapText(records[currentTask].text, textFont, 120, '^');

	}

	private void drawMenuPage(Graphics g)
	{
		if (!menuOpen)
			return;
		paintWorld(g);
		activeStage.animation.draw(g, activeStage.images, 120, 160, menuPage, false, false);
		switch (menuPage)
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
				g.fillRoundRect(panelX + 15, selectedCharacter * 48 + panelY + 38, 130, 43, 10, 10);
				g.drawImage(getImage(26), panelX + 70, selectedCharacter * 48 + panelY + 45, 20);
				// These y offsets (47, 95, 143) follow the same 48-pixel pitch. Only slots 0 to 2
				// get stats.
				switch (selectedCharacter)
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
				int first = itemPager.top;
				int size = itemPager.size;
				int rows = itemPager.rows;
				int selected = itemPager.selected;
				g.setColor(3484169);
				if (rows > 0)
				{
					int index;
					// Draws at most `rows` lines and stops early at the end of the list.
					for (int row = 0; row < rows && (index = first + row) < size; row++)
					{
						int rowY;
						// Text baseline centred in the 22-pixel row.
						int textY = (rowY = listTop + 45 + row * 22) + (22 - fontHeight + 3) / 4;
						if (selected == index)
						{
							g.setColor(10975288);
							g.fillRect(listLeft + 15, rowY, 128, 20);
							drawFrame(g, 0, getImage(25), listLeft + 14, rowY, 3, 20, 12, 15);
							g.setColor(3484169);
							g.setClip(listLeft + 10, 0, 140, 320);
							g.drawString(itemHint, marqueeX, listTop + 148, 20);
							g.setClip(0, 0, 240, 320);
							// The hint for the selected row scrolls left 3 pixels per frame. It
							// jumps back to marqueeStartX once its right end passes listLeft + 6.
							marqueeX -= 3;
							if (marqueeX + textFont.stringWidth(itemHint) < listLeft + 6)
								marqueeX = marqueeStartX;
						}
						drawOutlinedString(g, items[index].name, listLeft + 65, textY);
						drawDigitsRight(g, getImage(46), new StringBuffer().append(items[index].count).toString(), listLeft + 125, rowY + 5, 7, 0);
					}
					// Arrows appear only when the list is longer than the window: the top arrow
					// when rows are hidden above, the bottom one when rows are hidden below.
					if (size > rows)
					{
						if (itemPager.top > 0)
						{
							drawFrame(g, 0, getImage(9), listLeft + 130, listTop + 46, 0, 20, 9, 12);
						}
						if (itemPager.top + itemPager.rows < itemPager.size)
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
				g.fillRoundRect(panelX + 15, statusCursor * 48 + panelY + 38, 130, 43, 10, 10);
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
				if (descLines == null)
					break;
				g.setColor(3484169);
				for (int line = 0; line < descLines.length; line++)
				{
					drawOutlinedString(g, descLines[line], panelX + 80, panelY + 40 + line * lineHeight);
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
				for (int option = 0; option < optionLabels.length; option++)
				{
					// Rows are 68 / count + 10 pixels apart. With 4 labels that is 17 + 10 = 27,
					// and each frame is 17 tall. optionLabels must not be empty, or this divides
					// by zero.
					drawFrame(g, option, getImage(52), panelX + 50, option * (68 / optionLabels.length + 10) + panelY + 60, 0, 20, 56, 68 / optionLabels.length);
				}
				g.drawImage(getImage(53), panelX + 35, optionCursor * (68 / optionLabels.length + 10) + panelY + 59, 20);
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
		drawDigitsRight(g, getImage(45), new StringBuffer().append(characters[leaderIndex].expNeeded - characters[leaderIndex].expGained).toString(), x, y + 20, 5, 0);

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
		characters[character].active = active;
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
			if (characters[i].active)
				++count;

		}

		int[] activeIndices = new int[count];
		int j = 0;

		for (i = 0; i < characters.length; ++i)
		{
			if (characters[i].active)
				activeIndices[j++] = i;

		}

		return activeIndices;
	}

	private void openItemMenu()
	{
		slotCursor = 0;
		changeState(16, 4, null);

	}

	private void openStatusMenu()
	{
		changeState(12, 4, null);

	}

	private void drawEquipScreen(Graphics g)
	{
		paintWorld(g);
		activeStage.animation.draw(g, activeStage.images, 120, 160, menuPage, false, false);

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
		drawFrame(g, selectedCharacter, getImage(1), panelX + 34, panelY + 40, 0, 20, 28, 43);
		int count = characters[selectedCharacter].equipment.size;
		for (int slot = 0; slot < count; ++slot)
		{
			Item item;
			if ((item = characters[selectedCharacter].equipment.items[slot]) == null || item.id == -1)
				continue;
			// Kinds 0 to 2 share the first icon slot, 3 and 4 use the second and third, and kind 5
			// shows only from equipment slots 3 or 4. This paint pass also records the character's
			// equipped kind 0 to 2 item in equippedItems.
			if (item.kind == 0 || item.kind == 1 || item.kind == 2)
			{
				equippedItems[selectedCharacter] = item;
				drawFrame(g, item.icon, getImage(18), panelX + 14, panelY + 34, 0, 20, 16, 16);
			}
			else if (item.kind == 3)
			{
				drawFrame(g, item.icon, getImage(18), panelX + 14, panelY + 34 + 18 + 2, 0, 20, 16, 16);
			}
			else if (item.kind == 4)
			{
				drawFrame(g, item.icon, getImage(18), panelX + 14, panelY + 34 + 18 + 2 + 18 + 2, 0, 20, 16, 16);
			}
			else if (item.kind == 5)
			{
				if (slot == 3)
					drawFrame(g, characters[selectedCharacter].equipment.items[slot].icon, getImage(18), panelX + 64, panelY + 45, 0, 20, 16, 16);
				else if (slot == 4)
					drawFrame(g, characters[selectedCharacter].equipment.items[slot].icon, getImage(18), panelX + 64, panelY + 45 + 18 + 2, 0, 20, 16, 16);
			}
		}
		Item item = characters[selectedCharacter].equipment.items[slotCursor];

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
		g.drawImage(getImage(4), slotCoords[slotCursor][0], slotCoords[slotCursor][1], 20);
		g.drawImage(getImage(34), panelX + 88, panelY + 31, 20);
		drawDigits(g, getImage(46), new StringBuffer().append(characters[selectedCharacter].level).toString(), panelX + 130, panelY + 39, 7, 0);
		g.drawImage(getImage(26), panelX + 83, panelY + 52, 20);
		drawCharacterStats(g, selectedCharacter, panelX + 150, panelY + 54);
		for (int row = 0; row < 4; ++row)
		{
			// Rows 2 and 3 form a second column 64 pixels right and 34 (two 17-pixel rows) up. So
			// row 2 sits at y 108, the same as row 0.
			columnOffsetX = row > 1 ? 64 : 0;
			columnOffsetY = row > 1 ? 34 : 0;
			drawFrame(g, row, getImage(44), panelX + 16 + columnOffsetX, panelY + 108 + row * 17 - columnOffsetY, 0, 20, 21, 11);
		}
		drawDigits(g, getImage(47), new StringBuffer().append(characters[selectedCharacter].attack).toString(), panelX + 44, panelY + 110, 6, 1);
		drawDigits(g, getImage(47), new StringBuffer().append(characters[selectedCharacter].defense).toString(), panelX + 44, panelY + 128, 6, 1);
		// Evade and critical figures include the bonuses from every non-null equipment slot.
		drawDigits(g, getImage(47), new StringBuffer().append(characters[selectedCharacter].evade + sumEvadeBonus()).append("%").toString(), panelX + 114, panelY + 128, 6, 1);
		drawDigits(g, getImage(47), new StringBuffer().append(characters[selectedCharacter].critical + sumCriticalBonus()).append("%").toString(), panelX + 114, panelY + 110, 6, 1);
		g.drawImage(getImage(51), 0, 294, 20);
		g.drawImage(getImage(2), 180, 294, 20);

	}

	private void handleEquipInput()
	{
		if (isPressed(513))
		{
			// Slots 0 to 2 form the left column and 3 to 4 the right. Left from 3 or 4 goes to 1
			// or 2, and right from any left slot goes to 3.
			slotCursor = slotCursor != 3 && slotCursor != 4 ? slotCursor : slotCursor - 2;
		}
		else if (isPressed(1026))
		{
			slotCursor = slotCursor >= 0 && slotCursor < 3 ? 3 : slotCursor;
		}
		else if (isPressed(260))
		{
			// Up and down stay within 0 to 4 and do not wrap.
			slotCursor = slotCursor > 0 ? slotCursor - 1 : 0;
		}
		else if (isPressed(2056))
		{
			slotCursor = slotCursor < 4 ? slotCursor + 1 : 4;
		}
		else if (isPressed(176))
		{
			openSkillSelect();
		}
		else if (isPressed(64))
		{
			openStatusMenu();
			endInputFrame();
		}
	}

	private static int sumEvadeBonus()
	{
		int bonus = 0;
		int count = characters[selectedCharacter].equipment.size;
		int i = 0;
		while (i < count)
		{
			if (characters[selectedCharacter].equipment.items[i] != null)
				bonus += characters[selectedCharacter].equipment.items[i].evadeBonus;
			++i;
		}
		return bonus;
	}

	private static int sumCriticalBonus()
	{
		int bonus = 0;
		int count = characters[selectedCharacter].equipment.size;
		int i = 0;
		while (i < count)
		{
			if (characters[selectedCharacter].equipment.items[i] != null)
				bonus += characters[selectedCharacter].equipment.items[i].criticalBonus;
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
			if (characters[idx].active)
				found = true;
		}
		return idx;
	}

	private void resetItemMenu()
	{
		changeState(16, 4, null);

	}
}
