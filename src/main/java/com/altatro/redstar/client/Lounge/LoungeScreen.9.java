package com.altatro.redstar.client.Lounge;

import com.altatro.redstar.client.extra.PixelFilter;
import com.altatro.redstar.client.ui.BitmapFont;
import com.altatro.redstar.client.ui.ProgressBar;
import java.util.Vector;
import javax.microedition.lcdui.Image;

public final class LoungeScreen implements PixelFilter
{
	LoungeController game;
	LoungeStrings font;
	public static BitmapFont fontTitle, bodyFont, titleFont, fontSymbol, bodyFont2, auxFont;
	int itemCount;
	String[] firstNames; String[] itemHints; String[] hints; String[] commandLabels; String[] footerLabels; String caption;
	Image badgeImage = null;
	Image scrollArrow = null;
	Image frameImage2, frameImage;
	Image cursorImage2;
	Image arrowImage;
	Image arrowImage2, checkImage, checkOnImage, buttonImage, backgroundImage, coinImage;
	Image borderImage;
	Image highlightImage;
	Image cursorImage = null;
	Image chipImage;
	static Image starImage = null, iconImage = null;
	Image diskImage = null;
	Image dotImage = null;
	Image lockImage;
	Image frames[] = null;
	Image chatIcon;
	Image imageTab = null;
	static Image framesA[], classIcons[];
	int counter = 0;
	int bottomY, menuBottom;
	int firstRow = 0;
	ProgressBar helpBox;
	MessageDialog headerBox = null;
	ListView entryList = null;
	Vector entries = null;
	boolean connected = false;
	boolean flagOpen = true;
	boolean flagExtra = false;
	boolean compactMode = false;
	boolean flagSelected = false;
	Vector messageLines;
	ListView frame;
	long delayMs = 5000L;
	boolean blocked = false;
	byte dataBlob[];
	String[] labelPrimary;
	String[] labelSecondary;
	boolean flagBusy = false;
	ProgressBar confirmBox;
	boolean flagDisabled = false;
	int choiceIndex = 0;
	boolean flagNoOwner = false;
	boolean closing = false;
	int pressedIndex = 0;
	int mode;
	int listMode = 2;
	int currentMode = idleMode;
	static int cursorIndex = 0;
	static int bannerBase = 10;
	static int cellWidth, pendingFlag, currentEntry, buttonHeight, buttonGap, padX, rowSpacing=3, horizontalMargin=3, gapLarge=3, iconPad=2, marginY=2, topY, boxHeight;
	String commandLabelsAll[];
	int labelWidth2;
	int scrollOffset = 0;
	int screenWidth, lineHeight = 32, gap2 = 2, pad2 = 10, boxWidth, boxHeight2, marginX = 3, marginY2 = 3;
	String labelsAll[];
	int itemLimit;
	int labelWidth;
	Vector detailList;
	boolean flagChanged;
	Image framesCache[];
	Image downloadImage;
	boolean busy2 = false;
	int columnIndex;
	boolean dirty = false;
	boolean disabled = false;
	static int firstRowY = 118;
	int itemGap = 8;
	Image imageList, imageItems[];
	boolean flagLeftBlocked = false, flagRightBlocked = false, confirmEnabled = false, confirming = false;
	int buttonGap2 = 10;
	boolean flagDrag = false, backPending = false, flagDragging = false;
	int dragX, dragY;
	public static int dragThreshold = 4;

	private boolean hitListRow(int x, int y) {
		int left = horizontalMargin + iconPad;
		int rowY = topY;
		int visibleRows;
		if (firstNames != null) {
			visibleRows = menuBottom < firstNames.length ? menuBottom : firstNames.length;
		} else {
			visibleRows = menuBottom;
		}
		int listHeight = currentEntry * visibleRows + rowSpacing * (visibleRows - 1) + marginY * 2;
		rowY += (boxHeight / 2) - (listHeight / 2);
		rowY += marginY;
		if (firstNames != null && firstNames.length > 0) {
			if (y >= rowY) {
				for (int i = firstRow; i < firstNames.length && i < firstRow + menuBottom; i++) {
					if (x >= left && x <= left + cellWidth && y >= left && y <= rowY + currentEntry + rowSpacing) {
						game.errorCount = i;
						return true;
					}
					rowY += currentEntry + rowSpacing;
				}
			}
		}
		return false;
	}


