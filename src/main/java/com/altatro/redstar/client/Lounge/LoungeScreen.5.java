package com.altatro.redstar.client.Lounge;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.altatro.redstar.client.extra.PixelFilter;
import com.altatro.redstar.client.ui.BitmapFont;
import com.altatro.redstar.client.ui.ProgressBar;

public final class LoungeScreen implements PixelFilter {
	LoungeController  game;
	LoungeStrings font;

	public static BitmapFont fontTitle;
	public static BitmapFont bodyFont;
	public static BitmapFont titleFont;
	public static BitmapFont fontSymbol;
	public static BitmapFont bodyFont2;

	int               level = 10;
	String[]          firstNames;
	String[]          itemHints;
	String[]          commandLabels;
	String            menuLabels;
	Image             badgeImage = null, arrowImage = null;
	Image             frameImage, cursorImage2, backgroundImage2, chatIcon;
	Image             checkImage, checkOnImage, buttonImage2, buttonImage, arrowImage2;
	static Image      starImage = null, iconImage = null;
	Image             imageLock, backgroundImage, imageTab = null;
	int               textScroll = 0;
	int               bottomY;
	Slider            slider = null;
	int               gap = 30;
	boolean           connected = false;
	boolean           hasDetail = false;
	String            pendingMessage;
	boolean           flashing = false;
	boolean           isActive = false;
	boolean           isSelected = false;
	Vector            panelData = null;
	boolean           enabled = true;
	String[]          menuLabels2;
	int               mark = 0;
	int               unreadCount = 0;
	String            infoText;
	Vector            infoLines;
	Vector            listLines;
	ProgressBar       layout;
	static int[]      scores;
	String[]          labelPrimary;
	int               pressedIndex = 0;
	int               mode;
	int               listMode = 2;
	int               currentMode = homeMode;
	static int        cursorIndex = 0;
	static int        palRow = 0;
	static int        pad = 10;
	static int        buttonHeight;
	static int        buttonGap;
	static int        padX;
	static int        leftInset = 3;
	static int        topY;
	static int        panelHeight;
	String[]          commandLabelsAll;
	int               labelWidth2;
	int               scrollY = 0;
	int               w = 220, h = 90, padX2 = 3, padY2 = 3;
	static int        frameCounter = 0;
	int               width, height, barSegments = 20;
	boolean           hasOverlay;
	int               cursorOffset = 0;
	Vector            itemData, logLines;
	int               selectedItem = -1;
	String            selectedName = null;
	Image             downloadImage;
	String            downloadKey;
	int               downloadState;
	ScoreTable        keypad;
	Vector            chatLines;
	int               chatScroll;
	String            headerText;
	char              lastKey;
	int               lastAction;
	boolean           busy = false;
	int               panelColor = 0x1C3233;
	
