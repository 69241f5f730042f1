package com.altatro.redstar.client.Lounge;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.altatro.redstar.client.extra.PixelFilter;
import com.altatro.redstar.client.ui.BitmapFont;
import com.altatro.redstar.client.ui.ProgressBar;
import com.altatro.redstar.client.ui.ScreenMetrics;

public final class LoungeScreen implements PixelFilter
{
	LoungeController game;
	LoungeStrings strings;

	public static BitmapFont fontTitle;
	public static BitmapFont bodyFont;
	public static BitmapFont titleFont;
	public static BitmapFont fontSymbol;
	public static BitmapFont bodyFont2;

	public static BitmapFont buttonFont;

	int				itemCount;

	int				level			= 10;
	int				pageNumber		= 1;
	String[]		firstNames;
	String[]		itemHints;
	String[]		hints;
	String[]		commandLabels;
	String[]		buttonLabels;
	String			caption;

	Image	coinImage				= null;
	Image	scrollArrow				= null;
	Image	gamesIcon, smsIcon, profileIcon, chatIcon, playersIcon, tournamentIcon, specialIcon;
	Image	buyCoinsIcon, shopIcon, tellFriendIcon, inboxIcon, statsIcon;
	Image	rankingsImage			= null;
	Image	taglineImage;

	static Image flagsImage = null;
	static Image rankImage = null;
	Image	dojoLogo				= null;
	Image	dojoLogoBig				= null;
	Image	extraImage;
	Image[]	animationFrames			= null;
	Image	tournamentSplash;
	Image	overlayImage			= null;
	static Image[] presenceIcons;
	static Image[] profileStatusIcons;


	int				menuSelection	= 0;

	int		bottomY;
	int		menuRows;


	int		firstRow		= 0;
	int				visibleRows		= 8;

	T9TextField		slider			= null;
	ProgressBar helpBox;
	T9TextField	headerBox		= null;

	ListView		leftList		= null;
	ListView entryList = null;
	ListView commandList = null;

	ProgressBar				popupBox;
	Vector entries = null;

	boolean			pendingRefresh	= false;
	Vector			extraItems;

	int				lineIndex		= 0;
	int				gap				= 30;

	boolean			hasDetail		= false;
	boolean			connected		= false;
	boolean			flagOpen		= true;
	boolean			flagExtra		= false;
	String		pendingMessage;
	boolean			compactMode		= false;
	boolean			flashing		= false;
	boolean			editing			= false;
	boolean			busy			= false;
	boolean			flagSelected	= false;
	Vector			selectedEntry	= null;
	boolean			enabled			= true;

	String[]				menuItems;
	Vector					messageLines;
	byte		screenMode		= 0;

	ListView		frame;
	Vector					menuEntries		= null;

	boolean			blinkActive		= false;
	int				blinkLimit		= 20;
	int				blinkCount		= 0;

	Vector			messageQueue	= new Vector();
	long			messageShownAt	= 0;
	long			messageHoldMs	= 5000;

	int				slideInFrames	= 0;
	int				slideOutFrames	= 0;

	int				scrollSpeed		= 20;
	int				chatStart		= 0;

	int				progressValue	= 0;

	long			lastTick		= 0;

	long			delayMs			= 5000;

	boolean			creditsVisible	= false;

	boolean			blocked			= false;

	String		infoText;
	Vector					infoLines;
	Vector			listLines;
	ProgressBar	layout;

	Image[]					levelImages;
	static int[]	scores;

	byte[]					dataBlob;

	String[]				labelPrimary;
	String[]				labelSecondary;
	String[]				centerKeyLabels;

	String errorText = null;

	boolean			flagBusy		= false;
	ProgressBar	confirmBox;
	String confirmText;

	String			dialogMessage;
	Vector helpLines = new Vector();
	Vector lines = new Vector();
	boolean			flagDisabled	= false;

	boolean			dialogWrap		= false;

	boolean			busyFlag		= false;

	int				choiceIndex		= 0;

	boolean			flagNoOwner		= false;

	boolean			closing			= false;

	int				startWidth;
	int				startHeight;
	int				startOffset;