	private void pickIconRow(int x, int y) {
		int rowY = firstRowY;
		for (int i = 0; i < game.menuEntries.length; i++) {
			if ((y > rowY) && (y < rowY
											  + (imageItems[0].getHeight()))
					&& (x > 0)
					&& (x
						< (imageList.getWidth()
						   + imageItems[0].getWidth())
						   + 4))
				game.errorCount = i;
			rowY += imageItems[0].getHeight() + itemGap;
		}
	}

	private void pickIconRowAction(int x, int y) {
		if (game.mark || game.menuState == 1)
			return;
		int rowY = firstRowY;
		for (int i = 0; i < game.menuEntries.length; i++) {
			if ((y > rowY) && (y < rowY
											   + (imageItems[0].getHeight()))
					&& (x > 0)
					&& (x
						< (imageList.getWidth()
						   + imageItems[0].getWidth())
						   + 4)) {
				game.errorCount = i;
				game.keyIconMenu(-20, 8);
			}
			rowY += imageItems[0].getHeight() + itemGap;
		}
	}

	private void pickIconRowSimple(int x, int y) {
		int rowY = firstRowY;
		for (int i = 0; i < game.menuEntries.length; i++) {
			if ((y > rowY) && (y < rowY
											   + (imageItems[0].getHeight()))
					&& (x > 0)
					&& (x
						< (imageList.getWidth()
						   + imageItems[0].getWidth())
						   + 4))
				game.errorCount = i;
			rowY += imageItems[0].getHeight() + itemGap;
		}
	}

	private void tapEntry(int x, int y) {
		if (game.mark || entryList.items == null
							  || entryList.items.size() == 0)
			return;
		if (entryList.tap(x, y)) {
			Object object = entryList.items.elementAt(entryList.selected);
			if (object instanceof TextItem) {
				if (((TextItem) object).kind == 1) {
					game.requestPage(game.pageStart + game.pageSize);
					return;
				}
				if (((TextItem) object).kind == 0) {
					flagChanged = true;
					game.requestPage(game.pageStart - game.pageSize);
					return;
				}
			} else if (object instanceof PlayerRow)
				game.sendText(((PlayerRow) object).playerName,
				true);
		}
	}

	private void dragEntryList(int x, int y) {
		if (game.mark || entryList.items == null
							  || entryList.items.size() == 0)
			return;
		entryList.drag(x, y);
	}

	private void wheelEntryList(int x, int y) {
		if (game.mark || entryList.items == null
							  || entryList.items.size() == 0)
			return;
		entryList.press(x, y);
	}

	private void tapCommandRow(int x, int y) {
		if (currentMode == listMode) {
			if (mode != 5) {
				int left = screenWidth - labelWidth2
							   - padX * 2;
				int top = bottomY - scrollOffset;
				for (int i = 0;
				     i < commandLabelsAll.length;
				     i++) {
					if ((x > left) && (x < left
									 + labelWidth2 + padX * 2) && y > top && y < top + buttonHeight) {
						pressedIndex = i;
						game.keyCommandMenu(-20, 8);
						return;
					}
					top += buttonHeight + buttonGap;
				}
			}
			game.closeCommandMenu();
		}
	}