	private void drawPlayerCard(Graphics g) {
		layout.paint(g, width / 2 - layout.width / 2, height / 2 - layout.height / 2);
		int offset = layout.thumbY;
		int textHeight = 0;
		// Name and hint go on separate lines when together they would not fit the layout's usable
		// width.
		if (titleFont.stringWidth(this.firstNames[this.game.selection] + " " + this.itemHints[this.game.selection]) >= layout.width - layout.prefWidth){
			titleFont.drawText(g, this.firstNames[this.game.selection], width /2, offset, 0x11);
			offset += titleFont.lineHeight;
			textHeight += titleFont.lineHeight;
			titleFont.drawText(g, this.itemHints[this.game.selection], width /2, offset, 0x11);
		} else 
			titleFont.drawText(g, this.firstNames[this.game.selection] + " " + this.itemHints[this.game.selection], width /2, offset, 0x11);
		offset += titleFont.lineHeight;
		textHeight += titleFont.lineHeight;
		// scores may be shorter than the selection list, in which case no score badge is drawn.
		if (scores.length > this.game.selection) {
			String str = String.valueOf(scores[this.game.selection]);
			int stringWidth2 = this.badgeImage.getWidth() +
			bodyFont2.stringWidth(str);
			g.drawImage(this.badgeImage, width /2 + stringWidth2 / 2, offset, 24);
			bodyFont2.drawText(g, str, width /2 - stringWidth2 / 2, offset + this.badgeImage.getHeight() / 2, 6);
		}
		offset += bodyFont2.lineHeight*2;
		textHeight += bodyFont2.lineHeight*2;
		if (this.infoText != null) {
			// Wrapped lines are cached. infoLines must be set to null when infoText changes, or
			// the old wrapping is shown.
			if (this.infoLines == null)
				this.infoLines = bodyFont2.wrapText(this.infoText, layout.trackWidth);
			bodyFont2.drawLines(g, this.infoLines, layout.thumbX, offset, 20);
			bodyFont2.drawText(g, this.font.warning, width /2, offset + (this.infoLines.size() + 2) * bodyFont.lineHeight, 0x11);
		} else {
			int offsetx = fontSymbol.charWidth('\037');
			if (this.game.awaitingReply) {
				String str = this.font.loadingText;
				int stringWidth = bodyFont.stringWidth(str);
				// Animated dots derived from contentWidth modulo 40, so the suffix grows as the
				// counter advances.
				if (LoungeController.contentWidth%40>10)
					str+=".";
				if (LoungeController.contentWidth%40>20)
					str+=".";
				if (LoungeController.contentWidth%40>20) 
					str+=".";
				int textY = height / 2;
				bodyFont.drawText(g, str, width /2 - stringWidth / 2, textY, 6);
			} else {
				// listLines is likewise cached and must be cleared when the selection changes.
				if (this.listLines == null)
					this.listLines = bodyFont2.wrapText(this.labelPrimary[this.game.selection], layout.trackWidth);
				BitmapFont menuFont = bodyFont2;
				// Visible list height rounded down to whole lines after reserving two menu lines
				// and the title block. For example, trackHeight 100, lineHeight 12 and textHeight
				// 24 give (100 - 48) / 12 * 12 = 48, which is four lines.
				int sy2 = (layout.trackHeight - (menuFont.lineHeight * 2 + textHeight)) / bodyFont2.lineHeight * bodyFont2.lineHeight;
				if (this.listLines.size() * bodyFont2.lineHeight > sy2) {
					// Save the caller's clip so the scrolling window can be restricted and then
					// restored.
					int clipX = g.getClipX();
					int clipY = g.getClipY();
					int clipWidth = g.getClipWidth();
					int clipHeight = g.getClipHeight();
					g.setClip(layout.thumbX, offset, layout.trackWidth, sy2);
					int sy=0;
					// scroll the text down, hold at the end, then scroll it back up
					if (textScroll > 20) {
						if (textScroll - 20 < this.listLines.size() * bodyFont2.lineHeight - sy2)
							sy = textScroll - 20;
						else if (textScroll - 20 - 20 < this.listLines.size() * bodyFont2.lineHeight - sy2)
							sy = this.listLines.size() * bodyFont2.lineHeight - sy2;
						else {
							// Upward phase: the overflow minus the frames spent past the bottom
							// hold, so sy falls back to 0.
							sy = this.listLines.size() * bodyFont2.lineHeight - sy2 - (textScroll - 20 - 20 - (this.listLines.size() * bodyFont2.lineHeight - sy2));
							if (sy == 0)
								textScroll = 0;
						}
					}
					bodyFont2.drawLines(g, this.listLines, layout.thumbX, offset - sy, 20);
					offset += sy2;
					++textScroll;
					g.setClip(clipX, clipY, clipWidth, clipHeight);
				} else {
					bodyFont2.drawLines(g, this.listLines, layout.thumbX, offset, 20);
					// One blank line is left between the text and the menu when the text fits.
					offset += (listLines.size() + 1) * bodyFont2.lineHeight;
				}
				int headerStart = width /2-(menuFont.stringWidth(this.font.cancelText) + fontSymbol.charWidth('\037')) / 2;	
				// dialogChoice 0 marks the first option and 1 marks the second with the cursor
				// glyph.
				if (this.game.dialogChoice == 0)
					fontSymbol.drawChar(g, '\037', headerStart,offset+(bodyFont2.lineHeight>>1)-(fontSymbol.lineHeight>>1));			
				menuFont.drawText(g, this.font.okText, headerStart+offsetx, offset, 20);
				offset += menuFont.lineHeight;
				if (this.game.dialogChoice == 1)
					fontSymbol.drawChar(g, '\037', headerStart, offset + (bodyFont2.lineHeight>>1) - (fontSymbol.lineHeight>>1));
				menuFont.drawText(g, this.font.cancelText, headerStart+offsetx, offset, 20);
			}
		}
	}