	long			transitionDuration	= 500;
	long			transitionStart;
	int				pressedIndex	= 0;

	int				mode;
	int				idleMode		= 0;
	int				modeAlt			= 1;
	int				listMode		= 2;
	int				modeLast		= 3;

	int				currentMode		= idleMode;

	long			lastFrameTime	= 0;
	long			frameInterval	= 100;

	static int					animTick	= 0;
	static int				cursorIndex = 0;
	static int				selectedRow	= 0;
	static int				bannerBase	= 10;
	static int				bannerCount	= 10;

	static int				bufferWidth	= 234;
	static int				bufferX		= 3;
	static int				contentX	= 3;
	static int				headerHeight;
	static int				cellWidth;
	static int					pendingFlag;
	static int					currentEntry;
	static int				buttonHeight;
	static int				buttonGap;
	static int				padX;
	static int				rowSpacing	= 3;
	int				rowPad = 5;
	static int				stepSize	= 5;
	static int			horizontalMargin		= 3;
	static int			gapLarge	= 3;
	static int			iconPad = 2;
	static int			marginY		= 2;
	static int				topY;
	static int				boxHeight;

	int				scrollbarWidth;
	int				scrollThumbWidth;
	int				rowHeight;

	int				popupWidth;
	int				popupHeight;
	int				menuWidth;
	int				menuHeight;
	boolean			dropAnim	= false;

	int				badgeX;
	String[]				commandLabelsAll;
	int					labelWidth2;
	int				scrollOffset	= 0;
	int				dialogWidth		= 220;
	int				dialogHeight	= 90;
	int				dialogPadX		= 3;
	int				dialogPadY		= 3;

	static int	frameCounter	= 0;
	int				screenWidth;
	int				screenHeight;

	int				lineHeight		= 32;
	int				gap2			= 2;

	int					particleCount	= 50;
	int					particleLife	= 9;
	int[][]		cellTable;
	int					particleNext	= 0;
	private Image[]		sparkImages		= new Image[3];

	int				barSegments		= 20;
	int				pad2			= 10;
	int				visibleCount	= 2;
	int				scrollBase;
	int				boxHeight2;

	int				marginX		= 3;
	int				marginY2	= 3;

	int				scrollTicks	= 0;

	Random			random		= new Random();
	String[] labelsAll;
	int				itemLimit;

	int				labelWidth;

	Vector			detailList;
	Vector			helpLinesWrapped;
	String		headerLabel;
	boolean			hasOverlay;

	boolean			showBorder		= false;
	boolean			pulseOn			= false;
	int				cursorOffset	= 0;
	boolean			selectedFlag	= false;
	Vector			itemData;
	Vector			logLines;
	int				maxRows;
	boolean			dirtyLayout		= false;

	int				selectedItem	= -1;
	String		hint = null;

	int				dataSize;

	int				lastCode		= 0;

	int				scrollStep		= 25;
	boolean			collapsed;

	boolean			flagChanged;
	Vector			pendingDownloads;

	int[]		rowX;
	int[] rowY;

	Image[]					framesCache;
	Image					downloadImage;
	String		downloadKey;
	int				downloadState;
	String		downloadUrl;

	ListView		keypad;
	Vector			chatBuffer;
	Vector			chatLines;
	int				chatScroll;

	String		headerText;
	char			lastKey;
	boolean			busy2			= false;

	int				columnIndex;
	int				lastAction;

	boolean			dirty			= false;
	byte		mode2			= 0;
	boolean			disabled		= false;

	int				arrowOffset		= 0;
	int				backgroundColor	= 10616841;
	int				panelColor		= 1847859;

	Vector					itemList;

	static int	padding			= 5;
	static int				arrowX			= 15;
	static int				arrowYTop		= 15;
	static int				arrowYBottom	= 15;
	static int				titleY			= 35;
	static int				firstRowY		= 118;
	int				itemGap			= 8;
	Image					backdrop;
	Image					imageList, rowBgNormal;
	Image[]		imageItems;