	private void tapMenuRows(int x, int y) {
		if (game.mark)
			return;
		if (messageLines != null) {
			game.dismissMessages();
			return;
		}
		int rowY = helpBox.bodyY;

		titleFont.stringWidth(game.selectedPlayer.name);

		rowY += gap2 + 1;
		if (game.selectedPlayer.statusCode != 32) {
			StringBuffer stringbuffer;
			stringbuffer = new StringBuffer();
			stringbuffer = stringbuffer.append(" ");
			stringbuffer = stringbuffer.append(game.statusText((game.selectedPlayer.statusCode)));
			bodyFont2.stringWidth(stringbuffer.toString());
		}
		rowY += lineHeight;
		rowY += gap2;
		rowY += gap2 + 1;
		if (detailList != null) {
			detailList.size();
			rowY += lineHeight;
			rowY += gap2;
			rowY += gap2 + 1;
		}
		rowY += lineHeight / 2;
		rowY += lineHeight / 2;
		rowY += gap2;
		rowY += gap2;
		rowY += bodyFont2.height;
		if (compactMode)
			return;

		if (connected) {
			if (!flagOpen) {
				int width = 0;
				width += labelWidth;
				width += 10;
				rowY += pad2 / 2;
				if ((x
				     > (screenWidth / 2 - width / 2
					+ 10))
				    && (x < (screenWidth / 2
					     - width / 2 + 10
					     + bodyFont2.stringWidth(font.firstOption)))
				    && y >= rowY && y <= rowY + bodyFont2.height) {
					game.optionIndex = 0;
					game.keyOptions(-20, 8);
				}
				rowY += bodyFont2.height;
				if ((x
				     > (screenWidth / 2 - width / 2
					+ 10))
				    && (x < (screenWidth / 2
					     - width / 2 + 10
					     + bodyFont2.stringWidth(font.secondOption)))
				    && y >= rowY && y <= rowY + bodyFont2.height) {
					game.optionIndex = 1;
					game.keyOptions(-20, 8);
				}
				rowY += bodyFont2.height;
				if ((x
				     > (screenWidth / 2 - width / 2
					+ 10))
				    && (x < (screenWidth / 2
					     - width / 2 + 10
					     + bodyFont2.stringWidth(font.thirdOption)))
				    && y >= rowY && y <= rowY + bodyFont2.height) {
					game.optionIndex = 2;
					game.keyOptions(-20, 8);
				}
				return;
			}
			if (!headerBox.handleTap(x, y)) {
				int width = 0;
				width += bodyFont2.stringWidth(font.declineLabel);
				width += 10;
				rowY += pad2 / 2;
				rowY += headerBox.height;
				int rowHeight = (bodyFont2.height > fontSymbol.height ? bodyFont2 : fontSymbol).height;
				if (flagExtra) {
					rowY += (bodyFont2.height > fontSymbol.height ? bodyFont2 : fontSymbol).height;
				}
				rowY += fontTitle.height;
				if ((x
				     > (screenWidth / 2 - width / 2
					+ 10))
				    && (x < (screenWidth / 2
					     - width / 2 + 10
					     + bodyFont2.stringWidth(font.acceptLabel)))
				    && y >= rowY
				    && y
				       <= rowY + rowHeight) {
					game.optionIndex = 0;
					game.keyOptions(-20, 8);
				}
				rowY += bodyFont2.height;
				if ((x
				     > (screenWidth / 2 - width / 2
					+ 10))
				    && (x < (screenWidth / 2
					     - width / 2 + 10
					     + bodyFont2.stringWidth(font.declineLabel)))
				    && y >= rowY
				    && y
				       <= rowY + rowHeight) {
					game.optionIndex = 1;
					game.keyOptions(-20, 8);
				}
				return;
			}
			return;
		}
		int width = 0;
		width += labelWidth;
		width += 10;
		rowY += pad2 / 2;
		for (int i = 0; i < itemLimit; i++) {
			if ((x
			     > (screenWidth / 2 - width / 2
				+ 10))
			    && (x < (screenWidth / 2
				     - width / 2 + 10
				     + bodyFont2.stringWidth(labelsAll[i])))
			    && y >= rowY && y <= rowY + bodyFont2.height) {
				game.optionIndex = i;
				game.keyOptions(-20, 8);
			}
			rowY += bodyFont2.height;
		}
	}

	private void tapDialogButtons(int x, int y) {
		if (game.popup.notice) {
			if ((x > game.popup.bounds.x) && (x <= (game.popup.bounds.x
								 + game.popup.bounds.width)) && (y > game.popup.bounds.y) && (y <= (game.popup.bounds.y + game.popup.bounds.height)))
				game.popup.close(false);
			return;
		}
		if ((game.popup.prompt) && (!game.popup.busy)
					&& (x > game.popup.bounds.x)
					&& (x <= (game.popup.bounds.x + game.popup.bounds.width
						       ))
					&& (y > game.popup.bounds.y)
					&& (y <= (game.popup.bounds.y
						  + game.popup.bounds.height))) {
			game.popup.close(true);
			return;
		}

		int rowY = game.popup.bounds.y;
		int left = game.popup.bounds.x;
		left += 2;
		rowY += gap2;
		rowY += gap2 + 1;
		rowY += bodyFont.height;
		boolean hasStatus = false;
		if (game.popup.player.statusCode != 32) {
			StringBuffer stringbuffer = new StringBuffer();
			stringbuffer.append(" ");
			stringbuffer.append(game.statusText((game.popup
										  .player.statusCode)));
			bodyFont2.stringWidth(stringbuffer.toString());
		}
		if (game.popup.player.tagId != -1)
			hasStatus = true;
		if (game.popup.player.statusCode != 32)
			hasStatus = true;
		if (hasStatus)
			rowY += (16 > bodyFont2.height
					  ? 16 : 8 + bodyFont2.height / 2);
		rowY += gap2;
		rowY += gap2 + 1;

		System.currentTimeMillis();
		if ((game.popup.prompt)
				|| (game.popup.busy))
			return;
		rowY += bodyFont2.height * 2;
		int indent = fontSymbol.charWidth('\u001f');
		if ((x
		     >= left + indent)
				&& (x
				    <= left + indent + bodyFont2.stringWidth((font.okLabel)))
				&& (y >= rowY)
				&& (y <= rowY + bodyFont.height)) {
			game.popup.selection = 0;
			game.popup.keyPressed(-20, 8);
		}
		rowY += bodyFont2.height;
		if ((x
		     >= left + indent)
				&& (x
				    <= left + indent + bodyFont2.stringWidth((font.okLabel)))
				&& (y >= rowY)
				&& (y <= rowY + bodyFont.height)) {
			game.popup.selection = 1;
			game.popup.keyPressed(-20, 8);
		}
	}