	private void drawWaitingScreen(Graphics g) {
		// currentState is used 1-based to index slots, so it must be at least 1 here.
		drawFrame(g, this.font.slots[this.game.currentState - 1]);
		int stringWidth;
		String str;
		// count2 == 1 shows the connecting text. With no channels the empty text is shown,
		// otherwise the waiting text.
		if (this.game.count2 == 1) {
			str = this.font.connectingText;
			stringWidth = bodyFont.stringWidth(str);
			if (LoungeController.contentWidth%40>10)
				str+=".";
			if (LoungeController.contentWidth%40>20)
				str+=".";
			if (LoungeController.contentWidth%40>20) 
				str+="."; 
		} else if (this.game.channels == null || this.game.channels.length == 0) {
			str = this.font.emptyText;
			stringWidth = bodyFont.stringWidth(str);
			drawSoftKeys(g, this.font.title, null, null);
		} else {
			str = this.font.waitText;
			stringWidth = bodyFont.stringWidth(str);
			if (LoungeController.contentWidth%40>10)
				str+=".";
			if (LoungeController.contentWidth%40>20)
				str+=".";
			if (LoungeController.contentWidth%40>20) 
				str+=".";			
		}
		bodyFont.drawText(g, str, this.width / 2 - stringWidth / 2, this.height / 2, 6);
	}