	int				creditsScroll	= 0;
	boolean			hasSub			= false;
	boolean			flagLeftBlocked	= false;
	boolean			flagRightBlocked = false;
	boolean			confirmEnabled	= false;
	int				listStep		= 5;
	boolean			confirming		= false;
	int					buttonGap2		= 10;
	boolean			flagDrag		= false;
	boolean			backPending		= false;
	boolean flagDragging = false;
	int					dragX;
	int					dragY;
	public static int	dragThreshold	= 4;

	public LoungeScreen(LoungeController g)
	{
		game = g;
		strings = game.strings;
		this.screenWidth = LoungeController.screenWidth;
		this.screenHeight = LoungeController.screenHeight;
		ScoreRow.effects = this;
		com.altatro.redstar.client.Lounge.ListView.settings = this;
	}

	final void computeLayout()
	{
		bufferX = horizontalMargin * 2;
		bufferWidth = screenWidth - horizontalMargin * 4;
		bottomY = screenHeight - bodyFont.lineHeight;
		topY = 2 * arrowYTop + dojoLogo.getHeight();
		if(screenHeight <= 290)
		{
			itemGap = 3;
			firstRowY = 112;
		}
		boxHeight = bottomY - topY;
		headerHeight = topY - bodyFont.lineHeight;
		contentX = rowPad + dojoLogo.getWidth();
		cellWidth = screenWidth - 2 * horizontalMargin - iconPad * 2;
		currentEntry = 31;
		buttonHeight = bodyFont.lineHeight + 6;
		buttonGap = 2;
		padX = 5;
		scrollbarWidth = iconPad * 5;
		scrollThumbWidth = iconPad * 4;
		rowHeight = slider.height > buttonFont.lineHeight ? slider.height : buttonFont.lineHeight;
		visibleRows = (boxHeight - scrollArrow.getHeight()) / (rowHeight + rowSpacing);
		currentEntry = playersIcon.getHeight();
		barSegments = (imageList.getWidth() - padding * 2 - fontSymbol.charWidth('\u000b') - fontSymbol.charWidth('\r')) / fontSymbol.charWidth('\f');
		menuRows = (boxHeight - marginY * 2) / (currentEntry + rowSpacing);
		dialogWidth = screenWidth - dialogPadX * 4;
		dialogHeight = screenHeight / 3 - dialogPadY * 4;
		startWidth = 200;
		startHeight = 150;
		startOffset = 240;
		popupWidth = 170;
		popupHeight = 230;
		menuWidth = 140;
		menuHeight = 170;
		game.headerX = screenWidth / 2;
		game.headerY = titleY + titleFont.lineHeight;
		imageItems[0].getHeight();
		coinImage.getHeight();
		imageList.getWidth();
		badgeX = imageList.getWidth() - coinImage.getWidth() / 2 - 3;
	}

	static Image loadImage(String path)
	{
		Image image = null;
		try
		{
			image = Image.createImage(path);
		}
		catch(Exception e) {}
		return image;
	}