	private void pressScreen(int x, int y) {
		if (!game.loading && !flagBusy && !game.sending && !dirty && !game.alertShown && !game.connecting && !game.questionShown && !confirming
				&& (!busy2 || game.cursor.y < columnIndex) && game.gameState != 7 && !game.exiting) {
			if (game.locked)
				return;
			if (game.gameState == 9)
				return;
			if (bodyFont2.isActive())
			{
				bodyFont2.pointerPressed(x, y);
			}
		}
	}

	private void releaseScreen(int x, int y)
	{
		if (!game.loading && !flagBusy && !dirty && !game.sending && !game.connecting && !game.alertShown && !game.questionShown && !confirming
				&& (!busy2 || game.cursor.y < columnIndex) && game.gameState != 7 && !game.exiting) {
			if (game.locked)
				return;
			if (game.gameState == 9)
				return;
			if (bodyFont2.isActive())
			{
				bodyFont2.pointerReleased(x, y);
			}
		}
	}

	private void tapChoice(int x, int y) {
		if (!game.loading && !dirty && !flagBusy && !game.sending && !game.connecting && !game.alertShown && !game.questionShown && !confirming
				&& (!busy2 || game.cursor.y < columnIndex) && game.gameState != 7 && !game.exiting && !game.locked) {
			if (game.gameState == 9)
				return;
			if (!bodyFont2.isActive() || bodyFont2.hitTest(x, y))
			{
				game.keyConfirm(-20, 8);
			}
			return;
		}

		// pick the labels shown on the two confirm buttons
		String label, label2;
		if (game.questionShown)
		{
			label = font.okLabel;
			label2 = font.backLabel;
		}
		else if (!game.loading && !game.sending && !dirty && !game.alertShown
				&& !game.locked && !game.connecting && !game.exiting && !busy2 && !confirming)
		{
			label = game.softKeys.leftLabel;
			label2 = game.softKeys.rightLabel;
		}
		else
		{
			label = font.yesLabel;
			label2 = font.noLabel;
		}

		if ((x >= screenWidth / 2
						  - fontSymbol.charWidth('\0')
						  - bodyFont.stringWidth(label)
						  - buttonGap2) && (x <= screenWidth / 2)

				&& y >= (confirmBox.y
						 + confirmBox.height
						 - bodyFont.height)
				&& y <= (confirmBox.y
						 + confirmBox.height)) {
			choiceIndex = 0;
			game.keyConfirm(-20, 8);
		}
		if ((x >= screenWidth / 2)
				&& (x <= (screenWidth / 2 + fontSymbol.charWidth('\u0001')
						+ bodyFont.stringWidth(label2) + buttonGap2))

				&& y >= (confirmBox.y
						 + confirmBox.height - bodyFont.height)
				&& y <= (confirmBox.y + confirmBox.height)) {
			choiceIndex = 1;
			game.keyConfirm(-20, 8);
		}
	}

	public final int filterPixel(int color, int x, int y)
	{
		int alpha = 1207959552;
		// the border gets a stronger alpha than the inside
		if (x <= marginX
								  || y <= marginY2
								  || y >= boxWidth
								  - (marginY2 + 1)
								  || x >= boxHeight2
								  - (marginX + 1))
		{
			alpha = -301989888;
		}
		if (game.activeLayer == game.dimLayer && frame.dimmed)
		{
			// grey level from the distances to the two opposite corners
			int intensity;
			intensity = (255*((boxHeight2-x)*(boxHeight2-x)
							  + (boxWidth-y)*(boxWidth-y))
						 /(boxHeight2*boxHeight2+boxWidth*boxWidth)
						 +255*((x)*(x)+(y)*(y))
						 / (boxHeight2*boxHeight2+boxWidth*boxWidth)) / 2;
			color = (intensity << 16) + (intensity << 8) + intensity;
		}
		return (alpha | (color & 0xffffff));
	}