	private void drawProfilePanel(Graphics g) {
		drawFrame(g, this.font.slots[this.game.currentState - 1]);
		int labelY = topY;
		int labelX = leftInset;
		g.setColor(0xBBBBBB);
		g.drawRoundRect(labelX, labelY, width - 2 * leftInset, panelHeight, 6, 6);
		labelY += 10;
		labelX += 10;
		int x = labelX;
		bodyFont2.drawText(g, this.font.roomTitle, labelX, labelY, 20);
		labelY += bodyFont2.lineHeight;
		bodyFont2.drawText(g, new StringBuffer().append(this.level).append(" ").append(this.font.levelSuffix).toString(), labelX, labelY, 20);
		labelY += bodyFont2.lineHeight;
		int i2 = labelY+bodyFont2.lineHeight;
		// The cursor glyph marks the row matching selection: 0 is the name, 1 the locale, 2 the
		// send button.
		if (this.game.selection == 0)
			fontSymbol.drawChar(g, '\037', labelX,  i2+bodyFont2.lineHeight/2-fontSymbol.lineHeight/2);
		int i3 = labelX+fontSymbol.charWidth('\037');
		bodyFont2.drawText(g, this.font.nameLabel, i3, i2, 20);
		i2+=bodyFont2.lineHeight;
	
		this.slider.paintAt(g, i3, i2, false);
		i2 += this.slider.height;
		labelX = x;
		if (this.game.selection == 1) {
			fontSymbol.drawChar(g, '\037', labelX,  i2+bodyFont2.lineHeight/2-fontSymbol.lineHeight/2);
		}
		i3 = labelX+fontSymbol.charWidth('\037');
		bodyFont2.drawText(g, this.font.localeLabel, i3, i2, 20);
		i2+=bodyFont2.lineHeight;

		// The invite message is wrapped once and cached on the controller, to 80% of the width
		// less a margin.
		if (this.game.itemDataLoaded == null) 
			this.game.itemDataLoaded = bodyFont2.wrapText(this.game.inviteMessage, 8*width/10 - 10);
		// At most five lines fit the box, so the fifth line is cut by three characters to end in
		// "..." and the rest are dropped.
		if (this.game.itemDataLoaded.size() > 5) {
			String aString = (String)this.game.itemDataLoaded.elementAt(4);
			this.game.itemDataLoaded.setElementAt(aString.substring(0, aString.length() - 3) + "...", 4);
			while (this.game.itemDataLoaded.size() > 5)
				this.game.itemDataLoaded.removeElementAt(5);
		}
		g.setColor(0x3B3B3C);
		// Outer and inner frames of the five-line message box, 80% of the screen wide and centred.
		g.drawRect(width/2 - 4*width/10, i2, 8*width/10, bodyFont2.lineHeight*5);
		g.setColor(0x222222);
		g.drawRect(width/2 - 4*width/10 +3, i2+3, 8*width/10-6, bodyFont2.lineHeight*5-6);
		if (this.game.itemDataLoaded != null)
			bodyFont2.drawLines(g, this.game.itemDataLoaded, width/2 - 4*width/10 +5, i2+2, 20);
		i2 += bodyFont2.lineHeight*5 + bodyFont2.lineHeight/2;
		labelX = x;		
		if (this.game.selection == 2) {
			fontSymbol.drawChar(g, '\037', labelX,  i2 + bodyFont2.lineHeight / 2 - fontSymbol.lineHeight / 2);
		}
		i3 = labelX+fontSymbol.charWidth('\037');
		g.setColor(0xEB0000);
		g.fillRoundRect(i3, i2, bodyFont2.stringWidth(this.font.sendLabel) + 20, bodyFont2.lineHeight, 3, 3);
		g.setColor(0xFFFFFF);
		g.drawRoundRect(i3, i2, bodyFont2.stringWidth(this.font.sendLabel) + 20, bodyFont2.lineHeight, 3, 3);
		bodyFont2.drawText(g, this.font.sendLabel, i3+10, i2, 20);
		drawSoftKeys(g, this.font.title, null, null);
	}	

	private void drawLoading(Graphics g)
	{
		// The first frame at 100% records the time once; a non-zero lastRefreshTime is never
		// overwritten.
		if (game.loadProgress == 100 && LoungeController.lastRefreshTime == 0L)			
				LoungeController.lastRefreshTime = System.currentTimeMillis();
		
		int n = 0;
		// The lock image is centred only when the image plus two text lines fit below mid-screen;
		// otherwise drawing starts at y 0.
		if((height /2) + imageLock.getHeight()/2 + 2*g.getFont().getHeight() < height)
			n = height /2 - imageLock.getHeight()/2;

		// Anchor 17 is HCENTER | TOP.
		g.drawImage(imageLock, width /2, n, 17);
		n+=imageLock.getHeight();
		g.setColor(16777215);
		g.drawString("LOADING", width /2, n, 17);
		n += g.getFont().getHeight();
		g.drawString(game.loadProgress + "%", width /2, n, 17); 
	}//drawLoading()
	