	final void loadImages()
	{
		tournamentSplash = loadImage("/Lounge/tournamentSplash.png");
		dialogWidth = tournamentSplash.getWidth();
		dialogHeight = tournamentSplash.getHeight();
		loadFonts();
		dojoLogo = loadImage("/Lounge/dojoLogo.png");
		dojoLogoBig = loadImage("/Lounge/dojoLogoBig.png");
		game.loadProgress = 30;
		Image stencil = loadImage("/Lounge/star_stencil.png");
		sparkImages[1] = tint(stencil, 4623550);
		sparkImages[0] = tint(stencil, 13057084);
		rankImage = loadImage("/Lounge/rank.png");
		flagsImage = loadImage("/Lounge/flags.png");
		rankingsImage = loadImage("/Lounge/rankings.png");
		taglineImage = loadImage("/Lounge/tagline.png");
		presenceIcons = new Image[4];
		presenceIcons[1] = loadImage("/Lounge/ponline.png");
		presenceIcons[0] = loadImage("/Lounge/poffline.png");
		presenceIcons[2] = loadImage("/Lounge/pplaying.png");
		presenceIcons[3] = loadImage("/Lounge/pbpending.png");
		profileStatusIcons = new Image[4];
		profileStatusIcons[1] = loadImage("/Lounge/profileonline.png");
		profileStatusIcons[0] = loadImage("/Lounge/profileoffline.png");
		profileStatusIcons[2] = loadImage("/Lounge/profileingame.png");
		profileStatusIcons[3] = profileStatusIcons[0];
		tournamentIcon = loadImage("/Lounge/tournament.png");
		chatIcon = loadImage("/Lounge/chatter.png");
		playersIcon = loadImage("/Lounge/players.png");
		profileIcon = loadImage("/Lounge/icon_profile.png");
		inboxIcon = loadImage("/Lounge/inbox.png");
		smsIcon = loadImage("/Lounge/sendSMS.png");
		gamesIcon = loadImage("/Lounge/icon_games.png");
		shopIcon = loadImage("/Lounge/shop.png");
		tellFriendIcon = loadImage("/Lounge/tellfriend.png");
		buyCoinsIcon = loadImage("/Lounge/buycoins.png");
		specialIcon = loadImage("/Lounge/icon_special.png");
		game.loadProgress = 40;
		statsIcon = loadImage("/Lounge/stats.png");
		levelImages = new Image[3];
		levelImages[0] = loadImage("/Lounge/digigood_Low.png");
		levelImages[1] = loadImage("/Lounge/digigood_Mid.png");
		levelImages[2] = loadImage("/Lounge/digigood_Hi.png");
		coinImage = loadImage("/Lounge/coins.png");
		loadImage("/Lounge/coin.png");
		game.loadProgress = 50;
		System.gc();
		backdrop = loadImage("/Lounge/bg_top.png");
		imageList = loadImage("/Lounge/menuitem_left.png");
		rowBgNormal = loadImage("/Lounge/menuitem_left_sel.png");
		imageItems = new Image[3];
		imageItems[0] = loadImage("/Lounge/menu_cubed.png");
		imageItems[1] = loadImage("/Lounge/menu_mydojo.png");
		imageItems[2] = loadImage("/Lounge/menu_community.png");
	}