	public final void releaseResources()
	{
		framesCache = null; downloadImage = null;
		fontTitle = bodyFont = titleFont = fontSymbol = null;
		game = null; font = null;
		badgeImage = scrollArrow = null;   frameImage2 = frameImage = null;
		cursorImage2 = arrowImage2 = checkImage = checkOnImage = buttonImage = backgroundImage = null;
		coinImage = borderImage = highlightImage = cursorImage  = null;
		chipImage = starImage = diskImage = null;
		frames = null;
		chatIcon = imageTab = null;
	}

	public final void pressAt(int x, int y)
	{
		if(flagDisabled)
		{
			pressScreen(x,y);
			return;
		}
		if (blocked || game.popup.active || disabled)
			return;

		if (y
			>= bottomY) {
			if (x <= screenWidth / 3 && flagLeftBlocked)
				return;
			if (x >= 2 * screenWidth / 3
				&& flagRightBlocked)
				return;
			if (confirmEnabled)
				return;
		} else {
			if (currentMode == listMode)
				return;
			if (game.isListScreen(game.currentScreen)) {
				startDrag(x, y);
				return;
			}
			flagDrag = true;
		}
		switch (game.currentScreen) {
			case 2:
			case 36:
				pressLeftList(x, y);
				break;
			case 5:
				pressActionList(x, y);
				break;
			case 8:
				handleMenuRelease(x, y);
				break;
			case 12:
				handleKeypadHold(x, y);
				break;
			case 14:
				forwardDrag(x, y);
				break;
			case 26:
				bodyFont2.pointerPressed(x, y);
				break;
			case 29:
				pickIconRow(x, y);
				break;
			case 31:
				wheelEntryList(x, y);
				break;
		}
	}

	public final void releaseAt(int x, int y)
	{
		if(flagDisabled)
		{
			releaseScreen(x,y);
			return;
		}


		if (blocked || game.popup.active || disabled)
			return;

		if (y
			>= bottomY) {
			if (x <= screenWidth / 3 && flagLeftBlocked)
				return;
			if (x >= 2 * screenWidth / 3
				&& flagRightBlocked)
				return;
			if (confirmEnabled)
				return;
		} else {
			if (currentMode == listMode)
				return;
			if (game.isListScreen(game.currentScreen)) {
				updateDrag(x, y);
				return;
			}
		}
		switch (game.currentScreen) {
			case 2:
			case 36:
				dragLeftList(x, y);
				break;
			case 5:
				dragActionList(x, y);
				break;
			case 8:
				handleMenuDrag(x, y);
				break;
			case 12:
				handleKeypadDrag(x, y);
				break;
			case 14:
				forwardRelease(x, y);
				break;
			case 26:
				bodyFont2.pointerReleased(x, y);
				break;
			case 29:
				pickIconRowSimple(x, y);
				break;
			case 31:
				dragEntryList(x, y);
				break;
		}
	}

	// selects the list row under the pointer and remembers where the drag started
	private void startDrag(int x, int y) {
		if (flagDrag)
			backPending = false;
		int rowY = topY;
		int visibleRows;
		if (firstNames  != null) {
			visibleRows = menuBottom < firstNames.length ? menuBottom : firstNames.length;
		} else {
			visibleRows = menuBottom;
		}
		int listHeight = currentEntry * visibleRows + rowSpacing * (visibleRows - 1);
		rowY += (boxHeight / 2) - (listHeight / 2);
		rowY += marginY;
		if (y > rowY && y < rowY + listHeight) {
			dragX = x;
			dragY = y;
			flagDrag = true;
			flagDragging = true;
			int row = (y - rowY) / (currentEntry + rowSpacing);
			game.errorCount = firstRow + row;
		} else {
			flagDragging = false;
		}
	}

	private void updateDrag(int x, int y) {
		if (backPending ||  Math.abs(x - dragX) > dragThreshold || Math.abs(y - dragY) > dragThreshold) {
			if (flagDragging) {
				backPending = true;
			}
			dragX = x;
			dragY = y;
		}
	}
}