	/**
	 * Draw a progress bar with i completion out of total
	 */
	private int drawProgressBar(Graphics g, int x, int y, int i, int total) {
		int centerX = x, centerY = y;
		int progressPercent;
		if ((progressPercent = LoungeController.percentOf(i, total)) == 0)
			progressPercent = 1;
		// Each bar segment covers 100 / barSegments percent. With 20 segments that is 5, so 47%
		// fills 9 segments. A zero percent is forced to 1 above.
		int progressFill = progressPercent/(100/barSegments);
		StringBuffer sb = new StringBuffer(barSegments+5);
		// While flashing, the bar alternates every 4 frames between two full-bar glyph sets, and
		// the printed percent switches between -1 and 100.
		if (flashing) {
			if(frameCounter%8>3) {
				sb.append('\005');
				int i2 = 0;
				while (i2 < barSegments) {
					sb.append('\006');
					++i2;
				}
				sb.append('\007');
				progressPercent = -1;
			} else{
				sb.append('\b');
				int i2 = 0;
				while (i2 < barSegments) {
					sb.append('\t');
					++i2;
				}
				sb.append('\n');
				progressPercent = 100;	
			}
		} else {
			sb.append('\005');
			int i2 = 0;
			while (i2 < progressFill) {
				sb.append('\006');
				++i2;
			}
			i2 = 0;
			while (i2 < barSegments-progressFill) {
				sb.append('\f');
				++i2;
			}
			sb.append('\r');
			sb.append('\031');
		}
		String progressTab = sb.toString();
		
		fontSymbol.drawText( g, progressTab, centerX, centerY - fontSymbol.lineHeight/2, 8);
		bodyFont2.drawText( g, progressPercent + "%", centerX - fontSymbol.stringWidth(progressTab)/2, centerY - bodyFont2.lineHeight/2, 1);
		return y+fontSymbol.lineHeight;
	}//drawProgressBar()
   
