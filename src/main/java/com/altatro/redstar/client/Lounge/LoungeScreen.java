package com.altatro.redstar.client.Lounge;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.altatro.redstar.client.extra.PixelFilter;
import com.altatro.redstar.client.ui.BitmapFont;
import com.altatro.redstar.client.ui.ProgressBar;
import com.altatro.Math.FixedMath;
import com.altatro.redstar.client.extra.ImageFilter;

public final class LoungeScreen implements PixelFilter
{
	LoungeController game;

	public static BitmapFont fontTitle;
	public static BitmapFont bodyFont;
	public static BitmapFont titleFont;
	public static BitmapFont fontSymbol;
	public static BitmapFont bodyFont2;

	public static BitmapFont buttonFont;

	int				itemCount;

	int				messagePrice			= 10;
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


	int		firstRow		= 0;
	int				visibleRows		= 8;

	T9TextField		inputField			= null;
	ProgressBar playerCardBox;
	T9TextField	popupTextField		= null;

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
	boolean			composeOpen		= false;
	boolean			composeTextShown		= true;
	boolean			paidMessage		= false;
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

	boolean			itemCardShown			= false;

	String		infoText;
	Vector					infoLines;
	Vector			listLines;
	ProgressBar	itemCardBox;

	Image[]					levelImages;
	static int[]	scores;

	byte[]					dataBlob;

	String[]				labelPrimary;
	String[]				labelSecondary;
	String[]				centerKeyLabels;

	String errorText = null;

	boolean			flagBusy		= false;
	ProgressBar	confirmBox;
	String messageBody;

	String			messageTitle;
	Vector queuedTitles = new Vector();
	Vector queuedBodies = new Vector();
	boolean			messageShown	= false;

	boolean			dialogWrap		= false;

	boolean			busyFlag		= false;

	int				messageChoice		= 0;

	boolean			messageOpening		= false;

	boolean			messageClosing			= false;

	int				startWidth;
	int				messageHeight;
	int				messageMaxHeight;

	long			transitionDuration	= 500;
	long			menuAnimStart;
	int				pressedIndex	= 0;

	int				mode;
	int				idleMode		= 0;
	int				menuOpening			= 1;
	int				listMode		= 2;
	int				menuClosing		= 3;

	int				currentMode		= idleMode;

	long			lastFrameTime	= 0;
	long			frameInterval	= 100;

	static int					animTick	= 0;
	static int				revealStart = 0;
	static int				selectedRow	= 0;
	static int				revealTicks	= 10;
	static int				sweepTicks	= 10;

	static int				bufferWidth	= 234;
	static int				bufferX		= 3;
	static int				contentX	= 3;
	static int				headerHeight;
	static int				cellWidth;
	static int					inputFieldHeight;
	static int					listRowHeight;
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
	int[][]		particleTable;
	int					particleNext	= 0;
	private Image[]		sparkImages		= new Image[3];

	int				barSegments		= 20;
	int				pad2			= 10;
	int				visibleCount	= 2;
	int				scrollBase;
	int				filterWidth;

	int				marginX		= 3;
	int				marginY2	= 3;

	int				scrollTicks	= 0;

	Random			random		= new Random();
	String[] labelsAll;
	int				itemLimit;

	int				labelWidth;

	Vector			detailList;
	Vector			joinPromptLines;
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
	Vector			chatLines		= new Vector();
	int				chatScroll;

	String		headerText;
	char			lastKey;
	boolean			busy2			= false;

	int				columnIndex;
	int				lastAction;

	boolean			dirty			= false;
	byte		creditsReturnState			= 0;
	boolean			playerCardShown		= false;

	int				logoOffset		= 0;
	int				backgroundColor	= 10616841;
	int				panelColor		= 1847859;

	Vector					itemList;

	static int	padding			= 5;
	static int				logoX			= 15;
	static int				bigLogoTop		= 15;
	static int				logoTop	= 15;
	static int				titleY			= 35;
	static int				firstRowY		= 118;
	int				itemGap			= 8;
	Image					backdrop;
	Image					menuRowImage, menuRowSelectedImage;
	Image[]		menuIcons;

	int				creditsScroll	= 0;
	boolean			textScrollable			= false;
	boolean			leftKeyShown	= false;
	boolean			rightKeyShown = false;
	boolean			centreKeyShown	= false;
	int				listStep		= 5;
	boolean			confirming		= false;
	int					buttonGap2		= 10;
	boolean			flagDrag		= false;
	boolean			backPending		= false;
	boolean flagDragging = false;
	int					dragX;
	int					dragY;
	public static int	dragThreshold	= 4;
	/** String table for the lounge UI. */
	LoungeStrings       font;

	Image               frameImage, cursorImage2, arrowImage, arrowImage2, checkImage, checkOnImage;
	static Image        iconImage       = null;
	Image               imageDisk = null, imageDot = null;
	Image[]             frameImages      = null;
	int                 verticalOffset  = 0;
	static int          hideStart                    = 0;
	/** Tick at which the selection blink started. */
	static int          blinkStart                 = 0;
	static int          layoutHeight;
	boolean             paused          = false;
	/** Selects the alternate empty-list message. */
	boolean             alternateEmpty  = false;
	Image backgroundImage;
	Image backgroundImage2;
	Image cursorImage;
	Image buttonImage;
	char pendingChar;
	int pendingValue;
	static int largePadding = 15;
	String[] titleLines;
	String[] bodyLines;
	String[] footerLines;
	Image panelImage;
	Image titleImage;
	Image logoImage;
	Image imageCursor = null;
	Image markerImage;
	Image leftImage = null;
	Image rightImage = null;
	Image backImage;
	Image[] avatarImages = null;
	Image messagePanelImage = null;
	T9TextField chatField = null;
	int rankBlinkLimit = 20;
	int rankBlinkCount = 0;
	int scrollx = 20;
	int dragx = 0;
	long chatTimeOut = 5000L;
	boolean detailEnabled = false;
	byte[] dataBytes;
	String[] entryNames;
	String[] entryValues;
	String[] entryExtras;
	boolean pendingConfirm = false;
	boolean textShown = false;
	long messageOpenedAt;
	static int scrollPos = 0;
	static int rowLimit = 10;
	static int areaX;
	static int areaY;
	boolean pendingAction = false;
	int bgColor = 10616841;
	int startCreditsY = 0;
	boolean pendingExit = false;
	int buttonWidth = 10;
	Image buttonImage2;
	Image imageLock;
	int               textScroll = 0;
	boolean           isActive = false;
	boolean           isSelected = false;
	Vector            panelData = null;
	String[]          menuLabels2;
	int               mark = 0;
	int               unreadCount = 0;
	static int        palRow = 0;
	static int        pad = 10;
	static int        panelHeight = 90;
	int               menuAnimOffset = 0;
	String            selectedName = null;
	int badgeCount = 10;
	String[] optionLabels;
	String[] tabLabels;
	String statusText;
	Image arrowUpImage;
	Image arrowDownImage;
	Image tabImage;
	Image tabSelectedImage;
	Image bulletImage;
	Image chipImage;
	static Image rankSheet = null;
	Vector pendingItems = null;
	Vector historyItems;
	int historyIndex = 0;
	Vector queuedMessages = null;
	boolean firstPaint = true;
	int scrollX = 0;
	boolean m_resyncing = false;
	boolean m_busy = false;
	static int originX = 0;
	static int originY = 0;
	static int margin = 10;
	static int messageWidth = 234;
	static int messageX = 3;
	static int screenCount;
	int selectedTab;
	int paddingY = 2;
	int optionsFramePad = 10;
	int quoteVisibleLines = 2;
	int textPaddingX = 3;
	int textPaddingY = 3;
	Vector quotedLines;
	String scr2_1 = null;
	boolean itemDisabled = false;
	static int cmdPadding = 5;
	public static BitmapFont hintFont;
	int currentIndex;
	String[] extraNames;
	String[] extraHints;
	Image shadowImage = null;
	Image headerImage;
	Image footerImage;
	Image buttonPressedImage;
	Image bubbleImage;
	Image avatarImage = null;
	Image tileImage = null;
	Image borderImage;
	Image[] iconFrames = null;
	static Image[] sharedIcons;
	int headerY;
	int rowCount = 8;
	long pollInterval = 5000L;
	boolean refreshRequested = false;
	boolean optionsOpen = false;
	Image[] statusIcons;
	static int[] colorTable;
	byte[] imageData;
	boolean statusShown = false;
	String title;
	String subtitle;
	Vector recentItems = new Vector<>();
	static int listStart = 0;
	static int listCursor = 0;
	static int listLimit = 10;
	String[] labelTexts;
	String[] valueTexts;
	String[] hintTexts;
	String[] optionTexts;
	Image buttonSelectedImage;
	Image leftArrowImage;
	Image rightArrowImage;
	Image flagImage;
	Image previewImage = null;
	ListView rightList = null;
	Vector pendingEntries;
	Vector friendEntries = null;
	ProgressBar dialogBox;
	Vector eventQueue = new Vector();
	boolean initialized = false;
	boolean loading = false;
	int tick = 0;
	static int offsetX = 0;
	static int offsetY = 0;
	boolean confirmVisible;
	byte inputMode = 0;
	public static BitmapFont auxFont; String[] footerLabels;
	Image frameImage2;
	Image highlightImage;
	Image diskImage = null;
	Image dotImage = null;
	Image lockImage;
	Image frames[] = null;
	int counter = 0;
	int filterHeight;

	// State the controller keeps on the screen: message prompts and their answers.
	boolean			messageHasChoices, messageDismissed;
	int				messageScroll, messageSelection;
	boolean			avatarConfirmPending, creditsPromptPending, linkPromptPending;
	String			notice, dialogText;
	Vector			noticeDetail, cachedLines;
	boolean			returnPending, requestAccepted, leaving, playing;
	byte			returnMode;
	int				activeView, savedView;
	Object			messageView, overlayEntry, previous;
	boolean			openAllEntries;

	// Lists, pages and rankings the controller fills from server replies.
	int				entryCount, firstIndex, columnCount, pageCount = 30, offset, step = 30;
	int				scrollRow, scrollTop;
	boolean			scrollPending, boardChanged, pollTriggered;
	int[]			nameIndex, frameStatus;
	Vector			uniqueNames, listRows, keypadItems, roomInfo, tableData;
	boolean			hasNamedItems;
	String[]		rankingNames;
	int[]			rankingOrder, rankingScores;
	static int[]	prices;
	char			relation;
	int				relationStatus;
	boolean			headerEditing, hasName, joinable, joinPending, friendList;
	String			enteredText, joinHint, draftTheme, downloadKeyOld, loadedKey;
	int				roomId, gameLevel, gameStep, gameMode;
	boolean			detailFlag;

	// Counters the rank animation and the coin badge run on.
	int				displayedChips, displayedPoints;
	boolean			rankAnimating;
	long			rankAnimStart, rankAnimDuration;
	int				particleBase;
	Image			tickImage;
	int				barX, listBarY, inviteBarY, footerBarY, popupX, popupY;

	// The screen's own caches and flags.
	Vector			inviteLines;
	int				headerX, cachedBufferX, activeLayer, dimLayer;
	boolean			messageFieldPlaced, frameTapped;

	public LoungeScreen(LoungeController g)
	{
		game = g;
		font = game.strings;
		this.screenWidth = LoungeController.screenWidth;
		this.screenHeight = LoungeController.screenHeight;
		ScoreRow.effects = this;
		com.altatro.redstar.client.Lounge.ListView.screen = this;
	}