	private void loadFonts()
	{
		int style = 0;
		try
		{
			this.scrollArrow = loadImage("/Lounge/updownarrows.png");
			String charset = "_!@#$%&*(),.;:?\u201d'0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz/\\=";
			short[] accentOffsets = {0, 3, 5, 7, 10, 13};
			short[] glyphOffsets = {0, 4, 7, 15, 21, 26, 34, 41, 45, 48, 51, 53, 55, 58, 60, 64, 68, 70, 75, 79, 85, 90, 95, 100,
					106, 110, 115, 121, 126, 130, 135, 141, 145, 150, 156, 161, 162, 165, 170, 173, 181, 187, 194, 199,
					206, 211, 216, 221, 227, 233, 241, 247, 252, 258, 262, 267, 271, 277, 282, 285, 290, 295, 297, 300,
					305, 307, 314, 319, 324, 330, 335, 338, 341, 344, 349, 354, 360, 365, 369, 374, 378, 382};
			int[] spacing = {-1, 1};
			style = 1;
			fontTitle = new BitmapFont(loadImage("/Lounge/font9pt_antialias.png"), loadImage("/Lounge/9pt_accents.png"),
					this.scrollArrow, charset, glyphOffsets, accentOffsets, 1, 4, screenWidth, screenHeight);
			fontTitle.charSpacing = spacing[0];
			fontTitle.lineSpacing = spacing[1];
		}
		catch(Throwable e) {}
		try
		{
			short[] accentOffsets = {0, 6, 11, 15, 20, 26};
			short[] glyphOffsets = {0, 9, 13, 28, 39, 48, 63, 77, 84, 89, 94, 98, 102, 107, 111, 119, 126, 130, 140, 149, 159,
					167, 178, 187, 197, 206, 216, 225, 234, 244, 253, 263, 272, 278, 288, 297, 300, 307, 315, 320, 334,
					343, 354, 364, 374, 380, 387, 393, 402, 411, 424, 432, 441, 449, 456};
			int[] spacing = {0, 4};
			style = 0;
			bodyFont = new BitmapFont(loadImage("/Lounge/font18pt_antialias.png"), loadImage("/Lounge/18pt_accents.png"),
					this.scrollArrow, "_!@#$%&*(),.;:?\u201d'0123456789abcdefghijklmnopqrstuvwxyz/\\", glyphOffsets, accentOffsets, 0, 5, screenWidth, screenHeight);
			bodyFont.renderMode = 2;
			bodyFont.charSpacing = spacing[0];
			bodyFont.lineSpacing = spacing[1];
		}
		catch(Throwable e) {}
		try
		{
			style = 0;
			short[] accentOffsets = {0, 8, 14, 20, 28, 38};
			String charset = "!#$&:?-\"\u2019.0123456789abcdefghijklmnopqrstuvwxyz";
			int[] spacing = {0, 5};
			short[] glyphOffsets = {0, 8, 23, 35, 52, 58, 68, 76, 85, 91, 97, 110, 122, 135, 147, 161, 173, 186, 198, 211, 224,
					235, 248, 259, 272, 284, 293, 305, 317, 323, 329, 342, 348, 367, 379, 391, 404, 417, 427, 436, 445,
					458, 470, 489, 501, 514};
			titleFont = new BitmapFont(loadImage("/Lounge/24point_antialias.png"), loadImage("/Lounge/24pt_accents.png"),
					this.scrollArrow, charset, glyphOffsets, accentOffsets, 0, 10, screenWidth, screenHeight);
			titleFont.renderMode = 2;
			titleFont.charSpacing = spacing[0];
			titleFont.lineSpacing = spacing[1];
		}
		catch(Throwable e) {}
		try
		{
			String iconChars = new StringBuffer().append("").append('\u0011').toString();
			iconChars = new StringBuffer().append(iconChars).append('\u000b').toString();
			iconChars = new StringBuffer().append(iconChars).append('\f').toString();
			iconChars = new StringBuffer().append(iconChars).append('\r').toString();
			iconChars = new StringBuffer().append(iconChars).append('\u0005').toString();
			iconChars = new StringBuffer().append(iconChars).append('\u0006').toString();
			iconChars = new StringBuffer().append(iconChars).append('\u0007').toString();
			iconChars = new StringBuffer().append(iconChars).append('\b').toString();
			iconChars = new StringBuffer().append(iconChars).append('\t').toString();
			iconChars = new StringBuffer().append(iconChars).append('\n').toString();
			iconChars = new StringBuffer().append(iconChars).append('\u001e').toString();
			iconChars = new StringBuffer().append(iconChars).append('\u001f').toString();
			short[] glyphOffsets = {0, 23, 27, 33, 37, 41, 47, 51, 55, 62, 65, 79};
			fontSymbol = new BitmapFont(loadImage("/Lounge/iconFont.png"), null, this.scrollArrow, iconChars, glyphOffsets, null, 0, 1, screenWidth, screenHeight);
			new ScreenMetrics(screenWidth, screenHeight);
		}
		catch(Exception e) {}
		try
		{
			String arrowChars = new StringBuffer().append("").append('\0').toString();
			arrowChars = new StringBuffer().append(arrowChars).append('\u0001').toString();
			arrowChars = new StringBuffer().append(arrowChars).append('\u0002').toString();
			arrowChars = new StringBuffer().append(arrowChars).append('\u0004').toString();
			short[] glyphOffsets = {0, 21, 42, 63};
			buttonFont = new BitmapFont(loadImage("/Lounge/leftRight.png"), null, this.scrollArrow, arrowChars, glyphOffsets, null, 0, 1, screenWidth, screenHeight);
		}
		catch(Exception e) {}
		try
		{
			String charset = "_!@#$%&*(),.;:?\"'0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz/\\=";
			short[] accentOffsets = {0, 4, 7, 11, 15, 19};
			short[] glyphOffsets = {0, 5, 9, 20, 27, 33, 43, 53, 58, 62, 65, 68, 70, 73, 76, 81, 85, 89, 96, 102, 109, 115, 122,
					128, 135, 141, 148, 154, 162, 169, 177, 185, 191, 197, 206, 214, 217, 222, 229, 234, 245, 254, 263,
					270, 279, 286, 292, 299, 307, 315, 326, 333, 340, 347, 353, 360, 366, 373, 379, 383, 390, 397, 400,
					405, 411, 414, 424, 431, 438, 445, 452, 456, 461, 466, 472, 478, 487, 492, 498, 504, 508, 512};
			int[] spacing = {0, 3};
			bodyFont2 = new BitmapFont(loadImage("/Lounge/font12pt_antialias.png"), loadImage("/Lounge/12pt_accents.png"),
					this.scrollArrow, charset, glyphOffsets, accentOffsets, style, 4, screenWidth, screenHeight);
			bodyFont2.charSpacing = spacing[0];
			bodyFont2.lineSpacing = spacing[1];
		}
		catch(Throwable e)
		{
			System.out.println("PROBLEM LOADING MEDIUM FONT BOLD");
			e.printStackTrace();
		}
	}