	private void drawRoomEntry(Graphics g) {
		// itemData holds 19 entries per item after one leading entry, so field k of the selected
		// item is at 19 * selectedItem + 1 + k.
		drawFrame(g, (String)this.itemData.elementAt(19 * this.selectedItem + 1 + 1));
		int c;		
		int x = topY+2;
		int labelX = this.width / 2 - this.w / 2 - this.padX2;
		g.setColor(0xAAAAAA);
		g.fillRoundRect(labelX, x, this.w + 2 * this.padX2, this.h + 2 * this.padY2, this.padX2*2, this.padY2*2);
		String str = new StringBuffer().append(this.font.scorePrefix).append((String)this.itemData.elementAt(this.selectedItem * 19 + 8 + 1)).append(this.font.scoreSeparator).append((String)this.itemData.elementAt(this.selectedItem * 19 + 9 + 1)).toString();
		bodyFont2.drawText(g, str, this.width / 2 + this.w / 2 + this.padX2, x, 0x28);
		// A state of 2 takes the item's own colour from field 6; otherwise a fixed dark grey is
		// used. c is reused for the footer and header boxes.
		if (this.downloadState == 2)
			c = ((Integer)this.itemData.elementAt(1 + 19 * this.selectedItem + 6)).intValue();
		else
			c = 0x404040;
		g.setColor(c);
		g.fillRoundRect(this.width / 2 - this.w / 2 - this.padX2 + 1, x + 1, this.w + 2 * this.padX2 - 2, this.h + 2 * this.padY2 - 2, this.padX2*2, this.padY2*2);
		x += this.padY2;
		if (this.downloadState == 1) {
			bodyFont.drawText(g, this.font.waitText, this.width / 2, x + bodyFont.lineHeight, 0x11);
			int [] is;
			if ((is = this.game.connection.getProgress(this.downloadKey)) != null) {
				// is[0] and is[1] are used as done and total, giving a whole percent. For example,
				// 30 of 120 gives 25.
				int v = is[0]*100 / is[1]; 
				bodyFont.drawText(g, v+" % done", this.width / 2, x + 2*bodyFont.lineHeight, 0x11);
			}
		} else if (this.downloadImage != null)
				g.drawImage(this.downloadImage, this.width / 2, x, 0x11 );
		x += this.h + this.padY2*2;
		g.setColor(0xBBBBBB);
		g.fillRoundRect(this.width / 2 - this.w / 2 - this.padX2, x , this.w + 2 * this.padX2 + 2, bodyFont2.lineHeight*3+2, this.padX2*2, this.padY2*2);
		g.setColor(c);
		g.fillRoundRect(this.width / 2 - this.w / 2 - this.padX2 + 1, x + 1, this.w + 2 * this.padX2, bodyFont2.lineHeight*3, this.padX2*2, this.padY2*2);
		x+=2;
		// Clip to the three-line box so scrolled lines outside it are hidden. The clip is then
		// reset to the full screen, not to the caller's clip.
		g.setClip(this.width / 2 - this.w / 2 - this.padX2+1, x, this.w + 2 * this.padX2,bodyFont2.lineHeight*3-1);
		int c5 = 0;
		if (this.chatLines.size() > 2)
			this.chatScroll++;
		// after a pause, scroll the lines down, hold, then scroll them back up
		if (this.chatScroll > 100) 
			if ((this.chatScroll - 100)/4 <= (this.chatLines.size() - 3)*bodyFont2.lineHeight)
				c5 = (this.chatScroll - 100)/4;
			else if ((this.chatScroll - 100)/4 > (this.chatLines.size() + 2)*bodyFont2.lineHeight){
				// Reverse phase: the overflow minus the distance travelled past the hold window.
				c5 = (this.chatLines.size() - 3)*bodyFont2.lineHeight - ((this.chatScroll - 100)/4 - (this.chatLines.size() + 3)*bodyFont2.lineHeight);
				if (c5 == 0)
					this.chatScroll = 0;
			} else
				c5 = (this.chatLines.size() - 3)*bodyFont2.lineHeight;
		bodyFont2.drawLines(g, this.chatLines, this.width / 2, x - c5, 0x11);
		g.setClip(0, 0, this.width, this.height);
		x+=bodyFont2.lineHeight*3;
		if (this.headerText != null && this.headerText.length() > 0) {				
			x += fontTitle.lineHeight-1;
			int stringWidth = bodyFont2.stringWidth(this.headerText)+4;
			g.setColor(0xBBBBBB);
			int n2 = this.width / 2 - stringWidth / 2;
			g.fillRoundRect(n2, x, stringWidth + 2, bodyFont2.lineHeight + 2, this.padX2*2, this.padY2*2);
			n2++;
			g.setColor(c);
			g.fillRoundRect(n2, x + 1, stringWidth, bodyFont2.lineHeight, this.padX2*2, this.padY2*2);
			n2++;
			fontTitle.drawText(g, this.font.headline, this.width / 2, x+3, 0x21 );
			x++;
			bodyFont2.drawText(g, this.headerText, n2, x, 0x14);
			x += bodyFont2.lineHeight;
		}
		// The hint depends on the last input. With key 'F' none is shown. A negative action other
		// than -3 shows item 1 only for -4, and other actions show item 0.
		if ('F' != this.lastKey) {		
			if (this.lastAction < 0 && this.lastAction != -3) {
				if (this.lastAction == -4)
					bodyFont2.drawText(g, this.font.menuItems[1], this.width / 2, x, 0x11);
			} else
				bodyFont2.drawText(g, this.font.menuItems[0], this.width / 2, x, 0x11);
		}
		if (game.awaitingReply) {
			String str1 = this.font.waitText;
			// contentWidth % 30 / 10 yields 0 to 2 dots, cycling as contentWidth advances.
			for (int i=0; i <LoungeController.contentWidth%30/10; i++)
				str1+=".";
			bodyFont.drawText(g, str1, this.width/2, x, 0x11);
		} 
		String softKeyRight = this.font.banner;
		// The right soft key changes only under the same condition that shows menu item 1.
		if ('F' != this.lastKey && this.lastAction == -4)
			softKeyRight = this.font.softKeyRight;
		drawSoftKeys(g, this.font.title, null, softKeyRight);
		if (this.hasOverlay)
			drawHelpPopup(g);
	}
	