	final void rebuildLayout()
	{
		bufferX = horizontalMargin * 2;
		bufferWidth = screenWidth - horizontalMargin * 4;
		bottomY = screenHeight - bodyFont.lineHeight;
		topY = 2 * bigLogoTop + dojoLogo.getHeight();
		if(screenHeight <= 290)
		{
			itemGap = 3;
			firstRowY = 112;
		}
		boxHeight = bottomY - topY;
		headerHeight = topY - bodyFont.lineHeight;
		contentX = rowPad + dojoLogo.getWidth();
		cellWidth = screenWidth - 2 * horizontalMargin - iconPad * 2;
		listRowHeight = 31;
		buttonHeight = bodyFont.lineHeight + 6;
		buttonGap = 2;
		padX = 5;
		scrollbarWidth = iconPad * 5;
		scrollThumbWidth = iconPad * 4;
		rowHeight = inputField.height > buttonFont.lineHeight ? inputField.height : buttonFont.lineHeight;
		visibleRows = (boxHeight - scrollArrow.getHeight()) / (rowHeight + rowSpacing);
		listRowHeight = playersIcon.getHeight();
		barSegments = (menuRowImage.getWidth() - padding * 2 - fontSymbol.charWidth('\u000b') - fontSymbol.charWidth('\r')) / fontSymbol.charWidth('\f');
		visibleCount = (boxHeight - marginY * 2) / (listRowHeight + rowSpacing);
		dialogWidth = screenWidth - dialogPadX * 4;
		dialogHeight = screenHeight / 3 - dialogPadY * 4;
		startWidth = 200;
		messageHeight = 150;
		messageMaxHeight = 240;
		popupWidth = 170;
		popupHeight = 230;
		menuWidth = 140;
		menuHeight = 170;
		// the challenge panel, the dialog and the tournament's text-join box
		barX = startWidth;
		inviteBarY = 190;
		footerBarY = messageHeight;
		popupX = 200;
		popupY = 200;
		headerX = screenWidth / 2;
		headerY = titleY + titleFont.lineHeight;
		menuIcons[0].getHeight();
		badgeX = menuRowImage.getWidth() - coinImage.getWidth() / 2 - 3;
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

	final void clearCaches()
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
		iconImage = loadImage("/Lounge/rank.png");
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
		menuRowImage = loadImage("/Lounge/menuitem_left.png");
		menuRowSelectedImage = loadImage("/Lounge/menuitem_left_sel.png");
		menuIcons = new Image[3];
		menuIcons[0] = loadImage("/Lounge/menu_cubed.png");
		menuIcons[1] = loadImage("/Lounge/menu_mydojo.png");
		menuIcons[2] = loadImage("/Lounge/menu_community.png");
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
	private void drawListRow(Graphics graphics, Image icon, String label, String description, boolean selected, int itemX, int itemY, int width)
	{ if (selected) {
		{
		int c = graphics.getColor(); int rowH=this.listRowHeight; int iconWidth=0; int shift=0;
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

		if(this.game.currentState == 11) iconWidth += this.listRowHeight / 4;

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

		graphics.clipRect(itemX + iconWidth + 5, itemY, width - (iconWidth + 5), this.listRowHeight);

		if(this.game.currentState == 34 || this.game.currentState == 35 || this.game.currentState == 19)
			bodyFont.drawStringAligned(graphics, label, itemX + iconWidth + 5 - shift,
					itemY + this.listRowHeight / 2 - titleFont.lineHeight / 2, Graphics.TOP);

		else bodyFont.drawStringAligned(graphics, label, itemX + iconWidth + 5 - shift,
				itemY + 2, Graphics.TOP);
		
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);

		if(label != null && label.equals(this.font.labels[5]) && blinkActive)
			if(frameCounter % 10 > 4 || blinkCount >= blinkLimit)
			{ if (frameCounter % 10 == 5) ++blinkCount; fontSymbol.drawStringAligned(graphics, "\u0011",
						itemX + width - 5,
						itemY + this.listRowHeight / 2 - fontSymbol.lineHeight / 2,
						Graphics.RIGHT);
					}

		if(description != null)
			if(fontTitle.stringWidth(description) > width - iconWidth - 5)
			{
				Vector drawnStr = fontTitle.wrapText(description, (width - iconWidth - 5) - fontTitle.stringWidth("...  ")); 
				fontTitle.drawStringAligned(graphics, drawnStr.elementAt(2)+"...", itemX + iconWidth + 5, itemY + 2 + bodyFont.lineHeight, Graphics.TOP);
			} else fontTitle.drawStringAligned(graphics, description, itemX + iconWidth + 5, itemY + 2 + bodyFont.lineHeight, Graphics.TOP);
		graphics.drawRoundRect(itemX, itemY, width, this.listRowHeight, 4, 4);
	}

	private void drawMainMenu(Graphics graphics){
		drawFrame(graphics, (game.currentState!=36?(game.membersFocused?font.entryListTitle:font.titleMain):font.titleAlt));
	
		if(game.currentState == 36) bodyFont2.drawStringAligned(graphics, font.topText, screenWidth/2, leftList.top, Graphics.BOTTOM|Graphics.HCENTER);

		if(game.membersFocused) this.entryList.paint(graphics, 13322569, 8464424, 12676415, true);
		else
			{
			this.leftList.paint(graphics, 13322569, 8464424, 12676415, true);
			if(game.state == game.joining || game.awaitingReply)
				{// draw loading
				String loading = font.loadingText;
				int w=LoungeScreen.bodyFont.stringWidth(loading);
				if((LoungeController.tickCount%40)>10) loading+=".";
				if((LoungeController.tickCount%40)>20) loading+=".";
				if((LoungeController.tickCount%40)>30) loading+=".";
				LoungeScreen.bodyFont.drawStringAligned(graphics, loading, this.screenWidth/2-(w/2), this.screenHeight/2, Graphics.LEFT|Graphics.VCENTER);
				drawSoftKeys(graphics, font.backKey, null, null);return;
				}
			this.inputField.paint(graphics, true);
			}
		String left=null,mid=null,right=null;
		if(game.currentState==36)
		{
			left=font.backKey; mid=font.sendKey; right=font.thirdOptionText; Object obj = this.leftList.items.size() > 0 ? this.leftList.items.elementAt(this.leftList.selected) : null;
			if (obj instanceof TextItem) mid = font.selectKey;
		}
		else if(this.playerCardShown||game.invites.active) mid=font.selectKey;
		else if(this.game.state == this.game.joined)
		{
			left=font.backKey;
			String search=this.inputField.getText();
			if(search.length()>0) mid=font.sendKey;
			if(game.currentState==36) 
			{
				Object obj = this.leftList.items.elementAt(this.leftList.selected);
				if (obj instanceof MessageRow) right=font.hint;
			} else right=font.menuKey;
		}
		drawSoftKeys(graphics, left, mid, right);
}

private void drawSpinnerAt(Graphics graphics, int y)
{
	String dots = font.loadingText;
		int w=LoungeScreen.bodyFont.stringWidth(dots);
		if((LoungeController.tickCount%40)>10) dots+=".";
		if((LoungeController.tickCount%40)>20) dots+=".";
		if((LoungeController.tickCount%40)>30) dots+=".";
		LoungeScreen.bodyFont.drawStringAligned(graphics, dots, this.screenWidth/2-(w/2), y, Graphics.LEFT|Graphics.VCENTER);
		y+=LoungeScreen.bodyFont.lineHeight;

	if(game.connectionState == 1)
	{
		if(game.lastTime + (3 * game.timeout) < System.currentTimeMillis())
		{
			y+=LoungeScreen.bodyFont.lineHeight;
			if(font.countdownLines == null) font.countdownLines = LoungeScreen.bodyFont2.wrapText(font.countdownText3, this.screenWidth - (4 * horizontalMargin));
			LoungeScreen.bodyFont2.drawLines(graphics, font.countdownLines, this.screenWidth/2, y, Graphics.HCENTER|Graphics.TOP);
		}else
		if(game.lastTime + (2 * game.timeout) < System.currentTimeMillis())
		{
			y+=LoungeScreen.bodyFont2.lineHeight;
			LoungeScreen.bodyFont2.drawStringAligned(graphics, this.font.countdownText2, this.screenWidth/2, y, Graphics.HCENTER|Graphics.TOP);
		}else
		if(game.lastTime + game.timeout < System.currentTimeMillis())
		{
			y+=LoungeScreen.bodyFont2.lineHeight;
			LoungeScreen.bodyFont2.drawStringAligned(graphics, this.font.countdownText1, this.screenWidth/2, y, Graphics.HCENTER|Graphics.TOP);
		}
	}else if(game.currentState!=29)drawSoftKeys(graphics, font.backKey, null, null);
}

	private boolean drawSlidingList(Graphics g) {
		// Frames since the reveal animation started: counts from revealStart normally, or from
		// hideStart while paused, where the same timeline runs backwards as a hide.
		int elapsed = LoungeController.tickCount - revealStart;
		if (paused) elapsed = LoungeController.tickCount - hideStart;

		// The animation lasts revealTicks ticks, so with revealTicks 10 tick 11 onward returns false
		// and the caller takes the static path; at exactly 10 one final full-width frame is still
		// drawn.
		if (elapsed > revealTicks) {
			// Animation complete
			return false;
		}

		int fixedElapsed = FixedMath.toFixed(elapsed);
		int fixedInterval = FixedMath.toFixed(revealTicks);
		// Progress is elapsed / revealTicks in fixed point, 0 at the first tick and 1 at the last;
		// at tick 5 of 10 it is 0.5, so slideX is 117 for bufferWidth 234.
		int progress = FixedMath.divide(fixedElapsed, fixedInterval);
		// 0 at start, bufferWidth at end
		int slideX = FixedMath.multiply(progress, FixedMath.toFixed(bufferWidth));
		int slideXInt = FixedMath.toInt(slideX);
		// If paused, run the animation in reverse
		if (paused) slideXInt = bufferWidth - slideXInt;

		// Draw background
		drawFrame(g, null);
		// The whole-list offset is kept here because slideXInt is overwritten per row below;
		// paused rows go back to this value.
		int listSlideX = slideXInt;

		// With an invalid state only the frame is drawn, but true is still returned so the caller
		// treats the animation as running.
		if (!game.isSlidingScreen(game.currentState)) return true;

		int rowWidth = cellWidth;
		// The scrollbar space is taken off only when there are more names than rows that fit,
		// matching the check that draws the bar in drawListMenu.
		if (firstNames != null && firstNames.length > visibleCount) {
			// Reserve space for the scroll bar
			rowWidth -= scrollbarWidth + iconPad;
		}
		int activeTop = topY;
		int boxX = horizontalMargin;
		g.setColor(0xBBBBBB);

		int visibleRows = firstNames != null
			? (visibleCount < firstNames.length ? visibleCount : firstNames.length)
			: visibleCount;
		// Box height for n rows is n row heights plus n-1 gaps plus a top and bottom margin; with
		// listRowHeight 12, rowSpacing 3, marginY 2 and 4 rows it is 48 + 9 + 4 = 61.
		int visibleHeight = listRowHeight * visibleRows + (visibleRows - 1) * rowSpacing + marginY * 2;
		// The box is centered vertically inside the boxHeight area that starts at topY.
		int boxTop = activeTop + (boxHeight / 2 - visibleHeight / 2);
		g.drawRoundRect(boxX, boxTop, screenWidth - horizontalMargin * 2, visibleHeight, 6, 6);

			int activeContentX = boxX + iconPad;
			int currentRowY = boxTop + marginY;
		// State 33 never shows the spinner. Otherwise, while waiting for a reply or while
		// connectionState is 1, only the spinner is drawn.
		if (game.currentState != 33 && (game.awaitingReply || game.connectionState == 1)) {
			// Center a spinner over the list while awaiting the server.
			int panelH0;
			panelH0 = screenHeight / 2;
			// The animation clock is reset to the current tick each frame while waiting, so the
			// reveal starts from zero once the reply arrives.
			revealStart = LoungeController.tickCount;
			drawSpinnerAt(g, panelH0);
			return true;
		}
		int animProgress = LoungeController.tickCount - revealStart;
		if (paused) animProgress = LoungeController.tickCount - hideStart;

			if (firstNames != null && firstNames.length > 0) {
				for (int rowIdx = firstRow; rowIdx < firstNames.length && rowIdx < firstRow + visibleCount; rowIdx++) {
					int rowProgress;
					// Rows slide in with a staggered per-row delay
					int perRowX;
					// After revealTicks ticks, slideXInt keeps its last value for the remaining
					// rows.
					if (animProgress <= revealTicks) {
						int elapsedFixedRow = FixedMath.toFixed(animProgress);
						// Later rows get a longer delay. While paused the order is reversed, so
						// the earlier rows get the longer delay instead.
						int ticks = paused ? firstNames.length - rowIdx : rowIdx;
						// The delay is at most half the interval; with 8 items, revealTicks 10 and
						// row 3 it is 30 / 16 = 1 tick.
						int rowDelay = (ticks * revealTicks) / (2 * firstNames.length);
						// Dividing by the shortened interval lets a delayed row pass full width
						// before the others, which is why the result is capped at screenWidth
						// below.
						int denomFixed = FixedMath.toFixed(revealTicks - rowDelay);
						rowProgress = FixedMath.divide(elapsedFixedRow, denomFixed);
						// cellWidth - 9 leaves room for the 9-pixel wide cursor drawn at the
						// reveal edge.
						perRowX = FixedMath.multiply(rowProgress, FixedMath.toFixed(cellWidth - 9));
						slideXInt = FixedMath.toInt(perRowX);
						if (slideXInt > screenWidth) slideXInt = screenWidth;
					}

						// Selected row keeps the full offset; others get half
						if     (paused) slideXInt = (game.cursorRow == rowIdx) ? listSlideX : listSlideX / 2;

						// In state 13 the selected row is drawn unclipped unless pendingCommand is
						// 3, and that row also skips the reveal cursor below.
						if (game.currentState == 13 && rowIdx == game.cursorRow && game.pendingCommand != 3) {
							g.setClip(0, 0, screenWidth, screenHeight);
						} else {
							// The clip runs to 10 pixels past the reveal edge so the text is
							// revealed up to the slanted cursor.
							int iWidth = slideXInt + 10;
							g.setClip(activeContentX, 0, iWidth, screenHeight);
							// clipRect intersects with the screen so the reveal clip never reaches
							// past its edges.
							g.clipRect(0, 0, screenWidth, screenHeight);
						}

						// Row text
						g.setColor(0xBBBBBB);
						if (game.currentState == 20) {
							// In state 20 the name and hint are joined into one text and itemHints
							// must not be null; the second column gets a single space.
							drawListRow(g, frameImages != null ? frameImages[rowIdx] : null,
								firstNames[rowIdx] + " " + itemHints[rowIdx], " ",
								(game.cursorRow == rowIdx), activeContentX, currentRowY, rowWidth);
						} else {
							drawListRow(g, frameImages != null ? frameImages[rowIdx] : null,
								firstNames[rowIdx], itemHints != null ? itemHints[rowIdx] : null,
								(game.cursorRow == rowIdx), activeContentX, currentRowY, rowWidth);
						}
													if (game.currentState != 13 || rowIdx != game.cursorRow) {
						// Reveal cursor
						g.drawLine(activeContentX + slideXInt, currentRowY, activeContentX + slideXInt + 5, currentRowY + listRowHeight);
						g.drawLine(activeContentX + slideXInt + 1, currentRowY, activeContentX + slideXInt + 6, currentRowY + listRowHeight);
						g.drawLine(activeContentX + slideXInt + 2, currentRowY, activeContentX + slideXInt + 7, currentRowY + listRowHeight);
						g.drawLine(activeContentX + slideXInt + 4, currentRowY, activeContentX + slideXInt + 9, currentRowY + listRowHeight);
					}

					currentRowY += listRowHeight + rowSpacing;
				}
			}


		// The clip is reset because the row loop leaves the last row's narrow clip in place.
		g.setClip(0, 0, screenWidth, screenHeight);
		return true;
	}
	private void drawFrame(Graphics g, String title) {
		g.setColor(backgroundColor);
		g.fillRect(0, 0, screenWidth, screenHeight);
		// Panel fill behind body text
		g.setColor(panelColor);
		// The panel starts below the backdrop image and is one pixel wider on the left. backdrop
		// must be loaded before the first draw.
		g.fillRect(padding-1, backdrop.getHeight(), screenWidth - 2 * padding+1, screenHeight - backdrop.getHeight());
		BitmapFont fontToUse = LoungeScreen.bodyFont;
		// States 12, 9 and 14 draw the title with the larger title font.
		if (game.currentState == 12  ||
			game.currentState == 9  ||
			game.currentState == 14){
			fontToUse = LoungeScreen.titleFont;
		}
		if (game.bannerQueue != null && game.bannerQueue.waiting && game.bannerQueue.adBanner != null
				&& game.bannerQueue.adBanner.image != null) {
			// Banner image slides in; logo and title shift with its scroll offset.
			g.drawImage(backdrop, 0, 0, Graphics.TOP | Graphics.LEFT);
			Image logo = game.currentState == 29 ? dojoLogoBig : dojoLogo;
			int logoY = game.currentState == 29 ? bigLogoTop : logoTop;
			g.drawImage(logo, logoX - game.bannerQueue.adBanner.scrollX - logoOffset, logoY, Graphics.TOP | Graphics.LEFT);
			fontToUse.drawStringAligned(g, title, screenWidth - 2 * padding + game.bannerQueue.adBanner.scrollX, titleY, 24);
			// As scrollX goes from 0 to screenWidth, the banner image moves from fully above the
			// screen (y = -height) down to y = 0.
			int topY = game.bannerQueue.adBanner.scrollX * game.bannerQueue.adBanner.image.getHeight() / screenWidth
				- game.bannerQueue.adBanner.image.getHeight();

			g.drawImage(game.bannerQueue.adBanner.image, 0, topY, Graphics.TOP | Graphics.LEFT);

			if (game.bannerQueue.activeName != null) {
				int cx = g.getClipX();
				int cy = g.getClipY();
				int cw = g.getClipWidth();
				int ch = g.getClipHeight();
				int linkX;

				// The multiply-then-divide by imageWidth reduces to -imageWidth + 2*scrollX,
				// rounded. The imageWidth check only guards that division.
				linkX = game.bannerQueue.adBanner.imageWidth != 0 ?
						-game.bannerQueue.adBanner.imageWidth + 2 * game.bannerQueue.adBanner.imageWidth * game.bannerQueue.adBanner.scrollX / game.bannerQueue.adBanner.imageWidth : 0 ;

								// The link text stops moving in once its center reaches the middle
								// of the screen.
								if (linkX >= screenWidth / 2 + LoungeScreen.bodyFont2.stringWidth(font.adText) / 2) {
					linkX = screenWidth / 2 + LoungeScreen.bodyFont2.stringWidth(font.adText) / 2;
				}
				// The link text is clipped to one line below the banner so it can slide in from
				// the right edge; the caller's clip is restored afterwards.
				g.setClip(screenWidth - linkX, game.bannerQueue.adBanner.height, screenWidth, LoungeScreen.bodyFont2.lineHeight);

				LoungeScreen.bodyFont2.drawStringAligned(g,
						font.adText, screenWidth -linkX, game.bannerQueue.adBanner.height, 20);
				g.setClip(cx, cy, cw, ch);
			}
								} else {
			g.drawImage(backdrop, 0, 0, Graphics.TOP | Graphics.LEFT);
			Image logo = game.currentState == 29 ? dojoLogoBig : dojoLogo;
			int logoY = game.currentState == 29 ? bigLogoTop : logoTop;
			g.drawImage(logo, logoX - logoOffset, logoY, Graphics.TOP | Graphics.LEFT);
			fontToUse.drawStringAligned(g, title, screenWidth - 2 * padding, titleY, 24);
			int titleEndY = titleY + fontToUse.lineHeight;
			int coinBadgeWidth = 0;
			if (game.currentState == 20 || game.currentState == 19) {
				int activeTop = topY;
				int visibleRows = firstNames != null
					? (visibleCount < firstNames.length ? visibleCount : firstNames.length)
					: visibleCount;
				int visibleHeight = listRowHeight * visibleRows + (visibleRows - 1) * rowSpacing + marginY * 2;
				int boxTop = activeTop + (boxHeight / 2 - visibleHeight / 2);
								// The badge and score are drawn just above the list box; when they
								// stay below the message line under the title, the width is set
								// back to 0 so messages use the full width.
								coinBadgeWidth = drawIconNumber(g, game.localPlayer.wins, screenWidth - padding, boxTop, 40);
				if     (boxTop - (coinImage.getHeight() > bodyFont2.lineHeight ?coinImage.getHeight() : bodyFont2.lineHeight) >= titleEndY + bodyFont2.lineHeight)
					coinBadgeWidth = 0;
			} else if (game.currentState == 36) {
				coinBadgeWidth = drawIconNumber(g, game.localPlayer.wins, screenWidth - padding, entryList.top - 1, 40);
			} else if (game.currentState == 21 || game.currentState == 17) {
				coinBadgeWidth = drawIconNumber(g, game.localPlayer.wins, screenWidth - padding, topY - 1, 40);
			}
			// Queued messages slide in, are held for messageHoldMs, then slide out, one at a time;
			// only element 0 is ever drawn.
			if (messageQueue.size() > 0) {
				// The lock covers the frame counters and the removal; messages may be added to the
				// queue from other threads.
				synchronized (messageQueue) {
					if (slideInFrames > 0) {
						// Slide-in
						int cx = g.getClipX();
						int cy = g.getClipY();
						int cw = g.getClipWidth();
						int ch = g.getClipHeight();
						g.setClip(contentX, titleEndY, screenWidth, bodyFont2.lineHeight);
// slideInFrames counts down from scrollSpeed, so the text starts that many pixels below its line
// and rises into the one-line clip.
bodyFont2.drawStringAligned(g, (String) messageQueue.elementAt(0), screenWidth - 2 * padding - coinBadgeWidth, titleEndY  + slideInFrames - (verticalOffset/2), 24);
						g.setClip(cx, cy, cw, ch);
						// While the banner link is showing, the counters are not decremented,
						// which freezes the message animation.
						if (game.bannerQueue == null || !game.bannerQueue.waiting || game.bannerQueue.activeName == null) slideInFrames--;
						if (slideInFrames == 0) {
							// The hold timer starts only once the slide-in has finished.
							messageShownAt = System.currentTimeMillis();
						}
					} else if (slideOutFrames > 0) {
						// Slide-out
						int cx = g.getClipX();
						int cy = g.getClipY();
						int cw = g.getClipWidth();
						int ch = g.getClipHeight();
						g.setClip(contentX, titleEndY, screenWidth, bodyFont2.lineHeight);
// The text rises from 0 to scrollSpeed pixels above its line as slideOutFrames counts down, which
// moves it out of the clip.
bodyFont2.drawStringAligned(g, (String) messageQueue.elementAt(0), screenWidth - 2 * padding - coinBadgeWidth, titleEndY - (scrollSpeed - slideOutFrames)  - (verticalOffset/2), 24);
												if (game.bannerQueue == null || !game.bannerQueue.waiting || game.bannerQueue.activeName == null) slideOutFrames--;
						g.setClip(cx, cy, cw, ch);
						if (slideOutFrames == 0) {
							messageQueue.removeElementAt(0);
							// The next message, if any, starts sliding in at once. A message added
							// to an empty queue needs slideInFrames set by whoever adds it, or it
							// skips the slide-in.
							if (messageQueue.size() > 0) slideInFrames = scrollSpeed;
						}
					} else {
						// Hold — check if time to slide out
						int cx = g.getClipX();
						int cy = g.getClipY();
						int cw = g.getClipWidth();
						int ch = g.getClipHeight();
						g.setClip(contentX, titleEndY, screenWidth, bodyFont2.lineHeight);
bodyFont2.drawStringAligned(g, (String) messageQueue.elementAt(0), screenWidth - 2 * padding - coinBadgeWidth, titleEndY  - (verticalOffset/2), 24);
						g.setClip(cx, cy, cw, ch);
						// slideOutFrames is only set here after the hold time, so a message never
						// leaves before messageHoldMs.
						if (System.currentTimeMillis() > messageShownAt + messageHoldMs) slideOutFrames = scrollSpeed;
					}
				}
			} else if (game.currentState == 35)
    							bodyFont2.drawStringAligned(g, PlayerRow.ranks[game.localPlayer.level], screenWidth - 2 * padding, titleEndY  - (verticalOffset/2), 24);
		}
	}



	/* ========== List Renderers ========== */

	private void drawListMenu(Graphics g) {
		// The title comes from font.slots indexed by state - 1, so states start at 1.
		drawFrame(g, font.slots[game.currentState - 1]);

		int activeTop = topY;
		int boxX = horizontalMargin;


		g.setColor(0xBBBBBB);

		int visibleRows = firstNames != null
				? (visibleCount < firstNames.length ? visibleCount : firstNames.length)
				: visibleCount;
		int visibleHeight = listRowHeight * visibleRows + (visibleRows - 1) * rowSpacing + marginY * 2;
		int listTop = activeTop + (boxHeight / 2 - visibleHeight / 2);
		g.drawRoundRect(boxX, listTop, screenWidth - horizontalMargin * 2, visibleHeight, 6, 6);

		int activeContentX = boxX + iconPad;
		int currentRowY = listTop + marginY;
		if (game.currentState != 33 && (game.awaitingReply || game.connectionState == 1)) {
				// Center a spinner over the list while awaiting the server.
				drawSpinnerAt(g, screenHeight / 2);
				drawSoftKeys(g, font.backKey, null, null);
				return;
			}

			// firstRow is the index of the first visible row; firstRowTop keeps the top text y of that
			// row for the scrollbar calculation.
			int firstVisible = firstRow;
			int rowStep = listRowHeight + rowSpacing; // row advance
			int firstRowTop = currentRowY;

int savedClipX = g.getClipX(), savedClipY = g.getClipY(),
			savedClipW = g.getClipWidth(), savedClipH = g.getClipHeight();
			int rowWidth = cellWidth;
			if (firstNames != null && firstNames.length > 0) {
				if (firstNames.length > visibleCount)
				// Reserve extra space for the scroll bar
				rowWidth -= scrollbarWidth + iconPad;
				// The row clip is the inner box height for visibleCount rows, which keeps partly
				// scrolled rows inside the rounded box.
				g.setClip(horizontalMargin, listTop + 1, screenWidth - horizontalMargin * 2, listRowHeight * visibleCount + rowSpacing * (visibleCount - 1) + 2);
				g.setColor(0xFFFFFF);
					for (int visibleRow = firstVisible;
							 visibleRow < firstNames.length && visibleRow < firstVisible +  visibleCount;
						 visibleRow++) {
					// Selected row blinks while the blink timer runs
					int sweepAge = LoungeController.tickCount - blinkStart;
					if (sweepAge <= sweepTicks) {
						if (game.cursorRow != visibleRow) g.setColor(0xBBBBBB);
					} else g.setColor(0xFFFFFF);
					if     (game.currentState == 20) {
						drawListRow(g, frameImages != null ? frameImages[visibleRow] : null,
							firstNames[visibleRow] + " " + itemHints[visibleRow], " ",
							(game.cursorRow == visibleRow),
							activeContentX, currentRowY, rowWidth);
						if (scores != null && scores.length > visibleRow) {
							// Score right-aligned at the end of the row
							int iconY = currentRowY + listRowHeight / 2;
							drawIconNumber(g, scores[visibleRow], activeContentX + rowWidth, iconY, 10);
						}
					} else {
			drawListRow(g, frameImages != null ? frameImages[visibleRow] : null,
						firstNames[visibleRow], itemHints != null ? itemHints[visibleRow] : null,
						(game.cursorRow == visibleRow),
						activeContentX, currentRowY, rowWidth);
					}

					// Colored swatch chosen by the item's type code
					if (game.currentState == 11) {
						int oldColor = g.getColor();
													// itemData holds 19 entries per item; entry 12 of
													// each item is a Character type code. The cast fails
													// on any other element type.
													char nameCode = (Character) itemData.elementAt(visibleRow * 19 + 11 + 1);
						int startX = listRowHeight / 4;
						if ('F'==nameCode) fillGradientRect(g, activeContentX + 1, startX, currentRowY + 1, currentRowY + listRowHeight - 1, 0xB31640, 0x7B1631);
						else if     ('N'==nameCode) fillGradientRect(g, activeContentX + 1, startX, currentRowY + 1, currentRowY + listRowHeight - 1, 0x2B8AFF, 0x376AA9);
						else if     ('R'==nameCode) fillGradientRect(g, activeContentX + 1, startX, currentRowY + 1, currentRowY + listRowHeight - 1, 0xAAFF16, 0x81BE16);
						g.setColor(oldColor);
					}

					if (game.cursorRow == visibleRow) {
						if (sweepAge <= sweepTicks) {
						// The cursor sweeps across the selected row the same way as in
						// drawSlidingList, over sweepTicks ticks and to rowWidth - 9.
						int slideFrame = FixedMath.toInt(FixedMath.multiply(FixedMath.divide(FixedMath.toFixed(sweepAge), FixedMath.toFixed(sweepTicks)), FixedMath.toFixed(rowWidth - 9)));
						g.setColor(0xBBBBBB);
						g.drawLine(activeContentX + slideFrame, currentRowY, activeContentX + slideFrame + 5, currentRowY + listRowHeight);
						g.drawLine(activeContentX + slideFrame + 1, currentRowY, activeContentX + slideFrame + 6, currentRowY + listRowHeight);
						g.drawLine(activeContentX + slideFrame + 2, currentRowY, activeContentX + slideFrame + 7, currentRowY + listRowHeight);
						g.drawLine(activeContentX + slideFrame + 4, currentRowY, activeContentX + slideFrame + 9, currentRowY + listRowHeight);

						} else       g.setColor(0xFFFFFF);
					}

					currentRowY += rowStep;
				}
				// Restore clipping from before we entered the list-row body
				g.setClip(savedClipX, savedClipY, savedClipW, savedClipH);
				// Scroll bar, only when the list is taller than the visible window.
				if (firstNames.length > visibleCount) {
					int barTotal;
					barTotal          = visibleCount * listRowHeight + rowSpacing * (visibleCount - 1);
					int barUsable      = barTotal - marginY * 2;
					// scrolledHeight is the pixel offset of the first visible row; the listTop + marginY
					// - firstRowTop term always evaluates to zero.
					int scrolledHeight      = firstVisible  * (listRowHeight + rowSpacing);
					scrolledHeight += listTop + marginY - firstRowTop;
					int fullListHeight    = firstNames.length * listRowHeight + (firstNames.length - 1) * rowSpacing;
					// The thumb offset is the scrolled fraction of the full list height, scaled to
					// the usable track; with 20 items, 5 visible, firstRow 5, 12px rows and 3px
					// gaps: 45 * 75 / 297 = 11.
					int barOffset      = barUsable * scrolledHeight / fullListHeight;
					// The thumb length is proportional to visibleCount / length; with 20 items and
					// 5 visible it is a quarter of the track.
					int barHeight      = barTotal  * visibleCount / firstNames.length;
					g.drawRoundRect(horizontalMargin+rowWidth+ iconPad*2, listTop, scrollbarWidth, barTotal, 6, 6);
					if (barOffset < 0)             barOffset = 0;
					// The offset is clamped so the thumb stays inside the track after integer
					// rounding.
					if (barOffset + barHeight > barTotal) barOffset = barTotal - barHeight;
					g.drawRoundRect(horizontalMargin+rowWidth+ iconPad*2+1, listTop+1 + barOffset, scrollThumbWidth, barHeight, 6, 6);
				}
			}

			// Message for an empty list.
			String emptyText = null;
			// Only states 10, 11 and 13 show a message for an empty list; other states draw just
			// the frame.
			if (firstNames == null || firstNames.length == 0) {
			if (game.currentState == 10 || game.currentState == 11) {
					emptyText = !alternateEmpty ? font.emptyMessage : font.emptyMessageAlt;
					titleFont.drawStringAligned(g, emptyText, screenWidth/2, screenHeight/2, 3);
				} else if (game.currentState == 13) {
					emptyText = font.noPlayersText;
					titleFont.drawStringAligned(g, emptyText, screenWidth/2, screenHeight/2, 3);
				}
		}


		String help;
		if  (game.currentState == 20)       help = font.menuKey;
		else                                 help = null;
		drawSoftKeys(g, font.backKey, null, help);
	}


	/**
	 * Draws a number next to the badge image and returns their combined width.
	 * Flag 2, 0x10 or 0x20 of the anchor sets the vertical placement of the
	 * number; flag 4, 8 or 1 places number and badge left, right or centered
	 * around x.
	 */
private int drawIconNumber(Graphics g, int value, int x, int y , int anchor) {
		int textY = 0;
		int imageY = 0;
  String text = null;
  // Vertical flags are checked in the order 2, 0x10, 0x20 and the first match wins; with none set,
  // both y values stay 0.
  if ((anchor & 2) != 0) {
	  textY = y;
	  imageY = y;
  } else if (( anchor & 0x10) != 0) {
	   textY = y + this.coinImage.getHeight() / 2 - bodyFont2.lineHeight / 2;
	   imageY = y;
   } else if ((anchor & 0x20) != 0) {
		textY = y - this.coinImage.getHeight() / 2 + bodyFont2.lineHeight / 2;
		imageY = y;
   }
		if ((anchor & 4) != 0) {
			// Number starts at x, badge follows it
			text = String.valueOf(value);
			bodyFont2.drawStringAligned(g, text, x, textY, anchor);
			// The badge is placed after the measured text width so the number and badge line up at
			// x.
			g.drawImage(this.coinImage, x + bodyFont2.stringWidth(text), imageY, anchor);
		} else if ((anchor & 8) != 0) {
			// Badge ends at x, number ends at the badge
			text = String.valueOf(value);
			// For a right anchor, the number ends where the badge begins by offsetting it by the
			// badge width.
			bodyFont2.drawStringAligned(g, text, x - this.coinImage.getWidth(), textY, anchor);
			g.drawImage(this.coinImage, x, imageY, anchor);
		} else if ((anchor & 1) != 0) {
			// Center combined icon+number around base point
			text = String.valueOf(value);
			int totalWidth = this.coinImage.getWidth() + bodyFont2.stringWidth(text);
			// Passing sideAnchor | 4 and | 8 keeps the vertical flags and gives the text left
			// placement and the badge right placement, the two touching each other.
			int sideAnchor = anchor & ~1;
			bodyFont2.drawStringAligned(g, text, x -  totalWidth/ 2, textY, sideAnchor | 4);
			g.drawImage(this.coinImage, x +  totalWidth/ 2, imageY, sideAnchor | 8);
		}




			 // If none of the flags 4, 8 or 1 is set, nothing is drawn and text stays null, so
			 // stringWidth gets null.
			 return bodyFont2.stringWidth(text)+(this.coinImage.getWidth()) ;
	}


	/**
	 * Form with two selectable lines: a label with the entered text below it,
	 * and a second label shown once text has been entered, followed by a hint line.
	 */
	private void drawPaidMessagePage(Graphics g) {
		drawFrame(g, font.slots[game.currentState - 1]);

		int activeTop = topY;
		int x = horizontalMargin;
		g.setColor(0xBBBBBB);
		g.drawRoundRect(x, activeTop, screenWidth - horizontalMargin * 2, boxHeight, 6, 6);

		activeTop += 10;
		x += 10;
		int lineX = x;
		// cursorRow is the selected line, 0 or 1; the marker glyph is drawn only beside the
		// selected one.
		if (game.cursorRow == 0) {
			fontSymbol.drawChar(g, '\u001f', x, activeTop + bodyFont2.lineHeight/2 - fontSymbol.lineHeight/2);
		}

		// First label
		int textStartX = lineX + fontSymbol.charWidth('\u001f');
		bodyFont2.drawStringAligned(g, font.inputLabel, textStartX, activeTop, 20);
		// Input text on line 2
		activeTop += bodyFont2.lineHeight;
		bodyFont2.drawStringAligned(g, game.phoneNumber, textStartX + 20, activeTop, 20);

		// Second label
		activeTop += bodyFont2.lineHeight;
		x = lineX;
		if (game.cursorRow == 1) {
			fontSymbol.drawChar(g, '\u001f', x, activeTop+ bodyFont2.lineHeight/2 - fontSymbol.lineHeight/2);
		}
		textStartX = x + fontSymbol.charWidth('\u001f');
		// Only shown once some text has been entered
		if (game.phoneNumber != null && game.phoneNumber.length() > 0) {
			bodyFont2.drawStringAligned(g, font.rightLabel, textStartX, activeTop, 20);
		}

		// Hint text below the two lines
		activeTop += bodyFont2.lineHeight * 2;
				x = horizontalMargin + 10;
		bodyFont2.drawStringAligned(g, font.hintLine, x, activeTop, 20);

				// The soft-key notice depends on which of the two lines is selected.
				drawSoftKeys(g, font.backKey, (game.cursorRow == 1) ? font.altNotice : font.selectKey, null);
	}

	private void paintProfilePage(Graphics graphics) {
		drawFrame(graphics, font.slots[3]);
		if (game.awaitingReply) {
			String loadingText = font.loadingText;
			int textWidth = bodyFont2.stringWidth(loadingText);
			if (LoungeController.tickCount % 40 > 10)
				loadingText = loadingText + ".";
			if (LoungeController.tickCount % 40 > 20)
				loadingText = loadingText + ".";
			if (LoungeController.tickCount % 40 > 30)
				loadingText = loadingText + ".";
			bodyFont2.drawStringAligned(graphics, loadingText, screenWidth / 2 - textWidth / 2, screenHeight / 2, 6);
			drawSoftKeys(graphics, font.backKey, null, null);
			return;
		}
		if (busy) {
			String displayText = flagSelected ? font.successText : font.failureText;
			bodyFont2.drawStringAligned(graphics, displayText, screenWidth / 2, screenHeight / 2, 3);

			if (itemList == null) {
				itemList = bodyFont2.wrapText(font.resultHint, screenWidth
						- horizontalMargin * 2);
			}
			bodyFont2.drawLines(graphics, itemList, screenWidth / 2, screenHeight - bodyFont2.lineHeight * itemList.size(), 17);
			return;
		}
		int currentY = topY;

		int currentX = horizontalMargin;
		graphics.setColor(12303291);
		graphics.drawRoundRect(currentX, currentY, screenWidth - horizontalMargin * 2, boxHeight, 6, 6);
		// '\037' is the selection marker glyph
		int labelX = currentX + (fontSymbol.charWidth('\037') + 2);
		currentY += 5;
		int x2 = labelX;
		if (firstRow > 0 && frameCounter % 10 < 5) {
			graphics.setClip(0, currentY, screenWidth, scrollArrow.getHeight() / 2);
			graphics.drawImage(scrollArrow, screenWidth / 2, currentY, Graphics.TOP | Graphics.HCENTER);
		}
		int nextY = currentY;
		nextY += scrollArrow.getHeight() / 2;
		graphics.setClip(horizontalMargin, nextY, screenWidth - horizontalMargin * 2, visibleRows * (rowHeight + rowSpacing));
		int currentRowOffset = nextY - firstRow * (rowHeight + rowSpacing);
		if (game.cursorRow == 0) {
			fontSymbol.drawChar(graphics, '\037', labelX - fontSymbol.charWidth('\037'),
					currentRowOffset + rowHeight / 2 - fontSymbol.lineHeight / 2);
		}
		bodyFont2.drawStringAligned(graphics, new StringBuffer().append(PlayerRow.placeholders[0]).append(":").toString(), labelX,
				currentRowOffset + rowHeight / 2 - bodyFont2.lineHeight / 2, 4);
		labelX += bodyFont2.stringWidth(PlayerRow.placeholders[6]) + 5;
		if (game.cursorRow != 0) {
			String displayValue = game.localPlayer.playerName != null && game.localPlayer.playerName.length() != 0 ? game.localPlayer.playerName
					: font.emptyValue;
			bodyFont2.drawStringAligned(graphics, displayValue, labelX, currentRowOffset + rowHeight / 2 - bodyFont2.lineHeight / 2, 4);
		} else {
			inputField.paint(graphics, labelX, currentRowOffset + rowHeight / 2 - inputField.height / 2, true);
		}
		int nextStartY = currentRowOffset + rowHeight;
		currentRowOffset = nextStartY += rowSpacing;
		labelX = x2;
		if (game.cursorRow == 1) {
			fontSymbol.drawChar(graphics, '\037', labelX - fontSymbol.charWidth('\037'),
					currentRowOffset + rowHeight / 2 - fontSymbol.lineHeight / 2);
		}
		bodyFont2.drawStringAligned(graphics, new StringBuffer().append(PlayerRow.placeholders[1]).append(":").toString(), labelX,
				currentRowOffset + rowHeight / 2 - bodyFont2.lineHeight / 2, 4);
		labelX += bodyFont2.stringWidth(PlayerRow.placeholders[6]) + 5;
		if (game.cursorRow != 1) {
			String value = "";
			if (game.localPlayer.realName != null && game.localPlayer.realName.length() != 0) {
				int k = game.localPlayer.realName.length();
				for (int n = 0; n < k; n++) {
					value = value + "*";
				}
			} else {
				value = font.emptyValue;
			}

			bodyFont2.drawStringAligned(graphics, value, labelX, currentRowOffset + rowHeight / 2 - bodyFont2.lineHeight / 2, 4);
		} else {
			inputField.paint(graphics, labelX, currentRowOffset + rowHeight / 2 - inputField.height / 2, true);
		}
		nextStartY = currentRowOffset + rowHeight;
		currentRowOffset = nextStartY += rowSpacing;
		labelX = x2;
		if (enabled) {
			if (game.cursorRow == 2) {
				fontSymbol.drawChar(graphics, '\037', labelX - fontSymbol.charWidth('\037'),
						currentRowOffset + rowHeight / 2 - fontSymbol.lineHeight / 2);
			}
			bodyFont2.drawStringAligned(graphics, new StringBuffer().append(PlayerRow.placeholders[2]).append(":").toString(), labelX,
					currentRowOffset + rowHeight / 2 - bodyFont2.lineHeight / 2, 4);
			labelX += bodyFont2.stringWidth(PlayerRow.placeholders[6]) + 5;
			boolean leftActive = game.localPlayer.sex != 70;
			boolean rightActive = game.localPlayer.sex != 32;
			int widthOffset = 0;
			widthOffset += buttonFont.drawChar(graphics, rightActive ? '\0' : '\u0002', labelX + widthOffset, currentRowOffset
					+ rowHeight / 2 - buttonFont.lineHeight / 2) + 2;
			widthOffset += bodyFont2.drawStringAligned(graphics, game.getLabel(game.localPlayer.sex), labelX + widthOffset,
					currentRowOffset + rowHeight / 2 - bodyFont2.lineHeight / 2, 4) + 2;
			buttonFont.drawChar(graphics, leftActive ? '\u0001' : '\u0004', labelX + widthOffset, currentRowOffset + rowHeight / 2 - buttonFont.lineHeight / 2);
			nextStartY = currentRowOffset + rowHeight;
			currentRowOffset = nextStartY += rowSpacing;
			labelX = x2;
			if (game.cursorRow == 3)
				fontSymbol.drawChar(graphics, '\037', labelX - fontSymbol.charWidth('\037'),
						currentRowOffset + rowHeight / 2 - fontSymbol.lineHeight / 2);
			bodyFont2.drawStringAligned(graphics, new StringBuffer().append(PlayerRow.placeholders[3]).append(":").toString(), labelX,
					currentRowOffset + rowHeight / 2 - bodyFont2.lineHeight / 2, 4);

			labelX += bodyFont2.stringWidth(PlayerRow.placeholders[6]) + 5;
			widthOffset = 0;
			widthOffset += buttonFont.drawChar(graphics, game.localPlayer.flagIndex > -1 ? '\0' : '\u0002', labelX + widthOffset,
					currentRowOffset + rowHeight / 2 - buttonFont.lineHeight / 2) + 2;
			if (game.localPlayer.flagIndex != -1) {
				graphics.setClip(labelX + widthOffset, currentRowOffset + rowHeight / 2 - 8, 22, 16);
				graphics.drawImage(flagsImage, labelX + widthOffset - game.localPlayer.flagIndex * 22, currentRowOffset
						+ rowHeight / 2 - 8, 20);
				graphics.setClip(horizontalMargin, nextY, screenWidth - horizontalMargin * 2, visibleRows
						* (rowHeight + rowSpacing));
				widthOffset += 24;
			} else {
				widthOffset += bodyFont2.drawStringAligned(graphics, font.noFlagText, labelX + widthOffset,
						currentRowOffset + rowHeight / 2 - bodyFont2.lineHeight / 2, 4) + 2;
			}
			widthOffset += buttonFont.drawChar(graphics, game.localPlayer.flagIndex < PlayerRow.countries.length - 1 ? '\u0001' : '\u0004',
					labelX + widthOffset, currentRowOffset + rowHeight / 2 - buttonFont.lineHeight / 2);
			widthOffset += bodyFont2.drawStringAligned(graphics, PlayerRow.getCountry(game.localPlayer.flagIndex), labelX + widthOffset,
					currentRowOffset + rowHeight / 2 - bodyFont2.lineHeight / 2, 20);
			nextStartY = currentRowOffset + rowHeight;
			currentRowOffset = nextStartY += rowSpacing;

			labelX = x2;
			if (game.cursorRow == 4)
				fontSymbol.drawChar(graphics, '\037', labelX - fontSymbol.charWidth('\037'),
						currentRowOffset + rowHeight / 2 - fontSymbol.lineHeight / 2);
			bodyFont2.drawStringAligned(graphics, new StringBuffer().append(PlayerRow.placeholders[4]).append(":")
					.toString(), labelX, currentRowOffset + rowHeight / 2 - bodyFont2.lineHeight / 2, 4);
			labelX += bodyFont2.stringWidth(PlayerRow.placeholders[6]) + 5;
			if (game.cursorRow != 4) {
				String text2 = game.localPlayer.hint != null && game.localPlayer.hint.length() != 0 ? game.localPlayer.hint : font.emptyValue;
				// shorten the text until it fits the field together with "..."
				if (bodyFont2.stringWidth(text2) > inputField.getWidth()) {
					String shortened = text2;
					int trimIndex = shortened.length() - 3;
					text2 = shortened.substring(0, trimIndex);
					while (bodyFont2.stringWidth(text2 + "...") > inputField.getWidth()) {
						shortened = text2;
						trimIndex = shortened.length() - 1;
						text2 = shortened.substring(0, trimIndex);
					}
					text2 = text2 + "...";
				}

				bodyFont2.drawStringAligned(graphics, text2, labelX, currentRowOffset + rowHeight / 2 - bodyFont2.lineHeight / 2, 4);
			} else {
				inputField.paint(graphics, labelX, currentRowOffset + rowHeight / 2 - inputField.height / 2, true);
			}
			nextStartY = currentRowOffset + rowHeight;
			currentRowOffset = nextStartY += rowSpacing;

			labelX = x2;
			if (game.cursorRow == 5)
				fontSymbol.drawChar(graphics, '\037', labelX - fontSymbol.charWidth('\037'),
						currentRowOffset + rowHeight / 2 - fontSymbol.lineHeight / 2);
			bodyFont2.drawStringAligned(graphics, new StringBuffer().append(PlayerRow.placeholders[5]).append(":")
					.toString(), labelX, currentRowOffset + rowHeight / 2 - bodyFont2.lineHeight / 2, 4);
			labelX += bodyFont2.stringWidth(PlayerRow.placeholders[6]) + 5;
			if (game.cursorRow != 5) {
				String text2 = game.localPlayer.statusText != null && game.localPlayer.statusText.length() != 0 ? game.localPlayer.statusText : font.emptyValue;
				// shorten the text until it fits the field together with "..."
				if (bodyFont2.stringWidth(text2) > inputField.getWidth()) {
					String shortened = text2;
					int trimIndex = shortened.length() - 3;
					text2 = shortened.substring(0, trimIndex);
					while (bodyFont2.stringWidth(text2 + "...") > inputField.getWidth()) {
						shortened = text2;
						trimIndex = shortened.length() - 1;
						text2 = shortened.substring(0, trimIndex);
					}
					text2 = text2 + "...";
				}

				bodyFont2.drawStringAligned(graphics, text2, labelX, currentRowOffset + rowHeight / 2 - bodyFont2.lineHeight / 2, 4);
			} else {
				inputField.paint(graphics, labelX, currentRowOffset + rowHeight / 2 - inputField.height / 2, true);
			}
			labelX = x2;
			nextStartY = currentRowOffset + rowHeight;
			currentRowOffset = nextStartY += rowSpacing;
			graphics.setColor(12303291);
			graphics.drawLine(horizontalMargin * 4, currentRowOffset, screenWidth - horizontalMargin * 8,
					currentRowOffset);

			if (game.cursorRow == 6)
				fontSymbol.drawChar(graphics, '\037', labelX - fontSymbol.charWidth('\037'),
						currentRowOffset + rowHeight / 2 - fontSymbol.lineHeight / 2);
			bodyFont2.drawStringAligned(graphics, font.optionLabel, labelX, currentRowOffset + rowHeight / 2 - bodyFont2.lineHeight / 2, 4);

			nextStartY = currentRowOffset + rowHeight;
			currentRowOffset = nextStartY += rowSpacing;

			if (game.cursorRow == 7)
				fontSymbol.drawChar(graphics, '\037', labelX - fontSymbol.charWidth('\037'),
						currentRowOffset + rowHeight / 2 - fontSymbol.lineHeight / 2);

			if (game.localPlayer.tag.length() > 0 && game
					.localPlayer.subtitle.length() > 0) {
				bodyFont2.drawStringAligned(graphics, new StringBuffer().append(font.accountLabel).append(" : ")
						.append(game.localPlayer.tag).toString(), labelX, currentRowOffset + rowHeight / 2 - bodyFont2.lineHeight / 2, 4);
			} else {
				bodyFont2.drawStringAligned(graphics, font.accountLabel, labelX, currentRowOffset + rowHeight / 2 - bodyFont2.lineHeight / 2, 4);
			}
			int k = bodyFont2.stringWidth(PlayerRow.placeholders[6]);

			graphics.setClip(0, 0, screenWidth, screenHeight);
			int y = nextY + visibleRows * (rowHeight + rowSpacing);

			if (firstRow + visibleRows < PlayerRow.placeholders.length + 1) {
				if (frameCounter % 10 < 5) {
					graphics.setClip(0, y, screenWidth, scrollArrow.getHeight() / 2);
					graphics.drawImage(scrollArrow, screenWidth / 2, y - scrollArrow.getHeight() / 2, Graphics.TOP | Graphics.HCENTER);
				}
			}
		} else {
			if (game.cursorRow == 2) {
				fontSymbol.drawChar(graphics, '\037', labelX - fontSymbol.charWidth('\037'),
						currentRowOffset + rowHeight / 2 - fontSymbol.lineHeight / 2);
			}
			bodyFont2.drawStringAligned(graphics, font.expandText, labelX, currentRowOffset + rowHeight / 2 - bodyFont2.lineHeight / 2, 4);
		}
		graphics.setClip(0, 0, screenWidth, screenHeight);

		String softKeys = !game.localPlayer.selected ? enabled
				? font.footer
				: font.header
				: font.subtitle;

		drawSoftKeys(graphics, font.backKey, null, softKeys);
	}

	public final synchronized void paintCurrentPage(Graphics graphics) {
		try {
			frameCounter++;
			graphics.setClip(0, 0, screenWidth, screenHeight);
			graphics.setColor(0);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			if (game.currentState == 0) {
				paintStartScreen(graphics);
				return;
			}
			if (!drawSlidingList(graphics)) {
				switch (game.currentState) {
					case 1:
					case 3:
					case 6:
					case 10:
					case 11:
					case 13:
					case 18:
					case 19:
					case 22:
					case 24:
					case 28:
					case 30:
					case 34:
					case 35:
						drawListMenu(graphics);
						break;
					case 2:
					case 36:
						drawMainMenu(graphics);
						break;
					case 4:
						paintProfilePage(graphics);
						break;
					case 5:
						drawMessageScreen(graphics);
						break;
					case 8:
						paintList(graphics);
						break;
					case 9:
						drawRoomEntry(graphics);
						break;
					case 12:
						drawTable(graphics);
						break;
					case 14:
						drawTitleFrame(graphics);
						break;
					case 15:
						drawPaidMessagePage(graphics);
						break;
					case 16:
						drawWaitingScreen(graphics);
						break;
					case 17:
						drawInvitePanel(graphics);
						break;
					case 20:
						drawDetailsIfEnabled(graphics);
						break;
					case 21:
						drawBuyCreditsPage(graphics);
						break;
					case 23:
						drawCredits(graphics);
						break;
					case 25:
						drawFrame(graphics, font.slots[game.currentState - 1]);
						drawSoftKeys(graphics, font.backKey, null, null);
						break;
					case 26:
						drawHelpScreen(graphics);
						break;
					case 29:
						drawMenuRows(graphics);
						break;

					case 31:
						drawInfoScreen(graphics);
						break;
					case 37:
						paintNotePage(graphics);
						break;
					case 38:
						paintNamePage(graphics);
						break;
				}

			}
			drawParticles(graphics);
			if (currentMode != idleMode)
				drawSideMenu(graphics);
			if (playerCardShown)
				drawPlayerCard(graphics);
			if (game.invites.active)
				drawChallengePanel(graphics);
			if (messageShown)
				drawDialog(graphics);
			if (game.bannerQueue != null)
				game.bannerQueue.paint(graphics);
			if (itemCardShown)
				drawItemCard(graphics);
		} catch (Throwable throwable) {
		}
	}

	private void paintNotePage(Graphics graphics) {
		drawFrame(graphics, font.slots[3]);

		if (game.awaitingReply) {
			String text = font.loadingText;
			int textWidth = bodyFont2.stringWidth(text);
			if (LoungeController.tickCount % 40 > 10)
				text = text + ".";
			if (LoungeController.tickCount % 40 > 20)
				text = text + ".";

			if (LoungeController.tickCount % 40 > 30)
				text = text + ".";
			bodyFont2.drawStringAligned(graphics, text, screenWidth / 2 - textWidth / 2, screenHeight / 2, 6);
			drawSoftKeys(graphics, font.backKey, null, null);
			return;
		}
		int currentY = topY;

		int currentX = horizontalMargin;
		graphics.setColor(12303291);
		graphics.drawRoundRect(currentX, currentY, screenWidth - horizontalMargin * 2, boxHeight, 6, 6);
		int labelX = currentX + (fontSymbol.charWidth('\037') + 2);
		currentY += 5;
		int x2 = labelX;
		if (game.cursorRow == 0)
			fontSymbol.drawChar(graphics, '\037', labelX - fontSymbol.charWidth('\037'),
					currentY + rowHeight / 2 - fontSymbol.lineHeight / 2);
		bodyFont2.drawStringAligned(graphics, new StringBuffer().append(PlayerRow.placeholders[6]).append(":")
				.toString(), labelX, currentY + rowHeight / 2 - bodyFont2.lineHeight / 2, 4);
		labelX += bodyFont2.stringWidth(font.codeLabel) + 5;
		if (game.cursorRow != 0) {
			String text = game.localPlayer.countryName != null && game.localPlayer.countryName.length() != 0 ? game.localPlayer.countryName : font.emptyValue;
			bodyFont2.drawStringAligned(graphics, text, labelX, currentY + rowHeight / 2 - bodyFont2.lineHeight / 2, 4);
		} else {
			inputField.paint(graphics, labelX, currentY + rowHeight / 2 - inputField.height / 2, true);
		}
		int nextStartY = currentY + rowHeight;
		currentY = nextStartY += rowSpacing;
		labelX = x2;
		if (game.cursorRow == 1) {
			fontSymbol.drawChar(graphics, '\037', labelX - fontSymbol.charWidth('\037'),
					currentY + rowHeight / 2 - fontSymbol.lineHeight / 2);
		}
		if (!game.localPlayer.online && !game.localPlayer.hidden && game.localPlayer.countryName.length() > 0) {
			bodyFont2.drawStringAligned(graphics, font.codeSentText, labelX,
					currentY + rowHeight / 2 - bodyFont2.lineHeight / 2, 4);
		} else if (game.localPlayer.hidden && !game.localPlayer.online) {
			bodyFont2.drawStringAligned(graphics, new StringBuffer().append(font.codeLabel).append(":")
					.toString(), labelX, currentY + rowHeight / 2 - bodyFont2.lineHeight / 2, 4);
			labelX += bodyFont2.stringWidth(font.codeLabel) + 5;
			if (game.cursorRow != 1) {
				String text = game.localPlayer.clanName != null && game.localPlayer.clanName.length() != 0 ? game.localPlayer.clanName : font.emptyValue;
				bodyFont2.drawStringAligned(graphics, text, labelX, currentY + rowHeight / 2 - bodyFont2.lineHeight / 2, 4);
			} else {
				inputField.paint(graphics, labelX, currentY + rowHeight / 2 - inputField.height / 2, true);
			}
		}
		if (!game.localPlayer.online && game.localPlayer.hidden && game.localPlayer.clanName.length() > 0) {
			nextStartY = currentY + rowHeight;
			currentY = nextStartY += rowSpacing;
			labelX = x2;
			if (game.cursorRow == 2) {
				fontSymbol.drawChar(graphics, '\037', labelX - fontSymbol.charWidth('\037'),
						currentY + rowHeight / 2 - fontSymbol.lineHeight / 2);
			}
			bodyFont2.drawStringAligned(graphics, font.confirmText, labelX,
					currentY + rowHeight / 2 - bodyFont2.lineHeight / 2, 4);
		}

		nextStartY = currentY + rowHeight;
		currentY = nextStartY += rowSpacing;

		if (game.localPlayer.online) {
			if (selectedEntry == null)
				this.selectedEntry = bodyFont2.wrapText(font.activeText, screenWidth - horizontalMargin * 4);
		} else if (!game.localPlayer.hidden) {
			if (selectedEntry == null) {
				String text3 = "";
				text3 = text3 + "\n" + font.priceIntro + " ";

				if (game.localPlayer.flagIndex != -1) {
					text3 = text3 + font.flagPrefix + PlayerRow.countries[game.localPlayer.flagIndex] + " = " + PlayerRow.unusedInts[game.localPlayer.flagIndex];
					text3 = text3 + "\n";
				} else {
					text3 = text3 + font.flagPrefix;
				}
				text3 = text3 + font.infoSuffix;
				String text2 = font.alternateInfo;
				if (game.cursorRow == 0)
					text2 = font.infoPrefix + text3;
				this.selectedEntry = bodyFont2.wrapText(text2, screenWidth - horizontalMargin * 4);
			}
		} else if (selectedEntry == null) {
			this.selectedEntry = bodyFont2.wrapText(font.pendingText, screenWidth - horizontalMargin * 4);
		}
		bodyFont2.drawLines(graphics, selectedEntry, horizontalMargin * 2, currentY, 4);

		String softKeys = font.backKey;
		if (game.draftSound != game.localPlayer.online || game.draftVibrate != game.localPlayer.hidden)
			softKeys = font.saveLabel;
		String rightKeyLabel = null;
		if (!game.localPlayer.online)
			rightKeyLabel = font.music;
		drawSoftKeys(graphics, softKeys, null, rightKeyLabel);
	}

	private void paintNamePage(Graphics graphics) {
		drawFrame(graphics, font.slots[3]);

		if (game.awaitingReply) {
			String text = font.loadingText;
			int textWidth = bodyFont2.stringWidth(text);
			if (LoungeController.tickCount % 40 > 10)
				text = text + ".";
			if (LoungeController.tickCount % 40 > 20)
				text = text + ".";

			if (LoungeController.tickCount % 40 > 30)
				text = text + ".";
			bodyFont2.drawStringAligned(graphics, text, screenWidth / 2 - textWidth / 2, screenHeight / 2, 6);
			drawSoftKeys(graphics, font.backKey, null, null);
			return;
		}
		if (busy) {
			String displayText = flagSelected ? font.successText : font.failureText;
			bodyFont2.drawStringAligned(graphics, displayText, screenWidth / 2, screenHeight / 2, 3);

			if (itemList == null) {
				itemList = bodyFont2.wrapText(font.resultHint, screenWidth
						- horizontalMargin * 2);
			}
			bodyFont2.drawLines(graphics, itemList, screenWidth / 2, screenHeight - bodyFont2.lineHeight * itemList.size(), 17);
			return;
		}
		int currentY = topY;

		int currentX = horizontalMargin;
		graphics.setColor(12303291);
		graphics.drawRoundRect(currentX, currentY, screenWidth - horizontalMargin * 2, boxHeight, 6, 6);
		int labelX = currentX + (fontSymbol.charWidth('\037') + 2);
		currentY += 5;
		int x2 = labelX;
		if (game.cursorRow == 0)
			fontSymbol.drawChar(graphics, '\037', labelX - fontSymbol.charWidth('\037'),
					currentY + rowHeight / 2 - fontSymbol.lineHeight / 2);
		bodyFont2.drawStringAligned(graphics, new StringBuffer().append(font.nameLabel).append(":")
				.toString(), labelX, currentY + rowHeight / 2 - bodyFont2.lineHeight / 2, 4);
		labelX += bodyFont2.stringWidth(font.nameLabel) + 5;
		if (game.cursorRow != 0) {
			String text = game.localPlayer.tag != null && game.localPlayer.tag.length() != 0 ? game.localPlayer.tag : font.emptyValue;
			bodyFont2.drawStringAligned(graphics, text, labelX, currentY + rowHeight / 2 - bodyFont2.lineHeight / 2, 4);
		} else {
			inputField.paint(graphics, labelX, currentY + rowHeight / 2 - inputField.height / 2, true);
		}
		int nextStartY = currentY + rowHeight;
		currentY = nextStartY += rowSpacing;
		labelX = x2;
		if (game.cursorRow == 1) {
			fontSymbol.drawChar(graphics, '\037', labelX - fontSymbol.charWidth('\037'),
					currentY + rowHeight / 2 - fontSymbol.lineHeight / 2);
		}
		bodyFont2.drawStringAligned(graphics, new StringBuffer().append(font.passwordLabel).append(":")
				.toString(), labelX, currentY + rowHeight / 2 - bodyFont2.lineHeight / 2, 4);
		labelX += bodyFont2.stringWidth(font.nameLabel) + 5;
		if (game.cursorRow != 1) {
			String value = "";
			if (game.localPlayer.subtitle != null && game.localPlayer.subtitle.length() != 0) {
				int k = game.localPlayer.subtitle.length();
				for (int n = 0; n < k; n++) {
					value = value + "*";
				}
			} else {
				value = font.emptyValue;
			}
			bodyFont2.drawStringAligned(graphics, value, labelX, currentY + rowHeight / 2 - bodyFont2.lineHeight / 2, 4);
		} else {
			inputField.paint(graphics, labelX, currentY + rowHeight / 2 - inputField.height / 2, true);
		}

		nextStartY = currentY + rowHeight;
		currentY = nextStartY += rowSpacing;
		if (selectedEntry == null)
			this.selectedEntry = bodyFont2.wrapText(font.loginInfo,

					screenWidth - horizontalMargin * 4);
		bodyFont2.drawLines(graphics, selectedEntry, horizontalMargin * 2, currentY, 4);

		String softKeys = font.backKey;
		drawSoftKeys(graphics, softKeys, null, font.subtitle);
	}

	private void drawInfoScreen(Graphics g) {
		drawFrame(g, font.screenTitles[game.currentState - 1]);

		entryList.paint(g, 0xCB4949, 0x812828, 0xC16D3F, true);

		String left = font.backText;
		String right = font.buttonHelp;

		if (game.awaitingReply) {
			drawSpinnerAt(g, screenHeight/2);
		} else {
			if(entryList.items == null || entryList.items.size() == 0){
				String message = font.errorMsg;
				int w = bodyFont.stringWidth(message);

				bodyFont.drawStringAligned(g, message, screenWidth/2-w/2, screenHeight/2,  Graphics.LEFT | Graphics.VCENTER );
				right = null;
			}
		}

		drawSoftKeys(g, left, right, null);
	}

	private void drawMenuRows(Graphics g) {
		drawFrame(g, this.font.screenTitles[game.currentState - 1]);
		drawSoftKeys(g, null, null, font.menuKey);

		if(!game.awaitingReply && game.connectionState != 1){
			int y = firstRowY;

			for(int c = 0; c < menuIcons.length; c++){
				drawMenuRow(g, y, c, game.cursorRow == c);
				y += (menuIcons[0].getHeight() + itemGap);
			}
		}else{
			drawSpinnerAt(g, screenHeight/2);
		}
	}

	private void drawMenuRow(Graphics g, int y, int selection, boolean selected) {
		Image row = menuIcons[selection];
		String option = firstNames[selection];
		if(blinkActive) {
			if (selection == 1) {
				if ((frameCounter % 10) > 4) {
					g.setColor(bgColor);
					g.drawImage(menuRowImage, 0, y, Graphics.LEFT | Graphics.TOP);
				} else {
					g.setColor(0x6C525A);
					g.drawImage(menuRowSelectedImage, 0, y, Graphics.LEFT | Graphics.TOP);
				}
			} else {
				g.setColor(0xB2B9C0);
				g.drawImage(menuRowImage, 0, y, Graphics.LEFT | Graphics.TOP);
			}
		}else{
			if(selected) {
				g.setColor(0xFFFFFF);
				g.drawImage(menuRowSelectedImage, 0, y, Graphics.LEFT | Graphics.TOP);
			}else{
				g.setColor(0xB2B9C0);
				g.drawImage(menuRowImage, 0, y, Graphics.LEFT | Graphics.TOP);
			}
		}
		g.drawRoundRect(-2, y - 1, menuRowImage.getWidth()+menuIcons[0].getWidth()+4, menuIcons[0].getHeight()+2, 6, 6);
		g.drawImage(row, menuRowImage.getWidth()+1, y, Graphics.LEFT | Graphics.TOP);

		/*** MAIN TEXT ***/
		bodyFont.drawStringAligned(g, option, menuRowImage.getWidth()-3, y+5,  Graphics.RIGHT);

		if(selection == 0){
			if(game.connection.loungeServer != null) {
				int queueLength = (game.connection.loungeServer.userCount - 1);
				if (queueLength > 0) {
					bodyFont2.drawStringAligned(g, (queueLength + " " + font.onlineWord.toLowerCase()), menuRowImage.getWidth()-3, y+menuIcons[0].getHeight(), Graphics.RIGHT | Graphics.BOTTOM);
				}
			}
		}else if(selection == 1){
			if(game.localPlayer != null) {
				int level = PlayerRow.levelFor(progressValue);
				if (game.localPlayer.selected) {
					/*** BLINKING EFFECT ***/
					if (rankAnimating) {
						if ((frameCounter % 10) > 4 || rankBlinkCount >= rankBlinkLimit) {
							if ((frameCounter % 10) == 5)
								rankBlinkCount++;
							fontSymbol.drawStringAligned(g, "\u0011", menuRowImage.getWidth()-6-bodyFont.stringWidth(option), y+5+bodyFont.lineHeight/2,  Graphics.RIGHT | Graphics.VCENTER );
						}
					}

					/*** PROGRESS BAR - points still needed for the next level ***/
					int pBarY = y+menuRowImage.getHeight()-fontSymbol.lineHeight/2-2;

					int rankHeight = PlayerRow.rankLevels.length <= level + 1 ? PlayerRow.rankLevels[level] - PlayerRow.rankLevels[level - 1] : PlayerRow.rankLevels[level + 1] - PlayerRow.rankLevels[level];
					drawProgressBar(g, menuRowImage.getWidth()-3, pBarY, (progressValue - PlayerRow.rankLevels[level]), rankHeight);

					int levelBlockHeight = bodyFont2.lineHeight + iconImage.getHeight();
					/*** RANK LETTER ***/
					bodyFont2.drawStringAligned(g, String.valueOf(game.localPlayer.level+1), menuRowImage.getWidth()+menuIcons[0].getHeight()/2+1, y+menuIcons[0].getHeight()/2+levelBlockHeight/2+1, Graphics.HCENTER | Graphics.BOTTOM);

					/*** RANK ICON ***/
					g.drawImage(iconImage, menuRowImage.getWidth()+menuIcons[0].getHeight()/2+1, y+menuIcons[0].getHeight()/2-levelBlockHeight/2+1, Graphics.HCENTER | Graphics.TOP);
				}
			}
		}else if(selection == 2) {
			if (game.localPlayer != null && game.localPlayer.selected) {
				int winsBlockHeight = bodyFont2.lineHeight + coinImage.getHeight();

				/*** WINS NUMBER ***/
				bodyFont2.drawStringAligned(g, String.valueOf(game.localPlayer.wins), menuRowImage.getWidth()+menuIcons[0].getHeight()/2+1, y+menuIcons[0].getHeight()/2+winsBlockHeight/2+1, Graphics.HCENTER | Graphics.BOTTOM );
				g.drawImage(coinImage,  menuRowImage.getWidth()+menuIcons[0].getHeight()/2+1, y+menuIcons[0].getHeight()/2-winsBlockHeight/2+1, Graphics.HCENTER | Graphics.TOP );
			}
		}
	}

	private void drawDialog(Graphics g){
		if (messageClosing) {
			int width = startWidth - (int) ((System.currentTimeMillis() - messageOpenedAt) * startWidth / transitionDuration);
			int height = messageHeight - (int) ((System.currentTimeMillis() - messageOpenedAt) * messageHeight / transitionDuration);

			confirmBox.setSize(width, height);
			confirmBox.paint(g, screenWidth/2-confirmBox.width/2, screenHeight/2-confirmBox.height/2);

			if(System.currentTimeMillis() - messageOpenedAt > transitionDuration){
				bodyFont2.reset();
				messageShown = false;

				if(queuedBodies.size() > 0) {
					game.showMessage((String)queuedTitles.elementAt(0), (String)queuedBodies.elementAt(0), false);
					queuedTitles.removeElementAt(0);
					queuedBodies.removeElementAt(0);
					return;
				}

				if(game.currentState == 8) {
					messagePanelImage = null;
				}else if(game.currentState == 26) {
					bodyFont2.setText(font.helpPageTexts[itemCount], 5, topY, screenWidth-10, bottomY-topY, false);
				}
			}

			return;
		}else if (!messageClosing && messageOpening) {
			int width = (int) ((System.currentTimeMillis() - messageOpenedAt) * startWidth / transitionDuration);
			int height = (int) ((System.currentTimeMillis() - messageOpenedAt) * messageHeight / transitionDuration);

			confirmBox.setSize(width, height);

			int x = screenWidth/2+confirmBox.width/2;
			int y = screenHeight/2+confirmBox.height/2;

			int innerX = (int)((System.currentTimeMillis()-messageOpenedAt) * x / transitionDuration);
			int innerY = (int)((System.currentTimeMillis()-messageOpenedAt) * y / transitionDuration);

			confirmBox.paint(g, screenWidth-innerX, screenHeight-innerY);

			if(System.currentTimeMillis() - messageOpenedAt > transitionDuration){
				confirmBox.setSize(startWidth, messageHeight);
				messageOpening = false;
			}

			return;
		}

		confirmBox.paint(g, screenWidth/2-confirmBox.width/2, screenHeight/2-confirmBox.height/2);

		int y = confirmBox.thumbY;
		int x = confirmBox.thumbX;

		if(textShown == false){
			textShown = true;
			bodyFont2.setText(messageBody, x, y, confirmBox.trackWidth, confirmBox.trackHeight, dialogWrap);
		}else{
			if(messageTitle != null){
				bodyFont.drawStringAligned(g, messageTitle, screenWidth/2, confirmBox.textY, Graphics.HCENTER | Graphics.TOP );
			}

			bodyFont2.paintText(g);

			if(game.confirmed || dirty || confirming || busy2 || game.clearPromptPending || game.termsPromptPending || game.busy || pendingExit || pendingAction || game.chargeState == 7 || game.resetPromptPending || game.wallPostPromptPending){
				// glyphs: '\0' left on, '\u0002' left off, '\u0001' right on, '\u0004' right off
				if(messageChoice == 0){
					buttonFont.drawChar(g, '\0', screenWidth/2-buttonFont.charWidth('\0'),confirmBox.valueY+confirmBox.paddingX-buttonFont.lineHeight);
					buttonFont.drawChar(g, '\u0004', screenWidth/2,confirmBox.valueY+confirmBox.paddingX-buttonFont.lineHeight);
				}else{
					buttonFont.drawChar(g, '\u0002', screenWidth/2-buttonFont.charWidth('\0'),confirmBox.valueY+confirmBox.paddingX-buttonFont.lineHeight);
					buttonFont.drawChar(g, '\u0001', screenWidth/2,confirmBox.valueY+confirmBox.paddingX-buttonFont.lineHeight);
				}

				if(game.termsPromptPending){
					bodyFont2.drawStringAligned(g, font.okText, screenWidth/2-buttonFont.charWidth('\0')-buttonWidth,confirmBox.valueY+confirmBox.paddingX-buttonFont.lineHeight/2+bodyFont2.lineHeight/2, Graphics.BOTTOM | Graphics.RIGHT);
					bodyFont2.drawStringAligned(g, font.cancelText, screenWidth/2+buttonFont.charWidth('\u0001')+buttonWidth,confirmBox.valueY+confirmBox.paddingX-buttonFont.lineHeight/2+bodyFont2.lineHeight/2, Graphics.BOTTOM | Graphics.LEFT);
				}else{
					if(!game.confirmed && !dirty && !confirming && !game.clearPromptPending && !game.wallPostPromptPending && !game.busy && !game.resetPromptPending && !pendingExit && !pendingAction && !busy2){
						bodyFont2.drawStringAligned(g, game.connection.labelLeft, screenWidth/2-buttonFont.charWidth('\0')-buttonWidth,confirmBox.valueY+confirmBox.paddingX-buttonFont.lineHeight/2+bodyFont2.lineHeight/2, Graphics.BOTTOM | Graphics.RIGHT);
						bodyFont2.drawStringAligned(g, game.connection.labelRight, screenWidth/2+buttonFont.charWidth('\u0001')+buttonWidth,confirmBox.valueY+confirmBox.paddingX-buttonFont.lineHeight/2+bodyFont2.lineHeight/2, Graphics.BOTTOM | Graphics.LEFT);
					}else{
						bodyFont2.drawStringAligned(g, font.yesButtonLabel, screenWidth/2-buttonFont.charWidth('\0')-buttonWidth,confirmBox.valueY+confirmBox.paddingX-buttonFont.lineHeight/2+bodyFont2.lineHeight/2, Graphics.BOTTOM | Graphics.RIGHT);
						bodyFont2.drawStringAligned(g, font.noButtonLabel, screenWidth/2+buttonFont.charWidth('\u0001')+buttonWidth,confirmBox.valueY+confirmBox.paddingX-buttonFont.lineHeight/2+bodyFont2.lineHeight/2, Graphics.BOTTOM | Graphics.LEFT);
					}

				}
			}else{
				if(game.chargeState == 9){
					return;
				}

				bodyFont2.drawStringAligned(g, font.hintLine, screenWidth/2,confirmBox.valueY+confirmBox.paddingX , Graphics.HCENTER | Graphics.BOTTOM );
			}
		}
	}

	private void drawHelpScreen(Graphics g) {
		drawFrame(g, font.helpPageTitles[itemCount]);
		bodyFont2.paintText(g);
		drawSoftKeys(g, font.backText, null, null);
	}

	private void drawCredits(Graphics g) {
		drawFrame(g, font.screenTitles[game.currentState - 1]);

		// the credits start scrolling after 50 frames
		int y = topY -  (startCreditsY > 50 ? (startCreditsY-50)/3:0);
		int x = screenWidth/2;

		g.setClip(0, topY, screenWidth, boxHeight);

		String[] hints = game.session.getHints();
		String[] hints2 = game.session.getLinks();

		int titleHeight = y;

		for(int c = 0; c < hints.length; c++){
			titleFont.drawStringAligned(g, hints[c], x, y, Graphics.HCENTER | Graphics.TOP);
			y += titleFont.lineHeight;
		}

		for(int c = 0; c < hints2.length; c++){
			bodyFont2.drawStringAligned(g, hints2[c], x, y, Graphics.HCENTER | Graphics.TOP);
			y += bodyFont2.lineHeight;
		}

		y += bodyFont2.lineHeight;
		bodyFont2.drawStringAligned(g, "Production", x, y, Graphics.HCENTER | Graphics.TOP);
		y += bodyFont2.lineHeight;
		bodyFont2.drawStringAligned(g, "Chris Hale", x, y, Graphics.HCENTER | Graphics.TOP);
		y += bodyFont2.lineHeight;
		bodyFont2.drawStringAligned(g, "Sam Porter ", x, y, Graphics.HCENTER | Graphics.TOP);
		y += bodyFont2.lineHeight*2;
		bodyFont2.drawStringAligned(g, "Development", x, y, Graphics.HCENTER | Graphics.TOP);
		y += bodyFont2.lineHeight;
		bodyFont2.drawStringAligned(g, "Lee Fenwick", x, y, Graphics.HCENTER | Graphics.TOP);
		y += bodyFont2.lineHeight;
		bodyFont2.drawStringAligned(g, "Robin Castle", x, y, Graphics.HCENTER | Graphics.TOP);

		titleHeight = (y + bodyFont2.lineHeight - titleHeight);

		startCreditsY++;

		if((startCreditsY-50)/3 > titleHeight){
			y = (topY+boxHeight/2) - (bodyFont2.lineHeight * 3);

			bodyFont2.drawStringAligned(g, "Maple Games", x, y, Graphics.HCENTER | Graphics.TOP);
			y += bodyFont2.lineHeight;
			bodyFont2.drawStringAligned(g, "maplegames.example", x, y, Graphics.HCENTER | Graphics.TOP);
			y += bodyFont2.lineHeight;
			bodyFont2.drawStringAligned(g, "2009", x, y, Graphics.HCENTER | Graphics.TOP);
			y += bodyFont2.lineHeight*2;
			bodyFont2.drawStringAligned(g, "contact us at", x, y, Graphics.HCENTER | Graphics.TOP);
			y += bodyFont2.lineHeight;
			bodyFont2.drawStringAligned(g, "feedback@maplegames.example", x, y, Graphics.HCENTER | Graphics.TOP);
			y += bodyFont2.lineHeight;
			bodyFont2.drawStringAligned(g, new StringBuffer().append("Version: ").append(game.midletVersion).toString(), x, y, Graphics.HCENTER | Graphics.TOP);
		}

		g.setClip(0, 0, screenWidth, screenHeight);

		drawSoftKeys(g, font.backText, null, null);
	}

	private void drawBuyCreditsPage(Graphics g){
		try{
			drawFrame(g, font.screenTitles[game.currentState - 1]);

			int rowHeight = bodyFont2.lineHeight+buttonFont.lineHeight+3;

			int y = topY;

			int boxX = horizontalMargin;
			g.setColor(0xBBBBBB);
			g.drawRoundRect(boxX, y, screenWidth-2*horizontalMargin, boxHeight, 6, 6);
			y+=2;

			int rowTop = y;

			y++;

			g.setColor(0xFFFFFF);

			// selected rows get a vertical gradient background
			if(game.cursorRow == 0){
				for(int c = 0; c < rowHeight; c++){
					g.setColor(((239-(72 * c/rowHeight)) << 16) | ((24-(8 * c/rowHeight)) << 8) | (77-(21 * c/rowHeight)));
					g.fillRect(horizontalMargin*2, y+c, screenWidth-4*horizontalMargin, 1);
				}
			}

			bodyFont2.drawStringAligned(g, font.stepLabel, horizontalMargin*2, y, Graphics.TOP | Graphics.LEFT);
			bodyFont2.drawStringAligned(g, "1", horizontalMargin*2+bodyFont2.stringWidth(font.stepLabel)/2, y+bodyFont2.lineHeight, 17);
			bodyFont2.drawStringAligned(g, font.inputLabel, screenWidth/2, y, 17);

			y+= bodyFont2.lineHeight;

			inputField.paint(g, screenWidth/2-inputField.getWidth()/2, y, game.cursorRow == 0);

			if(game.creditsNumber.length() > 0){
				y = rowTop + rowHeight;
				int nextTop = y + 2;
				y++;

				g.setColor(0xFFFFFF);

				if(game.cursorRow==1){
					for(int c = 0; c < rowHeight; c++){
						g.setColor(((239-(72 * c/rowHeight)) << 16) | ((24-(8 * c/rowHeight)) << 8) | (77-(21 * c/rowHeight)));
						g.fillRect(horizontalMargin*2, y+c, screenWidth-4*horizontalMargin, 1);
					}
				}

				/*** OPERATOR ***/
				g.drawRoundRect(horizontalMargin*2, y, screenWidth-4*horizontalMargin, rowHeight, 6, 6);
				bodyFont2.drawStringAligned(g, font.stepLabel, horizontalMargin*2, y, Graphics.TOP | Graphics.LEFT);
				bodyFont2.drawStringAligned(g, "2", horizontalMargin*2+bodyFont2.stringWidth(font.stepLabel)/2, y+bodyFont2.lineHeight, 17);
				bodyFont2.drawStringAligned(g, font.operatorLabel, screenWidth/2, y, 17);

				y+=bodyFont2.lineHeight;

				int iy = y;

				int height = buttonFont.lineHeight/2-bodyFont2.lineHeight/2;

				iy+=height+1;

				if(game.operators == null) {
					if((frameCounter % 10) > 4){
						bodyFont2.drawStringAligned(g, font.emptyMarker, screenWidth/2, iy, 1);
					}
				}else{
					int pw = Math.max(bodyFont2.stringWidth(game.operators[game.longestOperator]), bodyFont2.stringWidth(font.operatorWidthText)) + 10;

					buttonFont.drawChar(g, game.operatorIndex > 0 ? '\0' : '\u0002', screenWidth/2-pw/2-buttonFont.charWidth(game.operatorIndex > 0 ? '\0' : '\u0002'), iy-buttonFont.lineHeight/2+bodyFont2.lineHeight/2);

					if(game.operatorIndex != -1){
						bodyFont2.drawStringAligned(g, game.operators[game.operatorIndex], screenWidth/2, iy, 1);
					}

					buttonFont.drawChar(g, game.operatorIndex < game.operators.length-1 ? '\u0001' : '\u0004', screenWidth/2+pw/2, iy-buttonFont.lineHeight/2+bodyFont2.lineHeight/2);
				}

				/*** CREDITS ***/
				if(game.operatorIndex != -1){
					y = nextTop + rowHeight;
					int thirdTop = y + 2;
					y++;

					g.setColor(0xFFFFFF);

					if(game.cursorRow==2){
						for(int c = 0; c < rowHeight; c++){
							g.setColor(((239-(72 * c/rowHeight)) << 16) | ((24-(8 * c/rowHeight)) << 8) | (77-(21 * c/rowHeight)));
							g.fillRect(horizontalMargin*2, y+c, screenWidth-4*horizontalMargin, 1);
						}
					}

					g.drawRoundRect(horizontalMargin*2, y, screenWidth-4*horizontalMargin, rowHeight, 6, 6);
					bodyFont2.drawStringAligned(g, font.stepLabel, horizontalMargin*2, y, Graphics.TOP | Graphics.LEFT);
					bodyFont2.drawStringAligned(g, "3", horizontalMargin*2+bodyFont2.stringWidth(font.stepLabel)/2, y+bodyFont2.lineHeight, 17);
					bodyFont2.drawStringAligned(g, font.creditsLabel, screenWidth/2, y, 17);

					y+= bodyFont2.lineHeight;

					iy = y;
					height = buttonFont.lineHeight/2-bodyFont2.lineHeight/2;
					iy+=height+1;

					if(game.prices == null) {
						if((frameCounter % 10) > 4){
							bodyFont2.drawStringAligned(g, font.emptyMarker, screenWidth/2, iy, 1);
						}
					}else{
						int pw = Math.max(bodyFont2.stringWidth(game.prices[game.longestPrice]), bodyFont2.stringWidth(font.creditsWidthText)) + 10;

						buttonFont.drawChar(g, game.priceIndex > 0 ? '\0' : '\u0002', screenWidth/2-pw/2-buttonFont.charWidth(game.priceIndex > 0 ? '\0' : '\u0002'), iy-buttonFont.lineHeight/2+bodyFont2.lineHeight/2);

						if(game.priceIndex >= 0){
							bodyFont2.drawStringAligned(g, game.prices[game.priceIndex], screenWidth/2, iy, 1);
						}

						buttonFont.drawChar(g, game.priceIndex < game.prices.length-1 ? '\u0001' : '\u0004', screenWidth/2+pw/2, iy-buttonFont.lineHeight/2+bodyFont2.lineHeight/2);
					}

					if(game.priceIndex != -1) {
						/*** BUY ***/
						int starTop = thirdTop + rowHeight;

						y = starTop + 1;

						if(game.cursorRow == 3){
							int avatarHeight = coinImage.getHeight();
							for(int c = 0; c < avatarHeight; c++){
								g.setColor(((239-(72 * c/avatarHeight)) << 16) | ((24-(8 * c/avatarHeight)) << 8) | (77-(21 * c/avatarHeight)));
								g.fillRect(horizontalMargin*2, y+c, screenWidth-4*horizontalMargin, 1);
							}
						}

						g.setColor(0xFFFFFF);

						int statisticHeight = coinImage.getHeight() > bodyFont2.lineHeight ? coinImage.getHeight(): bodyFont2.lineHeight;

						g.drawRoundRect(horizontalMargin*2, y, screenWidth-4*horizontalMargin, statisticHeight, 6, 6);
						bodyFont2.drawStringAligned(g, font.stepLabel, horizontalMargin*2, y, Graphics.TOP | Graphics.LEFT);
						bodyFont2.drawStringAligned(g, "4", horizontalMargin*2+bodyFont2.stringWidth(font.stepLabel)/2, y+bodyFont2.lineHeight, 17);
						bodyFont2.drawStringAligned(g, font.buyLabel, screenWidth/2, y+statisticHeight/2, Graphics.VCENTER | Graphics.HCENTER);

						/*** COIN ***/
						if(game.prices != null) {
							g.drawImage(coinImage, screenWidth / 2 + bodyFont2.stringWidth(font.buyLabel) / 2+5, y + statisticHeight / 2, Graphics.LEFT | Graphics.VCENTER);
						}

						int nx = horizontalMargin+10;

						String nickName = game.creditsNumber;
						/*** NICKNAME ***/
						bodyFont2.drawStringAligned(g, nickName, nx, starTop + statisticHeight, Graphics.LEFT | Graphics.TOP );
					}
				}
			}
		}catch(Throwable t){

		}

		drawSoftKeys(g, font.backText, null, null);
	}

	private void drawDetailsIfEnabled(Graphics g){
		if(creditsVisible){
			drawListMenu(g);
		}
	}

	private void drawItemCard(Graphics g) {
		itemCardBox.paint(g, screenWidth / 2 - itemCardBox.width / 2, screenHeight / 2 - itemCardBox.height / 2);
		int offset = itemCardBox.thumbY;
		int textHeight = 0;
		// Name and hint go on separate lines when together they would not fit the card's usable
		// width.
		if (titleFont.stringWidth(this.firstNames[this.game.cursorRow] + " " + this.itemHints[this.game.cursorRow]) >= itemCardBox.width - itemCardBox.prefWidth){
			titleFont.drawStringAligned(g, this.firstNames[this.game.cursorRow], screenWidth /2, offset, 0x11);
			offset += titleFont.lineHeight;
			textHeight += titleFont.lineHeight;
			titleFont.drawStringAligned(g, this.itemHints[this.game.cursorRow], screenWidth /2, offset, 0x11);
		} else 
			titleFont.drawStringAligned(g, this.firstNames[this.game.cursorRow] + " " + this.itemHints[this.game.cursorRow], screenWidth /2, offset, 0x11);
		offset += titleFont.lineHeight;
		textHeight += titleFont.lineHeight;
		// scores may be shorter than the selection list, in which case no score badge is drawn.
		if (scores.length > this.game.cursorRow) {
			String str = String.valueOf(scores[this.game.cursorRow]);
			int stringWidth2 = this.coinImage.getWidth() +
			bodyFont2.stringWidth(str);
			g.drawImage(this.coinImage, screenWidth /2 + stringWidth2 / 2, offset, Graphics.TOP | Graphics.RIGHT);
			bodyFont2.drawStringAligned(g, str, screenWidth /2 - stringWidth2 / 2, offset + this.coinImage.getHeight() / 2, 6);
		}
		offset += bodyFont2.lineHeight*2;
		textHeight += bodyFont2.lineHeight*2;
		if (this.infoText != null) {
			// Wrapped lines are cached. infoLines must be set to null when infoText changes, or
			// the old wrapping is shown.
			if (this.infoLines == null)
				this.infoLines = bodyFont2.wrapText(this.infoText, itemCardBox.trackWidth);
			bodyFont2.drawLines(g, this.infoLines, itemCardBox.thumbX, offset, 20);
			bodyFont2.drawStringAligned(g, this.font.warning, screenWidth /2, offset + (this.infoLines.size() + 2) * bodyFont.lineHeight, 0x11);
		} else {
			int offsetx = fontSymbol.charWidth('\037');
			if (this.game.awaitingReply) {
				String str = this.font.loadingText;
				int stringWidth = bodyFont.stringWidth(str);
				// Animated dots derived from tickCount modulo 40, so the suffix grows as the
				// counter advances.
				if (LoungeController.tickCount%40>10)
					str+=".";
				if (LoungeController.tickCount%40>20)
					str+=".";
				if (LoungeController.tickCount%40>20) 
					str+=".";
				int textY = screenHeight / 2;
				bodyFont.drawStringAligned(g, str, screenWidth /2 - stringWidth / 2, textY, 6);
			} else {
				// listLines is likewise cached and must be cleared when the selection changes.
				if (this.listLines == null)
					this.listLines = bodyFont2.wrapText(this.labelPrimary[this.game.cursorRow], itemCardBox.trackWidth);
				BitmapFont menuFont = bodyFont2;
				// Visible list height rounded down to whole lines after reserving two menu lines
				// and the title block. For example, trackHeight 100, lineHeight 12 and textHeight
				// 24 give (100 - 48) / 12 * 12 = 48, which is four lines.
				int sy2 = (itemCardBox.trackHeight - (menuFont.lineHeight * 2 + textHeight)) / bodyFont2.lineHeight * bodyFont2.lineHeight;
				if (this.listLines.size() * bodyFont2.lineHeight > sy2) {
					// Save the caller's clip so the scrolling window can be restricted and then
					// restored.
					int clipX = g.getClipX();
					int clipY = g.getClipY();
					int clipWidth = g.getClipWidth();
					int clipHeight = g.getClipHeight();
					g.setClip(itemCardBox.thumbX, offset, itemCardBox.trackWidth, sy2);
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
					bodyFont2.drawLines(g, this.listLines, itemCardBox.thumbX, offset - sy, 20);
					offset += sy2;
					++textScroll;
					g.setClip(clipX, clipY, clipWidth, clipHeight);
				} else {
					bodyFont2.drawLines(g, this.listLines, itemCardBox.thumbX, offset, 20);
					// One blank line is left between the text and the menu when the text fits.
					offset += (listLines.size() + 1) * bodyFont2.lineHeight;
				}
				int headerStart = screenWidth /2-(menuFont.stringWidth(this.font.cancelText) + fontSymbol.charWidth('\037')) / 2;	
				// mark 0 marks the first option and 1 marks the second with the cursor
				// glyph.
				if (this.game.mark == 0)
					fontSymbol.drawChar(g, '\037', headerStart,offset+(bodyFont2.lineHeight>>1)-(fontSymbol.lineHeight>>1));			
				menuFont.drawStringAligned(g, this.font.scoreLabelA, headerStart+offsetx, offset, 20);
				offset += menuFont.lineHeight;
				if (this.game.mark == 1)
					fontSymbol.drawChar(g, '\037', headerStart, offset + (bodyFont2.lineHeight>>1) - (fontSymbol.lineHeight>>1));
				menuFont.drawStringAligned(g, this.font.cancelText, headerStart+offsetx, offset, 20);
			}
		}
	}

	private void drawWaitingScreen(Graphics g) {
		// currentState is used 1-based to index slots, so it must be at least 1 here.
		drawFrame(g, this.font.slots[this.game.currentState - 1]);
		int stringWidth;
		String str;
		// roomState == 1 shows the connecting text. With no channels the empty text is shown,
		// otherwise the waiting text.
		if (this.game.roomState == 1) {
			str = this.font.connectingText;
			stringWidth = bodyFont.stringWidth(str);
			if (LoungeController.tickCount%40>10)
				str+=".";
			if (LoungeController.tickCount%40>20)
				str+=".";
			if (LoungeController.tickCount%40>20) 
				str+="."; 
		} else if (this.game.channels == null || this.game.channels.length == 0) {
			str = this.font.emptyText;
			stringWidth = bodyFont.stringWidth(str);
			drawSoftKeys(g, this.font.backKey, null, null);
		} else {
			str = this.font.waitText;
			stringWidth = bodyFont.stringWidth(str);
			if (LoungeController.tickCount%40>10)
				str+=".";
			if (LoungeController.tickCount%40>20)
				str+=".";
			if (LoungeController.tickCount%40>20) 
				str+=".";			
		}
		bodyFont.drawStringAligned(g, str, this.screenWidth / 2 - stringWidth / 2, this.screenHeight / 2, 6);
	}

	private void drawInvitePanel(Graphics g) {
		drawFrame(g, this.font.slots[this.game.currentState - 1]);
		int labelY = topY;
		int labelX = horizontalMargin;
		g.setColor(0xBBBBBB);
		g.drawRoundRect(labelX, labelY, screenWidth - 2 * horizontalMargin, panelHeight, 6, 6);
		labelY += 10;
		labelX += 10;
		int x = labelX;
		bodyFont2.drawStringAligned(g, this.font.invitePriceLabel, labelX, labelY, 20);
		labelY += bodyFont2.lineHeight;
		bodyFont2.drawStringAligned(g, new StringBuffer().append(this.messagePrice).append(" ").append(this.font.creditsWord).toString(), labelX, labelY, 20);
		labelY += bodyFont2.lineHeight;
		int rowY = labelY+bodyFont2.lineHeight;
		// The cursor glyph marks the row matching selection: 0 is the phone number, 1 the
		// invitation text, 2 the send button.
		if (this.game.cursorRow == 0)
			fontSymbol.drawChar(g, '\037', labelX,  rowY+bodyFont2.lineHeight/2-fontSymbol.lineHeight/2);
		int textX = labelX+fontSymbol.charWidth('\037');
		bodyFont2.drawStringAligned(g, this.font.inputLabel, textX, rowY, 20);
		rowY+=bodyFont2.lineHeight;

		this.inputField.paint(g, textX, rowY, false);
		rowY += this.inputField.height;
		labelX = x;
		if (this.game.cursorRow == 1) {
			fontSymbol.drawChar(g, '\037', labelX,  rowY+bodyFont2.lineHeight/2-fontSymbol.lineHeight/2);
		}
		textX = labelX+fontSymbol.charWidth('\037');
		bodyFont2.drawStringAligned(g, this.font.inviteTextLabel, textX, rowY, 20);
		rowY+=bodyFont2.lineHeight;

		// The invite message is wrapped once and cached in inviteLines, to 80% of the width
		// less a margin.
		if (inviteLines == null) 
			inviteLines = bodyFont2.wrapText(this.game.inviteMessage, 8*screenWidth/10 - 10);
		// At most five lines fit the box, so the fifth line is cut by three characters to end in
		// "..." and the rest are dropped.
		if (inviteLines.size() > 5) {
			String aString = (String)inviteLines.elementAt(4);
			inviteLines.setElementAt(aString.substring(0, aString.length() - 3) + "...", 4);
			while (inviteLines.size() > 5)
				inviteLines.removeElementAt(5);
		}
		g.setColor(0x3B3B3C);
		// Outer and inner frames of the five-line message box, 80% of the screen wide and centred.
		g.drawRect(screenWidth/2 - 4*screenWidth/10, rowY, 8*screenWidth/10, bodyFont2.lineHeight*5);
		g.setColor(0x222222);
		g.drawRect(screenWidth/2 - 4*screenWidth/10 +3, rowY+3, 8*screenWidth/10-6, bodyFont2.lineHeight*5-6);
		if (inviteLines != null)
			bodyFont2.drawLines(g, inviteLines, screenWidth/2 - 4*screenWidth/10 +5, rowY+2, 20);
		rowY += bodyFont2.lineHeight*5 + bodyFont2.lineHeight/2;
		labelX = x;		
		if (this.game.cursorRow == 2) {
			fontSymbol.drawChar(g, '\037', labelX,  rowY + bodyFont2.lineHeight / 2 - fontSymbol.lineHeight / 2);
		}
		textX = labelX+fontSymbol.charWidth('\037');
		g.setColor(0xEB0000);
		g.fillRoundRect(textX, rowY, bodyFont2.stringWidth(this.font.sendLabel) + 20, bodyFont2.lineHeight, 3, 3);
		g.setColor(0xFFFFFF);
		g.drawRoundRect(textX, rowY, bodyFont2.stringWidth(this.font.sendLabel) + 20, bodyFont2.lineHeight, 3, 3);
		bodyFont2.drawStringAligned(g, this.font.sendLabel, textX+10, rowY, 20);
		drawSoftKeys(g, this.font.backKey, null, null);
	}

	private void paintStartScreen(Graphics g)
	{
		// The first frame at 100% records the time once; a non-zero loadedTime is never
		// overwritten.
		if (game.loadProgress == 100 && LoungeController.loadedTime == 0L)			
				LoungeController.loadedTime = System.currentTimeMillis();

		int n = 0;
		// The lock image is centred only when the image plus two text lines fit below mid-screen;
		// otherwise drawing starts at y 0.
		if((screenHeight /2) + imageLock.getHeight()/2 + 2*g.getFont().getHeight() < screenHeight)
			n = screenHeight /2 - imageLock.getHeight()/2;

		// Anchor 17 is HCENTER | TOP.
		g.drawImage(imageLock, screenWidth /2, n, Graphics.TOP | Graphics.HCENTER);
		n+=imageLock.getHeight();
		g.setColor(16777215);
		g.drawString("LOADING", screenWidth /2, n, 17);
		n += g.getFont().getHeight();
		g.drawString(game.loadProgress + "%", screenWidth /2, n, 17); 
	}//paintStartScreen()

	/**
	 * Draw a progress bar with i completion out of total
	 */
	private int drawProgressBar(Graphics g, int x, int y, int value, int total) {
		int centerX = x, centerY = y;
		int progressPercent;
		if ((progressPercent = LoungeController.percentOf(value, total)) == 0)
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
		String barGlyphs = sb.toString();

		fontSymbol.drawStringAligned( g, barGlyphs, centerX, centerY - fontSymbol.lineHeight/2, 8);
		bodyFont2.drawStringAligned( g, progressPercent + "%", centerX - fontSymbol.stringWidth(barGlyphs)/2, centerY - bodyFont2.lineHeight/2, 1);
		return y+fontSymbol.lineHeight;
	}//drawProgressBar()

	private void drawRoomEntry(Graphics g) {
		// itemData holds 19 entries per item after one leading entry, so field k of the selected
		// item is at 19 * selectedItem + 1 + k.
		drawFrame(g, (String)this.itemData.elementAt(19 * this.selectedItem + 1 + 1));
		int c;		
		int x = topY+2;
		int labelX = this.screenWidth / 2 - this.dialogWidth / 2 - this.dialogPadX;
		g.setColor(0xAAAAAA);
		g.fillRoundRect(labelX, x, this.dialogWidth + 2 * this.dialogPadX, this.dialogHeight + 2 * this.dialogPadY, this.dialogPadX*2, this.dialogPadY*2);
		String str = new StringBuffer().append(this.font.scorePrefix).append((String)this.itemData.elementAt(this.selectedItem * 19 + 8 + 1)).append(this.font.scoreSeparator).append((String)this.itemData.elementAt(this.selectedItem * 19 + 9 + 1)).toString();
		bodyFont2.drawStringAligned(g, str, this.screenWidth / 2 + this.dialogWidth / 2 + this.dialogPadX, x, 0x28);
		// A state of 2 takes the item's own colour from field 6; otherwise a fixed dark grey is
		// used. c is reused for the footer and header boxes.
		if (this.downloadState == 2)
			c = ((Integer)this.itemData.elementAt(1 + 19 * this.selectedItem + 6)).intValue();
		else
			c = 0x404040;
		g.setColor(c);
		g.fillRoundRect(this.screenWidth / 2 - this.dialogWidth / 2 - this.dialogPadX + 1, x + 1, this.dialogWidth + 2 * this.dialogPadX - 2, this.dialogHeight + 2 * this.dialogPadY - 2, this.dialogPadX*2, this.dialogPadY*2);
		x += this.dialogPadY;
		if (this.downloadState == 1) {
			bodyFont.drawStringAligned(g, this.font.waitText, this.screenWidth / 2, x + bodyFont.lineHeight, 0x11);
			int [] is;
			if ((is = this.game.connection.getProgress(this.downloadKey)) != null) {
				// is[0] and is[1] are used as done and total, giving a whole percent. For example,
				// 30 of 120 gives 25.
				int v = is[0]*100 / is[1]; 
				bodyFont.drawStringAligned(g, v+" % done", this.screenWidth / 2, x + 2*bodyFont.lineHeight, 0x11);
			}
		} else if (this.downloadImage != null)
				g.drawImage(this.downloadImage, this.screenWidth / 2, x, 0x11 );
		x += this.dialogHeight + this.dialogPadY*2;
		g.setColor(0xBBBBBB);
		g.fillRoundRect(this.screenWidth / 2 - this.dialogWidth / 2 - this.dialogPadX, x , this.dialogWidth + 2 * this.dialogPadX + 2, bodyFont2.lineHeight*3+2, this.dialogPadX*2, this.dialogPadY*2);
		g.setColor(c);
		g.fillRoundRect(this.screenWidth / 2 - this.dialogWidth / 2 - this.dialogPadX + 1, x + 1, this.dialogWidth + 2 * this.dialogPadX, bodyFont2.lineHeight*3, this.dialogPadX*2, this.dialogPadY*2);
		x+=2;
		// Clip to the three-line box so scrolled lines outside it are hidden. The clip is then
		// reset to the full screen, not to the caller's clip.
		g.setClip(this.screenWidth / 2 - this.dialogWidth / 2 - this.dialogPadX+1, x, this.dialogWidth + 2 * this.dialogPadX,bodyFont2.lineHeight*3-1);
		int chatScrollY = 0;
		if (this.chatLines.size() > 2)
			this.chatScroll++;
		// after a pause, scroll the lines down, hold, then scroll them back up
		if (this.chatScroll > 100) 
			if ((this.chatScroll - 100)/4 <= (this.chatLines.size() - 3)*bodyFont2.lineHeight)
				chatScrollY = (this.chatScroll - 100)/4;
			else if ((this.chatScroll - 100)/4 > (this.chatLines.size() + 2)*bodyFont2.lineHeight){
				// Reverse phase: the overflow minus the distance travelled past the hold window.
				chatScrollY = (this.chatLines.size() - 3)*bodyFont2.lineHeight - ((this.chatScroll - 100)/4 - (this.chatLines.size() + 3)*bodyFont2.lineHeight);
				if (chatScrollY == 0)
					this.chatScroll = 0;
			} else
				chatScrollY = (this.chatLines.size() - 3)*bodyFont2.lineHeight;
		bodyFont2.drawLines(g, this.chatLines, this.screenWidth / 2, x - chatScrollY, 0x11);
		g.setClip(0, 0, this.screenWidth, this.screenHeight);
		x+=bodyFont2.lineHeight*3;
		if (this.headerText != null && this.headerText.length() > 0) {				
			x += fontTitle.lineHeight-1;
			int stringWidth = bodyFont2.stringWidth(this.headerText)+4;
			g.setColor(0xBBBBBB);
			int headlineX = this.screenWidth / 2 - stringWidth / 2;
			g.fillRoundRect(headlineX, x, stringWidth + 2, bodyFont2.lineHeight + 2, this.dialogPadX*2, this.dialogPadY*2);
			headlineX++;
			g.setColor(c);
			g.fillRoundRect(headlineX, x + 1, stringWidth, bodyFont2.lineHeight, this.dialogPadX*2, this.dialogPadY*2);
			headlineX++;
			fontTitle.drawStringAligned(g, this.font.headline, this.screenWidth / 2, x+3, 0x21 );
			x++;
			bodyFont2.drawStringAligned(g, this.headerText, headlineX, x, 0x14);
			x += bodyFont2.lineHeight;
		}
		// The hint depends on the last input. With key 'F' none is shown. A negative action other
		// than -3 shows item 1 only for -4, and other actions show item 0.
		if ('F' != this.lastKey) {		
			if (this.lastAction < 0 && this.lastAction != -3) {
				if (this.lastAction == -4)
					bodyFont2.drawStringAligned(g, this.font.menuItems[1], this.screenWidth / 2, x, 0x11);
			} else
				bodyFont2.drawStringAligned(g, this.font.menuItems[0], this.screenWidth / 2, x, 0x11);
		}
		if (game.awaitingReply) {
			String str1 = this.font.waitText;
			// tickCount % 30 / 10 yields 0 to 2 dots, cycling as tickCount advances.
			for (int i=0; i <LoungeController.tickCount%30/10; i++)
				str1+=".";
			bodyFont.drawStringAligned(g, str1, this.screenWidth/2, x, 0x11);
		} 
		String softKeyRight = this.font.menuKey;
		// The right soft key changes only under the same condition that shows menu item 1.
		if ('F' != this.lastKey && this.lastAction == -4)
			softKeyRight = this.font.softKeyRight;
		drawSoftKeys(g, this.font.backKey, null, softKeyRight);
		if (this.hasOverlay)
			drawJoinTextPopup(g);
	}

	private void drawTable(Graphics g) {
		int labelY = topY;
		int labelX = horizontalMargin;
		String str3;
		// cursorOffset 1 and 3 are full-screen states that return before the table is drawn.
		if (this.cursorOffset == 1) {
			drawFrame(g, this.font.rankingTitle);
			drawSpinnerAt(g, this.screenHeight / 2);
			return;
		}
		if (this.cursorOffset == 3) {
			drawFrame(g, this.font.joinMessage);
			g.setColor(0xBBBBBB);
			g.drawRoundRect(labelX, labelY, screenWidth - 2 * horizontalMargin, panelHeight, 6, 6);
			bodyFont.drawStringAligned(g, this.font.completeMessage, this.screenWidth / 2, this.screenHeight / 2, 3);
			drawSoftKeys(g, this.font.backKey, null, null);
			return;
		}
		// The table needs at least six log entries, since elements 4 and 5 are read below; an
		// empty log shows the empty message.
		if (this.logLines.size() == 0) { 
			drawFrame(g, this.font.rankingTitle);
			g.setColor(0xBBBBBB);
			g.drawRoundRect(labelX, labelY, screenWidth - 2 * horizontalMargin, panelHeight, 6, 6);
			bodyFont.drawStringAligned(g, this.font.emptyMessage, this.screenWidth / 2, this.screenHeight / 2, 3);
			drawSoftKeys(g, this.font.backKey, null, null);
			return;
		}
		int c=0x2C241C;
		int stringWidth;
		String str;
		drawFrame(g, (String)this.logLines.elementAt(4));
		labelY = topY;
		labelX = horizontalMargin;
		g.setColor(0xBBBBBB);
		// The background fill ends at the keypad's bottom edge, not at panelHeight.
		g.fillRect(labelX, labelY+2, screenWidth - 2 * horizontalMargin, (this.keypad.top + this.keypad.height) - labelY-2);
		g.drawRoundRect(labelX, labelY, screenWidth - 2 * horizontalMargin, panelHeight, 6, 6);
		stringWidth = horizontalMargin;
		labelY += 2;
		str = ScoreRow.rankHeader;
		g.setColor(c);
		g.fillRect(stringWidth, labelY, bodyFont2.stringWidth(str)+2, bodyFont2.lineHeight+2);
		bodyFont2.drawStringAligned(g, str, stringWidth+1, labelY+1, 0x14);
		stringWidth += bodyFont2.stringWidth(str) + 4;
		str = ScoreRow.flagHeader;
		g.setColor(c);
		g.fillRect(stringWidth, labelY, bodyFont2.stringWidth(str)+2, bodyFont2.lineHeight+2);
		bodyFont2.drawStringAligned(g, str, stringWidth+1, labelY+1, 0x14);
		stringWidth += bodyFont2.stringWidth(str) + 4;
		str = ScoreRow.playerHeader;
		g.setColor(c);
		g.fillRect(stringWidth, labelY, bodyFont2.stringWidth(str)+2, bodyFont2.lineHeight+2);
		bodyFont2.drawStringAligned(g, str, stringWidth+1, labelY+1, 0x14);
		stringWidth += bodyFont2.stringWidth(str)+4;
		// The last header cell fills the remaining width up to the right inset.
		str3 = new StringBuffer().append("  ").append(this.logLines.elementAt(5)).append("  ").toString(); 
		int lastCellWidth = this.screenWidth-stringWidth-horizontalMargin-2;
		g.setColor(c);
		g.fillRect(stringWidth, labelY, lastCellWidth, bodyFont2.lineHeight+2);
		bodyFont2.drawStringAligned(g, str3, stringWidth+1, labelY+1, 0x14);
		this.keypad.paint(g, 0xCB4949, 0x812828, 0xC16D3F, true);
		str3 = null;
		String softKeyMiddle = null;
		String softKeyRight = null;
		// While busy or with an empty lounge only the notice is offered. Otherwise the select key
		// appears only when the highlighted row is a ScoreRow.
		if (this.busy || this.keypad.items.isEmpty()) {
			softKeyMiddle = this.font.selectKey;

		} else {	
			if (this.keypad.items.size() > 0 && this.keypad.items.elementAt(this.keypad.selected) instanceof ScoreRow)
				softKeyMiddle = this.font.selectLabel;
	  		str3 = this.font.backKey;
			softKeyRight = this.font.menuKey;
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
				g.fillRect( x, y + i, menuWidth + padX*2, 1);
			}
		} else {
			g.setColor(0x3C4D4E);
			g.fillRoundRect(x, y, menuWidth + padX*2, aHeight, 4, 4);
		}

		g.setColor(j);
		bodyFont.stringWidth(buttonText);
		// Labels are drawn only in list mode; otherwise only the button shapes appear.
		if (currentMode == listMode) {

			bodyFont.drawStringAligned(g, buttonText, x + padX, y + aHeight/2 - bodyFont.lineHeight /2, 0x10);
		}
		g.drawRoundRect(x, y, menuWidth + padX*2, aHeight, 4, 4);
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
				x = screenWidth - menuWidth - padX*2-1;
				// The menu is drawn upward from bottomY by menuAnimOffset, clipped so nothing goes below
				// bottomY.
				int y = bottomY-menuAnimOffset;

				g.setClip(x, y,menuWidth + padX*2, bottomY-y);
				int textColor;
				for(int i =0; i<menuItems.length; i++){
					if(pressedIndex == i){
						textColor = 0x6C525A;
					}else{
						textColor = 0xFFFFFF;
					}
					g.setColor(textColor);
					drawButton(g, menuItems[i], pressedIndex == i, x, y, buttonHeight);
					y += buttonHeight + buttonGap;
				}
			break;}
			case 5:
			{
				x = screenWidth - menuWidth - padX*2-1;
				int y = bottomY-menuAnimOffset;
				// Mode 5 draws a single plain panel listing every label instead of separate
				// buttons.
				int h2 = menuItems.length*bodyFont2.lineHeight+padX;
				g.setClip(x, y,menuWidth + padX*2, bottomY-y);
				g.setColor(panelColor);
				g.fillRoundRect(x, y, menuWidth + padX*2, h2, 4, 4);
				g.setColor(0xFFFFFF);
				g.drawRoundRect(x, y, menuWidth + padX*2, h2, 4, 4);
				x+=padX;
				y+=padX;
				for(int i =0; i<menuItems.length; i++){
					bodyFont2.drawStringAligned(g, menuItems[i],x,y,0x14);
					y += bodyFont2.lineHeight;
				}
			break;}
			default:
				break;
		}
		// Restore the caller's clip, since both branches narrow it.
		g.setClip(clipX, clipY, clipWidth, clipHeight);

	}

	private void paintList(Graphics g) {
		// Background & (optional) selected panel
		drawFrame(g, font.slots[game.currentState - 1]);

		frame.paint(g, 0xcb4949, 0x812828, 0xc16d3f, true);

		g.setClip(0, 0, screenWidth, screenHeight);
		// Message list panel
		if (frame.items.size() == 0) {
			bodyFont.drawStringAligned(g, font.emptyListText, screenWidth / 2,
					frame.top + frame.height / 2, 33);
		}

		int tx = messageX;
		int ty = frame.top + frame.height + 2;
		int tw = messageWidth;
		int th = bottomY - (frame.top + frame.height) - 4;

		// The message panel is cached and only rebuilt when needed
		if (messagePanelImage == null || game.chatOpen) {
			game.chatOpen = false;
			messagePanelImage = Image.createImage(tw, th);
			Graphics ig = messagePanelImage.getGraphics();

			// Message Panel
			ig.setColor(0x812828);
			ig.fillRect(0, 0, tw, th);

			if (!frame.highlightOn) {
				ig.setColor(0xc16d3f);
				ig.drawRect(0, 0, tw - 1, th - 1);
			}

			// Heading + line
			int lineY = 9 + bodyFont.lineHeight;
			ig.setColor(0x675c53);
			// This is the number of ruled lines that fit under the heading. For a menu entry it is
			// capped at the number of wrapped rows.
			int ruledLines = (th - 4 - lineY) / bodyFont.lineHeight;

			if (game.currentEntry == null) {
				bodyFont2.reset();
			} else if (game.currentEntry.kind == 2) {
				// Menu mode; split the display into menu rows
				menuEntries = bodyFont2.wrapText(game.currentEntry.body,
						messageWidth - 10);

				if (menuEntries.size() < ruledLines)
					ruledLines = menuEntries.size();

				bodyFont2.reset();

				// The unread counter is sent and cleared only when the entry is actually shown.
				// That means not while the frame is highlighted.
				if (!frame.highlightOn) {
					if (game.currentEntry.unread) {
						game.sendReadMark(game.currentEntry.index);
					}
					game.currentEntry.unread = false;
					game.updateUnreadFlags();
				}

			} else { // just text
				bodyFont2.setText(
						game.currentEntry.body,
						tx + textPaddingX * 2 + 1, ty + textPaddingY + 1,
						tw - textPaddingX * 4, th - textPaddingY * 2, false);
				textScrollable = bodyFont2.isScrollable();

				// Kind 5 entries never clear their unread state here. Scrollable text shown under
				// a highlighted frame does not clear it either.
				if ((game.currentEntry.kind != 5)
						&& (!textScrollable || !frame.highlightOn)) {
					if (game.currentEntry.unread)
						game.sendReadMark(game.currentEntry.index);

					game.currentEntry.unread = false;
					game.updateUnreadFlags();
				}

			}

			// Underline
			if (textScrollable)
				lineY += bodyFont2.indicatorHeight;
			for (int i = 0; i < ruledLines; i++) {
				ig.drawLine(4, lineY, tw - 5, lineY);
				lineY += bodyFont2.lineHeight;
			}
			filterHeight = th;
			filterWidth = tw;
			// The buffer position is recorded before the filter runs, so the filter sees the
			// position the panel was built for.
			cachedBufferX = bufferX;
			messagePanelImage = ImageFilter.applyFilter(messagePanelImage, this);
		}
		// Anchor 20 is TOP|LEFT, so the cached panel is placed with its corner at tx, ty.
		g.drawImage(messagePanelImage, tx, ty, Graphics.TOP | Graphics.LEFT);

		// Write text
		ty += 9;
		// For menu entries, the pointer glyph marks the option whose index equals cursorRow, from
		// 0 to 2. Its x position is left of the centred text by half that text's width plus the
		// glyph width.
		if (!frame.highlightOn) {
			if (game.currentEntry != null && game.currentEntry.kind == 2) {
				bodyFont2.drawLines(g, menuEntries, screenWidth / 2, ty, 17);

				int my = ty + bodyFont2.lineHeight * (1 + menuEntries.size());
				int mw = bodyFont2.stringWidth(font.firstOptionText);
				bodyFont2.drawStringAligned(g, font.firstOptionText, screenWidth / 2, my, 17);
				if (game.cursorRow == 0)
					fontSymbol.drawChar(g, '\u001f', screenWidth / 2 - mw / 2 - fontSymbol.charWidth('\u001f'),
							my + bodyFont2.lineHeight / 2 - fontSymbol.lineHeight / 2);

				my += bodyFont2.lineHeight;
				int mw2 = bodyFont2.stringWidth(font.secondOptionText);
				bodyFont2.drawStringAligned(g, font.secondOptionText, screenWidth / 2, my, 17);
				if (game.cursorRow == 1)
					fontSymbol.drawChar(g, '\u001f', screenWidth / 2 - mw2 / 2 - fontSymbol.charWidth('\u001f'),
							my + bodyFont2.lineHeight / 2 - fontSymbol.lineHeight / 2);

				my += bodyFont2.lineHeight;
				int mw3 = bodyFont2.stringWidth(font.thirdOptionText);
				bodyFont2.drawStringAligned(g, font.thirdOptionText, screenWidth / 2, my, 17);
				if (game.cursorRow == 2) {
					fontSymbol.drawChar(g, '\u001f', screenWidth / 2 - mw3 / 2 - fontSymbol.charWidth('\u001f'),
							my + bodyFont2.lineHeight / 2 - fontSymbol.lineHeight / 2);
				}
			} else { // just text
				bodyFont2.paintText(g);
			}
		} else { // if highlighted
			if (!textScrollable) {
				bodyFont2.paintText(g);
			}
		}

		// Prepare soft-keys
		String s2 = null;
		String s3 = null;

		// The left key reads exit on the list and back when the frame is highlighted.
		String sl1 = !frame.highlightOn ? font.exitText : font.backText;

		if (frame.items.size() > 0) {
			if (!game.hasFilter) {
				s2 = font.actionText;
				if (game.buckets[frame.selected].size() > 0) {
					s3 = font.deleteKeyLabel;
				}
			} else {
				s3 = font.deleteKeyLabel;

				// With a filter active and the frame highlighted, the centre key closes scrollable
				// text and menus. It also closes kind 3 entries that have a non-empty scr2_1.
				if (frame.highlightOn
						&& (textScrollable
								|| (game.currentEntry.kind == 2) || (game.currentEntry.kind == 3
								&& scr2_1 != null && scr2_1.length() > 0))) {
					s2 = font.closeText;
				} else if (game.currentEntry != null) {
					if (game.currentEntry.kind == 2) {
						s2 = font.actionText;
					} else if ((game.currentEntry.kind == 0)
							|| ((game.currentEntry.kind == 3)
									&& (scr2_1 != null) && (scr2_1.length() > 0))) {
						s2 = font.replyText;
					}
				}
			}
		}

		drawSoftKeys(g, sl1, s2, s3);
	}

	private void drawSoftKeys(Graphics g, String s1, String s2, String s3) {
	// Only the centre key is offered while busy.
	if (itemDisabled || ((game.invites.active
	  && !game.invites.isChallenger) && !game.invites.finished)
	  || m_busy || (m_resyncing) || (currentMode != idleMode)) {
	  s1 = null;
	  s2 = font.actionText;
	  s3 = null;

	  if (currentMode != idleMode) {
		s3 = font.exitText;
		if (mode == 5) {
		  s2 = null;
		}
	  }
	}

	// The clip is saved here because the banner code below narrows it, and the soft-key labels are
	// drawn inside that narrowed area before line 351 restores it.
	int sclipx = g.getClipX(), sclipy = g.getClipY(), sclipw = g
	  .getClipWidth(), scliph = g.getClipHeight();

	// Notification banner sliding in and out above the soft-keys
	if (game.bannerQueue != null && game.bannerQueue.loading
			&& game.bannerQueue.activeName != null) {
		int clipY = 0;
		// The banner's timeline is split into eighths of stripLength, with stripFrame as the current
		// position. In the first eighth only clipY grows, revealing the strip; in the last eighth
		// it shrinks again; in between the panel is drawn. For example, with stripLength 80 and
		// stripFrame 5, clipY is height - height*5/10, which is half the font height.
		if (game.bannerQueue.stripFrame < game.bannerQueue.stripLength / 8) {
			clipY = bodyFont.lineHeight
					- bodyFont.lineHeight
					* game.bannerQueue.stripFrame
					/ (game.bannerQueue.stripLength / 8);
		} else if (game.bannerQueue.stripFrame > 7 * game.bannerQueue.stripLength / 8) {
			clipY = bodyFont.lineHeight
					* (game.bannerQueue.stripFrame - 7
							* game.bannerQueue.stripLength / 8)
					/ (game.bannerQueue.stripLength / 8);
		} else {
			g.setColor(panelColor);

			// Define panel to slide up or down
			int buttonPanelHeight = bodyFont.lineHeight;
			// In the second and seventh eighths the panel height ramps up and then down. With
			// stripLength 80 and stripFrame 15, it is height*(15-10)/10, which is half the font height.
			// Between a quarter and three quarters the panel stays at the full font height.
			if (game.bannerQueue.stripFrame < game.bannerQueue.stripLength / 4) {
				buttonPanelHeight = bodyFont.lineHeight
						* (game.bannerQueue.stripFrame - game.bannerQueue.stripLength / 8)
						/ (game.bannerQueue.stripLength / 8);
			} else if (game.bannerQueue.stripFrame > 3 * game.bannerQueue.stripLength
					/ 4) {
				buttonPanelHeight = bodyFont.lineHeight
						- bodyFont.lineHeight
						* (game.bannerQueue.stripFrame - 3 * game.bannerQueue.stripLength / 4)
						/ (game.bannerQueue.stripLength / 8);
			}

			g.fillRect(cmdPadding, screenHeight - buttonPanelHeight, screenWidth - 2 * cmdPadding, buttonPanelHeight);

			bodyFont.drawStringAligned(g, font.notificationText, screenWidth / 2, screenHeight
					- buttonPanelHeight, 17);
		}
		// The soft-key labels drawn below land only in this strip, which is clipY high at the
		// bottom of the screen. A clipY of 0 means they are fully hidden.
		g.setClip(0, screenHeight - clipY, screenWidth, titleFont.lineHeight);
	}

	// This second override runs after the banner and checks only invites.active, so it also blanks
	// the keys while the player is the challenger.
	if (itemDisabled || game.invites.active || m_busy) {
	  s1 = null;
	  s2 = font.actionText;
	  s3 = null;
	}

	// These flags record which soft keys had a label this frame. They are set after every
	// override, so they always match what is on screen.
	leftKeyShown = (s1 != null);
	rightKeyShown = s3 != null;
	centreKeyShown = s2 != null;

	// Set the softkey text on the screen.
	if (s1 != null) {
	  bodyFont
		.drawStringAligned(g, s1, cmdPadding, bottomY + (screenHeight - bottomY)
		  / 2, 6);
	}

	if (s2 != null) {
	  bodyFont.drawStringAligned(g, s2, screenWidth / 2, bottomY + (screenHeight - bottomY)
		/ 2, 3);
	}

	if (s3 != null) {
	  bodyFont.drawStringAligned(g, s3, screenWidth - cmdPadding,
		bottomY + (screenHeight - bottomY) / 2, 10);
	}

	g.setClip(sclipx, sclipy, sclipw, scliph);
  }

	private void drawPlayerCard(Graphics g) {
		// Any failure while painting the detail resets the selection and drops the rest of this
		// frame.
		try {
		playerCardBox.paint(g, screenWidth / 2 - playerCardBox.width / 2, screenHeight / 2 - playerCardBox.height / 2);

		int ty = playerCardBox.thumbY;

		if (game.awaitingReply) {
			int tx, tw;
			String label = font.loadingText;
			tw = bodyFont2.stringWidth(label);
			// Animated trailing dots
			if (LoungeController.tickCount % 40 > 10)
				label += ".";
			if (LoungeController.tickCount % 40 > 20)
				label += ".";
			if (LoungeController.tickCount % 40 > 30)
				label += ".";

			tx = playerCardBox.thumbX + playerCardBox.trackWidth / 2 - tw / 2;

			bodyFont2.drawStringAligned(g, label, tx, ty, 20);
			return;
		}

		if (messageLines != null) {
			int tx;
			ty += 2 * bodyFont2.lineHeight;
			tx = playerCardBox.thumbX + playerCardBox.trackWidth / 2;
			bodyFont2.drawLines(g, messageLines, tx, ty, 17);

			ty += bodyFont2.lineHeight * (2 + messageLines.size());
			tx = playerCardBox.thumbX + playerCardBox.trackWidth / 2;
			bodyFont2.drawStringAligned(g, font.continueText, tx, ty, 17);

			return;
		}

		g.setColor(playerCardBox.colorAt(titleFont.lineHeight));
		g.drawLine(playerCardBox.thumbX, ty, playerCardBox.thumbX + playerCardBox.trackWidth, ty);

		int tw, dx = 0;

		String statusCaption;
		// Names wider than the panel are panned back and forth
		if ((tw = titleFont.stringWidth(game.selectedPlayer.playerName)) > playerCardBox.trackWidth) {
			if (game.errorCode > 50) {
				if ((game.errorCode - 50) / 2 <= tw
						- playerCardBox.trackWidth) {
					// pan right
					dx = (game.errorCode - 50) / 2;
				} else if ((game.errorCode - 50) / 2
						- 20 > tw - playerCardBox.trackWidth) {
					// pan left
					dx = tw
							- playerCardBox.trackWidth
							- ((game.errorCode - 50)
									/ 2 - 20 - (tw - playerCardBox.trackWidth));
					// Reaching 0 on the way back ends the pan. Clearing autoSave stops the counter
					// at line 421 until it is set again, for example by the line scroller at line
					// 542.
					if (dx == 0) {
						game.errorCode = 0;
						game.autoSave = false;
					}
				} else {
					// wait
					dx = tw - playerCardBox.trackWidth;
				}
			}

			if (game.autoSave)
				game.errorCode++;

			g.setClip(playerCardBox.thumbX, 0, playerCardBox.trackWidth, screenHeight);
			titleFont.drawStringAligned(g, game.selectedPlayer.playerName,
					playerCardBox.thumbX - dx, playerCardBox.textY + playerCardBox.paddingY / 2, 6);
			g.setClip(0, 0, screenWidth, screenHeight);
		} else {
			// A name that fits needs no panning, so the shared autoSave clock is released.
			game.autoSave = false;
			titleFont.drawStringAligned(g, game.selectedPlayer.playerName, screenWidth / 2, playerCardBox.textY
					+ playerCardBox.paddingY / 2, 3);
		}

		ty += paddingY + 1;
		int rowTop = ty;
		int y = ty;

		// paint background of icon...
		fillGradientRect(g, playerCardBox.thumbX, lineHeight, y, y + lineHeight,
				PlayerRow.statusColors[game.selectedPlayer.iconIndex][0],
				PlayerRow.statusColors[game.selectedPlayer.iconIndex][1]);

		g.drawImage(profileStatusIcons[game.selectedPlayer.iconIndex], playerCardBox.thumbX
				+ lineHeight / 2, y + lineHeight / 2 + 2, 3);

		int fontMaxHeight = 16 > bodyFont2.lineHeight ? 16 : bodyFont2.lineHeight;
		y += lineHeight / 2 - (fontMaxHeight + bodyFont2.lineHeight) / 2 + fontMaxHeight;

		int teamWidth = game.selectedPlayer.flagIndex != -1 ? 22 : 0;

		if (game.selectedPlayer.sex != ' ') {
			// This width is measured but not stored.
			bodyFont2.stringWidth(" "
					+ game.getLabel(game.selectedPlayer.sex));
		}

		// Draw the flag above the name.
		if (game.selectedPlayer.flagIndex != -1) {
			// flagsImage is a strip of 22-pixel cells. Shifting it left by flagIndex*22 and
			// clipping to one 22 by 16 cell shows only that flag.
			g.setClip(playerCardBox.thumbX + lineHeight + 5, y - 16, 22, 16);
			g.drawImage(flagsImage, playerCardBox.thumbX + lineHeight + 5
					- game.selectedPlayer.flagIndex
					* 22, y - 16, 20);
			g.setClip(0, 0, screenWidth, screenHeight);
		}

		if (game.selectedPlayer.sex != ' ') {
			bodyFont2.drawStringAligned(g, " "
					+ game.getLabel(game.selectedPlayer.sex),
					playerCardBox.thumbX + lineHeight + 5 + teamWidth, y, 36);
		}

		if (game.selectedPlayer.iconIndex == 1) {
			statusCaption = font.onlineStatusLabel
					+ "("
					+ game.selectedPlayer.caption
					+ ")";
		} else if (game.selectedPlayer.iconIndex == 2) {
			statusCaption = font.inGameStatusLabel
					+ "("
					+ game.selectedPlayer.caption
					+ ")";
		} else {
			statusCaption = font.offlineStatusLabel;
		}

		int statusCaptionWidth = bodyFont2.stringWidth(statusCaption);

		if (tw > playerCardBox.thumbX + playerCardBox.trackWidth) {
			while (statusCaptionWidth > playerCardBox.thumbX + playerCardBox.trackWidth) {
				// each pass is one character shorter: four go (from the second pass on, the
				// "..." put on before and one more) and "..." is put on
				statusCaption = statusCaption.substring(0, statusCaption.length() - 4) + "...";
				statusCaptionWidth = bodyFont2.stringWidth(statusCaption);
			}
		}

		bodyFont2.drawStringAligned(g, statusCaption, playerCardBox.thumbX + lineHeight + 5, y, 20);

		ty = rowTop + lineHeight + paddingY;
		g.setColor(playerCardBox.colorAt(titleFont.lineHeight));
		g.drawLine(playerCardBox.thumbX, ty, playerCardBox.thumbX + playerCardBox.trackWidth, ty);

		ty += paddingY + 1;

		if (quotedLines != null) {
			int rowStart = ty;
			fillGradientRect(g, playerCardBox.thumbX, lineHeight, ty, ty + lineHeight,
					0xffffff, 0xf1f3f4);
			int midY = ty + lineHeight / 2;
			g.drawImage(chipImage, playerCardBox.thumbX + lineHeight / 2, midY, Graphics.VCENTER | Graphics.HCENTER);

			int y2;
			if (quotedLines.size() == 1) {
				y2 = midY - (bodyFont2.lineHeight + fontSymbol.lineHeight / 2) / 2;
				int tx = bodyFont2.stringWidth((String) quotedLines.elementAt(0));
				fontSymbol.drawChar(g, '\u001e', playerCardBox.thumbX
						+ lineHeight + (playerCardBox.trackWidth - lineHeight) / 2
						- tx / 2
						- fontSymbol.charWidth('\u001e'), y2);
				fontSymbol.drawChar(g, '\u001e', playerCardBox.thumbX
						+ lineHeight + (playerCardBox.trackWidth - lineHeight) / 2 + tx / 2 + 2, y2);
			} else {
				y2 = midY - (quoteVisibleLines * bodyFont2.lineHeight + fontSymbol.lineHeight / 2) / 2;
				fontSymbol.drawChar(g, '\u001e', playerCardBox.thumbX + lineHeight, y2);
				fontSymbol.drawChar(g, '\u001e', playerCardBox.thumbX + playerCardBox.trackWidth
						- fontSymbol.charWidth('\u001e') + 2, y2);
			}

			int offsetX = y2 + fontSymbol.lineHeight / 2;

			// Scroll the lines when there are more than fit
			int quoteLineCount = quotedLines.size();
			int yOffset = 0;
			// The scroll uses the same scheme as the name pan, at a quarter of the speed. It waits
			// 100 ticks, scrolls until the hidden lines are shown, then holds for about two more
			// line heights. It then scrolls back, and at 0 it hands autoSave back so the name pan
			// can run.
			if (quoteLineCount > quoteVisibleLines) {
				if (scrollTicks > 100) {
					if ((scrollTicks - 100) / 4 <= (quoteLineCount - quoteVisibleLines)
							* bodyFont2.lineHeight) {
						yOffset = (scrollTicks - 100) / 4;
					} else if ((scrollTicks - 100) / 4 > (quoteLineCount + 2)
							* bodyFont2.lineHeight) {
						yOffset = (quoteLineCount - quoteVisibleLines)
								* bodyFont2.lineHeight
								- (((scrollTicks - 100) / 4) - ((quoteLineCount + 2) * bodyFont2.lineHeight));
						if (yOffset == 0) {
							game.autoSave = true;
							scrollTicks = 0;
						}
					} else {
						yOffset = (quoteLineCount - quoteVisibleLines) * bodyFont2.lineHeight;
					}
				}
				if (!game.autoSave)
					scrollTicks++;
			} else {
				// When all lines fit there is nothing to scroll, so autoSave is released at once.
				game.autoSave = true;
			}

			// The clip hides the lines scrolled outside the quoteVisibleLines visible rows, between the two
			// glyphs.
			g.setClip(playerCardBox.thumbX + lineHeight + playerCardBox.trackWidth / 2
					- (playerCardBox.trackWidth - fontSymbol.charWidth('\u001e') * 2) / 2,
					offsetX,
					playerCardBox.trackWidth - fontSymbol.charWidth('\u001e')
							* 2,
					(quoteLineCount > quoteVisibleLines ? quoteVisibleLines : quoteLineCount)
							* bodyFont2.lineHeight);
			bodyFont2.drawLines(g, quotedLines, playerCardBox.thumbX + lineHeight
					+ (playerCardBox.trackWidth - lineHeight) / 2, offsetX - yOffset,
					17);
			ty = rowStart + lineHeight + paddingY;
			g.setClip(0, 0, screenWidth, screenHeight);
			g.setColor(playerCardBox.colorAt(titleFont.lineHeight));
			g.drawLine(playerCardBox.thumbX, ty, playerCardBox.thumbX + playerCardBox.trackWidth, ty);

			ty += paddingY + 1;
		}

		// Level....
		int level = PlayerRow.levelFor(game.selectedPlayer.score);
		// The badge width is measured from level, but the text drawn is level + 1. The width is at
		// least lineHeight.
		int extent = titleFont.stringWidth("" + level);
		if (extent < lineHeight)
			extent = lineHeight;
		fillGradientRect(g, playerCardBox.thumbX + lineHeight / 2 - extent / 2, extent,
				ty, ty + lineHeight, 0x3a444d, 0x2a363d);
		titleFont.drawStringAligned(g, "" + (level + 1), playerCardBox.thumbX + lineHeight
				/ 2, ty + lineHeight / 2, 3);

		ty += lineHeight / 2;

		dx = playerCardBox.thumbX + lineHeight + 5;
		bodyFont2.drawStringAligned(g, font.levelLabel, dx, ty, 36);
		// The level label is drawn bottom-anchored and the rank top-anchored at the same y, so
		// they sit just above and just below the row's middle.
		bodyFont2.drawStringAligned(g, PlayerRow.ranks[level], dx, ty, 20);

		ty += lineHeight / 2 + paddingY;
		g.setColor(playerCardBox.colorAt(titleFont.lineHeight));
		g.drawLine(playerCardBox.thumbX, ty, playerCardBox.thumbX + playerCardBox.trackWidth, ty);

		ty += paddingY + bodyFont2.lineHeight;

		if (compactMode) {
			String label = font.waitingText;
			int tx = bodyFont2.stringWidth(label);
			if (LoungeController.tickCount % 40 > 10)
				label += ".";
			if (LoungeController.tickCount % 40 > 20)
				label += ".";
			if (LoungeController.tickCount % 40 > 30)
				label += ".";

			tx = playerCardBox.thumbX + playerCardBox.trackWidth / 2 - tx / 2;
			bodyFont2.drawStringAligned(g, label, tx, ty, 20);
			return;
		}

		// Room for the pointer glyph in front of each option
		int textWidth = fontSymbol.charWidth('\u001f') + 5;

		if (composeOpen) {
			if (composeTextShown) {

				tw = bodyFont2.stringWidth(font.exitText) + textWidth;

				y = ty + optionsFramePad / 2;

				if (paidMessage) {
					// Rows use the taller of the two fonts, so the pointer glyph and the text both
					// centre within the same height.
					int rowMaxHeight = (bodyFont2.lineHeight > fontSymbol.lineHeight ? bodyFont2 : fontSymbol).lineHeight;
					int badgeWidth = bodyFont2.stringWidth(String.valueOf(this.messagePrice)) + coinImage.getWidth();

					bodyFont2.drawStringAligned(g, String.valueOf(this.messagePrice),
							screenWidth / 2 - badgeWidth / 2,
							y + rowMaxHeight / 2 - bodyFont2.lineHeight / 2, 20);

					g.drawImage(coinImage, screenWidth / 2 + badgeWidth / 2,
							y + rowMaxHeight / 2 - coinImage.getHeight() / 2, 24);

					y += rowMaxHeight;
				}

				fontTitle.drawStringAligned(g, font.promptText, screenWidth / 2, y, 17);

				y += fontTitle.lineHeight;

				// Create the edit box once
				if (!messageFieldPlaced) {
					popupTextField.setBounds(screenWidth / 2, y, playerCardBox.trackWidth - 10,
							game.inputLimit, true);
					messageFieldPlaced = true;
				}

				popupTextField.paint(g, true);

				y += popupTextField.height;

				int pointerHeight = (bodyFont2.lineHeight > fontSymbol.lineHeight ? bodyFont2 : fontSymbol).lineHeight;

				for (int i = 0; i < itemLimit; i++) {
					if (game.mark == i) {
						fontSymbol.drawChar(g, '\u001f', screenWidth / 2 - tw / 2, y
									+ 0 + (pointerHeight >> 1)
									- (fontSymbol.lineHeight >> 1));
					}
					bodyFont2.drawStringAligned(g, labelsAll[i], screenWidth / 2 - tw / 2 + textWidth,
							y + pointerHeight / 2 - bodyFont2.lineHeight / 2, 20);
					y += pointerHeight;
				}
				return;
			}

			tw = labelWidth + textWidth;

			y = ty + optionsFramePad / 2;

			for (int i = 0; i < itemLimit; i++) {
				if (game.mark == i) {
					fontSymbol.drawChar(g, '\u001f', screenWidth / 2
							- tw / 2, y + 0 + (bodyFont2.lineHeight >> 1)
							- (fontSymbol.lineHeight >> 1));
				}
				bodyFont2.drawStringAligned(g, labelsAll[i], screenWidth / 2 - tw / 2 + textWidth, y, 20);
				y += bodyFont2.lineHeight;
			}
			return;
		}

		tw = labelWidth + textWidth;
		int listHeight = itemLimit * bodyFont2.lineHeight;

		// Double frame around the options
		g.setColor(playerCardBox.colorAt(playerCardBox.height / 3));
		g.drawRect(screenWidth / 2 - tw / 2 - optionsFramePad / 2, ty,
				tw + optionsFramePad, listHeight + optionsFramePad);
		g.drawRect(screenWidth / 2 - tw / 2 - optionsFramePad / 2 + 1, ty + 1,
				tw + optionsFramePad - 2, listHeight + optionsFramePad - 2);

		y = ty + optionsFramePad / 2;

		for (int i = 0; i < itemLimit; i++) {
			if (game.mark == i) {
				fontSymbol.drawChar(g, '\u001f', screenWidth / 2 - tw / 2,
						y + 0 + (bodyFont2.lineHeight >> 1)
								- (fontSymbol.lineHeight >> 1));
			}
			bodyFont2.drawStringAligned(g, labelsAll[i], screenWidth / 2 - tw / 2 + textWidth, y, 20);
			y += bodyFont2.lineHeight;
		}
		return;
	} catch(Throwable t)
	{
	   game.resetSelection();
	   return;
	}

}

	/**
	 * This fills rows from y up to bottomY - 1, with each channel interpolated linearly. For
	 * example, with a height of 4 from 0x000000 to 0x0000ff, row 2 has blue 255*2/4 = 127. The
	 * last row stops one step short of endRGB. A height of 0 or less draws no rows, but the
	 * outline is still drawn.
	 */
	private void fillGradientRect(Graphics g, int offsetX, int w, int y, int bottomY,
			int beginRGB, int endRGB) {
		final int height = bottomY - y;
		for (int i = 0; i < height; i++) {
			int rSrc = (beginRGB & 0xff0000) >> 16;
			int gSrc = (beginRGB & 0x00ff00) >> 8;
			int bSrc = beginRGB & 0x0000ff;
			int rDst = ((endRGB & 0xff0000) >> 16);
			int gDst = ((endRGB & 0x00ff00) >> 8);
			int bDst = (endRGB & 0x0000ff);
			rSrc += (((rDst - rSrc) * (i)) / height);
			gSrc += (((gDst - gSrc) * (i)) / height);
			bSrc += (((bDst - bSrc) * (i)) / height);
			int currRGB = (rSrc << 16) | (gSrc << 8) | (bSrc);
			g.setColor(currRGB);
			g.fillRect(offsetX, y + i, w, 1);
		}
		g.setColor(playerCardBox.colorAt(titleFont.lineHeight));
		// drawRect covers w+1 by height+1 pixels, so the outline extends one pixel past the fill
		// on the right and bottom.
		g.drawRect(offsetX, y, w, height);
	}

	/**
	 * Draws the invitation panel centred on screen: a header picked by status, the item name, an
	 * optional 22x16 icon cell plus a label, then either detail text, the countdown with its wait
	 * notice, or the countdown with two choices. Each section is separated by lines.
	 */
	private void drawChallengePanel(Graphics g) {
		game.invites.view.paint(g, screenWidth / 2 - game.invites.view.width / 2, screenHeight / 2 - game.invites.view.height / 2);
		int top = game.invites.view.thumbY;
		int left = game.invites.view.thumbX;
		left += 2;
		top += gap2;
		String header = null;
		if (game.invites.role == 0) header = font.challengeHeader;
		else header = font.privateRoomHeader;
		titleFont.drawStringAligned(g, header, screenWidth / 2, game.invites.view.textY + game.invites.view.paddingY / 2, Graphics.HCENTER | Graphics.VCENTER);
		g.setColor(game.invites.view.colorAt(5));
		g.drawLine(game.invites.view.thumbX, top, game.invites.view.thumbX + game.invites.view.trackWidth, top);
		top += gap2 + 1;
		bodyFont.drawStringAligned(g, game.invites.challenge.playerName, screenWidth / 2, top, Graphics.TOP | Graphics.HCENTER);
		top += bodyFont.lineHeight;
		int labelW = 0;
		int totalW = (game.invites.challenge.flagIndex != -1) ? 22 : 0;
		if (game.invites.challenge.sex != ' ') {
			labelW = bodyFont2.stringWidth(" " + game.getLabel(game.invites.challenge.sex));
			totalW += labelW;
		}
		boolean iconRowShown = false;
		if (game.invites.challenge.flagIndex != -1) {
			g.setClip(screenWidth / 2 - totalW / 2, top, 22, 16);
			// flagsImage is a strip of 22-pixel cells. Shifting it by flagIndex * 22 inside the
			// clip shows only that cell.
			g.drawImage(flagsImage, screenWidth / 2 - totalW / 2 - game.invites.challenge.flagIndex * 22, top, Graphics.LEFT | Graphics.TOP);
			g.setClip(0, 0, screenWidth, screenHeight);
			iconRowShown = true;
		}
		if (game.invites.challenge.sex != ' ') {
			iconRowShown = true;
			bodyFont2.drawStringAligned(g, " " + game.getLabel(game.invites.challenge.sex), screenWidth / 2 - totalW / 2 + totalW - labelW, top + 8, Graphics.VCENTER | Graphics.LEFT);
		}
		if (iconRowShown) {
			// The icon row is 16 pixels tall, centred on top + 8, so it advances by at least 16 or
			// by enough to fit a taller label.
			int h = 16 > bodyFont2.lineHeight ? 16 : (8 + bodyFont2.lineHeight / 2);
			top += h;
		}
		top += gap2;
		g.setColor(game.invites.view.colorAt(5));
		g.drawLine(game.invites.view.thumbX, top, game.invites.view.thumbX + game.invites.view.trackWidth, top);
		top += gap2 + 1;
		boolean drewStatus = false;
		if (game.invites.resultPending) {
			top += bodyFont2.lineHeight;
			String resultText = font.challengeCancelledText;
			if (game.invites.showTimer) {
				resultText = header + " " + font.declinedWord;
			} else if (game.invites.timedOut) {
				resultText = header + " " + font.timedOutWord;
			}
			drewStatus = true;
			bodyFont2.drawStringAligned(g, resultText, left, top, Graphics.TOP | Graphics.LEFT);
			top += bodyFont2.lineHeight * 2;
			bodyFont2.drawStringAligned(g, font.waitingForPlayerText, left, top, Graphics.TOP | Graphics.LEFT);
		} else {
			long now = System.currentTimeMillis();
			// Whole seconds remaining; this goes negative once the timeout has passed.
			long timeLeft = (game.invites.startTime + game.invites.timeoutMs - now) / 1000;
			if (game.invites.isChallenger) {
				if (!game.invites.finished) {
					drewStatus = true;
					bodyFont2.drawStringAligned(g, font.timeLeftLabel, left, top, Graphics.TOP | Graphics.LEFT);
					top += bodyFont2.lineHeight;
					bodyFont2.drawStringAligned(g, "" + timeLeft + " " + font.secondsWord, left, top, Graphics.TOP | Graphics.LEFT);
					top += bodyFont2.lineHeight * 2;
					bodyFont2.drawStringAligned(g, font.waitingForPlayerText, left, top, Graphics.TOP | Graphics.LEFT);
				}
			} else {
				if (!game.invites.finished) {
					drewStatus = true;
					bodyFont2.drawStringAligned(g, "" + timeLeft + " " + font.secondsWord, left, top, Graphics.TOP | Graphics.LEFT);
					top += bodyFont2.lineHeight * 2;
					int iw = 0;
					String choice = "";
					if (game.invites.selectedOption == 0) {
						iw = fontSymbol.drawChar(g, '\u001F', left, top + bodyFont2.lineHeight / 2 - fontSymbol.lineHeight / 2);
						choice = font.acceptOption;
					} else {
						iw = fontSymbol.charWidth('\u001F');
						choice = font.acceptOption;
					}
					bodyFont2.drawStringAligned(g, choice, left + iw, top, Graphics.TOP | Graphics.LEFT);
					top += bodyFont2.lineHeight;
					iw = 0;
					choice = "";
					if (game.invites.selectedOption == 1) {
						iw = fontSymbol.drawChar(g, '\u001F', left, top + bodyFont2.lineHeight / 2 - fontSymbol.lineHeight / 2);
						choice = font.declineOption;
					} else {
						iw = fontSymbol.charWidth('\u001F');
						choice = font.declineOption;
					}
					bodyFont2.drawStringAligned(g, choice, left + iw, top, Graphics.TOP | Graphics.LEFT);
				}
			}
		}
		// Any branch that drew nothing falls back to the header with finishedWord, plus a line that
		// blinks, visible 5 out of every 10 ticks.
		if (!drewStatus) {
			bodyFont2.drawStringAligned(g, header + " " + font.finishedWord, left, top, Graphics.TOP | Graphics.LEFT);
			top += bodyFont2.lineHeight;
			// blinking line
			if (frameCounter % 10 > 4) bodyFont2.drawStringAligned(g, font.busyText, left, top, Graphics.TOP | Graphics.LEFT);
		}
	}

	private void drawTitleFrame(Graphics g2) {
		drawFrame(g2, caption);
		int x = horizontalMargin, y = topY;
		g2.setColor(0xBBBBBB);
		g2.drawRoundRect(x, y, screenWidth - 2 * horizontalMargin, boxHeight, 6, 6);
		bodyFont2.paintText(g2);
		if (!playerCardShown && !game.invites.active) {
			drawSoftKeys(g2, font.backKeyLabel, null, null);
		}
	}

	private void drawMessageScreen(Graphics g) {
		String lbl = font.friendsTitle;
		if (hasDetail) {
			lbl = font.pickFriendTitle;
		}
		drawFrame(g, lbl);
		commandList.paint(g, 0xCB4949, 0x812828, 0xC16D3F, true);
		String desc = "";
		if (game.busy) {
			desc = font.pleaseWaitText;
			int l = bodyFont.stringWidth(desc);
			// animated dots while waiting
			if (LoungeController.tickCount % 40 > 10) desc += ".";
			if (LoungeController.tickCount % 40 > 20) desc += ".";
			if (LoungeController.tickCount % 40 > 30) desc += ".";
			bodyFont.drawStringAligned(g, desc, screenWidth / 2 - l / 2, screenHeight / 2, Graphics.VCENTER | Graphics.LEFT);
		} else {
			if (commandList.items.size() == 0) {
				// The wrapped empty-list text is computed once and cached in extraItems.
				if (extraItems == null)
					extraItems = bodyFont2.wrapText(font.noFriendsText, commandList.width - commandList.padX);
				int y = commandList.top + bodyFont.lineHeight;
				bodyFont2.drawLines(g, extraItems, commandList.left + commandList.padX / 2, y, Graphics.TOP | Graphics.LEFT);
			}
		}
		String left = null, mid = null, right = null;
		if (commandList.items.size() > 0) {
			mid = font.selectKeyLabel;
		}
		if (!playerCardShown && !game.invites.active) {
			left = font.backKeyLabel;
			if (!hasDetail) {
				right = font.menuKeyLabel;
			}
		}
		drawSoftKeys(g, left, mid, right);
		if (headerEditing) {
			drawPopup(g);
		}
	}

	private void drawPopup(Graphics g) {
		popupBox.paint(g, screenWidth / 2 - popupBox.width / 2, screenHeight / 2 - popupBox.height / 2);
		// Popup rows start half the input-field height below the top of the track.
		int y = popupBox.thumbY + popupTextField.height / 2;
		int x = popupBox.thumbX;
		x += 10;
		int w = fontSymbol.charWidth('\u001F');
		if (game.busy || itemCardShown) {
			String s = font.pleaseWaitText;
			Vector tw = new Vector();
			if (itemCardShown) {
				tw = bodyFont.wrapText(font.startingGameText, popupBox.trackWidth);
				bodyFont.drawLines(g, tw, popupBox.thumbX + popupBox.trackWidth / 2, y, Graphics.TOP | Graphics.HCENTER);
				s = font.busyText;
			}
			// Leaves room for the wrapped lines plus one blank row. With nothing wrapped it moves
			// down one line.
			y = y + bodyFont.lineHeight * (tw.size() + 1);
			int l = bodyFont2.stringWidth(s);
			// animated dots while waiting
			if (LoungeController.tickCount % 40 > 10) s += ".";
			if (LoungeController.tickCount % 40 > 20) s += ".";
			if (LoungeController.tickCount % 40 > 30) s += ".";
			bodyFont2.drawStringAligned(g, s, popupBox.thumbX + popupBox.trackWidth / 2 - l / 2, y, Graphics.TOP | Graphics.LEFT);
		} else {
			if (entries != null) {
				bodyFont.drawLines(g, entries, screenWidth / 2, y, Graphics.TOP | Graphics.HCENTER);
				y += bodyFont.lineHeight * entries.size();
				if (game.mark == 0) fontSymbol.drawChar(g, '\u001F', x, y + (bodyFont.lineHeight >> 1) - (fontSymbol.lineHeight >> 1));
				bodyFont.drawStringAligned(g, font.tryAgainOption, x + w, y, Graphics.TOP | Graphics.LEFT);
				y += bodyFont.lineHeight;
				if (game.mark == 1) fontSymbol.drawChar(g, '\u001F', x, y + (bodyFont.lineHeight >> 1) - (fontSymbol.lineHeight >> 1));
				bodyFont.drawStringAligned(g, font.cancelOption, x + w, y, Graphics.TOP | Graphics.LEFT);
			} else {
				if (itemCardShown) {
					bodyFont.drawStringAligned(g, font.startingGameText, screenWidth / 2, y, Graphics.TOP | Graphics.HCENTER);
					y += bodyFont.lineHeight;
					if (game.mark == 0) fontSymbol.drawChar(g, '\u001F', x, y + (bodyFont.lineHeight >> 1) - (fontSymbol.lineHeight >> 1));
					bodyFont.drawStringAligned(g, font.joinOption, x + w, y, Graphics.TOP | Graphics.LEFT);
				} else {
					bodyFont.drawStringAligned(g, font.addFriendTitle, screenWidth / 2, y, Graphics.TOP | Graphics.HCENTER);
					y += bodyFont.lineHeight;
					bodyFont.drawStringAligned(g, font.playerNamePrompt, screenWidth / 2, y, Graphics.TOP | Graphics.HCENTER);
					y += bodyFont.lineHeight;
					// The input field is placed once each time the box opens, so later frames reuse
					// that position.
					if (dirtyLayout) {
						popupTextField.setBounds(screenWidth / 2, y + popupTextField.height / 2, popupBox.trackWidth - 10, game.nameMaxChars, true);
						dirtyLayout = false;
					}
					popupTextField.paint(g, true);
					y = y + 2 * popupTextField.height;
					if (game.mark == 0) fontSymbol.drawChar(g, '\u001F', x, y + (bodyFont.lineHeight >> 1) - (fontSymbol.lineHeight >> 1));
					bodyFont.drawStringAligned(g, font.sendRequestOption, x + w, y, Graphics.TOP | Graphics.LEFT);
					y = y + bodyFont.lineHeight;
					if (game.mark == 1) fontSymbol.drawChar(g, '\u001F', x, y + (bodyFont.lineHeight >> 1) - (fontSymbol.lineHeight >> 1));
					bodyFont.drawStringAligned(g, font.cancelOption, x + w, y, Graphics.TOP | Graphics.LEFT);
				}
			}
		}
	}

	private void drawJoinTextPopup(Graphics g) {
		popupBox.paint(g, screenWidth / 2 - popupBox.width / 2, screenHeight / 2 - popupBox.height / 2);
		int y = popupBox.thumbY + popupTextField.height / 2;
		int x = popupBox.thumbX;
		x += 10;
		int w = fontSymbol.charWidth('\u001F');
		// Wrapped once and cached, because wrapping text every frame would repeat the work.
		if (joinPromptLines == null) {
			joinPromptLines = bodyFont2.wrapText(font.joinTextPrompt, popupBox.trackWidth);
		}
		bodyFont2.drawLines(g, joinPromptLines, screenWidth / 2, y, Graphics.TOP | Graphics.HCENTER);
		y += bodyFont2.lineHeight * joinPromptLines.size();
		if (dirtyLayout) {
			popupTextField.setBounds(screenWidth / 2, y + popupTextField.height / 2, popupBox.trackWidth - 10, game.nameMaxChars, true);
			dirtyLayout = false;
		}
		popupTextField.paint(g, true);
		y = y + 2 * popupTextField.height;
		if (game.mark == 0) fontSymbol.drawChar(g, '\u001F', x, y + (bodyFont.lineHeight >> 1) - (fontSymbol.lineHeight >> 1));
		bodyFont.drawStringAligned(g, font.joinOption, x + w, y, Graphics.TOP | Graphics.LEFT);
		y = y + bodyFont.lineHeight;
		if (game.mark == 1) fontSymbol.drawChar(g, '\u001F', x, y + (bodyFont.lineHeight >> 1) - (fontSymbol.lineHeight >> 1));
		bodyFont.drawStringAligned(g, font.cancelOption, x + w, y, Graphics.TOP | Graphics.LEFT);
	}

	private void addParticle(int x, int y, int dx, int dy) {
		if (particleTable == null) {
			particleTable = new int[particleCount][5];
		}
		// Writes into the ring slot at particleNext, overwriting the oldest particle once all
		// particleCount slots are used. With 50 slots, the 51st spawn replaces slot 0. The table
		// is created lazily here and dropped again by drawParticles when no particle is alive.
		particleTable[particleNext][0] = x;
		particleTable[particleNext][1] = y;
		particleTable[particleNext][2] = dx;
		particleTable[particleNext][3] = dy;
		particleTable[particleNext][4] = particleLife;
		particleNext++;
		// Wraps the write index back to 0 so it stays in 0..particleCount-1.
		if (particleNext == particleCount) particleNext = 0;
	}

	/**
	 * Advances and draws every live particle. Column 4 is remaining life and column 3 is a delay
	 * in frames. While the delay is above zero the particle only counts down and is not drawn.
	 * After that, each frame uses up one unit of life and draws one spark.
	 */
	private void drawParticles(Graphics g) {
		int h = 0, i = 0;
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		// The spark drawing changes the clip, so the clip saved above is restored after the loop.
		if (particleTable != null) {
			for (i = 0; i < particleCount; i++) {
				if (particleTable[i][4] > 0) {
					h++;
					if (particleTable[i][3] > 0) {
						particleTable[i][3]--;
					} else {
						particleTable[i][4]--;
						// Maps remaining life to a sprite frame as 3 - life / (particleLife / 4).
						// With particleLife 9 the divisor is 2, so life 8..0 gives frames -1, 0,
						// 0, 1, 1, 2, 2, 3, 3. Changing particleLife below 4 makes the divisor
						// zero and throws.
						drawSpark(g, particleTable[i][0], particleTable[i][1], 3 - particleTable[i][4] / (particleLife / 4), particleTable[i][2]);
					}
				}
			}
		}
		g.setClip(clipX, clipY, clipWidth, clipHeight);
		// When no particle was alive this frame, the table is released. addParticle recreates it
		// on the next spawn.
		if (h == 0) particleTable = null;
	}

	/**
	 * Spawns five particles scattered around (x, y). The remainder of nextInt() can be negative,
	 * so each offset lies between -(spread-1) and spread-1. spread must be non-zero or the
	 * remainder throws. Column 2, the image variant, is 0 or 1. The delay is the given delay plus
	 * 0..9 extra frames, so the sparks start staggered.
	 */
	final void spawnEffect(int x, int y, int delay, int spread) {

		for (int n = 0; n < 5; n++) {
			int xd = random.nextInt() % spread;
			int yd = random.nextInt() % spread;
			addParticle(x + xd, y + yd, Math.abs(random.nextInt() % 2), delay + Math.abs(random.nextInt() % 10));
		}
	}

	/**
	 * Draws one 22x22 cell of a horizontal sprite strip, centred on (x, y) with a jitter of up to
	 * one pixel. cell picks the cell and color one of the three spark images. Cells 2 and above use
	 * a clip 19 pixels wide, moved right 2 and up 1 pixel, with the strip shifted one more pixel.
	 * This leaves the caller's clip changed.
	 */
	private void drawSpark(Graphics g, int x, int y, int cell, int color) {
		x += random.nextInt() % 2;
		y += random.nextInt() % 2;
		x -= 11;
		y -= 11;
		if (cell == 0 || cell == 1) {
			g.setClip(x, y, 22, 22);
			g.drawImage(sparkImages[color], x - cell * 22, y, Graphics.LEFT | Graphics.TOP);
		} else {
			x += 2;
			y -= 1;
			g.setClip(x, y, 19, 22);
			g.drawImage(sparkImages[color], x - cell * 22 - 1, y, Graphics.LEFT | Graphics.TOP);
		}
	}

	/**
	 * Returns a copy of the image with each pixel's original alpha kept and its colour taken from
	 * blending the given colour with white. The inverted alpha is passed as the blend weight. If
	 * reading or creating the RGB data throws, the result is null.
	 */
	private Image tint(Image source, int color) {
		Image myImage = null;
		int bw = 0, bh = 0;
		bw = source.getWidth();
		bh = source.getHeight();
		int imageSize = bw * bh;
		int mask = 0xFF000000;
		int newRGB[] = new int[imageSize];
		try {

			source.getRGB(newRGB, 0, bw, 0, 0, bw, bh);
			for (int b = 0; b < imageSize; b++) {
				int alpha = (mask & newRGB[b]);
				// alpha is still in the top byte here, so alpha >> 24 is sign-extended. That stays
				// harmless only because the later << 24 drops the extra high bits.
				newRGB[b] = alpha | LoungeController.blendColor(((255 - (alpha >> 24)) << 24) | color, 16777215);
			}
			myImage = Image.createRGBImage(newRGB, bw, bh, true);
		} catch (Exception E) {
		}

		// The full-size int buffer is garbage after this call, so a collection is requested before
		// returning.
		System.gc();
		return myImage;
	}

	/**
	 * Routes a tap. The checks run in priority order and the first match consumes the tap: chat
	 * panel, then the soft-key strip at or below bottomY (left third, right third, otherwise
	 * confirm), then overlays (help, invite choice, menu rows, command list, options), and finally
	 * the handler for the current state. Every Throwable is swallowed, so a failing handler never
	 * reaches the caller.
	 */
	public final synchronized void onPointerPressed(int mx, int my) {
		try {
			flagDrag = false;
			// A press that arrives while backPending is set is consumed once and clears the flag.
			if (game.isSlidingScreen(game.currentState)) {
				if (backPending) {
					backPending = false;
					return;
				}
			}
			if (paused) {
				return;
			}

			if (game.bannerQueue != null && (game.bannerQueue.loading || game.bannerQueue.waiting) && !game.busy && game.bannerQueue.activeName != null) {
				// A tap above the full chat message area, or a tap on the bottom strip while chat
				// is open, is taken by the chat panel instead of the screen.
				if ((game.bannerQueue.waiting && my <= game.bannerQueue.adBanner.height)
						|| (my >= bottomY && game.bannerQueue.loading)) {
					game.handleCommand(35, 35);
					return;
				}
			}
			if (my >= bottomY) {
				if (mx <= screenWidth / 3 && leftKeyShown) {
					game.handleCommand(-21, 9);
					return;
				}
				if (mx >= 2 * screenWidth / 3 && rightKeyShown) {
					game.handleCommand(-22, 10);
					return;
				}
				if (centreKeyShown) {
					game.handleCommand(-20, 8);
					return;
				}
			} else {
				if (messageShown) {
					tapDialog(mx, my);
					return;
				}
				if (game.invites.active) {
					tapChallengePanel(mx, my);
					return;
				}
				if (playerCardShown) {
					tapPlayerCard(mx, my);
					return;
				}
				if (currentMode == listMode) {
					tapCommandRow(mx, my);
					return;
				}
				if (optionsOpen) {
					handleOptionTap(mx, my);
					return;
				}
			}

			switch (game.currentState) {
				case 1:
					if (hitListRow(mx, my)) {
						game.handleCommandKey(-20, 8);
					}
					break;
				case 29:
					pickIconRowAction(mx, my);
					break;
				case 31:
					tapEntry(mx, my);
					break;

				case 3:
					if (hitListRow(mx, my)) {
						game.handleCommandKey(-20, 8);
					}
					break;
				case 24:
					if (hitListRow(mx, my)) {
						game.handleHelpKey(-20, 8);
					}
					break;

				case 30:
					handleDeleteTap(mx, my);
					break;

				case 19:
					if (hitListRow(mx, my)) {
						game.handleCommandKey(-20, 8);
					}
					break;
				// State 10 falls through to state 11 and shares its list handling.
				case 10:

				case 11:
					if (hitListRow(mx, my)) {
						game.handleTournamentListKey(-20, 8);
					}
					break;
				case 13:
					if (hitListRow(mx, my)) {
						game.handleNewsListKey(-20, 8);
					}
					break;
				case 6:
					if (hitListRow(mx, my)) {
						game.handleCommandEvent(-20, 8);
					}
					break;
				case 34:
					if (hitListRow(mx, my)) {
						game.handleCommandKey(-20, 8);
					}
					break;
				case 35:
					if (hitListRow(mx, my)) {
						game.handleCommandKey(-20, 8);
					}
					break;
				case 22:
					if (hitListRow(mx, my)) {
						game.handleOptionsKey(-20, 8);
					}
					break;
				case 28:
					if (hitListRow(mx, my)) {
						game.handleAccountChoiceKey(-20, 8);
					}
					break;
				case 25:
					if (game.session.isBusy()) {
						game.showScreen((byte) 3);
					}
					break;
				case 21:
					tapBuyCreditsPage(mx, my);
					break;
				case 17:
					tapInvitePanel(mx, my);
					break;
				case 9:
					tapRoomEntry(mx, my);
					break;

				case 8:
					tapInbox(mx, my);
					break;
				case 14:
					handleNameTap(mx, my);
					break;
				case 15:
					handleTextTap(mx, my);
					break;
				case 2:
					handleLeftTap(mx, my);
					break;
				case 12:
					handleKeypadTap(mx, my);
					break;
				case 5:
					handleButtonsTap(mx, my);
					break;
				case 26:
					bodyFont2.pointerPressed(mx, my);
					break;
				case 20:
					tapShopList(mx, my);
					break;
				case 4:
					handleFormTap(mx, my);
					break;
				// States 16 and 23 ignore taps.
				case 16:
				case 23:
					break;
				case 36:
					scrollPage(mx, my);
					break;
				case 37:
					handleNameTap(mx, my);
					break;
				case 38:
					handleTextTap(mx, my);
					break;
			}
		} catch (Throwable e) {
		}
	}

	/**
	 * Tapping a text row at the top or bottom edge of the list requests the previous or next page,
	 * moving wallOffset by wallPageSize. The bottom-edge check is done first and returns, so a
	 * one-row list pages forward.
	 */
	private void scrollPage(int x, int y) {
		if (leftList.onRelease(x, y)) {
			if (leftList.selected >= leftList.items.size() - 1
					&& leftList.items.elementAt(leftList.selected) instanceof TextItem) {
				game.requestWallPage(game.wallOffset + game.wallPageSize);
				return;
			}
			if (leftList.selected == 0 && leftList.items.elementAt(leftList.selected) instanceof TextItem) {
				game.requestWallPage(game.wallOffset - game.wallPageSize);
			}
		}
	}

	/**
	 * While an error is shown, any tap dismisses it and closes the options instead of choosing.
	 * Otherwise the hit rows for the two choices are rebuilt from the same layout the drawing
	 * uses, so these sums must stay in step with it.
	 */
	private void handleOptionTap(int x, int y) {
		if (errorText != null) {
			errorText = null;
			infoLines = null;
			optionsOpen = false;
			return;
		}
		if (!game.busy) {
			int y2 = itemCardBox.thumbY;
			int fh = titleFont.stringWidth(firstNames[game.cursorRow] + " " + itemHints[game.cursorRow]);
			int j, k;
			// A caption too wide for one line takes two title lines, which pushes the list and the
			// choices down by one title line.
			if (fh >= itemCardBox.width - itemCardBox.prefWidth) {
				j = y2 + titleFont.lineHeight * 2;
				k = titleFont.lineHeight * 2;
			} else {
				j = y2 + titleFont.lineHeight;
				k = titleFont.lineHeight;
			}
			int listTop = j + bodyFont2.lineHeight * 2;
			int hmenu = k + bodyFont2.lineHeight * 2;
			int iW = fontSymbol.charWidth('\u001F');
			// list height, rounded down to whole rows
			int iH = (itemCardBox.trackHeight - (bodyFont2.lineHeight * 2 + hmenu)) / bodyFont2.lineHeight * bodyFont2.lineHeight;
			int h;
			// A long list is clipped to iH. A short list takes its own height plus one blank row.
			if (listLines.size() * bodyFont2.lineHeight > iH) {
				h = listTop + iH;
			} else {
				h = listTop + (listLines.size() + 1) * bodyFont2.lineHeight;
			}
			// Hit boxes start after the marker glyph, centred on the width of cancelOption plus the
			// marker. Both rows test against the width of changeOption.
			fh = screenWidth / 2 - (bodyFont2.stringWidth(font.cancelOption) + fontSymbol.charWidth('\u001F')) / 2;
			int bh = bodyFont2.lineHeight;
			if (x <= fh + iW + bodyFont2.stringWidth(font.changeOption) && x >= fh + iW && y >= h && y <= h + bh) {
				game.mark = 0;
				game.handlePlayerMenuKey(-20, 8);
			}
			h += bh;
			if (x <= fh + iW + bodyFont2.stringWidth(font.changeOption) && x >= fh + iW && y >= h && y <= h + bh) {
				game.mark = 1;
				game.handlePlayerMenuKey(-20, 8);
			}
		}
	}

	private void handleKeypadTap(int x, int y) {
		if (keypad.onRelease(x, y)) {
			game.handleRankListKey(-20, 8);
		}
	}

	private void handleKeypadHold(int x, int y) {
		keypad.onPress(x, y);
	}

	private void handleKeypadDrag(int x, int y) {
		keypad.onDrag(x, y);
	}

	private void tapBuyCreditsPage(int x, int y) {
		try {
			int rowHeightPx = bodyFont2.lineHeight + buttonFont.lineHeight + 3;
			int rowY = topY;
			rowY += 2;
			int firstTop = rowY;
			rowY++;
			if (x > horizontalMargin * 2 && x < screenWidth - 2 * horizontalMargin
					&& y > rowY && y < rowY + rowHeightPx)
				game.cursorRow = 0;
			boolean hit = false;
			if (inputField.contains(x, y)) {
				game.cursorRow = 0;
				hit = true;
			}
			inputField.resetCapsMode(hit);
			int secondTop = firstTop + rowHeightPx;
			int thirdBase = secondTop + 2;
			secondTop++;
			if (game.operators != null
					&& x > horizontalMargin * 2
					&& x < screenWidth - 2 * horizontalMargin
					&& y > secondTop && y < secondTop + rowHeightPx) {
				game.cursorRow = 1;
				int arrowY = secondTop + bodyFont2.lineHeight;
				int leftX = screenWidth / 2
						- (bodyFont2.stringWidth(game.operators[game.longestOperator]) + 10) / 2
						- buttonFont.charWidth('\0');
				if (x >= leftX && x <= leftX + buttonFont.charWidth('\0')
						&& y >= arrowY && y <= arrowY + buttonFont.lineHeight)
					game.handleBuyCreditsKey(-2, 2);
				int rightX = leftX + (buttonFont.charWidth(game.operatorIndex >= 0 ? '\0' : '\u0002')
						+ bodyFont2.stringWidth(game.operators[game.longestOperator]) + 10);
				if (x >= rightX && x <= rightX + buttonFont.charWidth('\u0001')
						&& y >= arrowY && y <= arrowY + buttonFont.lineHeight)
					game.handleBuyCreditsKey(-5, 5);
			}
			int thirdTop = thirdBase + rowHeightPx;
			int fourthBase = thirdTop + 2;
			thirdTop++;
			if (game.prices != null
					&& game.operators != null && x > horizontalMargin * 2
					&& x < screenWidth - 2 * horizontalMargin
					&& y > thirdTop && y < thirdTop + rowHeightPx) {
				int arrowY = thirdTop + bodyFont2.lineHeight;
				game.cursorRow = 2;
				int leftX = screenWidth / 2
						- (Math.max(bodyFont2.stringWidth(game.prices[game.longestPrice]),
								bodyFont2.stringWidth(font.choiceLabel)) + 10) / 2
						- buttonFont.charWidth('\0');
				if (x >= leftX && x <= leftX + buttonFont.charWidth('\0')
						&& y >= arrowY && y <= arrowY + buttonFont.lineHeight)
					game.handleBuyCreditsKey(-2, 2);
				int rightX = leftX + (buttonFont.charWidth(game.priceIndex >= 0 ? '\0' : '\u0002')
						+ bodyFont2.stringWidth(game.prices[game.longestPrice]) + 10);
				if (x >= rightX && x <= rightX + buttonFont.charWidth('\u0001')
						&& y >= arrowY && y <= arrowY + buttonFont.lineHeight)
					game.handleBuyCreditsKey(-5, 5);
			}
			if (game.creditsNumber.length() != 0) {
				int badgeHeight = coinImage.getHeight() > bodyFont2.lineHeight ? coinImage.getHeight() 
						: bodyFont2.lineHeight;
				int badgeTop = fourthBase + rowHeightPx;
				badgeTop++;
				if (x > horizontalMargin * 2
						&& x < screenWidth - 2 * horizontalMargin
						&& y > badgeTop && y < badgeTop + badgeHeight) {
					game.cursorRow = 3;
					game.handleBuyCreditsKey(-20, 8);
				}
			}
			return;
		} catch (Throwable e) {
			return;
		}
	}

	private void tapInvitePanel(int x, int y) {
		int top = topY;
		int left = horizontalMargin;
		top += 10;
		left += 10;
		top += bodyFont2.lineHeight;
		top += bodyFont2.lineHeight;
		top += bodyFont2.lineHeight;
		top += bodyFont2.lineHeight;
		if (inputField.contains(x, y)) {
			game.cursorRow = 0;
			return;
		}
		top += inputField.height;
		top += bodyFont2.lineHeight;
		if (x > screenWidth / 2 - 4 * screenWidth / 10 && x < screenWidth / 2 - 4 * screenWidth / 10 + 8 * screenWidth / 10
				&& y > top && y < top + 5 * bodyFont2.lineHeight) {
			game.cursorRow = 1;
			game.handlePaidSmsKey(-20, 8);
			return;
		}
		top += bodyFont2.lineHeight * 5 + bodyFont2.lineHeight / 2;
		int inputX = left + fontSymbol.charWidth('\u001f');
		if (x > inputX && x < inputX + 8 * bodyFont2.stringWidth(font.inputLabel) + 20 
				&& y > top && y < top + bodyFont2.lineHeight) {
			game.cursorRow = 2;
			game.handlePaidSmsKey(-20, 8);
		}
	}

	private void handleHeaderTap(int x, int y) {
		int top = topY;
		int left = horizontalMargin;
		top += 10;
		left += 10;
		int optionX = left + fontSymbol.charWidth('\u001f');
		if (x >= optionX && x <= optionX + bodyFont.stringWidth(font.firstOptionLabel)
				&& y >= top
				&& y <= top + bodyFont.lineHeight) {
			game.cursorRow = 0;
			game.handleInviteKey(-20, 8);
		}
		top += bodyFont.lineHeight;
		if (game.inviteMessage != null
				&& game.inviteMessage.length() > 0) {
			top += bodyFont.lineHeight;
			optionX = left + fontSymbol.charWidth('\u001f');
			if (x >= optionX
					&& x <= optionX + bodyFont.stringWidth(font.secondOptionLabel)
					&& y >= top
					&& y <= top + bodyFont.lineHeight) {
				game.cursorRow = 1;
				game.handleInviteKey(-20, 8);
			}
		}
	}

	private static void forwardTap(int x, int y) {
		bodyFont2.pointerPressed(x, y);
	}

	private static void forwardDrag(int x, int y) {
		bodyFont2.pointerDragged(x, y);
	}

	private static void forwardRelease(int x, int y) {
		bodyFont2.pointerReleased(x, y);
	}

	private void tapInbox(int x, int y) {
		int rowY = frame.top + frame.height + 2;
		rowY += 9;
		if (!frame.highlightOn) {
			if (x > frame.left
					&& x < frame.left + frame.width
					&& y > frame.top
					&& y < frame.top + frame.height) {
				frame.highlightOn = true;
				frameTapped = true;
			}
			if (game.currentEntry.kind == 2) {
				rowY += bodyFont2.lineHeight * (1 + friendEntries.size());
				int width = bodyFont2.stringWidth(font.firstMenuOption);
				if (x >= screenWidth / 2 - width / 2
						&& x <= screenWidth / 2 + width / 2
						&& y >= rowY
						&& y <= rowY + bodyFont2.lineHeight) {
					game.cursorRow = 0;
					game.handleInboxKey(-20, 8);
				}
				rowY += bodyFont2.lineHeight;
				width = bodyFont2.stringWidth(font.secondMenuOption);
				if (x >= screenWidth / 2 - width / 2
						&& x <= screenWidth / 2 + width / 2
						&& y >= rowY
						&& y <= rowY + bodyFont2.lineHeight) {
					game.cursorRow = 1;
					game.handleInboxKey(-20, 8);
				}
				rowY += bodyFont2.lineHeight;
				width = bodyFont2.stringWidth(font.thirdMenuOption);
				if (x >= screenWidth / 2 - width / 2
						&& x <= screenWidth / 2 + width / 2
						&& y >= rowY
						&& y <= rowY + bodyFont2.lineHeight) {
					game.cursorRow = 2;
					game.handleInboxKey(-20, 8);
				}
			} else
				forwardTap(x, y);
		} else if (frame.items.size() > 0) {
			if (frame.onRelease(x, y)) {
				if (game.hasFilter) {
					game.currentEntry = (MessageRow) frame.items
							.elementAt(frame.selected);
					frameTapped = true;
					if (frame.savedSelected == frame.selected
							|| game.currentEntry.kind != 2
							&& !bodyFont2.wasDragged()) game.handleInboxKey(-20, 8);
				} else if (frame.savedSelected == frame.selected)
					game.handleInboxKey(-20, 8);
			} else if (game.hasFilter) {
				game.currentEntry = (MessageRow) frame.items
						.elementAt(frame.selected);
				frameTapped = true;
			}
		}
	}

	private void releaseInbox(int x, int y) {
		if (frame.highlightOn) {
			if (frame.items.size() > 0)
				frame.onRelease(x, y);
		} else if (game.currentEntry.kind != 2)
			forwardRelease(x, y);
	}

	private void dragInbox(int x, int y) {
		if (frame.highlightOn) {
			if (frame.items.size() > 0)
				frame.onDrag(x, y);
		} else if (game.currentEntry.kind != 2)
			forwardDrag(x, y);
	}

	private void handleFormTap(int x, int y) {
		if (game.awaitingReply) {
			return;
		}
		if (busy) {
			game.handleProfileKey(-20, 8);
			return;
		}
		int selection = game.cursorRow;
		int top = topY;
		int left = horizontalMargin;
		int valueX = left + (fontSymbol.charWidth('\u001f') + 2);
		top += 5;
		if (firstRow > 0
				&& y > top && y < top + scrollArrow.getHeight() / 2) {
			firstRow--;
			if (game.cursorRow >= firstRow + visibleRows) game.handleProfileKey(-1, 1);
			return;
		}
		int listTop = top + scrollArrow.getHeight() / 2;
		int rowTop = listTop;
		if (y > listTop + visibleRows
				* (rowHeight + rowSpacing)
				+ scrollArrow.getHeight() / 2) {
			return;
		}
		bodyFont2.stringWidth(PlayerRow.placeholders[6]);
		if (firstRow != 0) rowTop -= firstRow * (rowHeight + 5);
		if (x >= horizontalMargin
				&& x <= screenWidth - horizontalMargin * 2
				&& y >= rowTop
				&& y <= rowTop + rowHeight) selection = 0;
		rowTop += rowHeight;
		rowTop += 5;
		if (x >= horizontalMargin
				&& x <= screenWidth - horizontalMargin * 2
				&& y >= rowTop
				&& y <= rowTop + rowHeight) selection = 1;
		rowTop += rowHeight;
		rowTop += 5;
		boolean stepRight = false;
		boolean stepLeft = false;
		boolean activate = false;
		if (enabled) {
			// tapping below the last visible row scrolls the list down
			if (firstRow + visibleRows < PlayerRow.placeholders.length + 1
					&& y > listTop + visibleRows * (rowHeight + 5)
					&& y < listTop + visibleRows * (rowHeight + 5) + scrollArrow.getHeight() / 2) {
				firstRow++;
				if (game.cursorRow < firstRow) game.handleProfileKey(-6, 6);
				return;
			}
			int arrowX = valueX + (bodyFont2.stringWidth(PlayerRow.placeholders[6]) + 5);
			boolean canStepBack = game.localPlayer.sex != 32;
			if (x >= arrowX - fontSymbol.charWidth('\0')
					&& x <= arrowX + fontSymbol.charWidth('\0')
					&& y >= rowTop
					&& y <= rowTop + rowHeight) {
				selection = 2;
				stepLeft = true;
			}
			int rightOffset = buttonFont.charWidth(canStepBack ? '\0' : '\u0002')
					+ (bodyFont2.stringWidth(game.getLabel(game.localPlayer.sex)) + 2);
			if (x >= arrowX + rightOffset
					&& x <= arrowX + rightOffset + buttonFont.charWidth('\u0001')
					&& y >= rowTop
					&& y <= rowTop + buttonFont.lineHeight) {
				selection = 2;
				stepRight = true;
			}
			rowTop += rowHeight + 5;
			int optionX = valueX + (bodyFont2.stringWidth(PlayerRow.placeholders[6]) + 5);
			if (x >= optionX - 10
					&& x <= optionX + buttonFont.charWidth('\0')
					&& y >= rowTop
					&& y <= rowTop + rowHeight) {
				selection = 3;
				stepLeft = true;
			}
			int arrowWidth = buttonFont.charWidth(game.localPlayer.flagIndex >= -1 ? '\0' : '\u0002') + 2;
			int valueWidth;
			if (game.localPlayer.flagIndex != -1) {
				valueWidth = 24;
			} else {
				valueWidth = bodyFont2.stringWidth(font.unsetLabel) + 2;
			}
			int optionOffset = arrowWidth + valueWidth;
			if (x >= optionX + optionOffset
					&& x <= optionX + optionOffset + buttonFont.charWidth('\0')
					&& y >= rowTop
					&& y <= rowTop + rowHeight) {
				selection = 3;
				stepRight = true;
			}
			rowTop += rowHeight + 5;
			if (x >= horizontalMargin
					&& x <= screenWidth - horizontalMargin * 2
					&& y >= rowTop
					&& y <= rowTop + rowHeight) selection = 4;
			rowTop += rowHeight + 5;
			if (x >= horizontalMargin
					&& x <= screenWidth - horizontalMargin * 2
					&& y >= rowTop
					&& y <= rowTop + rowHeight) selection = 5;
			rowTop += rowHeight + 5;
			if (x >= valueX
					&& x <= valueX + bodyFont2.stringWidth(font.sixthRowLabel)
					&& y >= rowTop
					&& y <= rowTop + rowHeight) {
				selection = 6;
				if (game.cursorRow == 6) activate = true;
			}
			rowTop += rowHeight + 5;
			if (x >= valueX
					&& x <= valueX + bodyFont2.stringWidth(font.seventhRowLabel)
					&& y >= rowTop
					&& y <= rowTop + rowHeight) {
				selection = 7;
				if (game.cursorRow == 7) activate = true;
			}
		} else {
			if (x >= valueX
					&& x <= valueX + bodyFont2.stringWidth(font.collapsedRowLabel)
					&& y >= rowTop
					&& y <= rowTop + rowHeight) {
				selection = 2;
				if (game.cursorRow == 2) game.handleProfileKey(-20, 8);
			}
		}
		if (selection != game.cursorRow) {
			// rows 2, 3 and from 6 on are not text fields
			if ((game.cursorRow < 2
					|| game.cursorRow > 3) && game.cursorRow < 6) {
				inputField.commitPending();
				String string = inputField.getText();
				if (game.cursorRow == 0)
					game.localPlayer.playerName = string;
				else if (game.cursorRow == 1)
					game.localPlayer.realName = string;
				else if (game.cursorRow == 4)
					game.localPlayer.hint = string;
				else if (game.cursorRow == 5)
					game.localPlayer.statusText = string;
				pendingRefresh = false;
				inputField.resetCapsMode(false);
			}
			game.cursorRow = selection;
			if ((game.cursorRow < 2
					|| game.cursorRow > 3) && game.cursorRow < 6) {
				pendingRefresh = true;
				String string = null;
				if (game.cursorRow
						== 0) {
					inputField
							.setBounds(horizontalMargin
					+ bodyFont2.stringWidth(PlayerRow.placeholders[6]) + 5,
					screenHeight
					- inputFieldHeight
					- 12,
					screenWidth
					- bodyFont2.stringWidth(PlayerRow.placeholders[6])
					- 20 - horizontalMargin * 2, game.columns, 
					true);
					string = game.localPlayer.playerName;
					inputField
							.setKeyChars(".-1!()<>");
				} else
					inputField
							.setKeyChars(".,'?!@:/1+-=%()");
				if (game.cursorRow == 1) {
					inputField
							.setBounds(horizontalMargin
					+ bodyFont2.stringWidth(PlayerRow.placeholders[6]) + 5,
					screenHeight
					- inputFieldHeight
					- 12,
					screenWidth
					- bodyFont2.stringWidth(PlayerRow.placeholders[6])
					- 20 - horizontalMargin * 2, game.passwordMaxChars, 
					true);
					string = game.localPlayer.realName;
				} else if (game.cursorRow == 4) {
					inputField
							.setBounds(horizontalMargin
					+ bodyFont2.stringWidth(PlayerRow.placeholders[6]) + 5,
					screenHeight
					- inputFieldHeight
					- 12,
					screenWidth
					- bodyFont2.stringWidth(PlayerRow.placeholders[6])
					- 20 - horizontalMargin * 2, game.hintMaxChars, 
					true);
					string = game.localPlayer.hint;
				} else if (game.cursorRow == 5) {
					inputField
							.setBounds(horizontalMargin
					+ bodyFont2.stringWidth(PlayerRow.placeholders[6]) + 5,
					screenHeight
					- inputFieldHeight
					- 12,
					screenWidth
					- bodyFont2.stringWidth(PlayerRow.placeholders[6])
					- 20 - horizontalMargin * 2, game.statusMaxChars, 
					true);
					string = game.localPlayer.statusText;
				}
				inputField.setText(string);
				inputField.resetCapsMode(true);
			}
		}
		if (activate) game.handleProfileKey(-20, 8);
		if (stepRight)
			game.handleProfileKey(-5, 5);
		if (stepLeft)
			game.handleProfileKey(-2, 2);
	}

	private void handleNameTap(int x, int y) {
		if (game.awaitingReply) {
			return;
		}
		int selection = game.cursorRow;
		int top = topY;
		top += 5;
		if (x >= horizontalMargin
				&& x <= screenWidth - horizontalMargin * 2
				&& y >= top
				&& y <= top + rowHeight) selection = 0;
		top += rowHeight + 5;
		if ((!game.localPlayer.hidden && game.localPlayer.countryName
						.length() >= 0 || game.localPlayer.hidden
						&& !game.localPlayer.online)
				&& x >= horizontalMargin
				&& x <= screenWidth - horizontalMargin * 2
				&& y >= top
				&& y <= top + rowHeight) {
			selection = 1;
			if (game.cursorRow == 1
					&& !game.localPlayer.hidden)
				game.handleNewsTextKey(-20, 8);
		}
		top += rowHeight + 5;
		if (game.localPlayer.hidden
				&& game.localPlayer.clanName.length() > 0
				&& !game.localPlayer.online
				&& x >= horizontalMargin
				&& x <= screenWidth - horizontalMargin * 2
				&& y >= top
				&& y <= top + rowHeight) {
			selection = 2;
			if (game.cursorRow == 2)
				game.handleNewsTextKey(-20, 8);
		}
		if (selection != game.cursorRow) {
			inputField.commitPending();
			String string = inputField.getText();
			if (game.cursorRow == 0) {
				if (!string
						.equals(game.localPlayer.countryName))
				{
					game.localPlayer.clanName = "";
					game.localPlayer.online = false;
					game.localPlayer.hidden = false;
				}
				game.localPlayer.countryName = string;
			} else if (game.cursorRow == 1)
				game.localPlayer.clanName = string;
			game.cursorRow = selection;
			String newText = null;
			if (game.cursorRow == 0)
				newText = game.localPlayer.countryName;
			else if (game.cursorRow == 1
					&& !game.localPlayer.online
					&& game.localPlayer.hidden)
				newText = game.localPlayer.clanName;
			if (!game.localPlayer.hidden)
				selectedEntry = null;
			inputField.setText(newText);
		}
	}

	private void handleTextTap(int x, int y) {
		if (game.awaitingReply) {
			return;
		}
		int selection = game.cursorRow;
		int top = topY;
		top += 5;
		if (x >= horizontalMargin
				&& x <= screenWidth - horizontalMargin * 2
				&& y >= top
				&& y <= top + inputField.height) selection = firstRow;
		top += rowHeight;
		top += rowSpacing;
		if (x >= horizontalMargin
				&& x <= screenWidth - horizontalMargin * 2
				&& y >= top
				&& y <= top + inputField.height)
			selection = firstRow + 1;
		if (selection != game.cursorRow) {
			inputField.commitPending();
			String string = inputField.getText();
			if (game.cursorRow == 0)
				game.localPlayer.tag = string;
			else if (game.cursorRow == 1)
				game.localPlayer.subtitle = string;
			game.cursorRow = selection;
			String newText = null;
			if (game.cursorRow == 0)
				newText = game.localPlayer.tag;
			else if (game.cursorRow == 1)
				newText = game.localPlayer.subtitle;
			inputField.setText(newText);
		}
	}

	private void handleButtonsTap(int x, int y) {
		if (pendingRefresh) {
			int top = popupBox.thumbY + popupTextField.height / 2;
			int left = popupBox.thumbX + 10;
			int symbolWidth = fontSymbol.charWidth('\u001f');
			if (menuEntries != null) {
				int rowY = top + bodyFont.lineHeight
						* menuEntries.size();
				if (x >= left
						&& x <= left + symbolWidth + bodyFont.stringWidth(font.listConfirmLabel)
						&& y >= rowY
						&& y <= rowY + bodyFont.lineHeight) {
					game.mark = 0;
					game.handleFriendListKey(-20, 8);
					return;
				}
				rowY += bodyFont.lineHeight;
				if (x >= left
						&& x <= left + symbolWidth
						+ bodyFont.stringWidth(font.dismissLabel)
						&& y >= rowY
						&& y <= rowY + bodyFont.lineHeight) {
					game.mark = 1;
					game.handleFriendListKey(-20, 8);
					return;
				}
				return;
			}
			if (compactMode) {
				int rowY = top + bodyFont.lineHeight;
				if (x >= left
						&& x <= left + symbolWidth
						+ bodyFont.stringWidth(font.singleButtonLabel)
						&& y >= rowY
						&& y <= rowY + bodyFont.lineHeight) {
					game.mark = 0;
					game.handleFriendListKey(-20, 8);
				}
				return;
			}
			int rowY = top;
			rowY += bodyFont.lineHeight;
			rowY += bodyFont.lineHeight;
			rowY += 2 * popupTextField.height;
			if (x >= left
					&& x <= left + symbolWidth
					+ bodyFont.stringWidth(font.addFriendOption)
					&& y >= rowY
					&& y <= rowY + bodyFont.lineHeight) {
				game.mark = 0;
				game.handleFriendListKey(-20, 8);
				return;
			}
			rowY += bodyFont.lineHeight;
			if (x >= left
					&& x <= left + symbolWidth
					+ bodyFont.stringWidth(font.dismissLabel)
					&& y >= rowY
					&& y <= rowY + bodyFont.lineHeight) {
				game.mark = 1;
				game.handleFriendListKey(-20, 8);
				return;
			}
			return;
		}
		if (entryList.onRelease(x, y))
			game.handleFriendListKey(-20, 8);
	}

	private void dragActionList(int x, int y) {
		if (!pendingRefresh)
			entryList.onDrag(x, y);
	}

	private void pressActionList(int x, int y) {
		if (!pendingRefresh)
			entryList.onRelease(x, y);
	}

	private void handleLeftTap(int x, int y) {
		if (leftList.onRelease(x, y))
			game.handleChatKey(-20, 8);
	}

	private void pressLeftList(int x, int y) {
		leftList.onRelease(x, y);
	}

	private void dragLeftList(int x, int y) {
		leftList.onDrag(x, y);
	}

	private void tapRoomEntry(int x, int y) {
		if (confirmVisible) {
			int top = popupBox.thumbY + popupTextField.height / 2;
			int left = popupBox.thumbX + 10;
			int symbolWidth = fontSymbol.charWidth('\u001f');
			int rowY = top;
			rowY += bodyFont.lineHeight;
			rowY += bodyFont.lineHeight;
			rowY += 2 * popupTextField.height;
			if (x >= left
					&& x <= left + symbolWidth + bodyFont.stringWidth(font.addFriendOption)
					&& y >= rowY
					&& y <= rowY + bodyFont.lineHeight) {
				game.mark = 0;
				game.handleTournamentKey(-20, 8);
				return;
			}
			rowY += bodyFont.lineHeight;
			if (x >= left
					&& x <= left + symbolWidth
					+ bodyFont.stringWidth(font.dismissLabel)
					&& y >= rowY
					&& y <= rowY + bodyFont.lineHeight) {
				game.mark = 1;
				game.handleTournamentKey(-20, 8);
				return;
			}
			return;
		}
	}

	private void handleDeleteTap(int x, int y) {
		if (isOnButton(x, y))
			game.handleButtonMenuKey(-20, 8);
	}

	// The centre third of the soft-key strip, the same thirds pressAt and releaseAt test.
	private boolean isOnButton(int x, int y) {
		return y >= bottomY && x > screenWidth / 3 && x < 2 * screenWidth / 3;
	}

	private void tapShopList(int x, int y) {
		if (!game.awaitingReply && game.viewWidth != 1) {
			if (isOnButton(x, y))
				game.handleShopKey(-20, 8);
			return;
		}
	}

	private boolean hitListRow(int x, int y) {
		int left = horizontalMargin + iconPad;
		int rowY = topY;
		int visibleRows;
		if (firstNames != null) {
			visibleRows = visibleCount < firstNames.length ? visibleCount : firstNames.length;
		} else {
			visibleRows = visibleCount;
		}
		int listHeight = listRowHeight * visibleRows + rowSpacing * (visibleRows - 1) + marginY * 2;
		rowY += (boxHeight / 2) - (listHeight / 2);
		rowY += marginY;
		if (firstNames != null && firstNames.length > 0) {
			if (y >= rowY) {
				for (int i = firstRow; i < firstNames.length && i < firstRow + visibleCount; i++) {
					if (x >= left && x <= left + cellWidth && y >= left && y <= rowY + listRowHeight + rowSpacing) {
						game.cursorRow = i;
						return true;
					}
					rowY += listRowHeight + rowSpacing;
				}
			}
		}
		return false;
	}


	private void pickIconRow(int x, int y) {
		int rowY = firstRowY;
		for (int i = 0; i < menuIcons.length; i++) {
			if ((y > rowY) && (y < rowY
											  + (menuIcons[0].getHeight()))
					&& (x > 0)
					&& (x
						< (menuRowImage.getWidth()
						   + menuIcons[0].getWidth())
						   + 4))
				game.cursorRow = i;
			rowY += menuIcons[0].getHeight() + itemGap;
		}
	}

	private void pickIconRowAction(int x, int y) {
		if (game.awaitingReply || game.connectionState == 1)
			return;
		int rowY = firstRowY;
		for (int i = 0; i < menuIcons.length; i++) {
			if ((y > rowY) && (y < rowY
											   + (menuIcons[0].getHeight()))
					&& (x > 0)
					&& (x
						< (menuRowImage.getWidth()
						   + menuIcons[0].getWidth())
						   + 4)) {
				game.cursorRow = i;
				game.handleLoungeMenuKey(-20, 8);
			}
			rowY += menuIcons[0].getHeight() + itemGap;
		}
	}

	private void pickIconRowSimple(int x, int y) {
		int rowY = firstRowY;
		for (int i = 0; i < menuIcons.length; i++) {
			if ((y > rowY) && (y < rowY
											   + (menuIcons[0].getHeight()))
					&& (x > 0)
					&& (x
						< (menuRowImage.getWidth()
						   + menuIcons[0].getWidth())
						   + 4))
				game.cursorRow = i;
			rowY += menuIcons[0].getHeight() + itemGap;
		}
	}

	private void tapEntry(int x, int y) {
		if (game.awaitingReply || entryList.items == null
							  || entryList.items.size() == 0)
			return;
		if (entryList.onRelease(x, y)) {
			Object object = entryList.items.elementAt(entryList.selected);
			if (object instanceof TextItem) {
				if (((TextItem) object).itemId == 1) {
					game.requestMemberPage(game.pageStart + game.pageSize);
					return;
				}
				if (((TextItem) object).itemId == 0) {
					flagChanged = true;
					game.requestMemberPage(game.pageStart - game.pageSize);
					return;
				}
			} else if (object instanceof PlayerRow)
				game.requestProfile(((PlayerRow) object).playerName,
				true);
		}
	}

	private void dragEntryList(int x, int y) {
		if (game.awaitingReply || entryList.items == null
							  || entryList.items.size() == 0)
			return;
		entryList.onDrag(x, y);
	}

	private void wheelEntryList(int x, int y) {
		if (game.awaitingReply || entryList.items == null
							  || entryList.items.size() == 0)
			return;
		entryList.onPress(x, y);
	}

	private void tapCommandRow(int x, int y) {
		if (currentMode == listMode) {
			if (mode != 5) {
				int left = screenWidth - menuWidth
							   - padX * 2;
				int top = bottomY - scrollOffset;
				for (int i = 0;
					 i < menuItems.length;
					 i++) {
					if ((x > left) && (x < left
									 + menuWidth + padX * 2) && y > top && y < top + buttonHeight) {
						pressedIndex = i;
						game.handlePopupMenuKey(-20, 8);
						return;
					}
					top += buttonHeight + buttonGap;
				}
			}
			game.closeMenu();
		}
	}

	private void tapPlayerCard(int x, int y) {
		if (game.awaitingReply)
			return;
		if (messageLines != null) {
			game.resetSelection();
			return;
		}
		int rowY = playerCardBox.thumbY;

		rowY += gap2 + 1;
		if (game.selectedPlayer.sex != 32) {
			StringBuffer stringbuffer;
			stringbuffer = new StringBuffer();
			stringbuffer = stringbuffer.append(" ");
			stringbuffer = stringbuffer.append(game.getLabel((game.selectedPlayer.sex)));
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
		rowY += bodyFont2.lineHeight;
		if (compactMode)
			return;

		if (composeOpen) {
			if (!composeTextShown) {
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
					&& y >= rowY && y <= rowY + bodyFont2.lineHeight) {
					game.mark = 0;
					game.handlePlayerMenuKey(-20, 8);
				}
				rowY += bodyFont2.lineHeight;
				if ((x
					 > (screenWidth / 2 - width / 2
					+ 10))
					&& (x < (screenWidth / 2
						 - width / 2 + 10
						 + bodyFont2.stringWidth(font.secondOption)))
					&& y >= rowY && y <= rowY + bodyFont2.lineHeight) {
					game.mark = 1;
					game.handlePlayerMenuKey(-20, 8);
				}
				rowY += bodyFont2.lineHeight;
				if ((x
					 > (screenWidth / 2 - width / 2
					+ 10))
					&& (x < (screenWidth / 2
						 - width / 2 + 10
						 + bodyFont2.stringWidth(font.thirdOption)))
					&& y >= rowY && y <= rowY + bodyFont2.lineHeight) {
					game.mark = 2;
					game.handlePlayerMenuKey(-20, 8);
				}
				return;
			}
			if (!popupTextField.contains(x, y)) {
				int width = 0;
				width += bodyFont2.stringWidth(font.paidSmsLabel);
				width += 10;
				rowY += pad2 / 2;
				rowY += popupTextField.height;
				int rowHeight = (bodyFont2.lineHeight > fontSymbol.lineHeight ? bodyFont2 : fontSymbol).lineHeight;
				if (paidMessage) {
					rowY += (bodyFont2.lineHeight > fontSymbol.lineHeight ? bodyFont2 : fontSymbol).lineHeight;
				}
				rowY += fontTitle.lineHeight;
				if ((x
					 > (screenWidth / 2 - width / 2
					+ 10))
					&& (x < (screenWidth / 2
						 - width / 2 + 10
						 + bodyFont2.stringWidth(font.loungeMessageLabel)))
					&& y >= rowY
					&& y
					   <= rowY + rowHeight) {
					game.mark = 0;
					game.handlePlayerMenuKey(-20, 8);
				}
				rowY += bodyFont2.lineHeight;
				if ((x
					 > (screenWidth / 2 - width / 2
					+ 10))
					&& (x < (screenWidth / 2
						 - width / 2 + 10
						 + bodyFont2.stringWidth(font.paidSmsLabel)))
					&& y >= rowY
					&& y
					   <= rowY + rowHeight) {
					game.mark = 1;
					game.handlePlayerMenuKey(-20, 8);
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
				&& y >= rowY && y <= rowY + bodyFont2.lineHeight) {
				game.mark = i;
				game.handlePlayerMenuKey(-20, 8);
			}
			rowY += bodyFont2.lineHeight;
		}
	}

	private void tapChallengePanel(int x, int y) {
		if (game.invites.resultPending) {
			if ((x > game.invites.view.thumbX) && (x <= (game.invites.view.thumbX
								 + game.invites.view.width)) && (y > game.invites.view.thumbY) && (y <= (game.invites.view.thumbY + game.invites.view.height)))
				game.invites.cancel(false);
			return;
		}
		if ((game.invites.isChallenger) && (!game.invites.finished)
					&& (x > game.invites.view.thumbX)
					&& (x <= (game.invites.view.thumbX + game.invites.view.width
							   ))
					&& (y > game.invites.view.thumbY)
					&& (y <= (game.invites.view.thumbY
						  + game.invites.view.height))) {
			game.invites.cancel(true);
			return;
		}

		int rowY = game.invites.view.thumbY;
		int left = game.invites.view.thumbX;
		left += 2;
		rowY += gap2;
		rowY += gap2 + 1;
		rowY += bodyFont.lineHeight;
		boolean hasStatus = false;
		if (game.invites.challenge.sex != 32) {
			StringBuffer stringbuffer = new StringBuffer();
			stringbuffer.append(" ");
			stringbuffer.append(game.getLabel((game.invites
										  .challenge.sex)));
			bodyFont2.stringWidth(stringbuffer.toString());
		}
		if (game.invites.challenge.flagIndex != -1)
			hasStatus = true;
		if (game.invites.challenge.sex != 32)
			hasStatus = true;
		if (hasStatus)
			rowY += (16 > bodyFont2.lineHeight
					  ? 16 : 8 + bodyFont2.lineHeight / 2);
		rowY += gap2;
		rowY += gap2 + 1;

		System.currentTimeMillis();
		if ((game.invites.isChallenger)
				|| (game.invites.finished))
			return;
		rowY += bodyFont2.lineHeight * 2;
		int indent = fontSymbol.charWidth('\u001f');
		if ((x
			 >= left + indent)
				&& (x
					<= left + indent + bodyFont2.stringWidth((font.okLabel)))
				&& (y >= rowY)
				&& (y <= rowY + bodyFont.lineHeight)) {
			game.invites.selectedOption = 0;
			game.invites.handleKey(-20, 8);
		}
		rowY += bodyFont2.lineHeight;
		if ((x
			 >= left + indent)
				&& (x
					<= left + indent + bodyFont2.stringWidth((font.okLabel)))
				&& (y >= rowY)
				&& (y <= rowY + bodyFont.lineHeight)) {
			game.invites.selectedOption = 1;
			game.invites.handleKey(-20, 8);
		}
	}

	private void pressScreen(int x, int y) {
		if (!game.awaitingReply && !flagBusy && !game.wallPostPromptPending && !dirty && !game.termsPromptPending && !game.busy && !game.termsPromptPending && !confirming
				&& (!busy2 || game.localPlayer.wins < columnIndex) && game.chargeState != 7 && !game.clearPromptPending) {
			if (game.resetPromptPending)
				return;
			if (game.chargeState == 9)
				return;
			if (bodyFont2.isActive())
			{
				bodyFont2.pointerPressed(x, y);
			}
		}
	}

	private void releaseScreen(int x, int y)
	{
		if (!game.awaitingReply && !flagBusy && !dirty && !game.wallPostPromptPending && !game.busy && !game.termsPromptPending && !game.termsPromptPending && !confirming
				&& (!busy2 || game.localPlayer.wins < columnIndex) && game.chargeState != 7 && !game.clearPromptPending) {
			if (game.resetPromptPending)
				return;
			if (game.chargeState == 9)
				return;
			if (bodyFont2.isActive())
			{
				bodyFont2.pointerReleased(x, y);
			}
		}
	}

	private void tapDialog(int x, int y) {
		if (!game.awaitingReply && !dirty && !flagBusy && !game.wallPostPromptPending && !game.busy && !game.termsPromptPending && !game.termsPromptPending && !confirming
				&& (!busy2 || game.localPlayer.wins < columnIndex) && game.chargeState != 7 && !game.clearPromptPending && !game.resetPromptPending) {
			if (game.chargeState == 9)
				return;
			if (!bodyFont2.isActive() || bodyFont2.hitTest(x, y))
			{
				game.handleOverlayKey(-20, 8);
			}
			return;
		}

		// pick the labels shown on the two confirm buttons
		String label, label2;
		if (game.termsPromptPending)
		{
			label = font.okLabel;
			label2 = font.backLabel;
		}
		else if (!game.awaitingReply && !game.wallPostPromptPending && !dirty && !game.termsPromptPending
				&& !game.resetPromptPending && !game.busy && !game.clearPromptPending && !busy2 && !confirming)
		{
			label = game.connection.labelLeft;
			label2 = game.connection.labelRight;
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

				&& y >= (confirmBox.textY
						 + confirmBox.height
						 - bodyFont.lineHeight)
				&& y <= (confirmBox.textY
						 + confirmBox.height)) {
			messageChoice = 0;
			game.handleOverlayKey(-20, 8);
		}
		if ((x >= screenWidth / 2)
				&& (x <= (screenWidth / 2 + fontSymbol.charWidth('\u0001')
						+ bodyFont.stringWidth(label2) + buttonGap2))

				&& y >= (confirmBox.textY
						 + confirmBox.height - bodyFont.lineHeight)
				&& y <= (confirmBox.textY + confirmBox.height)) {
			messageChoice = 1;
			game.handleOverlayKey(-20, 8);
		}
	}

	public final int filterPixel(int color, int x, int y)
	{
		int alpha = 1207959552;
		// the border gets a stronger alpha than the inside
		if (x <= marginX
								  || y <= marginY2
								  || y >= filterHeight
								  - (marginY2 + 1)
								  || x >= filterWidth
								  - (marginX + 1))
		{
			alpha = -301989888;
		}
		if (activeLayer == dimLayer && !frame.highlightOn)
		{
			// grey level from the distances to the two opposite corners
			int intensity;
			intensity = (255*((filterWidth-x)*(filterWidth-x)
							  + (filterHeight-y)*(filterHeight-y))
						 /(filterWidth*filterWidth+filterHeight*filterHeight)
						 +255*((x)*(x)+(y)*(y))
						 / (filterWidth*filterWidth+filterHeight*filterHeight)) / 2;
			color = (intensity << 16) + (intensity << 8) + intensity;
		}
		return (alpha | (color & 0xffffff));
	}

	public final void releaseResources()
	{
		framesCache = null; downloadImage = null;
		fontTitle = bodyFont = titleFont = fontSymbol = null;
		game = null; font = null;
		coinImage = scrollArrow = null;   frameImage2 = frameImage = null;
		cursorImage2 = arrowImage2 = checkImage = checkOnImage = buttonImage = backgroundImage = null;
		coinImage = borderImage = highlightImage = cursorImage  = null;
		chipImage = flagsImage = diskImage = null;
		frames = null;
		chatIcon = messagePanelImage = null;
	}

	public final void pressAt(int x, int y)
	{
		if(messageShown)
		{
			pressScreen(x,y);
			return;
		}
		if (itemCardShown || game.invites.active || playerCardShown)
			return;

		if (y
			>= bottomY) {
			if (x <= screenWidth / 3 && leftKeyShown)
				return;
			if (x >= 2 * screenWidth / 3
				&& rightKeyShown)
				return;
			if (centreKeyShown)
				return;
		} else {
			if (currentMode == listMode)
				return;
			if (game.isSlidingScreen(game.currentState)) {
				startDrag(x, y);
				return;
			}
			flagDrag = true;
		}
		switch (game.currentState) {
			case 2:
			case 36:
				pressLeftList(x, y);
				break;
			case 5:
				pressActionList(x, y);
				break;
			case 8:
				releaseInbox(x, y);
				break;
			case 12:
				handleKeypadHold(x, y);
				break;
			case 14:
				forwardDrag(x, y);
				break;
			case 26:
				bodyFont2.pointerDragged(x, y);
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
		if(messageShown)
		{
			releaseScreen(x,y);
			return;
		}


		if (itemCardShown || game.invites.active || playerCardShown)
			return;

		if (y
			>= bottomY) {
			if (x <= screenWidth / 3 && leftKeyShown)
				return;
			if (x >= 2 * screenWidth / 3
				&& rightKeyShown)
				return;
			if (centreKeyShown)
				return;
		} else {
			if (currentMode == listMode)
				return;
			if (game.isSlidingScreen(game.currentState)) {
				updateDrag(x, y);
				return;
			}
		}
		switch (game.currentState) {
			case 2:
			case 36:
				dragLeftList(x, y);
				break;
			case 5:
				dragActionList(x, y);
				break;
			case 8:
				dragInbox(x, y);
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
			visibleRows = visibleCount < firstNames.length ? visibleCount : firstNames.length;
		} else {
			visibleRows = visibleCount;
		}
		int listHeight = listRowHeight * visibleRows + rowSpacing * (visibleRows - 1);
		rowY += (boxHeight / 2) - (listHeight / 2);
		rowY += marginY;
		if (y > rowY && y < rowY + listHeight) {
			dragX = x;
			dragY = y;
			flagDrag = true;
			flagDragging = true;
			int row = (y - rowY) / (listRowHeight + rowSpacing);
			game.cursorRow = firstRow + row;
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