	// Labels wider than the row scroll back and forth with the frame counter.
	private void drawRowItem(Graphics graphics, Image icon, String label, String description, boolean selected, int itemX, int itemY, int width)
	{ if (selected) {
		{
		int c = graphics.getColor(); int rowH=this.currentEntry; int iconWidth=0; int shift=0;
		for(int h=0;h<rowH;h++){
			graphics.setColor((((-72*h/rowH)+239)<<16) | (((-8*h/rowH)+24)<<8) | (((-21*h/rowH)+77))  );
			graphics.fillRect(itemX,itemY+h,width,1);
		}
		graphics.setColor(c);
		}
		}
		int iconWidth = 0, shift = 0;

		if(icon != null)
		{
			iconWidth = icon.getWidth();
			graphics.drawImage(icon, itemX + 1, itemY + 1, Graphics.LEFT | Graphics.TOP);
		}

		if(this.game.currentState == 11) iconWidth += this.currentEntry / 4;

		int labelWidth = bodyFont.stringWidth(label);
		if(itemX + iconWidth + 5 + labelWidth > itemX + width)
		{
			int overflow = iconWidth + 5 + labelWidth - width;
			int phase = frameCounter % (2 * labelWidth + (2 * (overflow)));

			if(0 == frameCounter % 2) ++phase;

			if(phase <= 2 * labelWidth + (2 * (overflow)))
			{
				if(phase > 2 * labelWidth + overflow) shift = overflow - (phase - 2 * labelWidth - overflow); else if(phase > labelWidth + overflow) shift = (overflow); else if(phase > labelWidth) shift = (phase - labelWidth);
			}
		}

		int clipX = graphics.getClipX(), clipY = graphics.getClipY(), clipWidth = graphics.getClipWidth(), clipHeight = graphics.getClipHeight();

		graphics.clipRect(itemX + iconWidth + 5, itemY, width - (iconWidth + 5), this.currentEntry);

		if(this.game.currentState == 34 || this.game.currentState == 35 || this.game.currentState == 19)
			bodyFont.drawStringAligned(graphics, label, itemX + iconWidth + 5 - shift,
					itemY + this.currentEntry / 2 - titleFont.lineHeight / 2, Graphics.TOP);

		else bodyFont.drawStringAligned(graphics, label, itemX + iconWidth + 5 - shift,
				itemY + 2, Graphics.TOP);
		
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);

		if(label != null && label.equals(this.strings.labels[5]) && blinkActive)
			if(frameCounter % 10 > 4 || blinkCount >= blinkLimit)
			{ if (frameCounter % 10 == 5) ++blinkCount; fontSymbol.drawStringAligned(graphics, "\u0011",
						itemX + width - 5,
						itemY + this.currentEntry / 2 - fontSymbol.lineHeight / 2,
						Graphics.RIGHT);
					}