	private void drawTable(Graphics g) {
		int labelY = topY;
		int labelX = leftInset;
		String str3;
		// cursorOffset 1 and 3 are full-screen states that return before the table is drawn.
		if (this.cursorOffset == 1) {
			drawFrame(g, this.font.waitingMessage);
			drawSeparator(g, this.height / 2);
			return;
		}
		if (this.cursorOffset == 3) {
			drawFrame(g, this.font.joinMessage);
			g.setColor(0xBBBBBB);
			g.drawRoundRect(labelX, labelY, width - 2 * leftInset, panelHeight, 6, 6);
			bodyFont.drawText(g, this.font.completeMessage, this.width / 2, this.height / 2, 3);
			drawSoftKeys(g, this.font.title, null, null);
			return;
		}
		// The table needs at least six log entries, since elements 4 and 5 are read below; an
		// empty log shows the empty message.
		if (this.logLines.size() == 0) { 
			drawFrame(g, this.font.waitingMessage);
			g.setColor(0xBBBBBB);
			g.drawRoundRect(labelX, labelY, width - 2 * leftInset, panelHeight, 6, 6);
			bodyFont.drawText(g, this.font.emptyMessage, this.width / 2, this.height / 2, 3);
			drawSoftKeys(g, this.font.title, null, null);
			return;
		}
		int c=0x2C241C;
		int stringWidth;
		String str;
		drawFrame(g, (String)this.logLines.elementAt(4));
		labelY = topY;
		labelX = leftInset;
		g.setColor(0xBBBBBB);
		// The background fill ends at the keypad's bottom edge, not at panelHeight.
		g.fillRect(labelX, labelY+2, width - 2 * leftInset, this.keypad.bottom - labelY-2);
		g.drawRoundRect(labelX, labelY, width - 2 * leftInset, panelHeight, 6, 6);
		stringWidth = leftInset;
		labelY += 2;
		str = ScoreRow.scoreSample;
		g.setColor(c);
		g.fillRect(stringWidth, labelY, bodyFont2.stringWidth(str)+2, bodyFont2.lineHeight+2);
		bodyFont2.drawText(g, str, stringWidth+1, labelY+1, 0x14);
		stringWidth += bodyFont2.stringWidth(str) + 4;
		str = ScoreRow.levelSample;
		g.setColor(c);
		g.fillRect(stringWidth, labelY, bodyFont2.stringWidth(str)+2, bodyFont2.lineHeight+2);
		bodyFont2.drawText(g, str, stringWidth+1, labelY+1, 0x14);
		stringWidth += bodyFont2.stringWidth(str) + 4;
		str = ScoreRow.maxText;
		g.setColor(c);
		g.fillRect(stringWidth, labelY, bodyFont2.stringWidth(str)+2, bodyFont2.lineHeight+2);
		bodyFont2.drawText(g, str, stringWidth+1, labelY+1, 0x14);
		stringWidth += bodyFont2.stringWidth(str)+4;
		// The last header cell fills the remaining width up to the right inset.
		str3 = new StringBuffer().append("  ").append(this.logLines.elementAt(5)).append("  ").toString(); 
		int n3 = this.width-stringWidth-leftInset-2;
		g.setColor(c);
		g.fillRect(stringWidth, labelY, n3, bodyFont2.lineHeight+2);
		bodyFont2.drawText(g, str3, stringWidth+1, labelY+1, 0x14);
		bodyFont2.stringWidth(str3);
		this.keypad.paint(g, 0xCB4949, 0x812828, 0xC16D3F, true);
		str3 = null;
		String softKeyMiddle = null;
		String softKeyRight = null;
		// While busy or with an empty lounge only the notice is offered. Otherwise the select key
		// appears only when the highlighted row is a ScoreRow.
		if (this.busy || this.game.lounge.empty) {
			softKeyMiddle = this.font.notice;

		} else {	
			if (this.keypad.items.size() > 0 && this.keypad.items.elementAt(this.keypad.selected) instanceof ScoreRow)
				softKeyMiddle = this.font.selectLabel;
	  		str3 = this.font.title;
			softKeyRight = this.font.banner;
		}
		drawSoftKeys(g, str3, softKeyMiddle, softKeyRight);
		}//drawTable()
	