		if(description != null)
			if(fontTitle.stringWidth(description) > width - iconWidth - 5)
			{
				Vector drawnStr = fontTitle.wrapText(description, (width - iconWidth - 5) - fontTitle.stringWidth("...  ")); 
				fontTitle.drawStringAligned(graphics, drawnStr.elementAt(0)+"...", itemX + iconWidth + 5, itemY + 2 + bodyFont.lineHeight, Graphics.TOP);
			} else fontTitle.drawStringAligned(graphics, description, itemX + iconWidth + 5, itemY + 2 + bodyFont.lineHeight, Graphics.TOP);
		graphics.drawRoundRect(itemX, itemY, width, this.currentEntry, 4, 4);
	}

	private void drawMainPage(Graphics graphics){
		drawFrame(graphics, (game.currentState!=36?(game.showEntryList?strings.entryListTitle:strings.titleMain):strings.titleAlt));
	
		if(game.currentState == 36) bodyFont2.drawStringAligned(graphics, strings.topText, screenWidth/2, leftList.top, Graphics.BOTTOM|Graphics.HCENTER);

		if(game.showEntryList) this.entryList.paint(graphics, 13322569, 8464424, 12676415, true);
		else
			{
			this.leftList.paint(graphics, 13322569, 8464424, 12676415, true);
			if(game.state == game.depth || game.awaitingReply)
				{// draw loading
				String loading = strings.loadingText;
				int w=LoungeScreen.bodyFont.stringWidth(loading);
				if((LoungeController.contentWidth%40)>10) loading+=".";
				if((LoungeController.contentWidth%40)>20) loading+=".";
				if((LoungeController.contentWidth%40)>30) loading+=".";
				LoungeScreen.bodyFont.drawStringAligned(graphics, loading, this.screenWidth/2-(w/2), this.screenHeight/2, Graphics.LEFT|Graphics.VCENTER);
				drawSoftKeys(graphics, strings.title, null, null);return;
				}
			this.slider.paint(graphics, true);
			}
		String left=null,mid=null,right=null;
		if(game.currentState==36)
		{
			left=strings.title; mid=strings.errorText; right=strings.warning; Object obj = this.leftList.items.elementAt(this.leftList.selected);
			if (obj instanceof TextItem) mid = strings.notice;
		}
		else if(this.disabled||game.invites.pending) mid=strings.notice;
		else if(this.game.state == this.game.readyState)
		{
			left=strings.title;
			String search=this.slider.getText();
			if(search.length()>0) mid=strings.errorText;
			if(game.currentState==36) 
			{
				Object obj = this.leftList.items.elementAt(this.leftList.selected);
				if (obj instanceof MessageRow) right=strings.hint;
			} else right=strings.banner;
		}
		drawSoftKeys(graphics, left, mid, right);
}

private void drawStatusLine(Graphics graphics, int y)
{
	String dots = strings.loadingText;
		int w=LoungeScreen.bodyFont.stringWidth(dots);
		if((LoungeController.contentWidth%40)>10) dots+=".";
		if((LoungeController.contentWidth%40)>20) dots+=".";
		if((LoungeController.contentWidth%40)>30) dots+=".";
		LoungeScreen.bodyFont.drawStringAligned(graphics, dots, this.screenWidth/2-(w/2), y, Graphics.LEFT|Graphics.VCENTER);
		y+=LoungeScreen.bodyFont.lineHeight;

	if(game.connectionState == 1)
	{
		if(game.lastTime + (3 * game.timeout) < System.currentTimeMillis())
		{
			y+=LoungeScreen.bodyFont.lineHeight;
			if(strings.countdownLines == null) strings.countdownLines = LoungeScreen.bodyFont2.wrapText(strings.countdownText3, this.screenWidth - (4 * horizontalMargin));
			LoungeScreen.bodyFont2.drawLines(graphics, strings.countdownLines, this.screenWidth/2, y, Graphics.HCENTER|Graphics.TOP);
		}else
		if(game.lastTime + (2 * game.timeout) < System.currentTimeMillis())
		{
			y+=LoungeScreen.bodyFont2.lineHeight;
			LoungeScreen.bodyFont2.drawStringAligned(graphics, this.strings.countdownText2, this.screenWidth/2, y, Graphics.HCENTER|Graphics.TOP);
		}else
		if(game.lastTime + game.timeout < System.currentTimeMillis())
		{
			y+=LoungeScreen.bodyFont2.lineHeight;
			LoungeScreen.bodyFont2.drawStringAligned(graphics, this.strings.countdownText1, this.screenWidth/2, y, Graphics.HCENTER|Graphics.TOP);
		}
	}else if(game.currentState!=29)drawSoftKeys(graphics, strings.title, null, null);
}

}