	/**
	 * Draw a side-menu button, with a gradient fill when highlighted.
	 */
	private void drawButton(Graphics g, String buttonText, boolean highlight, int x, int y, int aHeight) {
		// The caller sets the text colour before the call. It is saved here and restored after the
		// gradient fill changes it.
		int j = g.getColor();
		
		if(highlight) {
			int fadeIn = aHeight;
			for( int i = 0; i < fadeIn; ++i) {
				// Vertical gradient, one pixel row per step, from 0xEF184D at the top toward
				// 0xA71038 at the bottom.
				g.setColor((0xEF - 0x48*i/fadeIn) << 16
						| (0x18 - 0x08*i/fadeIn) << 8
						| (0x4D - 0x15*i/fadeIn));
				g.fillRect( x, y + i, labelWidth2 + padX*2, 1);
			}
		} else {
			g.setColor(0x3C4D4E);
			g.fillRoundRect(x, y, labelWidth2 + padX*2, aHeight, 4, 4);
		}
		
		g.setColor(j);
		bodyFont.stringWidth(buttonText);
		// Labels are drawn only in list mode; otherwise only the button shapes appear.
		if (currentMode == listMode) {

			bodyFont.drawText(g, buttonText, x + padX, y + aHeight/2 - bodyFont.lineHeight /2, 0x10);
		}
		g.drawRoundRect(x, y, labelWidth2 + padX*2, aHeight, 4, 4);
	}

	private void drawSideMenu(Graphics g) {
		int x;
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		switch (mode) {
			case 0: case 1:	case 2: case 3:	case 4:
			{
				x = width - labelWidth2 - padX*2-1;
				// The menu is drawn upward from bottomY by scrollY, clipped so nothing goes below
				// bottomY.
				int y = bottomY-scrollY;
				
				g.setClip(x, y,labelWidth2 + padX*2, bottomY-y);
				Graphics g2;
				int i2;
				for(int i =0; i<commandLabelsAll.length; i++){
					if(pressedIndex == i){
						g2 = g;
						i2 = 0x6C525A;
					}else{
						g2 = g;
						i2 = 0xFFFFFF;
					}
					g2.setColor(i2);
					drawButton(g, commandLabelsAll[i], pressedIndex == i, x, y, buttonHeight);
					y += buttonHeight + buttonGap;
				}
			break;}
			case 5:
			{
				x = width - labelWidth2 - padX*2-1;
				int y = bottomY-scrollY;
				// Mode 5 draws a single plain panel listing every label instead of separate
				// buttons.
				int h2 = commandLabelsAll.length*bodyFont2.lineHeight+padX;
				g.setClip(x, y,labelWidth2 + padX*2, bottomY-y);
				g.setColor(panelColor);
				g.fillRoundRect(x, y, labelWidth2 + padX*2, h2, 4, 4);
				g.setColor(0xFFFFFF);
				g.drawRoundRect(x, y, labelWidth2 + padX*2, h2, 4, 4);
				x+=padX;
				y+=padX;
				for(int i =0; i<commandLabelsAll.length; i++){
					bodyFont2.drawText(g, commandLabelsAll[i],x,y,0x14);
					y += bodyFont2.lineHeight;
				}
			break;}
			default:
				break;
		}
		// Restore the caller's clip, since both branches narrow it.
		g.setClip(clipX, clipY, clipWidth, clipHeight);

	}
}
