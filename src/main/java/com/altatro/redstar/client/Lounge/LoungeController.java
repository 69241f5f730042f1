package com.altatro.redstar.client.Lounge;

import com.altatro.redstar.client.core.multiplayer.NetworkManager;
import com.altatro.redstar.client.core.multiplayer.Record;
import com.altatro.redstar.client.extra.RecordStorage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class LoungeController implements CommandListener, Runnable {

	MIDlet midlet;	// MIDlet instance
	Panel session;
	LoungeScreen game;
	ChallengeController invites;
	RequestQueue bannerQueue;
	int viewWidth;
	int height;
	LoungeStrings strings;	// Language strings
	/**
	 * First persisted option, toggled from option row 0, whose label is built from the sound
	 * strings.
	 */
	public static boolean soundEnabled = true;
	/**
	 * Second persisted option, toggled from option row 1; switching it on vibrates for 500 ms.
	 */
	public static boolean vibrateEnabled = true;
	/**
	 * Server records filled from connection.getServers(0) when the room state is 5; one is picked
	 * at random for requestCharge.
	 * Checked for null or empty before a type-0 session is started from the player menu; when it
	 * has no entries, noBoardMessage is shown instead.
	 */
	Record[] channels;
	NetworkManager connection;
	String midletVersion;
	/**
	 * Set in run from connection.getQueryState() when a new connection is opened, or to 2 when the
	 * secondary link already reports status 11.
	 */
	int connectionState;
	int loginState;
	int total;
	int index;
	boolean started = false;
	/**
	 * Time of the latest connect attempt, set in run and again by the profile reset in
	 * handleOverlayKey.
	 */
	long lastTime = 0L;
	int timeout = 15000;
	boolean timedOut = false;
	/**
	 * Seed of the last sendJoinRequest; a non-zero value also sends the reply down the
	 * invite path in handleJoinReply.
	 */
	int joinSeed = 0;
	Random random;	// A random number generator
	long startTime;
	long endTime;
	/**
	 * Static tick counter. update() increments it once per executed tick and passes it to
	 * updateTick, where it is compared with LoungeScreen.hideStart.
	 */
	static int tickCount = 0;
	boolean connected = false;
	String title;
	String text;
	String detail;
	/**
	 * Static timestamp. In state 0, once splashDuration has passed since this time, updateTick
	 * switches to screen 29; a value of 0 turns that check off.
	 */
	static long loadedTime = 0L;
	long splashDuration = 3000L;
	static int screenWidth;
	static int screenHeight;
	/**
	 * Screen state, -1 until a screen is shown. States 0, 21, 29 and 31 each trigger extra work in
	 * update and updateTick.
	 * Selects the handler in the handleCommand switch; -1 matches no case, so until a screen is shown
	 * keys only reach the checks that come before the switch.
	 * Id of the screen now in use, starting at -1; the handlers branch on it, and it is copied
	 * into `game.creditsReturnState` whenever a cost warning is raised.
	 * Replies compare it with the values 1, 4, 5, 13 and 37 to decide whether they
	 * should also refresh or edit the screen.
	 */
	byte currentState = -1;
	boolean dirty = false;
	/**
	 * Maps a menu row (cursorRow) to the state passed to showScreen; it needs an entry for every
	 * row, and the lounge menu has three.
	 * Screen ids for the main-menu rows, indexed by `cursorRow` when fire or key 53 is pressed,
	 * so it must have more entries than the highest cursor value.
	 */
	byte[] buttonIds;
	/**
	 * Message rows shown in leftList; addMessage caps it at 100 entries.
	 * Static list that backs game.leftList; run replaces it with a fresh Vector every time it
	 * executes.
	 */
	static Vector loungeList = null;
	/**
	 * Players in the joined lounge, shown in game.entryList and looked up by sortKey in findMember.
	 * Cleared on join and on cancel; after a successful join the local player is added to it.
	 * Players in this list are not offered a type-2 session in the player menu; it is read there
	 * with no null check once `invites.declined` is true.
	 * It starts null and the member handlers use it without a check, so it must be assigned
	 * before any member frame is handled.
	 */
	Vector loungeMembers = null;
	int joining = 0;
	int joined = 1;
	int notJoined = 3;
	/**
	 * Put back to notJoined when the secondary link reports status 9.
	 * Compared with joining and joined in handleChatKey to decide which keys are accepted in the
	 * current state.
	 * Starts at notJoined (3). sendJoinRequest(true) sets it to joining (0), a matching
	 * reply moves it to joined (1), and leaveLounge restores notJoined.
	 */
	int state = notJoined;
	/**
	 * True while focus is on game.entryList, false while it is on game.leftList; it picks which
	 * list gets navigation keys and what confirm does.
	 */
	boolean membersFocused = false;
	/**
	 * Player whose action menu is open; `handlePlayerMenuKey` reads it on every fire press, and
	 * `resetSelection` clears it.
	 * Set by profile replies in handleAccountPacket, either to localPlayer or to a row built for
	 * pendingText.
	 */
	PlayerRow selectedPlayer = null;
	/**
	 * Last text given to `requestProfile`, kept after the request has gone out.
	 * Name given to the row built from the next remote profile reply; every type-4 response clears
	 * it.
	 */
	String pendingText = null;
	boolean loungeJoined = false;
	boolean cursorAtEnd = false;
	int columns = 3;
	int errorCode = 0;
	boolean autoSave = true;
	/**
	 * Character limit given to the inputField when it is placed for field 0 of the profile form.
	 */
	int nameMaxChars = 12;
	int passwordMaxChars = 12;
	int hintMaxChars = 100;
	int statusMaxChars = 100;
	int imageWidth = 129;
	/**
	 * Minimum lengths used by every formValid check: a name of 3 chars passes, 2 fails.
	 */
	int minUserLength = 3;
	int minPassLength = 3;
	boolean formValid = false;
	/**
	 * Saved profile values that copyDraftToProfile writes back into localPlayer when an edit is
	 * cancelled; draftSex 32 and draftFlagIndex -1 are the "nothing chosen" values that the separator
	 * and flag pickers also use.
	 */
	String draftName = "";
	String draftStatusText = "";
	String draftPhone = "";
	String draftHint = "";
	String draftCountryName = "";
	String draftClanName = "";
	boolean draftSound;
	boolean draftVibrate;
	byte draftSex = 32;
	byte draftFlagIndex = -1;
	Vector friendList;
	/**
	 * Message row that is selected or being viewed; it is reset to null whenever the list under it
	 * changes or the view closes.
	 */
	MessageRow currentEntry;
	boolean chatOpen = false;
	int slot = 0;
	int pendingIndex = -1;
	boolean waiting = false;
	/**
	 * While set, fire with choice 0 sends adName through bannerQueue; either choice clears it.
	 */
	boolean busy = false;
	/**
	 * Advances 15, 60, 80 as run proceeds and ends at 100 even if run failed part way.
	 */
	int loadProgress = 0;
	byte replyCode;
	/**
	 * Bytes left in a -4 reply after replyCode, or null when nothing followed it.
	 */
	byte[] replyPayload;
	/**
	 * Once set, processIncoming stops reading packets, so any later packets stay queued.
	 */
	boolean sessionStarted = false;
	Displayable previous;
	boolean termsPromptPending = false;
	Form form;
	TextField input;
	String phoneNumber;
	Vector lines;
	/**
	 * Written together with `phoneNumber` as the two UTF strings of the -21/5 paid SMS request.
	 */
	String inviteMessage;
	/**
	 * Dropped to null only after a paid SMS request has been written and sent without an exception.
	 */
	Vector sentInvites;
	boolean receivedInvite;
	boolean roomListVisible = false;
	/**
	 * Offset of the last page of kind-6 entries; the next page compares against it to pick the
	 * scroll direction.
	 */
	int wallOffset = 0;
	int chatCount = 0;
	/**
	 * Step by which handleWallKey moves wallOffset when a paging entry at either end of the
	 * list is used.
	 */
	int wallPageSize = 30;
	/**
	 * Wall rows of the page shown; cleared by requestWallPage before each wall page request, so the
	 * reply's rows start from an empty list.
	 */
	Vector entries = new Vector<>();
	/**
	 * Value resent by requestMemberPage when state 31 has been idle for longer than idleDelay.
	 */
	int pageStart = 0;
	int itemsPerPage = 30;
	/**
	 * pageStart and totalCount come from a -94 packet and decide whether the earlier and later
	 * page markers are shown.
	 */
	int totalCount = 0;
	/**
	 * Record name whose mere presence means the terms were accepted; handleOverlayKey writes a single
	 * byte to it and run only checks that it exists.
	 */
	String termsAcceptedKey = "acceptedTerms";
	/**
	 * The whole record under this name is read into tutorialData, or defaultSize zero bytes are
	 * used when it is missing.
	 */
	String tutorialKey = "loungeTuts";
	byte[] tutorialData;
	int defaultSize = 3;
	long lastPollTime = 0L;
	long pollDelay = 20000L;
	long idleDelay = 45000L;
	/**
	 * While this is null in state 21, updateTick polls the price list every 5 seconds.
	 */
	String[] prices = null;
	long keepAliveDelay = 1000L;
	long nextPollTime = 0L;
	/**
	 * Number typed in row 0 of the buy-credits form (state 21); while it is empty, the cursor cannot leave row 0.
	 */
	String creditsNumber = "";
	/**
	 * Sent as the last byte of the 4-byte price-list poll packet.
	 * Index into operators; -1 means none chosen, and row 2 cannot be reached in that case.
	 */
	byte operatorIndex = -1;
	byte priceIndex = -1;
	/**
	 * Index of the longest string in operators (longestOperator) and in prices (longestPrice).
	 */
	byte longestOperator = 0;
	byte longestPrice = 0;
	String[] operators;
	boolean choicesLoaded = false;
	boolean choicesChanged = false;
	/**
	 * Passed to strings.loadLounge in run to pick the text set; clearExitCode puts it back to
	 * 0.
	 */
	public static byte exitCode = 0;
	public static String[] languageFiles = { "lounge_english.txt", "lounge_swedish.txt", "lounge_danish.txt" };
	public static String[] localeNames;
	boolean languageChosen = false;
	byte pendingAction;
	/**
	 * Screen queued to open from state 29; -1 means nothing is queued.
	 * Screen to open after a successful query; -1 means none, which leads to the firstQueryDone handling
	 * instead.
	 */
	byte pendingStage = -1;
	boolean requestSent = false;
	/**
	 * downHeld, upHeld, leftHeld and rightHeld pick the key that repeatHeldKey repeats, and they
	 * are checked in that order, so only the first one set counts.
	 */
	boolean downHeld = false;
	boolean requestSent2 = false;
	boolean rightHeld = false;
	long lastRepeatTime = 0L;
	long firstRepeatDelay = 300L;
	int slowRepeatLimit = 1;
	/**
	 * Number of slow repeats so far. While it differs from slowRepeatLimit, repeats wait firstRepeatDelay;
	 * once it equals slowRepeatLimit, they come every repeatInterval.
	 */
	int slowRepeats = 0;
	long repeatInterval = 20L;
	/**
	 * True while any polled request is in progress; each terminal branch in handleEvents clears it
	 * again.
	 * Set when a request is sent; while true, the input and login forms ignore every key and the
	 * lounge menu ignores navigation.
	 * While true, room, room-list, player-menu and most main-menu keys are ignored; `requestProfile`
	 * sets it, and the back paths of most screens clear it.
	 * Set by each send method before it writes a request; while true, handleNewsListKey and
	 * handleProfileKey ignore every key except the early cancel in handleNewsListKey.
	 * Raised by requestFriendPage and by a successful type-2 response. Cleared by most replies and by any
	 * parse failure. Type-8 list replies are applied only while it is true.
	 */
	boolean awaitingReply = false;
	/**
	 * Index of the selected row or field on the current screen, moved by moveCursor and by the
	 * form handlers.
	 * Chooses the target of action 8 in handleCommandEvent: 0 opens screen 11, 1 opens screen 10,
	 * other values open nothing.
	 * Cursor shared by several screens: rows 0 to 2 in the lounge and pending-request views, the
	 * selected room in the room list, and the main-menu row used with `buttonIds`.
	 * Row index on the invite, menu and profile screens: 0 and 1 are name and realName, 2 and 3
	 * are pickers, 4 and 5 are hint and statusText, 6 and 7 open other screens.
	 */
	int cursorRow = 0;
	/**
	 * Button chosen in the shop confirmation: 0 goes ahead with the purchase, 1 closes the dialog.
	 * Overlay and player-menu cursor: 0 or 1 in the room overlay, 0 to `labelsAll.length - 1` in
	 * the player menu; most actions reset it to 0.
	 */
	int mark = 0;
	/**
	 * Set when a query succeeds but the local player is not registered.
	 */
	boolean unregisteredOnConnect = false;
	int listWidth = 0;
	int listX = 0;
	private boolean adPending = false;
	long adTime = 0L;
	/**
	 * Screen that updateTick opens once game.paused is set and revealTicks ticks have
	 * passed.
	 * Written by startTransition together with game.paused.
	 */
	byte pendingCommand;
	/**
	 * When true, the next local profile reply also copies localPlayer.score into
	 * game.progressValue, then clears this flag.
	 */
	boolean firstLoad = false;
	boolean profileLoaded = false;
	public PlayerRow localPlayer;
	/**
	 * topColor and bottomColor are passed to every ProgressBar that createWidgets builds.
	 */
	int topColor = 8888738;
	int bottomColor = 3160637;
	long lastFrameTime = 0L;
	long frameTime;
	long frameDelay = 100L;
	boolean refreshPending = false;
	boolean redrawPending = false;
	/**
	 * Set together with `linkUrl` when a kind-4 message is opened: the entry's title goes into
	 * `linkUrl`, and an info message is shown.
	 */
	boolean confirmed;
	String linkUrl;
	boolean closed;
	/**
	 * True while the message frame shows one bucket, `buckets[filterType]`, instead of the
	 * category rows in `menuItems`.
	 */
	boolean hasFilter;
	int filterType;
	/**
	 * Top-level category rows, one per bucket; `updateUnreadFlags` sets row i's counter flag from
	 * bucket i, so it needs at least `buckets.length` rows.
	 */
	Vector menuItems;
	/**
	 * Message lists by category; the frame is pointed at these same Vector objects, so removing a
	 * row from `game.frame.items` also shrinks the bucket.
	 * Message rows grouped by row kind, newest first, with kind 4 stored in bucket 1.
	 * Index 4 holds sent chat messages, newest first, trimmed to historyLimit by sendChatMessage.
	 * Five vectors allocated in run; the profile reset in handleOverlayKey clears only indexes 0 to
	 * 3.
	 */
	Vector[] buckets;
	/**
	 * Appended to the status text when a kind-4 list reply succeeds.
	 */
	String lastSender;
	int historyLimit;
	/**
	 * subTicks resets on every tick because its threshold is 1, so ticks counts the active ticks.
	 */
	private int ticks;
	private int subTicks;
	Command okCommand;
	Command cancelCommand;
	/**
	 * Row count of grid; grid is allocated from it on the first spawn only, so a later change
	 * does not resize the ring.
	 */
	int bufferSize;
	int[][] grid;
	/**
	 * Next row of grid to overwrite; wraps to 0 at bufferSize.
	 */
	int gridIndex;
	int menuIndex;
	String message;
	/**
	 * Modes 6, 7 and 9 send fire to answerCharge instead of a socket reset; chargeState 7 also lets left
	 * and right move the choice.
	 */
	int chargeState;
	int width;
	int timeoutMillis = 15000;
	int attempts = 0;
	long lastTick;
	long elapsed;
	String adLink;
	String draftRealName = "";
	boolean active = false;
	String statusText;
	/**
	 * Time of the last ping or idle request; 0 turns off both idle checks in update.
	 * Stamped with the current time whenever the room state reaches 2.
	 */
	long lastActivityTime = 0L;
	boolean dialogOpen = false;
	boolean termsAccepted = false;
	/**
	 * upHeld and leftHeld, like downHeld and rightHeld, are cleared by clearKeyState when the
	 * matching key is released.
	 */
	boolean upHeld = false;
	boolean leftHeld = false;
	long adChosenTime = 0L;
	/**
	 * Shared by the chip and point animations, so only one counter step happens per interval.
	 */
	long lastCounterStep = 0L;
	long chipStepDelay;
	long pointStepDelay = 100L;
	/**
	 * animatingChips and animatingPoints keep the chip and point animations from running at the same
	 * time.
	 */
	boolean animatingChips = false;
	boolean animatingPoints = false;
	boolean ready;
	String lastError;
	int roomState;
	/**
	 * Set once login succeeds, just before the join request goes out.
	 */
	boolean awaitingGameStart = false;
	String adLabel;
	String adName;
	boolean firstQueryDone = false;
	boolean inviteReady;
	/**
	 * Set just before the clear-all confirmation is shown from the message categories.
	 */
	boolean clearPromptPending = false;
	boolean busy3 = false;
	boolean wallPostPromptPending = false;
	/**
	 * Step by which handleMemberListKey moves pageStart for its paging entries.
	 */
	int pageSize = 30;
	/**
	 * Added to the current time to set nextPollTime whenever the buy-credits form reaches or changes
	 * the operator row without prices loaded.
	 */
	long retryDelay = 1000;
	/**
	 * Set when option row 2 shows its confirmation message.
	 */
	boolean resetPromptPending = false;
	/**
	 * False for the phone-number form and true for the message form, the only record of which of the
	 * two lounge forms is open.
	 */
	boolean editingMessage = false;
	int totalEntries = 0;
	String guid;
	int sequence;
	int pageIndex;
	int pageCount;
	int scrollOffset = 0;
	int rowsPerPage = 12;
	String lastInput = "";
	byte inputLimit = 32;
	int itemCount;


	static {
		String[] languageNames = { "English", "Svenska", "dansk" };
		localeNames = new String[] { "", "", "" };
	}

	public LoungeController(int width, int height) {
		String[] gameNames = { "Dojo Cubed Addict", "Dojo Badlands" };
		int[] gameIds = { 7000, 7001 };
		this.confirmed = false;
		this.closed = false;
		this.hasFilter = false;
		this.filterType = 0;
		this.menuItems = new Vector<>();
		this.historyLimit = 20;
		this.bufferSize = 50;
		this.gridIndex = 0;
		screenWidth = width;
		screenHeight = height;
		this.viewWidth = width;
		this.height = height;
		this.random = new Random();
		this.strings = new LoungeStrings();
		this.game = new LoungeScreen(this);
		this.invites = new ChallengeController(this, this.game);
		showScreen((byte) 0);
	}

	public final void recordStartTime() {
		if (this.connectionState == 1)
			this.lastTime = System.currentTimeMillis();
	}

	public final boolean attach(MIDlet midlet, Panel session) {
		this.closed = false;
		this.session = session;
		this.midlet = midlet;
		this.sessionStarted = false;
		this.midletVersion = NetworkManager.getAppProperty(midlet, "MIDlet-Version");
		this.connection = NetworkManager.getInstance(null, null);
		if (this.connection == null) {
			return false;
		}
		this.loadProgress = 10;
		Thread thread = new Thread(this);
		thread.start();
		return true;
	}

	final boolean isSlidingScreen(byte screen) {
		if (screen != 33 && screen != 22 && screen != 19 && screen != 20 && screen != 34 && screen != 35
				&& screen != 1 && screen != 30 && screen != 3 && screen != 28 && screen != 6
				&& screen != 10
				&& (screen != 11 || this.game.itemData == null || this.game.itemData.size() <= 0)
				&& (screen != 13 || this.game.hints == null || this.game.hints.length <= 0) && screen != 24) {
			return false;
		}
		return true;
	}

	// Switches the lounge to the given screen id.
	final void showScreen(byte screen) {
		if (isLocked()) {
			return;
		}

		if (this.game == null) {
			return;
		}

		if (screen == 27) {
			if ((this.connection.getSecondaryStatus() != 13) && (this.connection.getSecondaryStatus() != 11)) {
				this.connection.connectTo(null);
				this.lastTime = System.currentTimeMillis();
				this.connectionState = this.connection.getQueryState();
			} else if (this.localPlayer.online) {
				sendLoginRequest();
			}
			showScreen((byte) 29);
			return;
		}
		if (screen == 18) {
			showMessage(this.strings.noteTitle, this.strings.noteText, false);
			this.game.confirming = true;
			return;
		}

		if (this.currentState == 0) {
			this.game.imageLock = null;
		}
		if (this.game.entryList != null) {
			this.game.entryList.buffer = null;
		}
		if (this.game.leftList != null) {
			this.game.leftList.buffer = null;
		}
		if (this.game.commandList != null) {
			this.game.commandList.buffer = null;
		}
		if (this.game.keypad != null) {
			this.game.keypad.buffer = null;
		}
		if (this.game.frame != null) {
			this.game.frame.buffer = null;
		}
		System.gc();
		// Leaving a list-style screen for another one slides instead of switching at once.
		if ((isSlidingScreen(this.currentState)) || (isSlidingScreen(screen))) {
			int offset;
			if ((screen != 13) || (this.currentState != 14) || (this.pendingIndex != 0)) {
				if ((this.currentState != screen) && (isSlidingScreen(this.currentState)) && (this.currentState != -1)
						&& (!this.game.paused)) {
					LoungeScreen.revealStart = tickCount;
					startTransition(screen);
					return;
				}
				if ((!isSlidingScreen(screen)) && (this.game.paused)) {
					offset = tickCount - 3 * LoungeScreen.revealTicks / 4;
				} else {
					offset = tickCount;
				}
			} else {
				offset = tickCount;
			}
			LoungeScreen.revealStart = offset;
		}

		this.game.frameImages = null;
		int savedRow = this.game.firstRow;
		this.game.firstRow = 0;
		this.cursorRow = 0;
		this.buttonIds = null;

		this.game.firstNames = null;
		this.game.itemHints = null;
		if (screen == 38) {
			copyDraftToProfile();
			this.game.selectedEntry = null;
			this.game.returnMode = this.currentState;
			this.game.inputField.setBounds(LoungeScreen.horizontalMargin + LoungeScreen.bodyFont2.stringWidth(this.strings.inputPrompt) + 5, screenHeight - LoungeScreen.inputFieldHeight - 12, screenWidth - LoungeScreen.bodyFont2.stringWidth(this.strings.inputPrompt) - 20 - LoungeScreen.horizontalMargin * 2, 30, true);
			this.game.inputField.setCharFilters(true, true, true, true);

			this.game.inputField.setKeyChars("");

			this.game.inputField.setText(this.localPlayer.tag);
			this.game.inputField.resetCapsMode(true);
		} else if (screen == 37) {
			copyDraftToProfile();
			if (!this.localPlayer.online) {
				showMessage(this.strings.alertTitle, this.strings.loginRequiredText, false);
			}
			this.game.inputField.setBounds(LoungeScreen.horizontalMargin + LoungeScreen.bodyFont2.stringWidth(this.strings.addFriendOption) + 5, screenHeight - LoungeScreen.inputFieldHeight - 12, screenWidth - LoungeScreen.bodyFont2.stringWidth(this.strings.addFriendOption) - 20 - LoungeScreen.horizontalMargin * 2, 20, true);

			this.game.selectedEntry = null;
			this.game.returnMode = this.currentState;

			this.game.inputField.setCharFilters(false, false, true, false);
			this.game.inputField.setText(this.localPlayer.countryName);
			this.game.inputField.resetCapsMode(true);
		} else if (screen == 36) {
			this.wallOffset = 0;
			requestWallPage(this.wallOffset);
			this.game.leftList.setBounds(LoungeScreen.bufferX, LoungeScreen.topY + LoungeScreen.gapLarge + LoungeScreen.bodyFont2.lineHeight, LoungeScreen.bufferWidth, this.game.bottomY - (LoungeScreen.inputFieldHeight + 4) - LoungeScreen.topY - 2 * LoungeScreen.gapLarge - LoungeScreen.bodyFont2.lineHeight);
			this.game.inputField.setBounds(screenWidth / 2, this.game.bottomY - LoungeScreen.inputFieldHeight - 2, LoungeScreen.bufferWidth - 16, 125, true);
			this.game.inputField.setText("");
			this.game.inputField.setCharFilters(true, true, true, true);
			this.game.inputField.setKeyChars("");
			this.game.leftList.setItems(this.entries);
			this.game.leftList.highlightOn = true;
			this.game.leftList.handleKey(-1);
		} else if (screen == 23) {
			this.game.creditsScroll = 0;
		} else if (screen == 31) {
			this.pageStart = 0;
			this.game.entryList.items.removeAllElements();
			this.game.entryList.handleKey(-1);
			requestMemberPage(0);
		} else if (screen == 20) {
			if (!this.game.creditsVisible) {
				showMessage(this.strings.waitTitle, this.strings.waitText, false);
				this.game.creditsVisible = true;
			}

			this.connection.sendReliable(new byte[0], 1);
			this.game.itemCardShown = false;
			this.game.labelPrimary = this.session.getValues();
			this.game.labelSecondary = this.session.getRows()[0];
			this.game.centerKeyLabels = this.session.getRows()[1];
			this.game.frameImages = this.session.getImages();

			this.game.firstNames = this.game.labelSecondary;
			this.game.itemHints = this.game.centerKeyLabels;
		} else if (screen == 19) {
			if (this.session.getValues() == null) {
				this.game.firstNames = new String[] { this.strings.scoreLabelA + " " + this.strings.scoreValueA, this.strings.scoreLabelB + " " + this.strings.scoreValueB };
				this.buttonIds = new byte[] { 21, 15 };
				this.game.frameImages = new Image[] { this.game.smsIcon, this.game.tellFriendIcon };
			} else {
				this.game.firstNames = new String[] {
						this.strings.scoreLabelA + " " + this.strings.scoreValueA,
						this.strings.scoreLabelC + " " + this.strings.scoreValueC,
						this.strings.scoreLabelB + " " + this.strings.scoreValueB };

				this.buttonIds = new byte[] { 21, 20, 15 };
				this.game.frameImages = new Image[] { this.game.smsIcon, this.game.buyCoinsIcon, this.game.tellFriendIcon };
			}
		} else if (screen == 21) {
			this.connection.sendReliable(new byte[0], 1);
			this.lines = LoungeScreen.bodyFont2.wrapText(this.strings.infoText, screenWidth - 20);
			this.operators = null;
			this.connection.sendReliable(new byte[] { -21, 4, 0 }, 1);
			this.game.inputField.setBounds(LoungeScreen.horizontalMargin * 2, screenHeight - LoungeScreen.inputFieldHeight - 12,
					LoungeScreen.bodyFont2.stringWidth("999999999999999"), 15, true);
			this.game.inputField.setKeyChars(".,'?!@:/1+-=%()");
			this.game.inputField.setText(this.creditsNumber);
			this.game.inputField.resetCapsMode(true);
			this.game.inputField.setCharFilters(false, false, true, false);
		} else if (screen == 0) {
			this.game.imageLock = LoungeScreen.loadImage("/Lounge/dojoLogoBig.png");
		} else if (screen == 28) {
			this.game.inputField.setText("");
			this.game.dialogText = null;
			copyDraftToProfile();
			this.game.firstNames = new String[] { this.strings.serverLabelA, this.strings.serverLabelB };
			this.buttonIds = new byte[] { 4, 4 };
		} else if (screen == 29) {
			this.pendingStage = -1;
			this.buttonIds = new byte[] { 16, 35, 34 };
			this.game.firstNames = new String[] { this.strings.menuTitle, this.strings.menuItemA,
					this.strings.menuItemB };
			this.dirty = true;
			this.connection.requestRoom();
		} else if (screen == 4) {
			if (this.game.enabled) {
				if (((this.tutorialData[0] == 1) || (this.localPlayer.online)) && (this.localPlayer.hint.length() == 0))
					showMessage(this.strings.alertTitle, this.strings.nameRequiredText, false);

				if ((this.firstLoad) && (this.tutorialData[0] == 0)) {
					showMessage(this.strings.alertTitle, this.strings.nameMissingText, false);
					this.tutorialData[0] = 1;
					try {
						RecordStorage.putRecord(this.tutorialKey, this.tutorialData, false);
					} catch (Throwable ignored) {
					}
				}
			}

			copyDraftToProfile();

			this.formValid = false;
			this.game.inputField.setBounds(LoungeScreen.horizontalMargin + LoungeScreen.bodyFont2.stringWidth(PlayerRow.placeholders[6]) + 5, screenHeight - LoungeScreen.inputFieldHeight - 12,
					screenWidth - LoungeScreen.bodyFont2.stringWidth(PlayerRow.placeholders[6]) - 20 - LoungeScreen.horizontalMargin * 2, this.nameMaxChars, true);

			this.game.inputField.resetCapsMode(true);
			this.game.inputField.setCharFilters(true, true, true, true);
			this.game.inputField.setKeyChars("");
			this.game.inputField.setText(this.localPlayer.playerName);

			if ((this.localPlayer.playerName != null) && (this.localPlayer.realName != null)
					&& (this.localPlayer.playerName.length() >= this.minUserLength)
					&& (this.localPlayer.realName.length() >= this.minPassLength)) {
				this.formValid = true;
			}
			this.game.busy = false;
			this.game.editing = true;
		} else if (screen == 5) {
			resetLists();
			requestFriendPage();
			if (this.tutorialData[2] == 0) {
				showMessage(this.strings.friendsLabel, this.strings.helpText2, false);
				this.tutorialData[2] = 1;
				try {
					RecordStorage.putRecord(this.tutorialKey, this.tutorialData, false);
				} catch (Throwable ignored) {
				}
			}
		} else if ((screen == 34) || (screen == 35)) {
			if (!this.localPlayer.online) {
				showScreen((byte) 28);
				return;
			} else if (screen == 35) {
				this.game.firstNames = new String[] { this.strings.friendsLabel, this.strings.labels[5],
						this.strings.labels[8], this.strings.options[0],
						this.strings.options[1] };
				this.buttonIds = new byte[] { 5, 8, 17, 4, 13 };
				this.game.frameImages = new Image[] { this.game.playersIcon,
						this.game.inboxIcon, this.game.coinImage, this.game.profileIcon,
						this.game.specialIcon };
			} else {
				String str = this.strings.hostLabel + " "
						+ this.strings.slots[30].toUpperCase();
				if ((exitCode == 1) || (exitCode == 2))
					str = this.strings.slots[30].toUpperCase();
				this.game.firstNames = new String[] {
						str,
						this.strings.labels[7], this.strings.choices[0], this.strings.menuNote,
						this.strings.choices[1], this.strings.labels[6] };
				this.buttonIds = new byte[] { 31, 2, 11, 36, 10, 19 };
				this.game.frameImages = new Image[] { this.game.playersIcon,
						this.game.chatIcon, this.game.tournamentIcon, this.game.gamesIcon,
						this.game.statsIcon, this.game.shopIcon };
			}
		} else if (screen == 2) {
			if (!this.loungeJoined)
				sendJoinRequest(true, 0);
			this.loungeJoined = true;
			this.membersFocused = false;
			this.game.inputField.setBounds(screenWidth / 2, this.game.bottomY - LoungeScreen.inputFieldHeight - 2,
					LoungeScreen.bufferWidth - 16, 100, true);
			this.game.inputField.setText("");
			this.game.inputField.setCharFilters(true, true, true, true);
			this.game.inputField.setKeyChars("");
			this.game.leftList.setItems(loungeList);
			this.game.leftList.setBounds(LoungeScreen.bufferX, LoungeScreen.topY + LoungeScreen.gapLarge, LoungeScreen.bufferWidth, this.game.bottomY - (LoungeScreen.inputFieldHeight + 4)
					- LoungeScreen.topY - 2 * LoungeScreen.gapLarge);
			this.game.leftList.highlightOn = true;
			this.game.entryList.highlightOn = true;
		} else if (screen == 8) {
			this.game.frame.highlightOn = true;
			this.game.frame.setItems(this.menuItems);
			this.game.frame.handleKey(-1);
			if (this.game.frame.items.size() > 0)
				this.currentEntry = ((MessageRow) this.game.frame.items
						.elementAt(this.game.frame.selected));
		} else if ((screen == 10) || (screen == 11)) {
			if (screen == 11) {
				if (this.tutorialData[1] == 0) {
					showMessage(this.strings.tutorialTitle, this.strings.tutorialText, false);
					this.tutorialData[1] = 1;
					try {
						RecordStorage.putRecord(this.tutorialKey, this.tutorialData, false);
					} catch (Throwable ignored) {
					}
				}
				this.game.selectedFlag = true;
				if ((this.bannerQueue != null) && (this.game.pollTriggered))
					this.bannerQueue.pause();
			} else {
				this.game.selectedFlag = false;
			}
			this.connection.requestPlayerList(this.game.selectedFlag);

			if ((this.currentState == 12) || (this.currentState == 9)) {
				this.cursorRow = this.game.selectedItem;
				this.game.firstRow = this.slot;
			}
			this.game.selectedItem = -1;

			this.game.firstNames = null;
			this.game.itemHints = null;
		} else if (screen == 12) {
			this.game.scrollTop = 0;
			if (!this.game.selectedFlag) {
				this.game.roomId = (Integer) this.game.itemData.elementAt(6 * this.game.selectedItem + 1 + 0);
				int centerRow;
				if ((centerRow = (Integer) this.game.itemData.elementAt(6 * this.game.selectedItem + 1
						+ 4)) > 0) {
					ScoreRow scoreRow = new ScoreRow(null, 0, false);
					int visibleRows = (this.game.keypad.height - this.game.keypad.padY)
							/ scoreRow.getRowHeight(this.game.keypad.width);
					int rowTotal = (Integer) this.game.itemData.elementAt(6 * this.game.selectedItem
							+ 1 + 2);
					this.game.scrollTop = (centerRow - this.game.pageCount / 2);
					if ((this.game.scrollTop + visibleRows > rowTotal) && (rowTotal > visibleRows)) {
						this.game.scrollTop = (rowTotal - this.game.pageCount + 1);
					}
					if (this.game.scrollTop < 0) {
						this.game.scrollTop = 0;
					}
					this.game.scrollPending = true;
				}
			} else {
				int centerRow;
				if ((centerRow = (Integer) this.game.itemData.elementAt(19 * this.game.selectedItem + 1
						+ 15)) > 0) {
					ScoreRow scoreRow = new ScoreRow(null, 0, false);
					int visibleRows = (this.game.keypad.height - this.game.keypad.padY)
							/ scoreRow.getRowHeight(this.game.keypad.width);
					int rowTotal = (Integer) this.game.itemData.elementAt(19 * this.game.selectedItem
							+ 1 + 13);
					this.game.scrollTop = (centerRow - this.game.pageCount / 2);
					if ((this.game.scrollTop + visibleRows > rowTotal) && (rowTotal > visibleRows)) {
						this.game.scrollTop = (rowTotal - this.game.pageCount + 1);
					}
					if (this.game.scrollTop < 0) {
						this.game.scrollTop = 0;
					}
					this.game.scrollPending = true;
				}
			}
			this.connection.requestRoomInfo(this.game.roomId, this.game.scrollTop, this.game.pageCount);
			this.game.cursorOffset = this.connection.getRoomInfoState();
			this.game.keypad.highlightOn = true;

			this.slot = savedRow;
		} else if (screen == 9) {
			this.game.headerText = ((String) this.game.itemData.elementAt(this.game.selectedItem * 19
							+ 10 + 1));
			this.game.lastKey = (Character) this.game.itemData.elementAt(this.game.selectedItem
					* 19 + 11 + 1);
			this.game.columnIndex = (Integer) this.game.itemData.elementAt(this.game.selectedItem
					* 19 + 12 + 1);
			this.game.lastAction = (Integer) this.game.itemData.elementAt(this.game.selectedItem
					* 19 + 15 + 1);
			this.game.joinable = (this.game.lastAction == -4 ? (Boolean) this.game.itemData
					.elementAt(this.game.selectedItem * 19 + 18 + 1) : false);

			this.game.roomId = (Integer) this.game.itemData.elementAt(19 * this.game.selectedItem
					+ 1 + 0);

			String keyInfo;
			if ((keyInfo = NetworkManager
					.insertPlatformPrefix((String) this.game.itemData.elementAt(
							this.game.selectedItem * 19 + 4 + 1))) == null) {
				this.game.downloadImage = this.game.chatIcon;
				this.game.dialogHeight = this.game.downloadImage.getHeight();
				this.game.dialogWidth = this.game.downloadImage.getWidth();
			} else if ((this.game.downloadKeyOld == null)
					|| (!this.game.downloadKeyOld.equals(keyInfo))) {
				this.game.downloadImage = null;
				this.game.downloadKeyOld = null;
				this.game.downloadKey = keyInfo;
				this.connection.queueRequest(this.game.downloadKey, 1);
			}

			this.game.chatScroll = 0;
			this.slot = savedRow;
			if (this.game.selectedItem != -1) {
				String str = (String) this.game.itemData.elementAt(this.game.selectedItem * 19 + 2 + 1);
				this.game.chatLines = LoungeScreen.bodyFont2.wrapText(str, this.game.dialogWidth);
			}
		} else if (screen == 13) {
			try {
				if (this.game.hints == null) {
					this.awaitingReply = true;
					ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
					DataOutputStream dataStream = new DataOutputStream(byteStream);
					dataStream.writeByte(-24);
					dataStream.writeByte(8);

					this.connection.sendReliable(byteStream.toByteArray(), 1);
				} else {
					this.game.firstNames = this.game.hints;
					this.game.itemHints = this.game.commandLabels;
					if ((this.game.firstNames != null) && (this.game.firstNames.length > 0)) {
						this.buttonIds = new byte[this.game.firstNames.length];
						for (int button = 0; button < this.game.firstNames.length; button++)
							this.buttonIds[button] = 14;
					}
				}
			} catch (Throwable ignored) {
			}
			if (this.pendingIndex != -1)
				this.cursorRow = this.pendingIndex;
		} else if (screen == 14) {
			this.game.caption = this.game.hints[this.pendingIndex];

			int top = LoungeScreen.topY + 3;
			int maxWidth = screenWidth - 10;
			Vector wrapped = LoungeScreen.bodyFont2.wrapText(
					this.game.buttonLabels[this.pendingIndex], maxWidth);
			int widest = 0;
			for (int line = 2; line < wrapped.size(); line++) {
				int lineWidth;
				if ((lineWidth = LoungeScreen.bodyFont2.stringWidth((String) wrapped.elementAt(line))) > widest)
					widest = lineWidth;
			}
			LoungeScreen.bodyFont2.setText(wrapped, screenWidth / 2 - widest / 2, top, maxWidth,
					this.game.bottomY - top, false);
		} else if ((screen == 15) || (screen == 17)) {
			if ((screen == 17) && (!this.localPlayer.online)) {
				this.game.returnMode = 17;
				showScreen((byte) 37);
				return;
			}

			this.lines = LoungeScreen.bodyFont2.wrapText(this.strings.helpText, screenWidth - 20);
			this.phoneNumber = null;
			this.sentInvites = null;
			this.inviteMessage = null;

			this.formValid = false;
			this.game.inputField.setBounds(LoungeScreen.contentX + LoungeScreen.bodyFont.stringWidth(PlayerRow.placeholders[1]) + 5, screenHeight - LoungeScreen.inputFieldHeight - 12, LoungeScreen.bodyFont.stringWidth("888888888888888"), 15, true);
			this.game.inputField.setText("");
			this.game.inputField.resetCapsMode(false);
		} else if (screen == 16) {
			if ((this.channels != null) && (this.channels.length != 0)) {
				if (!this.invites.active) {
					int pick = Math.abs(this.random.nextInt() % this.channels.length);
					this.connection.requestCharge(this.channels[pick]);
				}
			} else {
				this.connection.requestRoom();
			}
		} else if (screen == 24) {
			String[] titles = this.session.getTitles();
			String[] labels = this.session.getLabels();

			this.strings.helpPageTitles = new String[this.strings.helpTopicTitles.length + titles.length];
			this.strings.helpPageTexts = new String[this.strings.helpPageTitles.length];

			for (int item = 0; item < this.strings.helpPageTitles.length; item++) {
				if (item < this.strings.helpTopicTitles.length) {
					this.strings.helpPageTitles[item] = this.strings.helpTopicTitles[item];
					this.strings.helpPageTexts[item] = this.strings.helpTopicTexts[item];
				} else {
					this.strings.helpPageTitles[item] = titles[(item - this.strings.helpTopicTitles.length)];
					this.strings.helpPageTexts[item] = labels[(item - this.strings.helpTopicTexts.length)];
				}
			}
			this.game.firstNames = this.strings.helpPageTitles;
		} else if (screen == 26) {
			LoungeScreen.bodyFont2.setText(this.strings.helpPageTexts[this.game.itemCount], 5, LoungeScreen.topY, screenWidth - 10, this.game.bottomY - LoungeScreen.topY, false);
		} else if (screen == 22) {
			int rowCount = 2;
			if (this.localPlayer.online) {
				rowCount = 3;
			}
			int row = 0;
			this.game.firstNames = new String[rowCount];
			this.game.firstNames[(row++)] = (this.strings.soundPrefix
					+ (soundEnabled ? this.strings.onLabel : this.strings.offLabel));
			this.game.firstNames[(row++)] = (this.strings.vibrationPrefix
					+ (vibrateEnabled ? this.strings.onLabel : this.strings.offLabel));
			if (this.localPlayer.online) {
				this.game.firstNames[(row++)] = (this.strings.resetWord + " " + this.strings.accountWord);
			}
			this.game.frameImages = new Image[] { null, null, null, null };
		}

		this.currentState = screen;
	}

	/*
	 * Runs the lounge screen's periodic logic. update() keeps work to 40 ms ticks, and each tick runs
	 * updateTick for invite timeouts, deferred commands, screen changes by state, the menu slide and
	 * room polling; updateTick then calls repeatHeldKey to replay held keys through handleCommand.
	 * Outgoing packets are built with DataOutputStream and passed to connection.send. saveProfile and
	 * loadProfile must use the same field order in the "rP" record, and copyProfileFields copies the
	 * loaded profile into the draft fields. animateCounters moves the displayed chip and point
	 * counters toward the real values one step at a time and announces rank changes.
	 */

	/**
	 * Sends a 6-byte packet: byte -25, byte 6, then the 4-byte int value.
	 */
	final void requestWallPage(int value) {
		final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		final DataOutputStream out = new DataOutputStream(buffer);
		// Both flags are set before the packet is written, so a fast reply finds the list already
		// empty.
		this.awaitingReply = true;
		this.entries.removeAllElements();

		try {
			out.writeByte(-25);
			out.writeByte(6);
			out.writeInt(value);
		} catch (Throwable ex) {
			;
		}

		this.connection.send(buffer.toByteArray(), 1);
	}

	/**
	 * Sends byte -25, byte 5, then the text through writeUTF, which adds a 2-byte length before
	 * the modified UTF-8 bytes.
	 */
	private void postToWall(String text) {
		final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		final DataOutputStream out = new DataOutputStream(buffer);

			try {
				out.writeByte(-25);
				out.writeByte(5);
				out.writeUTF(text);
			} catch (Throwable ex) {
				;
			}

			this.connection.send(buffer.toByteArray(), 1);
	}

	/**
	 * Sends a header byte, byte 0, then the 4-byte value; awaitingReply is set only if send
	 * returns without throwing.
	 */
	final void requestMemberPage(int value) {
		final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		final DataOutputStream out = new DataOutputStream(buffer);

			try {
				// writeByte keeps only the low eight bits of the int, so the byte written is 0xA2.
				out.writeByte(0xFFFFFFA2);
				out.writeByte(0);
				out.writeInt(value);
				this.connection.send(buffer.toByteArray(), 1);
				this.awaitingReply = true;
			} catch (Throwable ex) {
				;
			}
	}

	private static boolean isLocked() {
		return false;
	}

	// Stores the local player's profile in the "rP" record store.
	private void saveProfile() {
		try {
			final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			final DataOutputStream out = new DataOutputStream(buffer);
			// Field order must match loadProfile exactly: two strings, two bytes, three ints, two
			// strings, two booleans, two strings.
			out.writeUTF(this.localPlayer.playerName);
			out.writeUTF(this.localPlayer.realName);
			out.writeByte(this.localPlayer.flagIndex);
			out.writeByte(this.localPlayer.sex);
			out.writeInt(this.localPlayer.chips);
			out.writeInt(this.localPlayer.score);
			out.writeInt(this.localPlayer.wins);
			out.writeUTF(this.localPlayer.countryName);
			out.writeUTF(this.localPlayer.clanName);
			out.writeBoolean(this.localPlayer.soundOn);
			out.writeBoolean(this.localPlayer.hidden);
			out.writeUTF(this.localPlayer.tagline);
			out.writeUTF(this.localPlayer.caption);
			RecordStorage.putRecord("rP", buffer.toByteArray(), true);
			// Reached only after the record write returns, so if any step throws, loaded and the
			// draft fields keep their previous values.
			this.localPlayer.selected = true;
			this.copyProfileFields();
			out.close();
		} catch (Throwable ex) {
			;
		}
	}

	/**
	 * Returns null when the record store gives no stream. If a read throws partway, the catch
	 * keeps the partly filled PlayerRow, and the fields not yet read keep their default values.
	 */
	public static PlayerRow loadProfile() {
		DataInputStream in = RecordStorage.readRecord("rP");
		PlayerRow player = null;
		if (in != null) {
			try {
				player = new PlayerRow();
				player.playerName = in.readUTF();
				player.realName = in.readUTF();
				player.flagIndex = in.readByte();
				player.sex = in.readByte();
				player.chips = in.readInt();
				player.setScore(in.readInt());
				player.wins = in.readInt();
				player.countryName = in.readUTF();
				player.clanName = in.readUTF();
				player.soundOn = in.readBoolean();
				player.hidden = in.readBoolean();
				player.tagline = in.readUTF();
				player.caption = in.readUTF();
			} catch (Throwable ex) {
			}
		}

		return player;
	}

	/**
	 * Setting the displayed counters to the stored values leaves animateCounters nothing to
	 * animate at startup. Returns whether a saved profile existed.
	 */
	private boolean restoreProfile() {
		PlayerRow player;
		if ((player = loadProfile()) != null) {
				this.localPlayer = player;
				this.game.displayedChips = this.localPlayer.chips;
				this.game.displayedPoints = this.localPlayer.score;
				this.localPlayer.selected = true;
				this.copyProfileFields();
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Copies the profile into the draft fields and puts the name into strings.texts[34];
	 * draftClanName takes the region field.
	 */
	private void copyProfileFields() {
		this.draftName = this.localPlayer.playerName;
		this.draftRealName = this.localPlayer.realName;
		this.draftStatusText = this.localPlayer.statusText;
		this.draftHint = this.localPlayer.hint;
		this.draftSex = this.localPlayer.sex;
		this.draftFlagIndex = this.localPlayer.flagIndex;
		this.draftCountryName = this.localPlayer.countryName;
		this.draftSound = this.localPlayer.soundOn;
		this.draftClanName = this.localPlayer.clanName;
		this.draftVibrate = this.localPlayer.hidden;
		this.strings.texts[34] = this.localPlayer.playerName;
	}

	/**
	 * The header must be built first, because the header bar's Y position uses header.height. For
	 * example, menuFont height 12 and header height 20 give 60 + 40 + 24 = 124.
	 */
	private void createWidgets() {
		this.game.popupTextField = new T9TextField(LoungeScreen.bodyFont2, true, true, true, true);
		this.game.playerCardBox = new com.altatro.redstar.client.ui.ProgressBar(this.topColor, this.bottomColor, 10, LoungeScreen.bodyFont.lineHeight * 2);
		this.game.playerCardBox.setSize(this.game.barX, LoungeScreen.bodyFont.lineHeight * 5 + this.game.popupTextField.height * 2 + LoungeScreen.bodyFont.lineHeight * 2);
		// Both list scroll bars are bodyFont2.lineHeight times columns tall, so 3 text rows by default.
		this.game.itemCardBox = new com.altatro.redstar.client.ui.ProgressBar(this.topColor, this.bottomColor, 10, LoungeScreen.bodyFont2.lineHeight * this.columns);
		this.game.itemCardBox.setSize(this.game.popupWidth, this.game.popupHeight);
		this.invites.view = new com.altatro.redstar.client.ui.ProgressBar(this.topColor, this.bottomColor, 10,LoungeScreen.bodyFont2.lineHeight * this.columns);
		this.invites.view.setSize(this.game.barX, this.game.inviteBarY);
		this.game.confirmBox = new com.altatro.redstar.client.ui.ProgressBar(this.topColor, this.bottomColor, 10, LoungeScreen.bodyFont.lineHeight * 2);
		this.game.confirmBox.setSize(this.game.barX, this.game.footerBarY);
		this.game.popupBox = new com.altatro.redstar.client.ui.ProgressBar(this.topColor, this.bottomColor, 10, LoungeScreen.bodyFont.lineHeight * 2);
		this.game.popupBox.setSize(this.game.popupX, this.game.popupY);
	}

	/**
	 * Listeners stay disabled while the menu is open; closeMenu turns them back on. A chargeState
	 * outside 0 to 5 keeps the previous menuItems.
	 */
	private void buildMenu(int mode) {
		 this.disableListeners();
		 this.game.mode = mode;
		 int index;
		 switch (this.game.mode) {
			 case 0:
				 this.game.menuItems = new String[]{this.strings.mainMenuEntry, this.invites.enabled ? this.strings.invitesOnLabel : this.strings.invitesOffLabel, !this.membersFocused ? this.strings.flagOffLabel : this.strings.flagOnLabel, this.strings.mainMenuExtra, this.strings.closeLabel.toLowerCase()};
				 break;
			 case 1:
				 this.game.menuItems = new String[]{this.strings.optionLabels[0], this.strings.optionLabels[1],this.strings.optionLabels[2],this.strings.backLabel};
				 break;
			 case 2:
				 final Vector labels = new Vector();
				 // Add friend is offered only when lastAction is negative and not -3. lastKey 'F'
				 // gets only a message entry, and any lastKey other than 'N' or 'F' gets add
				 // or remove plus message.
				 if ('N' == this.game.lastKey) {
					 if (this.game.lastAction < 0 && this.game.lastAction != -3) {
						 labels.addElement(this.strings.joinRoomLabel);
					 }
				 } else if ('F' == this.game.lastKey) {
					 labels.addElement(this.strings.choices[1]);
				 } else {
					 if (this.game.lastAction < 0 && this.game.lastAction != -3) {
						 labels.addElement(this.strings.joinRoomLabel);
					 } else {
						 labels.addElement(this.strings.quickMatchLabel);
					 }
					 labels.addElement(this.strings.choices[1]);
				 }

				 // itemData holds 19 elements per row, and element 4 of the row is checked for
				 // text. For example, selectedItem 2 reads index 42; if it is non-empty, the link
				 // entry is added.
				 if (((String) this.game.itemData.elementAt(this.game.selectedItem * 19 + 1 + 3)).length() > 0) {
					 labels.addElement(this.strings.linkLabel);
				 }

				 labels.addElement(this.strings.backLabel);

				 this.game.menuItems = new String[labels.size()];

				 for (index = 0; index < this.game.menuItems.length; ++index) {
					 this.game.menuItems[index] = (String) labels.elementAt(index);
				 }
				 break;
			 case 3:
				 this.game.menuItems = new String[]{this.strings.addFriendOption, this.strings.backLabel};
				 break;
			 case 4:
				 this.game.menuItems = new String[]{this.strings.exitMenuLabel, this.strings.optionsMenuLabel, this.strings.helpMenuLabel, this.strings.creditsMenuLabel, this.strings.backLabel};
				 break;
			 case 5:
				 if (this.game.rankingOrder == null || this.game.rankingOrder.length == 0) {
					 this.game.menuItems = new String[1];
					 this.game.menuItems[0] = this.strings.noRankingLabel;
					 break;
				 }

				 this.game.menuItems = new String[this.game.rankingOrder.length];

				 for (index = 0; index < this.game.rankingOrder.length; ++index) {
					 // Each entry is rank, ordinalSuffix, ". ", name and score, where rankingOrder
					 // holds indices into rankingNames and rankingScores.
					 this.game.menuItems[index] = new StringBuffer().append(index + 1).append(ordinalSuffix(index + 1)).append(". ").append(this.game.rankingNames[this.game.rankingOrder[index]]).append(" ").append(this.game.rankingScores[this.game.rankingOrder[index]]).toString();
				 }
		 }

		 // menuWidth becomes the widest label in menuFont pixels.
		 this.game.menuWidth = 0;
		 int itemWidth;

		 if (this.game.menuItems != null) {
			 for (index = 0; index < this.game.menuItems.length; ++index) {
				 if ((itemWidth = LoungeScreen.bodyFont.stringWidth(this.game.menuItems[index])) > this.game.menuWidth) {
					 this.game.menuWidth = itemWidth;
				 }
			 }
		 }
		 this.game.pressedIndex = 0;

		 this.game.menuAnimStart = System.currentTimeMillis();
		 this.game.currentMode = this.game.menuOpening;
		 // Calling updateTick right away starts the slide from the fresh menuAnimStart.
		 this.updateTick(tickCount);
	 }

	final void closeMenu() {
		// Only an opening or open menu can start to close; the close restarts the clock, so the
		// offset falls from the full range.
		if (this.game.currentMode == this.game.menuOpening || this.game.currentMode == this.game.listMode) {
			this.enableListeners();
			this.game.menuAnimStart = System.currentTimeMillis();
			this.game.currentMode = this.game.menuClosing;
		}

	}

	private void updateTick(int tick) {
		int range;
		// The !timedOut check makes this run once per invite. A type 0 invite that expires during
		// play in chargeState 6 or 7 leaves the game and aborts the connection, then closes it unless its
		// status is already 0.
		if (this.invites != null && this.invites.active && this.invites.startTime + this.invites.timeoutMs < System.currentTimeMillis() && !this.invites.timedOut) {
			if (this.invites.role == 0 && this.game.playing && (this.chargeState == 7 || this.chargeState == 6)) {
				this.game.leaving = true;
				this.connection.cancelCharge();
				if (this.connection.getPrimaryStatus() != 0) {
					this.connection.resetPrimary();
				}
			}

			this.invites.timedOut = true;
			this.invites.resultPending = true;
		}

		// The delay is counted in ticks of about 40 ms each; for example, a revealTicks of 5
		// waits about 200 ms after LoungeScreen.hideStart.
		if (this.game.paused && tick - LoungeScreen.hideStart > LoungeScreen.revealTicks) {
			this.showScreen(this.pendingCommand);
			this.game.paused = false;
		}

		if (this.currentState == 0) {
			if (this.active && loadedTime != 0L && System.currentTimeMillis() - this.splashDuration > loadedTime) {
				this.showScreen((byte) 29);
				System.gc();
			}
		} else if (this.currentState == 29) {
			// The notice is opened in state 29 whenever no message is showing, until termsAccepted
			// is set.
			if (!this.game.messageShown && !this.termsAccepted) {
				this.showMessage(this.strings.noticeTitle, this.strings.noticeText, false);
				this.termsPromptPending = true;
			}

			// Waits while connectionState is 1. Connection state 3 shows 29 again; a profile that
			// is not yet loaded stores the target in pendingAction and opens 28 first; otherwise
			// the queued screen opens.
			if (this.pendingStage != -1 && this.connectionState != 1) {
				if (this.connectionState == 3) {
					this.showScreen((byte) 29);
				} else if (this.localPlayer != null && !this.localPlayer.selected) {
					this.pendingAction = this.pendingStage;
					this.showScreen((byte) 28);
				} else {
					this.showScreen(this.pendingStage);
				}
			}
		}

		if (this.game.currentMode == this.game.menuOpening) {
			// The offset grows linearly with time. For example, 4 buttons of height 20 with gap 4
			// give a range of 96; with a 200 ms duration, 100 ms in gives an offset of 48, and the
			// state becomes open once the offset reaches 96.
			range = this.game.mode == 5 ? LoungeScreen.padX * 2 + this.game.menuItems.length * LoungeScreen.bodyFont2.lineHeight : (LoungeScreen.buttonHeight + LoungeScreen.buttonGap) * this.game.menuItems.length;
			this.game.menuAnimOffset = (int) ((System.currentTimeMillis() - this.game.menuAnimStart) * range / this.game.transitionDuration);
			if (this.game.menuAnimOffset >= range) {
				this.game.menuAnimOffset = range;
				this.game.currentMode = this.game.listMode;
			}
		} else if (this.game.currentMode == this.game.menuClosing) {
			range = this.game.mode == 5 ? LoungeScreen.padX * 2 + this.game.menuItems.length * LoungeScreen.bodyFont2.lineHeight : (LoungeScreen.buttonHeight + LoungeScreen.buttonGap) * this.game.menuItems.length;
			this.game.menuAnimOffset = (int) (range - (System.currentTimeMillis() - this.game.menuAnimStart) * range / this.game.transitionDuration);
			if (this.game.menuAnimOffset <= 0) {
				this.game.menuAnimOffset = 0;
				this.game.currentMode = this.game.idleMode;
			}
		}

		if (this.currentState == 21 && this.nextPollTime < System.currentTimeMillis() && this.prices == null) {
			// Price-list poll packet: bytes 235, 4, 1 and operatorIndex, sent at most once every 5 seconds.
			this.connection.send(new byte[] { (byte) 235, (byte) 4, (byte) 1, this.operatorIndex }, 1);
			this.nextPollTime = System.currentTimeMillis() + 5000L;
		}

		this.repeatHeldKey();
	}

	// Auto-repeats a held key: after the first delay it repeats every repeatInterval ms.
	private void repeatHeldKey() {
		long now;
		// With slowRepeats 0 and slowRepeatLimit 1, the first repeat comes more than 300 ms after
		// lastRepeatTime and raises slowRepeats to 1; after that a repeat comes every repeatInterval (20 ms
		// or more).
		if (this.downHeld) {
			if (this.slowRepeats == this.slowRepeatLimit) {
				now = System.currentTimeMillis();
				if (this.lastRepeatTime + this.repeatInterval < now) {
					this.handleCommand(-6, 6);
					this.lastRepeatTime = System.currentTimeMillis();
				}

				return;
			}

			now = System.currentTimeMillis();
			if (this.lastRepeatTime + this.firstRepeatDelay >= now) {
				return;
			}

			this.handleCommand(-6, 6);
		} else if (this.upHeld) {
			if (this.slowRepeats == this.slowRepeatLimit) {
				now = System.currentTimeMillis();
				if (this.lastRepeatTime + this.repeatInterval < now) {
					this.handleCommand(-1, 1);
					this.lastRepeatTime = System.currentTimeMillis();
				}

				return;
			}

			now = System.currentTimeMillis();
			if (this.lastRepeatTime + this.firstRepeatDelay >= now) {
				return;
			}

			this.handleCommand(-1, 1);
		} else if (this.leftHeld) {
			if (this.slowRepeats == this.slowRepeatLimit) {
				now = System.currentTimeMillis();
				if (this.lastRepeatTime + this.repeatInterval < now) {
					this.handleCommand(-2, 2);
					this.lastRepeatTime = System.currentTimeMillis();
				}

				return;
			}

			now = System.currentTimeMillis();
			if (this.lastRepeatTime + this.firstRepeatDelay >= now) {
				return;
			}

			this.handleCommand(-2, 2);
		} else {
			// If no repeat flag is set, the method returns without sending a key.
			if (!this.rightHeld) {
				return;
			}

			if (this.slowRepeats == this.slowRepeatLimit) {
				now = System.currentTimeMillis();
				if (this.lastRepeatTime + this.repeatInterval < now) {
					this.handleCommand(-5, 5);
					this.lastRepeatTime = System.currentTimeMillis();
				}

				return;
			}

			now = System.currentTimeMillis();
			if (this.lastRepeatTime + this.firstRepeatDelay >= now) {
				return;
			}

			this.handleCommand(-5, 5);
		}

		// Reached only on a slow repeat, so slowRepeats counts slow repeats and not fast ones.
		this.lastRepeatTime = System.currentTimeMillis();
		++this.slowRepeats;
	}

	// Runs at most one tick per 40 ms and catches up on missed ticks.
	public final void update() {
		if (!this.closed) {
			if (this.currentState == 29) {
				// In state 29 the connection is pinged every pollDelay, 20 seconds.
				if (this.lastActivityTime != 0L && this.lastActivityTime + this.pollDelay < System.currentTimeMillis()) {
					this.connection.requestRoom();
					this.lastActivityTime = System.currentTimeMillis();
				}
			} else if (this.currentState == 31 && !this.game.messageShown && !this.game.playing && !this.invites.active && this.lastActivityTime != 0L && this.lastActivityTime + this.idleDelay < System.currentTimeMillis()) {
				this.requestMemberPage(this.pageStart);
				this.lastActivityTime = System.currentTimeMillis();
			}

			this.elapsed = System.currentTimeMillis();
			if (this.lastTick + 40L > this.elapsed) {
				return;
			}

			// When more than 80 ms but fewer than 10 ticks behind, lastTick moves forward 40 ms
			// and the method calls itself, so each missed tick runs the body once. For example,
			// 130 ms behind runs three ticks. At 10 or more ticks behind, lastTick jumps to now
			// and the missed ticks are dropped.
			if ((this.elapsed - this.lastTick) / 40L < 10L && this.lastTick + 80L < this.elapsed) {
				this.lastTick += 40L;
				this.update();
			} else {
				this.lastTick = this.elapsed;
			}

			++tickCount;
			this.updateTick(tickCount);
			// updateTick runs even when inactive; incoming data and events are handled only when
			// active.
			if (!this.active) {
				return;
			}

			this.processIncoming();
			this.handleEvents();
			++this.subTicks;
			if (this.subTicks >= 1) {
				++this.ticks;
				this.subTicks = 0;
			}

			if (this.bannerQueue != null) {
				this.bannerQueue.update();
				// adPending waits until a second has passed since adChosenTime, then is cleared
				// before the attempt, so a failed launch is not tried again.
				if (this.adPending && this.adChosenTime + 1000L < System.currentTimeMillis()) {
					this.adPending = false;
					if (this.adChosenTime + 1000L < System.currentTimeMillis()) {
						try {
							LoungeTask item;
							// Ad entries are opened through the server's redirect.
							if ((item = (LoungeTask) this.bannerQueue.entries.elementAt(this.bannerQueue.currentIndex)) instanceof LoungeTask && item.kind == 2) {
								// The URL is baseUrl + "/AdRedirect?url=" + encoded adLink +
								// "&alias=" + encoded player name.
								this.adLink = new StringBuffer().append(this.connection.loungeServer.baseUrl).append("/AdRedirect?url=").append(NetworkManager.urlEncode(this.adLink)).append("&alias=").append(NetworkManager.urlEncode(this.localPlayer.playerName)).toString();
							}

							// A request that succeeds ends the session through session.dispose and
							// returns at once.
							this.midlet.platformRequest(this.adLink);
							this.session.dispose();
							return;
						} catch (Throwable ex) {
						}
					}
				}
			}

			this.animateCounters();
		}
	}

	private void animateCounters() {
		// Chips are animated first, while points stay paused; points move only after chips match,
		// no rank effect is running, and the state is 29.
		if (this.localPlayer != null && this.localPlayer.selected && this.game != null) {
			long cooldown;
			if (this.animatingPoints || this.game.displayedChips == this.localPlayer.chips) {
				this.animatingChips = false;
			} else {
				// Step interval is 200 minus 4 times the gap, with a minimum of 2 ms. For example,
				// a gap of 30 gives 80 ms, and any gap of 50 or more gives 2 ms.
				if (200 > Math.abs(this.localPlayer.chips - this.game.displayedChips)) {
					cooldown = (long) (200 - 4 * Math.abs(this.localPlayer.chips - this.game.displayedChips));
					this.chipStepDelay = cooldown;
					if (cooldown < 2L) {
						this.chipStepDelay = 2L;
					}
				} else {
					this.chipStepDelay = 2L;
				}

				if (System.currentTimeMillis() > this.lastCounterStep + this.chipStepDelay) {
					this.animatingChips = true;
					int step = 1;
					// Gaps over 20 move by a tenth of the gap, so a gap of 150 steps by 15;
					// smaller gaps step by 1, which makes the finish exact.
					if (Math.abs(this.localPlayer.chips - this.game.displayedChips) > 20) {
						step = Math.abs(this.localPlayer.chips - this.game.displayedChips) / 10;
					}

					if (this.game.displayedChips > this.localPlayer.chips) {
						this.game.displayedChips -= step;
					} else {
						this.game.displayedChips += step;
					}

					this.lastCounterStep = System.currentTimeMillis();
					return;
				}
			}

			if (!this.game.rankAnimating && !this.animatingChips && this.game.displayedPoints != this.localPlayer.score && this.currentState == 29) {
				// Points move by 1 every pointStepDelay (100 ms), so each step can cross at most one
				// rank boundary.
				if (System.currentTimeMillis() > this.lastCounterStep + this.pointStepDelay) {
					this.animatingPoints = true;
					int oldRank = PlayerRow.levelFor(this.game.displayedPoints);
					if (this.game.displayedPoints < this.localPlayer.score) {
						this.game.displayedPoints += 1;
					} else {
						this.game.displayedPoints -= 1;
					}

					int newRank = PlayerRow.levelFor(this.game.displayedPoints);
					if (oldRank != newRank) {
						String oldArticle = "a ";
						// Uses "an " when the rank name starts with 'a' or 'e'. The new rank's
						// name is read from newRank.
						if (PlayerRow.ranks[oldRank].charAt(0) == 'a' || PlayerRow.ranks[oldRank].charAt(0) == 'e') {
							oldArticle = "an ";
						}

						String newArticle = "a ";
						if (PlayerRow.ranks[newRank].charAt(0) == 'a' || PlayerRow.ranks[newRank].charAt(0) == 'e') {
							newArticle = "an ";
						}

						if (oldRank < newRank) {
							this.showMessage(this.strings.rankTitle, new StringBuffer().append(this.strings.rankUpPrefix).append(oldArticle).append("\"").append(PlayerRow.ranks[oldRank]).append("\"").append(this.strings.rankToText).append(newArticle).append("\"").append(PlayerRow.ranks[newRank]).append("\"").toString(), false);
						} else {
							this.showMessage(this.strings.rankTitle, new StringBuffer().append(this.strings.rankDownPrefix).append(oldArticle).append("\"").append(PlayerRow.ranks[oldRank]).append("\"").append(this.strings.rankToText).append(newArticle).append("\"").append(PlayerRow.ranks[newRank]).append("\"").toString(), false);
						}

						this.addLogEntry(this.strings.rankLogEntry);
						this.game.rankAnimStart = System.currentTimeMillis();
						this.game.rankAnimating = true;
						// Five effects start below the first rank icon and move down half an icon
						// twice and up twice, with the last argument rising 15, 30, 45, 60, 75.
						int effectY = LoungeScreen.firstRowY + this.game.menuIcons[0].getHeight() + this.game.itemGap;
						int effectX = LoungeScreen.padding;
						this.game.spawnEffect(effectX, effectY, 5, 15);
						effectY += this.game.menuIcons[0].getHeight() / 2;
						this.game.spawnEffect(effectX, effectY, 5, 30);
						effectY += this.game.menuIcons[0].getHeight() / 2;
						this.game.spawnEffect(effectX, effectY, 5, 45);
						effectY -= this.game.menuIcons[0].getHeight() / 2;
						this.game.spawnEffect(effectX, effectY, 5, 60);
						effectY -= this.game.menuIcons[0].getHeight() / 2;
						this.game.spawnEffect(effectX, effectY, 5, 75);
					}

					this.lastCounterStep = System.currentTimeMillis();
					return;
				}
			} else {
				this.animatingPoints = false;
			}

			// rankAnimating clears after rankAnimDuration, which lets the point animation
			// continue.
			if (this.game.rankAnimating && this.game.rankAnimStart + this.game.rankAnimDuration < System.currentTimeMillis()) {
				this.game.rankAnimating = false;
			}

		}
	}

	private void addLogEntry(String entry) {
		// Locks the shared vector while adding. A duplicate entry is ignored, and slideInFrames is
		// reset only when the first entry arrives.
		synchronized (this.game.messageQueue) {
			if (!this.game.messageQueue.contains(entry)) {
				this.game.messageQueue.addElement(entry);
				if (this.game.messageQueue.size() == 1) {
					this.game.slideInFrames = this.game.scrollSpeed;
				}
			}
		}
	}

	/*
	 * Keeps the lounge client in step with its NetworkManager. handleEvents polls the manager's
	 * request states one after another: charge, room, query, login, player list, room info, item
	 * downloads, chat and the secondary link. For most states it treats 2 as a finished request and 3
	 * as a failure, then resets that state so the result is handled once. Results go into fields of
	 * the shared LoungeScreen (game), messages are shown and screens change through showScreen.
	 * awaitingReply is set while any request is pending and cleared on its outcome. Other methods
	 * build the action menu for a selected player, work out its height and clear key flags on release.
	 * Fields are read and written by handleEvents, the menu builders and the key handlers, so a screen
	 * id or flag set in one place steers the others.
	 */

	/**
	 * Each block reads one connection state, acts on it and usually resets it. The blocks run in a
	 * fixed order, so a later block can overwrite awaitingReply or the screen chosen by an earlier
	 * one within the same pass.
	 */
	private void handleEvents() {
		int requestState;

		// Send the pending SMS invitation
		if (inviteReady) {
			inviteReady = false;
			try {
				MessageConnection smsConnection = (MessageConnection)Connector.open("sms://" + phoneNumber);
				// The message is addressed to port 5000 on the number held in phoneNumber.
				TextMessage sms = (TextMessage) smsConnection.newMessage("text","sms://" + phoneNumber + ":5000");
				sms.setPayloadText(inviteMessage);
				smsConnection.send(sms);
				smsConnection.close();
				// After the SMS, the same number is also sent to the server as packet type 0.
				sendPacket((byte) 0, phoneNumber.getBytes());
			} catch (Throwable ignored) {}
		}


		// The charge code is kept in chargeState. Code 2 cancels the charge and, on screen 16 or
		// with an invite active, requests login.
		if (connection.getChargeState() != 0) {
			awaitingReply = true;
			chargeState = connection.getChargeState();
			if (chargeState == 2) {
				connection.cancelCharge();
				if (currentState == 16 || invites.active) {
					connection.requestLogin(0);
				}
			} else if (chargeState == 3) {
				awaitingReply = false;
				if (invites.active) {
					invites.cancel(false);
				}
				showMessage(connection.errorTitle, connection.errorText, false);
				connection.cancelCharge();
				showScreen((byte) 29);
			} else if (chargeState == 7) {
				if (!game.messageShown && (currentState == 16 || invites.active)) {
					showMessage(connection.errorTitle, connection.errorText, false);
				}
			} else if (chargeState == 6) {
				if (!game.messageShown && (currentState == 16 || invites.active)) {
					showMessage(connection.errorTitle, connection.errorText, false);
				}
			} else if (chargeState == 8) {
				awaitingReply = false;
				release();
				session.dispose();
			} else if (chargeState == 9 && !game.messageShown && (currentState == 16 || invites.active)) {
				showMessage(connection.errorTitle, connection.errorText, false);
			}
		}
		if (connection.getRoomState() != 0) {
			roomState = connection.getRoomState();
			// State 5 loads the server list but leaves the room state set, unlike states 2 and 3.
			if (roomState == 5) {
				channels = connection.getServers(0);
			} else if (roomState == 2) {
				lastActivityTime = System.currentTimeMillis();
				if (currentState == 16 && channels != null && channels.length > 0) {
					// Java's % keeps the sign of nextInt, so abs keeps the index in range; with
					// nextInt -7 and 3 servers, -7 % 3 is -1 and the index is 1.
					connection.requestCharge(channels[Math.abs(random.nextInt() % channels.length)]);
				}
				connection.clearRoomState();
			} else if (roomState == 3) {
				connection.clearRoomState();
			}
		}
		if (connection.getQueryState() != 0) {
			connectionState = connection.getQueryState();
			awaitingReply = true;
			if (connectionState == 2) {
				connection.cancelQuery();
				// Invite types 1 and 2 skip login and go straight to a join request for the
				// invite's target.
				if (invites.role == 1 || invites.role == 2) {
					awaitingReply = false;
					sendJoinRequest(true, invites.seed);
				} else {
					// The two primary packets are sent on every successful query until firstQueryDone is
					// true, and firstQueryDone is only set on a success with no pendingStage.
					if (!firstQueryDone) {
						connection.sendReliable(new byte[] { -24, 7 }, 1);
						connection.sendReliable(new byte[] { -21, 0 }, 1);
					}
					if (localPlayer.selected) {
						sendLoginRequest();
					}
					if (!localPlayer.selected) {
						awaitingReply = false;
						unregisteredOnConnect = true;
					}
					// With no pending stage, the first success only marks firstQueryDone; a later one for
					// an unregistered player returns to screen 29. Otherwise an unregistered
					// player gets screen 28 instead of pendingStage.
					if (pendingStage == -1) {
						if (!firstQueryDone) {
							firstQueryDone = true;
						} else if (!localPlayer.selected) {
							showScreen((byte) 29);
							awaitingReply = false;
						}
					} else {
						showScreen(!localPlayer.selected ? (byte) 28 : pendingStage);
					}
				}
			} else if (connectionState == 3) {
				// The server's own status text is preferred over the generic connect error.
				if (connection.statusText != null) {
					showMessage(strings.connectErrorTitle, connection.statusText, false);
				} else {
					showMessage(strings.connectErrorTitle, strings.connectErrorText, false);
				}
				awaitingReply = false;
				connection.cancelQuery();
				showScreen((byte) 29);
			}
		}
		if (connection.getLoginState() != 0) {
			loginState = connection.getLoginState();
			awaitingReply = true;
			if (loginState == 2) {
				awaitingReply = false;
				connection.resetLoginState();
				awaitingGameStart = true;
				// The join targets the invite's player when an invite is active, otherwise 0.
				sendJoinRequest(false, invites.active ? invites.seed : 0);
			} else if (loginState == 3) {
				// Login failure: the invite is cancelled, screen 29 opens and the server's login
				// error is shown.
				if (invites.active) {
					invites.cancel(false);
				}
				connection.resetLoginState();
				awaitingReply = false;
				showScreen((byte) 29);
				showMessage(strings.errorTitle, connection.loginError, false);
			}
		}
		if (connection.getPlayerListState() != 0) {
			awaitingReply = true;
			if ((requestState = connection.getPlayerListState()) == 2) {
				awaitingReply = false;
				// Copies the rows into a new Vector for game.itemData instead of sharing
				// connection.playerRows.
				Vector newPlayers = new Vector(connection.playerRows.size());
				for (int k = 0; k < connection.playerRows.size(); k++) {
					newPlayers.addElement(connection.playerRows.elementAt(k));
				}
				game.itemData = newPlayers;
				// Field f of entry k sits at k * 19 + f + 1; for example, field 10 of entry 2 is
				// element 49.
				if (game.selectedFlag) {
					// Element 0 holds the entry count; each entry then spans 19 elements
					game.entryCount = ((Short) game.itemData.elementAt(0)).shortValue();
					if (game.entryCount > 0) {
						if (game.hint != null) {
							// hint holds a numeric id, compared against field 0 of each entry; a
							// match selects that entry and opens screen 9. The hint is cleared
							// afterwards, matched or not.
							for (int k = 0; k < game.entryCount; k++) {
								int tournamentId = ((Integer) game.itemData.elementAt(k * 19 + 0 + 1)).intValue();
								if (tournamentId == Integer.parseInt(game.hint)) {
									game.selectedItem = k;
									showScreen((byte) 9);
								}
							}
							game.hint = null;
						}
						// Fields 10, 11, 12 and 15 of the selected entry go to the header. Field
						// 18 is read only when field 15 equals -4; otherwise joinable stays off.
						if (game.selectedItem != -1) {
							game.headerText = (String) game.itemData.elementAt(game.selectedItem * 19 + 10 + 1);
							game.lastKey = (Character) game.itemData.elementAt(game.selectedItem * 19 + 11 + 1);
							game.columnIndex = (Integer) game.itemData.elementAt(game.selectedItem * 19 + 12 + 1);
							game.lastAction = ((Integer) game.itemData.elementAt(game.selectedItem * 19 + 15 + 1)).intValue();
							if (game.lastAction == -4) {
								game.joinable = ((Boolean) game.itemData.elementAt(game.selectedItem * 19 + 18 + 1)).booleanValue();
							} else {
								game.joinable = false;
							}
						}
						// Field 7 names, after insertPlatformPrefix, are deduplicated into
						// uniqueNames, and nameIndex maps each entry to one of them. Names A, B, A
						// give uniqueNames [A, B] and nameIndex [0, 1, 0]. uniqueNames is not
						// cleared here, so it keeps names from earlier lists.
						if (game.uniqueNames == null) {
							game.uniqueNames = new Vector();
						}
						game.nameIndex = new int[game.entryCount];
						for (int k = 0; k < game.entryCount; k++) {
							String name = NetworkManager.insertPlatformPrefix((String) game.itemData.elementAt(k * 19 + 7 + 1));
							int idx;
							if ((idx = game.uniqueNames.indexOf(name)) != -1) {
								game.nameIndex[k] = idx;
							} else {
								game.nameIndex[k] = game.uniqueNames.size();
								game.uniqueNames.addElement(name);
							}
						}
						// allFailed becomes true when every frame status is 3, i.e. the count of 3s
						// equals the cache length; both arrays are always allocated with the same
						// size.
						boolean allFailed = false;
						if (game.framesCache != null) {
							int failedCount = 0;
							for (int k = 0; k < game.frameStatus.length; k++) {
								if (game.frameStatus[k] == 3) {
									failedCount++;
								}
							}
							if (failedCount == game.framesCache.length) {
								allFailed = true;
							}
						}
						// Caches are rebuilt when missing, when every download ended in state 3,
						// or when the name count changed. Empty names are marked 3 at once; every
						// other name is queued as a type 1 download.
						if (game.framesCache == null || allFailed || (game.framesCache != null && game.framesCache.length != game.uniqueNames.size())) {
							game.framesCache = new Image[game.uniqueNames.size()];
							game.frameStatus = new int[game.uniqueNames.size()];
							for (int k = 0; k < game.uniqueNames.size(); k++) {
								if (((String) game.uniqueNames.elementAt(k)).equals("")) {
									game.frameStatus[k] = 3;
								} else {
									connection.queueRequest((String)game.uniqueNames.elementAt(k), 1);
								}
							}
						}
						// True when any entry has a non-empty field 5 while bannerQueue exists.
						game.hasNamedItems = false;
						for (int k = 0; k < game.entryCount; k++) {
							String tourneyName;
							if ((tourneyName = (String) game.itemData.elementAt(19 * k + 1 + 5)).length() > 0 && bannerQueue != null) {
								game.hasNamedItems = true;
							}
						}
						// Keep only the stored tournament records that are still listed
						try {
							// The record holds a count byte followed by that many UTF strings.
							// Names no longer in field 5 of any entry have their own record
							// removed, and the survivors are written back in the same format. Any
							// failure, such as a missing record, skips the pruning.
							DataInputStream storedIn = RecordStorage.readRecord("tournAdds");
							byte count = storedIn.readByte();
							Vector stored = new Vector();
							for (int kk = 0; kk < count; kk++) {
								String storedName = storedIn.readUTF();
								stored.addElement(storedName);
							}
							Vector kept = new Vector();
							Vector tourneyNames = new Vector();
							for (int kk = 0; kk < game.entryCount; kk++) {
								tourneyNames.addElement((String) game.itemData.elementAt(kk * 19 + 5 + 1));
							}
							Enumeration enu = stored.elements();
							while (enu.hasMoreElements()) {
								String t;
								if (tourneyNames.contains(t = (String)enu.nextElement())) {
									kept.addElement(t);
								} else {
									RecordStorage.removeRecord(t, false);
								}
							}
							ByteArrayOutputStream buffer;
							DataOutputStream out;
							(out = new DataOutputStream(buffer = new ByteArrayOutputStream())).writeByte(kept.size());
							for (int i = 0; i < kept.size(); i++) {
								out.writeUTF((String) kept.elementAt(i));
							}
							RecordStorage.putRecord("tournAdds", buffer.toByteArray(), false);
						} catch (Throwable ignored) {}
					}
				}
				if (currentState == 10 || currentState == 11) {
					// On screens 10 and 11 the name and hint arrays are rebuilt from the list.
					game.entryCount = ((Short) game.itemData.elementAt(0)).shortValue();
					if (game.entryCount > 0) {
						game.firstNames = new String[game.entryCount];
						game.itemHints = new String[game.entryCount];
						for (int k = 0; k < game.entryCount; k++) {
							if (game.selectedFlag) {
								// With selectedFlag the 19-wide layout supplies the name from
								// field 1 and the hint from field 2, and frameImages maps each
								// entry to its cached image through nameIndex.
								game.firstNames[k] = (String) game.itemData.elementAt(k * 19 + 1 + 1);
								game.itemHints[k] = (String) game.itemData.elementAt(k * 19 + 2 + 1);
								if (game.nameIndex != null) {
									game.frameImages = new Image[game.nameIndex.length];
									for (int mj = 0; mj < game.nameIndex.length; mj++) {
										game.frameImages[mj] = game.framesCache[game.nameIndex[mj]];
									}
								}
							} else {
								// Without selectedFlag entries are 6 elements wide; for example,
								// entry 3's name is element 20, and hints are left empty.
								game.firstNames[k] = (String) game.itemData.elementAt(6 * k + 1 + 1);
								game.itemHints[k] = "";
							}
						}
					}
				}
				connection.resetPlayerList();
			} else if (requestState == 3) {
				awaitingReply = false;
				connection.resetPlayerList();
			}
		}
		if (connection.getRoomInfoState() != 0) {
			awaitingReply = true;
			if ((requestState = connection.getRoomInfoState()) == 2) {
				awaitingReply = false;
				game.logLines = connection.roomInfoRows;
				int topRow = 0;
				int openRow = 0;
				if (game.logLines.size() > 0) {
					// Six header elements, then four elements per row
					int visibleRows = (game.logLines.size() - 6) / 4;
					if (game.keypadItems != null) {
						game.keypadItems.removeAllElements();
						game.keypad.handleKey(-1);
					}
					// Element 6 is the absolute number of the first row. A top "more" item
					// (TextItem 0) is added unless that number is 1.
					game.firstIndex = ((Integer) game.logLines.elementAt(6)).intValue();
					if (game.firstIndex != 1) {
						game.keypadItems.addElement(new TextItem(0, strings.moreLabel));
					}
					for (int i = 0; i < visibleRows; i++) {
						boolean highlighted = false;
						int[][] ranges;
						// Field 17 of the selected entry is a list of inclusive [from, to] pairs
						// of absolute row numbers; row i has number i + firstIndex.
						if (game.selectedFlag && (ranges = (int[][]) game.itemData.elementAt(19 * game.selectedItem + 1 + 17)).length > 0) {
							for (int r = 0; r < ranges.length; r++) {
								if (i + game.firstIndex >= ranges[r][0] && i + game.firstIndex <= ranges[r][1]) {
									highlighted = true;
								}
							}
						}
						ScoreRow scoreRow = new ScoreRow(game.logLines, i, highlighted);
						game.keypadItems.addElement(scoreRow);
					}
					// A bottom "more" item appears when rows remain past this page; with
					// firstIndex 11, 5 rows and a total of 30 in element 0, 16 < 30 adds it.
					if (visibleRows + game.firstIndex < ((Integer) game.logLines.elementAt(0)).intValue()) {
						game.keypadItems.addElement(new TextItem(1, strings.moreLabel));
					}
					topRow = ((Integer) game.logLines.elementAt(2)).intValue();
					openRow = ((Integer) game.logLines.elementAt(0)).intValue();
				}
				game.keypad.handleKey(-1);
				// Centers the list on the row given in element 2. The number of visible rows is
				// the pane height minus padY, divided by one row's height. The selection is that
				// row's offset, plus one for the top "more" item. For example, with row 15,
				// firstIndex 11 and 6 visible rows, selected is 5 and firstVisible is 2. The
				// window is then clamped to the list end and to 0.
				if (game.scrollPending) {
					ScoreRow sample = new ScoreRow(null, 0, false);
					int visible = (game.keypad.height - game.keypad.padY) / sample.getRowHeight(game.keypad.width);
					game.keypad.selected = topRow - game.firstIndex;
					if (game.firstIndex > 1) {
						game.keypad.selected++;
					}
					game.keypad.firstVisible = game.keypad.selected - visible / 2;
					if (game.keypad.firstVisible + visible >= game.keypad.items.size() && game.keypad.items.size() > visible) {
						game.keypad.firstVisible = game.keypad.items.size() - visible;
					}
					if (game.keypad.firstVisible < 0) {
						game.keypad.firstVisible = 0;
					}
					game.scrollPending = false;
					// If clamping still leaves the window or selection outside the items,
					// handleKey(-1) is called again.
					if (game.keypad.firstVisible >= game.keypad.items.size() || game.keypad.selected < 0 || game.keypad.selected >= game.keypad.items.size()) {
						game.keypad.handleKey(-1);
					}
				} else if (game.flagChanged) {
					game.keypad.handleKey(-2);
				}
				String tourneyName;
				// On screen 12, a selected entry with a tournament name (field 5) creates the
				// RequestQueue on first use and asks it for that tournament.
				if (game.selectedFlag && currentState == 12 && (tourneyName = (String) game.itemData.elementAt(19 * game.selectedItem + 1 + 5)).length() > 0) {
					if (this.bannerQueue == null) {
						this.bannerQueue = new RequestQueue(connection, this, viewWidth, height);
					}
					this.bannerQueue.requestTournament(tourneyName);
				}
				connection.resetRoomInfo();
			} else if (requestState == 3) {
				awaitingReply = false;
				connection.resetRoomInfo();
			}
			// Stores the raw room-info state, including values other than 2 and 3.
			game.cursorOffset = requestState;
		}
		if (connection.hasPendingRequests()) {
			if (game.downloadKey != null) {
				game.downloadState = connection.getItemState(game.downloadKey);
				// A finished download becomes the dialog image and sets the dialog size. The
				// selected entry's field 2 is wrapped to that width, and loadedKey remembers which
				// key is shown.
				if (game.downloadState == 2) {
					byte[] imgData;
					game.downloadImage = Image.createImage(imgData = connection.takeItem(game.downloadKey), 0, imgData.length);
					game.dialogWidth = game.downloadImage.getWidth();
					game.dialogHeight = game.downloadImage.getHeight();
					if (game.selectedItem != -1) {
						String tName = (String) game.itemData.elementAt(game.selectedItem * 19 + 2 + 1);
						game.chatLines = LoungeScreen.bodyFont2.wrapText(tName, game.dialogWidth);
					}
					game.loadedKey = game.downloadKey;
					game.downloadKey = null;
				} else if (game.downloadState == 3) {
					connection.removeItem(game.downloadKey);
					game.downloadKey = null;
					game.loadedKey = null;
					game.downloadImage = game.chatIcon;
					game.dialogHeight = game.downloadImage.getHeight();
					game.dialogWidth = game.downloadImage.getWidth();
				}
			}
			if (game.frameStatus != null) {
				// Each frame status is overwritten with the connection's current state for its
				// name. State 2 decodes the image into framesCache and, on screen 11, refreshes
				// frameImages; state 3 removes the item.
				for (int k = 0; k < game.frameStatus.length; k++) {
					game.frameStatus[k] = connection.getItemState((String)game.uniqueNames.elementAt(k));
					if (game.frameStatus[k] == 2) {
						byte[] imgData;
						game.framesCache[k] = Image.createImage(imgData = connection.takeItem((String)game.uniqueNames.elementAt(k)), 0, imgData.length);
						if (currentState == 11) {
							if (game.frameImages == null) {
								game.frameImages = new Image[game.nameIndex.length];
							}
							for (int mj = 0; mj < game.nameIndex.length; mj++) {
								game.frameImages[mj] = game.framesCache[game.nameIndex[mj]];
							}
						}
					} else if (game.frameStatus[k] == 3) {
						connection.removeItem((String)game.uniqueNames.elementAt(k));
					}
				}
			}
		}
		if (connection.getChatState() != 0) {
			awaitingReply = true;
			// On success, a success message is shown and the player list is requested again.
			// awaitingReply stays set here; the player-list branch clears it.
			if (connection.getChatState() == 2) {
				showMessage(strings.successTitle, strings.successText, false);
				game.requestAccepted = true;
				connection.requestPlayerList(game.selectedFlag);
				connection.resetChat();
			} else if (connection.getChatState() == 3) {
				showMessage(strings.errorTitle, connection.statusText, false);
				awaitingReply = false;
				connection.resetChat();
			}
		}
		// Status 9 resets selection, invites, lists, state and info text to defaults. It then
		// shows the disconnect message and returns to screen 29.
		if (connection.getSecondaryStatus() == 9) {
			game.flagBusy = false;
			if (game.messageShown) {
				game.messageClosing = true;
			}
			resetSelection();
			invites.reset();
			closeMenu();
			resetAllLists();
			state = notJoined;
			game.compactMode = false;
			loungeJoined = false;
			game.infoText = null;
			game.infoLines = null;
			showMessage(strings.disconnectedTitle, strings.connectErrorText, false);
			connection.resetSecondary();
			showScreen((byte) 29);
			awaitingReply = false;
			resetLists();
			forgetHeldKeys();
		}
	}

	/**
	 * Checks only the exact values 1, 2 and 3; every other value, such as 4 or 21, gets "th".
	 */
	private static String ordinalSuffix(int x) {
		return x == 1 ? "st" : (x == 2 ? "nd" : (x == 3 ? "rd" : "th"));
	}

	/**
	 * Returns the pixel height of the player panel. Both paths start from half the help box
	 * height; with flag set only two large-font lines are added. Otherwise layoutMenu runs first
	 * so itemLimit and detailList are current. The total then adds one title line per item plus
	 * pad2, a detail row when a status was wrapped, and extra lines when composeOpen and composeTextShown.
	 * Two separator rows, one title line with its gaps, and two more title lines when there are
	 * exactly two items are added as well.
	 */
	private int computeListHeight(boolean flag) {
		// Cleared first so a status wrapped for an earlier player is not counted when the new one
		// has none.
		game.detailList = null;
		int total;
		if (flag) {
			total = game.playerCardBox.height / 2 + LoungeScreen.bodyFont2.lineHeight * 2;
		} else {
			layoutMenu();
			total = game.playerCardBox.height / 2 + (game.itemLimit * LoungeScreen.fontTitle.lineHeight + game.pad2);
			if (game.detailList != null) {
				total += game.lineHeight + game.gap2 * 2;
			}
			if (game.composeOpen && game.composeTextShown) {
				total += LoungeScreen.bodyFont2.lineHeight;
				if (game.paidMessage) {
					// Adds one line of whichever of fontTitle and fontSymbol has the larger
					// lineHeight.
					total += (LoungeScreen.fontTitle.lineHeight > LoungeScreen.fontSymbol.lineHeight ? LoungeScreen.fontTitle : LoungeScreen.fontSymbol).lineHeight;
				}
			}
			total += game.lineHeight + game.gap2 * 2 + 1;
			total += game.lineHeight + game.gap2 * 2 + 1;
			total += LoungeScreen.fontTitle.lineHeight;
			total += game.gap2 * 2 + 1;
			if (game.itemLimit == 2) {
				total += LoungeScreen.fontTitle.lineHeight * 2;
			}
		}
		return total;
	}

	/**
	 * Wraps the selected player's status to the help box width minus two icon glyph widths and
	 * lineHeight; an empty status leaves detailList untouched. It then builds the labels and keeps
	 * the widest large-font label width in labelWidth.
	 */
	private void layoutMenu() {
		if (selectedPlayer.statusText.length() > 0) {
			game.detailList = LoungeScreen.fontTitle.wrapText(selectedPlayer.statusText, game.playerCardBox.width - LoungeScreen.fontSymbol.charWidth('\u001e') * 2 - game.lineHeight);
		}
		game.labelsAll = buildMenuItems();
		game.itemLimit = game.labelsAll.length;
		game.labelWidth = 0;
		for (int i = 0; i < game.itemLimit; i++) {
			int w;
			if ((w = LoungeScreen.bodyFont2.stringWidth(game.labelsAll[i])) > game.labelWidth) {
				game.labelWidth = w;
			}
		}
	}

	/**
	 * Returns the action labels for selectedPlayer, which must not be null. While composeOpen, a
	 * fixed set is returned: confirm and back when composeTextShown, otherwise accept, decline and cancel.
	 * Otherwise, for another player who is a contact or is seen on screen 2, 8 or 31, the list
	 * offers join (same location and servers known), challenge, or add player when invites were
	 * declined. Message, then remove or add contact, follow. Back is always last; count always
	 * equals the Vector's size.
	 */
	private String[] buildMenuItems() {
		int count = 0;
		Vector tempVec = new Vector();
		if (game.composeOpen) {
			String[] arr;
			if (game.composeTextShown) {
				arr = new String[2];
				(arr)[0] = strings.sendLabel;
				(arr)[1] = strings.backLabel;
			} else {
				arr = new String[3];
				(arr)[0] = strings.loungeMessageLabel;
				(arr)[1] = strings.paidSmsLabel;
				(arr)[2] = strings.cancelLabel;
			}
			return arr;
		}
		if (!selectedPlayer.equals(localPlayer)) {
			if (localPlayer.items.contains(selectedPlayer)) {
				if (selectedPlayer.iconIndex == 1) {
					if (localPlayer.caption.equals(selectedPlayer.caption) && channels != null) {
						count++;
						tempVec.addElement(strings.challengeOptionLabel);
					}
					if (invites.declined) {
						if (!loungeMembers.contains(selectedPlayer)) {
							count++;
							tempVec.addElement(strings.addPlayerLabel);
						}
					} else {
						count++;
						tempVec.addElement(strings.challengeLabel);
					}
				}
				count++;
				tempVec.addElement(strings.messageLabel);
				if (currentState == 5) {
					count++;
					tempVec.addElement(strings.removeContactLabel);
				}
			} else if (currentState == 2 || currentState == 8 || currentState == 31) {
				if (selectedPlayer.iconIndex == 1) {
					if (localPlayer.caption.equals(selectedPlayer.caption) && channels != null) {
						count++;
						tempVec.addElement(strings.challengeOptionLabel);
					}
					if (!invites.declined) {
						count++;
						tempVec.addElement(strings.challengeLabel);
					} else if (!loungeMembers.contains(selectedPlayer)) {
						count++;
						tempVec.addElement(strings.addPlayerLabel);
					}
				}
				count++;
				tempVec.addElement(strings.messageLabel);
				count++;
				tempVec.addElement(strings.addContactLabel);
			}
		}
		count++;
		tempVec.addElement(strings.backLabel);
		String[] arr = new String[count];
		tempVec.copyInto(arr);
		return arr;
	}

	/**
	 * Copies this class's static tickCount into LoungeScreen and pauses the screen until the
	 * command is processed.
	 */
	private void startTransition(byte command) {
		LoungeScreen.hideStart = tickCount;
		pendingCommand = command;
		game.paused = true;
	}

	/**
	 * With a non-empty list, action 8 switches screens based on cursorRow, and every action then
	 * moves the cursor. Key -21 resets the primary link and opens screen 34 whether or not the
	 * list is empty.
	 */
	final void handleCommandEvent(int keyCode, int action) {
		if (game.firstNames != null && game.firstNames.length > 0) {
			if (action == 8) {
				if (cursorRow == 0) {
					showScreen((byte) 11);
				} else if (cursorRow == 1) {
					showScreen((byte) 10);
				}
			}
			moveCursor(action);
		}
		if (keyCode == -21) {
			connection.resetPrimary();
			showScreen((byte) 34);
		}
	}

	/**
	 * Forgets every held direction, so repeatHeldKey repeats no key into a screen or overlay that
	 * has just changed under it.
	 */
	final void forgetHeldKeys() {
		leftHeld = false;
		rightHeld = false;
		downHeld = false;
		upHeld = false;
	}

	/**
	 * Runs on key release: each branch matches a raw key code or its game action and clears only
	 * the first matching flag.
	 */
	public final synchronized void clearKeyState(int keyCode, int action) {
		if (keyCode == -2 || action == 2) {
			leftHeld = false;
		} else {
			if (keyCode == -5 || action == 5) {
				rightHeld = false;
				return;
			}
			if (keyCode == -6 || action == 6) {
				downHeld = false;
				return;
			}
			if (keyCode == -1 || action == 1) {
				upHeld = false;
			}
		}
	}

	/*
	 * Routes each key press in the lounge to one handler per screen and edits the state those handlers
	 * share. handleCommand first records the pressed direction. It then lets a paused game, the chat
	 * panel, overlays, invites, the player card and list mode claim the key in that order, and
	 * only after that dispatches on currentState. The handlers share cursorRow as the selected row or
	 * field, localPlayer as the profile being edited, game.inputField as the text field, and awaitingReply
	 * as a guard that blocks input while a request sent over connection is outstanding. Two option
	 * flags are persisted as booleans in a record store entry.
	 * Holds the lounge's screen state for all key handlers; each handler resets or clamps cursorRow
	 * for its own screen before using it as an index.
	 */

	/**
	 * keyCode is the raw key and gameAction the mapped action, compared with the MIDP Canvas
	 * values: 1 up, 6 down, 2 left, 5 right, 8 fire.
	 */
	public final synchronized void handleCommand(int keyCode, int gameAction) {
	  // Any exception from a handler is swallowed below, so a failing handler keeps whatever
	  // changes it had already made and the key is simply lost.
	  try {
		// All four direction flags are cleared first, so only this event's direction is marked
		// held and each press restarts the timing in lastRepeatTime.
		leftHeld = false;
		rightHeld = false;
		downHeld = false;
		upHeld = false;
		// remember which direction key went down and when, for key repeat
		if (keyCode == -2 || gameAction == 2) {
			if (!leftHeld) {
			  lastRepeatTime = System.currentTimeMillis();
				leftHeld = true;
			  slowRepeats = 0;
			}
		} else if (keyCode == -5 || gameAction == 5) {
			if (!rightHeld) {
			  lastRepeatTime = System.currentTimeMillis();
				rightHeld = true;
			  slowRepeats = 0;
			}
		} else if (keyCode == -6 || gameAction == 6) {
			if (!downHeld) {
			  lastRepeatTime = System.currentTimeMillis();
				downHeld = true;
			  slowRepeats = 0;
			}
		} else if ((keyCode == -1 || gameAction == 1) && !upHeld) {
		  lastRepeatTime = System.currentTimeMillis();
			upHeld = true;
		  slowRepeats = 0;
		}
		// While the game is paused, only the direction bookkeeping above happens.
		if (game.paused) {
			return;
		}
		// While the chat panel is loading or waiting, the '#' key (35) opens a prompt about the
		// active entry; busy stays set until the prompt is answered, which blocks a second prompt.
		if (bannerQueue != null && (bannerQueue.loading || bannerQueue.waiting)) {
			if (keyCode == 35 && !busy && bannerQueue.activeName != null) {
				busy = true;
				// The active entry's tag, name and info are copied, so the prompt's data stays
				// fixed if the panel's active entry changes.
				adLabel = bannerQueue.activeTag;
				adLink = bannerQueue.activeName;
				adName = bannerQueue.activeInfo;
				showMessage(strings.linkLabel, new StringBuffer().append(strings.profilePrefix).append(adLabel).append(".").append(strings.profileSuffix).toString(), false);
				return;
			}
		}
		if (game.messageShown) {
		  handleOverlayKey(keyCode, gameAction);
			return;
		}
		if (invites.active) {
		  invites.handleKey(keyCode, gameAction);
			return;
		}
		if (game.playerCardShown) {
		  handlePlayerMenuKey(keyCode, gameAction);
			return;
		}
		if (game.currentMode == game.listMode) {
		  handlePopupMenuKey(keyCode, gameAction);
			return;
		}
		// dispatch to the handler of the current screen state
		switch(currentState) {
			case 10:
			case 11:
			  handleTournamentListKey(keyCode, gameAction);
				break;
			case 28:
			  handleAccountChoiceKey(keyCode, gameAction);
				break;
			case 29:
			  handleLoungeMenuKey(keyCode, gameAction);
				break;
			case 30:
			  handleButtonMenuKey(keyCode, gameAction);
				break;
			case 20:
			  handleShopKey(keyCode, gameAction);
				break;
			case 21:
			  handleBuyCreditsKey(keyCode, gameAction);
				break;
			case 31:
			  handleMemberListKey(keyCode, gameAction);
				break;
			case 2:
			  handleChatKey(keyCode, gameAction);
				break;
			case 22:
			  handleOptionsKey(keyCode, gameAction);
				break;
			case 13:
			  handleNewsListKey(keyCode, gameAction);
				break;
			case 5:
			  handleFriendListKey(keyCode, gameAction);
				break;
			case 24:
			  handleHelpKey(keyCode, gameAction);
				break;
			case 12:
			  handleRankListKey(keyCode, gameAction);
				break;
			case 14:
			  handleNewsTextKey(keyCode, gameAction);
				break;
			case 15:
			  handlePaidSmsKey(keyCode, gameAction);
				break;
			case 8:
			  handleInboxKey(keyCode, gameAction);
				break;
			case 17:
			  handleInviteKey(keyCode, gameAction);
				break;
			case 16:
			  handleChannelListKey(keyCode);
				break;
			case 1:
			case 3:
			case 19:
			case 34:
			case 35:
			  handleCommandKey(keyCode, gameAction);
				break;
			case 9:
			  handleTournamentKey(keyCode, gameAction);
				break;
			case 6:
			  handleCommandEvent(keyCode, gameAction);
				break;
			case 4:
			  handleProfileKey(keyCode, gameAction);
				break;
			case 36:
			  handleWallKey(keyCode, gameAction);
				break;
			case 37:
			  handlePhoneKey(keyCode, gameAction);
				break;
			// State 25 moves to state 3 on any key, but only once session reports ready.
			case 25:
				if (!session.isReady()) {
					break;
				}
				showScreen((byte) 3);
				break;
			case 23:
			  handleBackOnlyKey(keyCode);
				break;
			case 26:
			  handleFontKey(keyCode, gameAction);
				break;
			case 38:
			  handleLoginKey(keyCode, gameAction);
				break;
		}
	  } catch (Throwable ex) {
	  }
	}

	/**
	 * Form of state 37: field 0 edits localPlayer.countryName, field 1 edits clanName, and key -20
	 * sends a request for the current field.
	 */
	final void handlePhoneKey(int keyCode, int gameAction) {
		if (awaitingReply) {
			return;
		}
		// While game.busy is set, any key leaves for game.returnMode; every return target other
		// than 4 and 17 comes back with the player card shown.
		if (game.busy) {
			showScreen(game.returnMode);
			if (game.returnMode != 4 && game.returnMode != 17) {
				game.playerCardShown = true;
			}
			return;
		}
		// Key -22 only shows a message, and only while localPlayer.online is false.
		if (keyCode == -22) {
			if (!localPlayer.online) {
				showMessage(strings.messageTitle, strings.messageText, false);
			}
		} else if (keyCode == -21) {
		  // Key -21 saves the draft, restores all inputField character filters and resets the cursor
		  // and scroll row before returning.
		  copyDraftToProfile();
			game.inputField.setCharFilters(true, true, true, true);
			cursorRow = 0;
			game.firstRow = 0;
			showScreen(game.returnMode);
		} else if (keyCode == -20) {
			// On field 1, sends the header bytes -24 and 11 followed by countryName written by
			// writeUTF (length-prefixed modified UTF-8), unless the player is hidden;
			// awaitingReply then locks this form.
			if (cursorRow == 1) {
				if (!localPlayer.hidden) {
					try {
						awaitingReply = true;
						ByteArrayOutputStream buffer = new ByteArrayOutputStream();
						DataOutputStream out = new DataOutputStream(buffer);
						out.writeByte(-24);
						out.writeByte(11);
						out.writeUTF(localPlayer.countryName);
						connection.send(buffer.toByteArray(), 1);
					} catch (Throwable ex) {
					}
				}
			} else if (cursorRow == 2) {
				// On field 2, the code in clanName is sent and the profile of playerName asked for,
				// only when the player is hidden and clanName is non-empty.
				if (localPlayer.hidden && localPlayer.clanName.length() > 0) {
				  sendPhoneCode(localPlayer.clanName);
				  requestProfile(localPlayer.playerName, false);
				}
			}
		} else {
			int maxSlot;
			// Keys '2' (50) and '8' (56), and every action other than up or down, go to the inputField
			// as text, so the digit keys type instead of moving between fields.
			if (keyCode == 50 || keyCode == 56 || (gameAction != 1 && gameAction != 6)) {
			  game.inputField.handleKey(keyCode, gameAction);
				String text = game.inputField.getText();
				// A changed countryName always starts over with an empty clanName and both flags
				// false.
				if (cursorRow == 0) {
					if (!text.equals(localPlayer.countryName)) {
						localPlayer.clanName = "";
						localPlayer.online = false;
						localPlayer.hidden = false;
					}
					localPlayer.countryName = text;
				} else if (cursorRow == 1) {
					if (!localPlayer.online && localPlayer.hidden) {
						localPlayer.clanName = text;
					}
				}
			} else {
				// maxSlot is the number of reachable fields. It is 1 when the name is empty and
				// the player is not hidden, or when the player is online. It is 3 when hidden with
				// a clanName, and 2 otherwise. For example, hidden with clanName "A" lets
				// cursorRow take 0, 1 and 2.
				maxSlot = 2;
				if ((!localPlayer.hidden && localPlayer.countryName.length() == 0) || localPlayer.online) {
					maxSlot = 1;
				} else if (localPlayer.hidden && localPlayer.clanName.length() > 0) {
					maxSlot = 3;
				}
			  // Input is flushed and read back before the cursor moves, so the field being left
			  // keeps its text.
			  game.inputField.commitPending();
				String text = game.inputField.getText();
				if (cursorRow == 0) {
					if (!text.equals(localPlayer.countryName)) {
						localPlayer.clanName = "";
						localPlayer.online = false;
						localPlayer.hidden = false;
					}
					localPlayer.countryName = text;
				} else if (cursorRow == 1) {
					if (!localPlayer.online && localPlayer.hidden) {
						localPlayer.clanName = text;
					}
				}
			  game.inputField.setActive(false);
				// Down stops at maxSlot - 1 and up stops at 0; the cursor does not wrap.
				if (gameAction == 6) {
					if (cursorRow < maxSlot - 1) {
						cursorRow++;
					}
				} else if (gameAction == 1) {
					if (cursorRow > 0) {
						cursorRow--;
					}
				}
				// Only field 0 moves the inputField, beside the page title above the footer. With
				// screenWidth 176, title width 40 and border 2, it gets x 47 and width 176 - 40 -
				// 20 - 4 = 112.
				if (cursorRow == 0) {
					text = localPlayer.countryName;
				  game.inputField.setBounds(LoungeScreen.horizontalMargin + LoungeScreen.bodyFont2.stringWidth(strings.pageTitle) + 5, screenHeight - LoungeScreen.inputFieldHeight - 12, screenWidth - LoungeScreen.bodyFont2.stringWidth(strings.pageTitle) - 20 - LoungeScreen.horizontalMargin * 2, nameMaxChars, true);
				} else if (cursorRow == 1) {
					text = localPlayer.clanName;
				}
				// While the player is not hidden, any entry selected on the screen is dropped.
				if (!localPlayer.hidden) {
					game.selectedEntry = null;
				}
			  game.inputField.setText(text);
			  game.inputField.setActive(true);
			}
		}
	}

	/**
	 * Two-field form of state 38: field 0 is localPlayer.subtitle and field 1 is localPlayer.hint,
	 * and the field being edited is updated from the inputField on every key.
	 */
	private void handleLoginKey(int keyCode, int gameAction) {
		if (awaitingReply) {
			return;
		}
		// Key -22 first stores the field being edited, so sendRegisterRequest runs after both
		// values are updated.
		if (keyCode == -22 && !awaitingReply) {
		  game.inputField.commitPending();
			String text = game.inputField.getText();
			if (cursorRow == 0) {
				localPlayer.subtitle = text;
			} else if (cursorRow == 1) {
				localPlayer.hint = text;
			}
		  sendRegisterRequest();
		} else if (keyCode == -21) {
		  // Leaving turns masking off, so the inputField is not left masked for the next screen.
		  game.inputField.masked = false;
			showScreen(game.returnMode);
		} else if (keyCode == 50 || keyCode == 56 || (gameAction != 1 && gameAction != 6)) {
		  game.inputField.handleKey(keyCode, gameAction);
			String text = game.inputField.getText();
			if (cursorRow == 0) {
				localPlayer.subtitle = text;
			} else if (cursorRow == 1) {
				localPlayer.hint = text;
			}
		} else {
		  game.inputField.commitPending();
			String text = game.inputField.getText();
			if (cursorRow == 0) {
				localPlayer.subtitle = text;
			} else if (cursorRow == 1) {
				localPlayer.hint = text;
			}
		  game.inputField.setActive(false);
			// The cursor has only fields 0 and 1; down past 1 and up past 0 are ignored.
			if (gameAction == 6) {
				if (cursorRow < 1) {
					cursorRow++;
				}
			} else if (gameAction == 1) {
				if (cursorRow > 0) {
					cursorRow--;
				}
			}
			// the second field is entered masked
			if (cursorRow == 0) {
				text = localPlayer.subtitle;
			  game.inputField.masked = false;
			}
			if (cursorRow == 1) {
				text = localPlayer.hint;
			  game.inputField.masked = true;
			}
		  game.inputField.setText(text);
		  game.inputField.setActive(true);
		}
	}

	/**
	 * Ranking list of state 36. A TextItem at either end of game.leftList acts as a paging entry
	 * that requests the next or previous block of wallPageSize rows.
	 */
	private void handleWallKey(int keyCode, int gameAction) {
		// Digits '8' and '2' also map to down and up; they are excluded here, so they fall through
		// to the inputField at the end.
		if (gameAction == 6 && keyCode != 56) {
			// Down on a last item that is a TextItem pages forward: with wallOffset 30 and
			// wallPageSize 30, this requests offset 60.
			if (game.leftList.selected >= game.leftList.items.size() - 1 && game.leftList.items.elementAt(game.leftList.selected) instanceof TextItem) {
				requestWallPage(wallOffset + wallPageSize);
			} else {
			  game.leftList.handleKey(gameAction);
			}
		} else if (gameAction == 1 && keyCode != 50) {
			// Up on a first item that is a TextItem pages back, for example from offset 60 to 30.
			if (game.leftList.selected == 0 && game.leftList.items.elementAt(game.leftList.selected) instanceof TextItem) {
				requestWallPage(wallOffset - wallPageSize);
			} else {
			  game.leftList.handleKey(gameAction);
			}
		} else if ((keyCode == -20 || gameAction == 8) && keyCode != 53) {
			// Fire or key -20, but not the '5' digit, picks the paging direction by position. On a
			// row, or on an empty wall, it compares localPlayer.wins with game.pageNumber and shows
			// either the needed or the available amount.
			if (game.leftList.items.size() > 0 && game.leftList.items.elementAt(game.leftList.selected) instanceof TextItem) {
				if (game.leftList.selected >= game.leftList.items.size() - 1) {
					requestWallPage(wallOffset + wallPageSize);
				} else {
					requestWallPage(wallOffset - wallPageSize);
				}
			} else if (localPlayer.wins < game.pageNumber) {
				showMessage(strings.requiredTitle, new StringBuffer().append(strings.needMessage).append(game.pageNumber).append(" ").append(strings.costSuffix).toString(), false);
			} else {
			  // wallPostPromptPending is set only on the branch where wins are at least game.pageNumber,
			  // before the message is shown.
			  wallPostPromptPending = true;
			  showMessage(strings.requiredTitle, new StringBuffer().append(strings.haveMessage).append(game.pageNumber).append(" ").append(strings.costSuffix).toString(), false);
			}
		} else if (keyCode == -22) {
			Object item = game.leftList.items.elementAt(game.leftList.selected);
			if (item instanceof MessageRow) {
			  // Key -22 sends the player name of a MessageRow; other items ignore it.
			  requestProfile(((MessageRow) item).player.playerName, true);
			}
		} else if (keyCode == -21) {
		  // awaitingReply is cleared on leaving, so a reply still outstanding does not lock the
		  // next screen's handlers.
		  awaitingReply = false;
			showScreen((byte) 34);
		} else {
		  game.inputField.handleKey(keyCode, gameAction);
		}
	}

	/**
	 * Member list of state 31. TextItems with itemId 1 and 0 page forward and back by pageSize
	 * from pageStart, and a PlayerRow sends that player's name.
	 */
	private void handleMemberListKey(int keyCode, int gameAction) {
		if (gameAction == 6 && keyCode != 56) {
		  game.entryList.handleKey(gameAction);
		} else if (gameAction == 1 && keyCode != 50) {
		  game.entryList.handleKey(gameAction);
		} else if (keyCode == 53 || gameAction == 8) {
			Object item = game.entryList.items.elementAt(game.entryList.selected);
			if (item instanceof TextItem) {
				if (((TextItem) item).itemId == 1) {
					requestMemberPage(pageStart + pageSize);
				} else if (((TextItem) item).itemId == 0) {
				  // game.flagChanged is set only when paging back.
				  game.flagChanged = true;
					requestMemberPage(pageStart - pageSize);
				}
			} else if (item instanceof PlayerRow) {
			  requestProfile(((PlayerRow) item).playerName, true);
			}
		} else if (keyCode == -21) {
		  awaitingReply = false;
			showScreen((byte) 34);
		}
	}

	/**
	 * moveCursor runs for every key but acts only on up and down; fire opens
	 * buttonIds[cursorRow], and key -21 returns to state 34.
	 */
	final void handleButtonMenuKey(int keyCode, int gameAction) {
	  moveCursor(gameAction);
		if (gameAction == 8) {
		  showScreen(buttonIds[cursorRow]);
		} else if (keyCode == -21) {
		  showScreen((byte) 34);
		}
	}

	/**
	 * Three-row lounge menu of state 29. Key -22 finishes the scroll in list mode or opens menu 4
	 * otherwise; navigation is ignored while a reply is awaited or connectionState is 1.
	 */
	final void handleLoungeMenuKey(int keyCode, int gameAction) {
		if (keyCode == -22) {
			if (game.currentMode == game.listMode) {
			  closeMenu();
			} else {
			  buildMenu(4);
			}
		} else if (!awaitingReply && connectionState != 1) {
			switch(gameAction) {
				case 1:
				  // Up wraps: from row 0, (0 - 1 + 3) % 3 gives 2; down from row 2 gives (2 + 1) %
				  // 3 = 0.
				  cursorRow = (--cursorRow + 3) % 3;
					break;
				case 6:
				  cursorRow = ++cursorRow % 3;
					break;
				case 8:
					// pendingStage records the choice whether the screen opens now or a connection
					// is opened first.
					pendingStage = buttonIds[cursorRow];
					// not connected yet: start connecting first
					if (connection.getSecondaryStatus() != 1 && connection.getSecondaryStatus() != 11) {
					  // States 1 and 11 count as connected; otherwise a connection is opened with
					  // no record, and lastTime marks the start of the attempt.
					  connection.connectTo(null);
						lastTime = System.currentTimeMillis();
					  connectionState = connection.getQueryState();
					} else {
						// Once connected, row 0 does nothing and row 1 never opens from here;
						// other rows open only when localPlayer.selected is set.
						if (cursorRow == 0) {
							break;
						}
						if (cursorRow != 1 && localPlayer.selected) {
						  showScreen(buttonIds[cursorRow]);
						}
					}
					break;
			}
		}
	}

	/**
	 * State 28 offers two choices: game.enabled becomes true only for row 0, then state 4 is
	 * shown, and key -21 goes back to state 29.
	 */
	final void handleAccountChoiceKey(int keyCode, int gameAction) {
	  moveCursor(gameAction);
		if (gameAction == 8) {
		  game.enabled = (cursorRow == 0);
		  showScreen((byte) 4);
		} else if (keyCode == -21) {
		  showScreen((byte) 29);
		}
	}

	/**
	 * Writes soundEnabled and then vibrateEnabled as two booleans under the record name also read by
	 * loadOptions, so the name and order must match there. Any storage error is ignored and the
	 * options stay unsaved.
	 */
	public static void saveOptions() {
		try {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(buffer);
			out.writeBoolean(soundEnabled);
			out.writeBoolean(vibrateEnabled);
			out.close();
			com.altatro.redstar.client.extra.RecordStorage.putRecord("lougneoptions", buffer.toByteArray(), true);
		} catch (Throwable ex) {
		}
	}

	/**
	 * Reads the two booleans in the order saveOptions writes them. With no record the fields keep
	 * their values; a failure after the first read leaves only soundEnabled changed.
	 */
	private static void loadOptions() {
		try {
			DataInputStream in = com.altatro.redstar.client.extra.RecordStorage.readRecord("lougneoptions");
			if (in != null) {
				soundEnabled = in.readBoolean();
				vibrateEnabled = in.readBoolean();
			}
		} catch (Throwable ex) {
		}
	}

	/**
	 * Options of state 22: rows 0 and 1 toggle and save the two flags and rebuild their labels,
	 * row 2 asks for confirmation only when localPlayer.selected is set, and key -21 goes back.
	 */
	final void handleOptionsKey(int keyCode, int gameAction) {
	  moveCursor(gameAction);
		if (gameAction == 8 || keyCode == 53) {
			if (cursorRow == 0) {
				soundEnabled = !soundEnabled;
			  saveOptions();
				game.firstNames[0] = new StringBuffer().append(strings.soundPrefix).append((soundEnabled ? strings.onLabel : strings.offLabel)).toString();
			} else if (cursorRow == 1) {
				vibrateEnabled = !vibrateEnabled;
				if (vibrateEnabled) {
					// The vibration happens only when the option is switched on.
					Display.getDisplay(midlet).vibrate(500);
				}
			  saveOptions();
				game.firstNames[1] = new StringBuffer().append(strings.vibrationPrefix).append((vibrateEnabled ? strings.onLabel : strings.offLabel)).toString();
			} else if (localPlayer.selected && cursorRow == 2) {
			  resetPromptPending = true;
			  showMessage(strings.confirmTitle, strings.confirmText, false);
			}
		} else if (keyCode == -21) {
		  // Back goes to state 29 when dirty is set and to state 1 otherwise; the font menu and
		  // the back-only screen use the same rule.
		  showScreen(dirty ? (byte) 29 : (byte) 1);
		}
	}

	/**
	 * Fire stores the row in game.itemCount and shows state 26. The back test is a separate if, so
	 * it is checked even after fire.
	 */
	final void handleHelpKey(int keyCode, int gameAction) {
	  moveCursor(gameAction);
		if (gameAction == 8) {
		  game.itemCount = cursorRow;
			showScreen((byte) 26);
		}
		if (keyCode == -21) {
		  showScreen(dirty ? (byte) 29 : (byte) 1);
		}
	}

	/**
	 * Moves cursorRow up or down, clamped to the label count, and scrolls game.firstRow so the
	 * row stays among the visibleCount visible rows. Other actions change nothing.
	 */
	private void moveCursor(int key) {
		if (game.firstNames == null || game.firstNames.length <= 0) {
			return;
		}
		// move the selection and keep it inside the visible rows
		switch(key) {
			case 1:
				if (cursorRow > 0) {
					cursorRow--;
				}
			  // selectedRow is reset to tickCount on every up or down press, even when the
			  // cursor is already at the edge.
			  LoungeScreen.selectedRow = tickCount;
				if (cursorRow < game.firstRow) {
				  game.firstRow = cursorRow;
				} else if (cursorRow >= game.firstRow + game.visibleCount) {
				  // Example: with visibleCount 4 and firstRow 0, moving to row 4 sets firstRow to 4
				  // + 1 - 4 = 1.
				  game.firstRow = cursorRow + 1 - game.visibleCount;
				}
				break;
			case 6:
				if (cursorRow < game.firstNames.length - 1) {
					cursorRow++;
				}
			  LoungeScreen.selectedRow = tickCount;
				if (cursorRow < game.firstRow) {
				  game.firstRow = cursorRow;
				} else if (cursorRow >= game.firstRow + game.visibleCount) {
				  game.firstRow = cursorRow + 1 - game.visibleCount;
				}
				break;
		}
	}

	/**
	 * Up selects the system font and down clears that choice. Key -21 returns to the font menu,
	 * and computeMaxCharWidth runs after the screen switch.
	 */
	private void handleFontKey(int keyCode, int gameAction) {
		if (keyCode == -21) {
			showScreen((byte) 24);
		  LoungeScreen.bodyFont2.computeMaxCharWidth();
		}
		if (keyCode == -1 || gameAction == 1) {
		  LoungeScreen.bodyFont2.setSystemFont(true);
		} else if (keyCode == -6 || gameAction == 6) {
		  LoungeScreen.bodyFont2.setSystemFont(false);
		}
	}

	/**
	 * Screen without choices; only key -21 does anything.
	 */
	private void handleBackOnlyKey(int keyCode) {
		if (keyCode == -21) {
			showScreen(dirty ? (byte) 29 : (byte) 1);
		}
	}

	/**
	 * The shop of state 20 has two layers. While game.itemCardShown is set, up and down pick mark
	 * 0 or 1 and fire resolves the dialog. Otherwise fire opens it, -21 leaves to state 19, -22
	 * opens menu 5, and other keys go to handleRankListKey.
	 */
	final void handleShopKey(int keyCode, int gameAction) {
		if (game.itemCardShown) {
			if (keyCode == -1 || gameAction == 1) {
				mark = 0;
			} else if (keyCode == -6 || gameAction == 6) {
				mark = 1;
			} else if (keyCode == -20 || gameAction == 8) {
				// A pending notice is dismissed first, before the button choice is looked at.
				if (game.infoText != null) {
				  game.infoText = null;
				  game.infoLines = null;
				  game.itemCardShown = false;
				  game.listLines = null;
				} else if (mark == 0) {
					// Item cursorRow is affordable when its price does not exceed
					// localPlayer.wins. With price 50 and 40 wins, the cost message is shown
					// instead and creditsReturnState remembers this state.
					if (LoungeScreen.scores[cursorRow] > localPlayer.wins) {
						showMessage(strings.okTitle, new StringBuffer().append(strings.costLabels[0]).append(" ").append(String.valueOf(LoungeScreen.scores[cursorRow])).append(strings.costLabels[1]).toString(), false);
					  game.dirty = true;
					  game.creditsReturnState = currentState;
					  game.itemCardShown = false;
					  game.listLines = null;
					} else {
						// The request is the three bytes -21, 1 and the item index, which is cast
						// to a byte; awaitingReply is set as it goes out.
						awaitingReply = true;
					  connection.send(new byte[]{
							-21, 1, (byte) cursorRow
						}, 1);
					}
				} else {
				  game.itemCardShown = false;
				  game.listLines = null;
				}
			}
		} else {
			// Opening the dialog resets its scroll and selects button 0; listLines is cleared
			// every time the dialog opens or closes.
			if (keyCode == -20 || gameAction == 8) {
			  game.scrollRow = 0;
				mark = 0;
			  game.itemCardShown = true;
			  game.listLines = null;
			} else if (keyCode == -21) {
				showScreen((byte) 19);
			} else if (keyCode == -22) {
			  buildMenu(5);
			} else {
			  moveCursor(gameAction);
			}
		}
	}

	/**
	 * Profile form of state 21 with rows 0 to 3: the creditsNumber in the inputField, operatorIndex chosen from
	 * operators, priceIndex chosen from prices, and a last row where fire shows game.errorText.
	 */
	final void handleBuyCreditsKey(int keyCode, int gameAction) {
		if (keyCode == -21) {
			// Back clears awaitingReply and restores the inputField filters. It returns to creditsReturnState and
			// resets it when creditsReturnState is set, and goes to state 19 otherwise.
			awaitingReply = false;
		  game.inputField.setCharFilters(true, true, true, true);
			if (game.creditsReturnState == 0) {
				showScreen((byte) 19);
			} else {
			  showScreen(game.creditsReturnState);
			  game.creditsReturnState = 0;
			}
		} else if (gameAction == 6 && keyCode != 56) {
			// Leaving row 0 commits the inputField text to creditsNumber.
			if (cursorRow == 0) {
			  creditsNumber = game.inputField.getText();
			}
			// Down is capped by what is loaded: no operators keeps the cursor on row 0, and no
			// prices caps it at row 1.
			if (cursorRow < 3) {
				cursorRow++;
			}
			if (operators == null) {
				cursorRow = 0;
			}
			if (prices == null && cursorRow > 1) {
				cursorRow = 1;
			}
			// a row may only be reached once the rows above it are filled in
			if (creditsNumber.length() == 0) {
				cursorRow = 0;
			} else if (operatorIndex == -1) {
				if (cursorRow > 1) {
					cursorRow = 1;
				}
			} else if (priceIndex == -1 && cursorRow > 2) {
				cursorRow = 2;
			}
			// Reaching row 1 without prices sets nextPollTime retryDelay ahead, 1000 ms from now
			// by default.
			if (cursorRow == 1 && prices == null) {
			  nextPollTime = System.currentTimeMillis() + retryDelay;
			}
			// The inputField is active only on row 0, the only row whose keys reach inputField.handleKey.
			if (cursorRow == 0) {
			  game.inputField.setActive(true);
			} else {
			  game.inputField.setActive(false);
			}
		} else if (gameAction == 1 && keyCode != 50) {
			if (cursorRow > 0) {
				cursorRow--;
			}
			if (cursorRow == 0) {
			  game.inputField.setActive(true);
			} else {
			  game.inputField.setActive(false);
			}
		} else if (cursorRow == 1) {
			// Left and right step operatorIndex within operators; each change clears priceIndex and
			// prices and schedules nextPollTime again.
			if (gameAction == 2) {
				if (operatorIndex > 0) {
					operatorIndex--;
				  priceIndex = -1;
				  prices = null;
				  nextPollTime = System.currentTimeMillis() + retryDelay;
				}
			} else if (gameAction == 5) {
				if (operatorIndex + 1 < operators.length) {
					operatorIndex++;
				  priceIndex = -1;
				  prices = null;
				  nextPollTime = System.currentTimeMillis() + retryDelay;
				}
			}
		} else if (cursorRow == 2) {
			// Left and right step priceIndex within the bounds of prices.
			if (gameAction == 2) {
				if (priceIndex > 0) {
					priceIndex--;
				}
			} else if (gameAction == 5) {
				if (priceIndex + 1 < prices.length) {
					priceIndex++;
				}
			}
		} else if (cursorRow == 0) {
			game.inputField.handleKey(keyCode, gameAction);
		  creditsNumber = game.inputField.getText();
		} else if (gameAction == 8 && cursorRow == 3) {
			// Row 3 reacts only to fire, and game.flagBusy is set only when showMessage returns
			// true.
			if (showMessage(strings.okTitle, game.errorText, false)) {
			  game.flagBusy = true;
			}
		}
	}

	/**
	 * The channel list of state 16 handles only back, and only when there are no channels, in
	 * which case it returns to state 29.
	 */
	private void handleChannelListKey(int key) {
		if ((channels == null || channels.length == 0) && key == -21) {
			showScreen((byte) 29);
		}
	}

	/*
	 * Turns key presses on the lounge screens into screen changes, state changes on the shared
	 * LoungeScreen `game`, and binary requests sent through `NetworkManager.sendReliable`. Each
	 * handler branches on `currentState`, on cursor fields such as `cursorRow` and `mark`, and on
	 * flags kept on `game`. Every outgoing packet starts with a negative marker byte and a sub-command
	 * byte, followed by its payload written with DataOutputStream. Saved messages are held in
	 * `buckets`, one Vector per category, behind the top-level `menuItems` rows, and
	 * `updateUnreadFlags` must run after any change to them. `release` persists bucket 4 under record
	 * "rSm" before dropping resources, and `loadSentMessages` reads that same layout back.
	 */
	// Drives the lounge screens: key handling, outgoing requests and the saved message list.

	/**
	 * Paid SMS form (state 15): key code -21 clears the inputField and leaves for screen 19; actions 6 and 1 move
	 * `cursorRow` within 0 to 2; action 8 acts on the chosen row.
	 */
	final void handlePaidSmsKey(int keyCode, int action) {
		// The back key also empties the inputField text, so reopening the lounge starts with a blank
		// field.
		if (keyCode == -21) {
			game.inputField.setText("");
			showScreen((byte) 19);
			return;
		}
		if (action == 6) {
			// The cursor stops at row 2, and a key press at a boundary does nothing.
			if (cursorRow < 2) {
				cursorRow++;
				return;
			}
		} else if (action == 1) {
			if (cursorRow > 0) {
				cursorRow--;
				return;
			}
		} else if (action == 8) {
			// Row 0 opens a 130-character phone-number form; the display shown before it is stored
			// in `previous`.
			if (cursorRow == 0) {
				try {
					editingMessage = false;
					form = new Form(strings.inputFormTitle);
					input = new TextField(strings.inputLabel, "", 130, TextField.PHONENUMBER);
					form.append(input);
					form.addCommand(okCommand);
					form.addCommand(cancelCommand);
					form.setCommandListener(this);
					previous = Display.getDisplay(midlet).getCurrent();
					Display.getDisplay(midlet).setCurrent(form);
					return;
				} catch (Throwable t) {
					return;
				}
			}
			// Row 1 opens the same kind of form, with the name title and free text instead of
			// digits only.
			if (cursorRow == 1) {
				try {
					editingMessage = true;
					form = new Form(strings.nameFormTitle);
					input = new TextField(strings.nameFormTitle, "", 130, TextField.ANY);
					form.append(input);
					form.addCommand(okCommand);
					form.addCommand(cancelCommand);
					form.setCommandListener(this);
					previous = Display.getDisplay(midlet).getCurrent();
					Display.getDisplay(midlet).setCurrent(form);
					return;
				} catch (Exception e) {
					return;
				}
			}
			if (cursorRow == 2) {
				try {
					// The request is refused when `game.messagePrice` exceeds the local player's wins;
					// for example, level 50 with 30 wins shows costParts[0] + " 50" +
					// costParts[1], with no space before the second part, and records
					// `currentState` in `game.creditsReturnState`.
					if (game.messagePrice > localPlayer.wins) {
						showMessage(strings.confirmTitle,
								strings.costParts[0] + " " + game.messagePrice + strings.costParts[1], false);
						game.dirty = true;
						game.creditsReturnState = currentState;
						return;
					}
					ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
					DataOutputStream dataOutputStream;
					(dataOutputStream = new DataOutputStream(byteArrayOutputStream)).writeByte(-21);
					dataOutputStream.writeByte(5);
					dataOutputStream.writeByte(1);
					dataOutputStream.writeUTF(phoneNumber);
					dataOutputStream.writeUTF(inviteMessage);
					connection.sendReliable(byteArrayOutputStream.toByteArray(), 1);
					sentInvites = null;
					return;
				} catch (Throwable t) {
					return;
				}
			}
		}
	}

	/**
	 * Text viewer: key code -21 resets the viewer and returns to screen 13; key 50 or action 1
	 * scrolls with true, key 56 or action 6 scrolls with false, and other keys are ignored.
	 */
	final void handleNewsTextKey(int keyCode, int action) {
		if (keyCode == -21) {
			LoungeScreen.bodyFont2.reset();
			showScreen((byte) 13);
			return;
		}
		// A press that is neither key 50 nor action 1 falls into the false-scroll test, so only
		// the remaining keys reach the scroll(true) call below.
		if (keyCode != 50 && action != 1) {
			if (keyCode == 56 || action == 6) {
				LoungeScreen.bodyFont2.scroll(false);
			}
			return;
		}
		LoungeScreen.bodyFont2.scroll(true);
	}

	/**
	 * Room-info list: key code -21 discards the room info and returns to screen 9 or 10 depending
	 * on `game.selectedFlag`; other keys move through or act on `game.keypad`.
	 */
	final void handleRankListKey(int keyCode, int action) {
		if (keyCode == -21) {
			connection.resetRoomInfo();
			if (game.selectedFlag)
				showScreen((byte) 9);
			else
				showScreen((byte) 10);
			return;
		}
		// `cursorOffset` is set to 1 just before `requestRoomInfo`, so while it stays 1 every key
		// except -21 is ignored.
		if (game.cursorOffset == 1) {
			return;
		}
		if (action == 6) {
			game.keypad.handleKey(action);
			return;
		}
		if (action == 1) {
			game.keypad.handleKey(action);
			return;
		}
		if (action == 8) {
			if (game.keypad.items.size() > 0) {
				Object item;
				if ((item = game.keypad.items.elementAt(game.keypad.selected)) instanceof ScoreRow) {
					// The player name for a score row is read at element 4 * rowIndex + 7 of
					// `logLines`; rowIndex 2, for example, reads element 15.
					String name = (String) game.logLines.elementAt(4
							* ((ScoreRow) game.keypad.items.elementAt(game.keypad.selected)).rowIndex + 6 + 1);
					// Another player's name starts a profile request that waits for a reply, while
					// the local player's own row opens the local profile with no request.
					if (!name.equals(localPlayer.playerName)) {
						requestProfile(name, true);
						return;
					}
					openProfile(localPlayer);
				} else if (item instanceof TextItem) {
					int itemId;
					// Item id 1 pages forward by `game.step`, and id 0 pages back and clamps at
					// zero (offset 5, step 10 gives 0); any other id returns before a request is
					// sent.
					if ((itemId = ((TextItem) game.keypad.items.elementAt(game.keypad.selected)).itemId) == 1) {
						game.flagChanged = false;
						game.offset += game.step;
					} else {
						if (itemId != 0) {
							return;
						}
						game.flagChanged = true;
						game.offset -= game.step;
						if (game.offset < 0) {
							game.offset = 0;
						}
					}
					game.cursorOffset = 1;
					connection.requestRoomInfo(game.roomId, game.offset, game.step);
				}
				return;
			}
		} else if (game.logLines != null && game.logLines.size() > 0 && keyCode == -22) {
			buildMenu(1);
		}
	}

	/**
	 * Sends a text lookup request: byte -24, sub-command 4, then the text as UTF; with b2 true it
	 * first marks the controller as waiting and opens an empty profile, which blocks most key
	 * handlers until the wait is cleared.
	 */
	final void requestProfile(String text, boolean b2) {
		try {
			pendingText = text;
			if (b2) {
				awaitingReply = true;
				openProfile(null);
			}
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			DataOutputStream dataOutputStream;
			(dataOutputStream = new DataOutputStream(byteArrayOutputStream)).writeByte(-24);
			dataOutputStream.writeByte(4);
			dataOutputStream.writeUTF(text);
			connection.sendReliable(byteArrayOutputStream.toByteArray(), 1);
		} catch (Throwable t) {
		}
	}

	/**
	 * Generic request: byte -33, then `command`, then `bufferToSend` appended as is with no length
	 * prefix; a failure while writing or sending is swallowed, so nothing is reported to the
	 * caller.
	 */
	final void sendPacket(byte command, byte[] bufferToSend) {
		try {
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			DataOutputStream dataOutputStream;
			(dataOutputStream = new DataOutputStream(byteArrayOutputStream)).writeByte(-33);
			dataOutputStream.writeByte(command);
			dataOutputStream.write(bufferToSend);
			connection.sendReliable(byteArrayOutputStream.toByteArray(), 1);
		} catch (Throwable t) {
		}
	}

	/**
	 * Room screen: while `game.hasOverlay` is set, keys drive a two-button overlay using `mark`
	 * and the header text box; otherwise only back and the menu key -22 are handled.
	 */
	final void handleTournamentKey(int keyCode, int action) {
		if (game.hasOverlay) {
			// The down move needs action 6 without key 56, and the up move needs action 1 without
			// key 50; so digit keys 8 and 2, and presses at a boundary, fall through to the text
			// box or to the empty path.
			if (keyCode != 56 && action == 6) {
				if (mark == 0) {
					mark = 1;
					return;
				}
			} else if (keyCode != 50 && action == 1) {
				if (mark == 1) {
					mark = 0;
					return;
				}
			} else {
				// Fire is key -20 or action 8, except key 53, which the text box receives as input
				// instead.
				if ((keyCode == -20 || action == 8) && keyCode != 53) {
					if (mark == 0) {
						// Pending input is committed before the text is read, so the last
						// character being typed is included in `enteredText`.
						game.popupTextField.commitPending();
						game.enteredText = game.popupTextField.getText();
						game.hasOverlay = false;
						// Entering a paid room asks for confirmation first
						if (game.columnIndex > 0) {
							game.busy2 = true;
							String s = strings.costPrefix + game.columnIndex + " " + strings.costSuffix;
							// When wins are below the price, the purchase prompt is replaced by
							// the shortage message, and `currentState` goes into `game.creditsReturnState` as
							// in the other cost checks.
							if (localPlayer.wins < game.columnIndex) {
								s = strings.costParts[0] + " " + game.columnIndex + strings.costParts[1];
								game.dirty = true;
								game.creditsReturnState = currentState;
							}
							showMessage(strings.purchaseTitle, s, false);
							return;
						}
						// Room data is stored flat, 19 elements per room, with the Integer room id
						// second; `selectedItem` 2 reads element 39.
						int roomId = ((Integer) game.itemData.elementAt(game.selectedItem * 19 + 1)).intValue();
						// The typed text is sent only when the room has a name field; otherwise an
						// empty string goes out.
						connection.sendChat(roomId, game.joinable ? game.enteredText : "");
						return;
					}
					// Button 1 closes the overlay and drops the pending confirmation without
					// sending anything.
					game.hasOverlay = false;
					game.pendingConfirm = false;
					return;
				}
				game.popupTextField.handleKey(keyCode, action);
			}
			return;
		}
		if (keyCode == -21) {
			// Leaving tells the chat panel to finish the tournament only if the board changed,
			// then clears the hint and dirty flag before screen 11.
			if (bannerQueue != null && game.boardChanged) {
				bannerQueue.finishTourn();
			}
			game.hint = null;
			game.dirty = false;
			showScreen((byte) 11);
			return;
		}
		if (awaitingReply) {
			return;
		}
		if (keyCode == -22) {
			buildMenu(2);
		}
	}

	/**
	 * Room list: key code -21 resumes the chat panel if the board changed, goes to screen 34 and
	 * ends any wait; fire takes `cursorRow` as the selected room.
	 */
	final void handleTournamentListKey(int keyCode, int action) {
		if (keyCode == -21) {
			if (bannerQueue != null && game.boardChanged) {
				bannerQueue.resume();
			}
			showScreen((byte) 34);
			awaitingReply = false;
			return;
		}
		if (awaitingReply) {
			return;
		}
		// With no entries, every key other than back is ignored, which keeps `selectedItem` from
		// being set to a position that does not exist.
		if (game.entryCount > 0) {
			moveCursor(action);
			switch (action) {
				case 8:
					game.selectedItem = cursorRow;
					showScreen(game.selectedFlag ? (byte) 9 : (byte) 12);
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Message center with three levels: the category rows (`menuItems`), one category's entries
	 * (`hasFilter` true), and a single opened entry (`frame.highlightOn` false); back climbs one
	 * level at a time.
	 */
	final void handleInboxKey(int keyCode, int action) {
		if (keyCode == -21) {
			if (!game.frame.highlightOn) {
				game.frame.highlightOn = true;
				chatOpen = true;
				return;
			}
			if (hasFilter) {
				game.frame.items = menuItems;
				game.frame.handleKey(-1);
				hasFilter = false;
				currentEntry = null;
				game.menuEntries = null;
				game.messageView = null;
				return;
			}
			// From the top level, back leaves to screen 2 or 35, depending on `loungeJoined`, and drops
			// the entry views before asking for garbage collection.
			showScreen(loungeJoined ? (byte) 2 : (byte) 35);
			currentEntry = null;
			game.menuEntries = null;
			game.messageView = null;
			System.gc();
			return;
		}
		// Every path below reads `frame.items`, so an empty list ignores all keys except back.
		if (game.frame.items.size() <= 0) {
			return;
		}
		// Key -22 deletes the selected entry inside a category; at the category level it asks to
		// clear that whole category instead.
		if (keyCode == -22) {
			if (hasFilter) {
				int index = game.frame.selected;
				game.frame.highlightOn = true;
				chatOpen = true;
				removeEntry(index);
				if (game.frame.items.size() > 0) {
					currentEntry = (MessageRow) game.frame.items.elementAt(game.frame.selected);
				}
				return;
			}
			clearPromptPending = true;
			showMessage(strings.clearTitle, strings.clearMessage, false);
			return;
		}
		if (action != 6 && keyCode != 56) {
			if (action != 1 && keyCode != 50) {
				if (keyCode == -20 || action == 8) {
					if (game.frame.highlightOn) {
						// On a category row, the frame is switched to that row's bucket;
						// `handleKey(-1)` runs after the swap, and `currentEntry` stays null when
						// the bucket is empty.
						if (!hasFilter) {
							filterType = game.frame.selected;
							game.frame.items = buckets[filterType];
							game.frame.handleKey(-1);
							currentEntry = game.frame.items.size() > 0
									? (MessageRow) game.frame.items.elementAt(game.frame.selected)
									: null;
							hasFilter = true;
							chatOpen = true;
							return;
						}
						currentEntry = (MessageRow) game.frame.items.elementAt(game.frame.selected);
						// Entries of kind 2 or 3, or any entry when `openAllEntries` is set, are
						// opened in the single-entry view; kind 0 requests the sender's profile,
						// and kind 4 asks for confirmation.
						if (game.openAllEntries || currentEntry.kind == 3 || currentEntry.kind == 2) {
							game.frame.highlightOn = false;
							game.messageView = null;
							updateUnreadFlags();
							return;
						}
						if (currentEntry.kind == 0) {
							requestProfile(currentEntry.player.playerName, true);
							return;
						}
						if (currentEntry.kind == 4) {
							confirmed = true;
							linkUrl = currentEntry.title;
							showMessage(strings.infoTitle, strings.infoMessage, false);
							return;
						}
					} else if (currentEntry.kind == 3) {
						game.hint = currentEntry.title;
						if (game.hint != null && game.hint.length() > 0) {
							connection.requestPlayerList(true);
							showScreen((byte) 9);
							return;
						}
					} else {
						// Pending request: accept, decline or open the sender's profile
						if (currentEntry.kind == 2) {
							// For a pending request, `cursorRow` chooses the action: 0 sends
							// `answerFriendRequest` with true, 1 sends it with false, and 2 opens the
							// sender's profile and keeps the entry.
							if (cursorRow == 2) {
								requestProfile(currentEntry.player.playerName, true);
								return;
							}
							answerFriendRequest(cursorRow == 0, currentEntry.player.playerName);
							removeEntry(game.frame.selected);
							game.frame.highlightOn = true;
							chatOpen = true;
							if (game.frame.items.size() > 0) {
								currentEntry = (MessageRow) game.frame.items.elementAt(game.frame.selected);
							}
							// When the last entry of a category is handled, the frame falls back
							// to the category rows, just as back would.
							if (game.frame.items.size() == 0) {
								game.frame.items = menuItems;
								game.frame.handleKey(-1);
								hasFilter = false;
								currentEntry = null;
								game.menuEntries = null;
								game.messageView = null;
							}
							return;
						}
						if (currentEntry.kind == 0) {
							requestProfile(currentEntry.player.playerName, true);
							return;
						}
						if (currentEntry.kind == 4) {
							confirmed = true;
							linkUrl = currentEntry.title;
							showMessage(strings.infoTitle, strings.infoMessage, false);
						}
					}
				}
			} else {
				// In a list, up moves the frame selection and updates `currentEntry`; in an opened
				// entry it scrolls the text, or for kind 2 moves `cursorRow` down toward 0.
				if (game.frame.highlightOn) {
					game.frame.handleKey(action);
					currentEntry = (MessageRow) game.frame.items.elementAt(game.frame.selected);
					chatOpen = true;
					return;
				}
				if (currentEntry != null) {
					if (currentEntry.kind != 2) {
						LoungeScreen.bodyFont2.scroll(true);
						return;
					}
					if (cursorRow > 0) {
						cursorRow--;
						return;
					}
				}
			}
		} else {
			// Mirror of the up branch: down moves the list selection, scrolls the text with false,
			// or raises `cursorRow` toward 2 for a kind-2 entry.
			if (game.frame.highlightOn) {
				game.frame.handleKey(action);
				currentEntry = (MessageRow) game.frame.items.elementAt(game.frame.selected);
				chatOpen = true;
				return;
			}
			if (currentEntry != null) {
				if (currentEntry.kind != 2) {
					LoungeScreen.bodyFont2.scroll(false);
					return;
				}
				if (cursorRow < 2) {
					cursorRow++;
					return;
				}
			}
		}
	}

	/**
	 * Recounts each bucket: stats[i][0] is the number of entries showing a counter and stats[i][1]
	 * the bucket size; a bucket of 3 with 2 flagged gives {2, 3}; `game.blinkActive` is true if
	 * any bucket has a flagged entry.
	 */
	final void updateUnreadFlags() {
		boolean flag = false;
		for (int i = 0; i < buckets.length; i++) {
			MessageRow.stats[i][0] = 0;
			boolean flag2 = false;
			MessageRow.stats[i][1] = buckets[i].size();
			for (int j = 0; j < buckets[i].size(); j++) {
				if (((MessageRow) buckets[i].elementAt(j)).unread) {
					flag = true;
					flag2 = true;
					MessageRow.stats[i][0]++;
				}
			}
			((MessageRow) menuItems.elementAt(i)).unread = flag2;
		}
		game.blinkActive = flag;
	}

	/**
	 * Deletes a row from the visible list; entries whose index is not -1 are cancelled on the
	 * server first, and `handleKey(1)` runs while the row is still present.
	 */
	private void removeEntry(int index) {
		MessageRow messageEntry;
		if ((messageEntry = (MessageRow) game.frame.items.elementAt(index)).index != -1) {
			sendDeleteMessage(messageEntry.index);
		}
		currentEntry = null;
		game.frame.handleKey(1);
		// Removing from `frame.items` removes from the bucket itself, because the frame holds the
		// same Vector, so the recount that follows sees the smaller size.
		game.frame.items.removeElementAt(index);
		updateUnreadFlags();
	}

	/**
	 * Empties the bucket at the category row now selected in the frame, so it only matches the
	 * intended category while the category rows are shown; networked entries are cancelled one by
	 * one before the clear.
	 */
	private void clearList() {
		for (int i = 0; i < buckets[game.frame.selected].size(); i++) {
			MessageRow messageEntry;
			if ((messageEntry = (MessageRow) buckets[game.frame.selected].elementAt(i)).index != -1) {
				sendDeleteMessage(messageEntry.index);
			}
		}
		buckets[game.frame.selected].removeAllElements();
		updateUnreadFlags();
	}

	/**
	 * Drops the saved message rows named after the given player from every bucket.
	 */
	private void removeEntryByName(String name) {
		for (int i = 0; i < buckets.length; i++) {
			for (int j = buckets[i].size() - 1; j >= 0; j--) {
				if (name.equals(((MessageRow) buckets[i].elementAt(j)).label)) {
					buckets[i].removeElementAt(j);
				}
			}
		}
		updateUnreadFlags();
	}

	/**
	 * Player action menu: the entries are built from the relationship with `selectedPlayer` and
	 * from `currentState`, and `num` counts only the entries that exist, so `mark` lines up with
	 * the visible position.
	 */
	final void handlePlayerMenuKey(int keyCode, int action) {
		if (game.overlayEntry != null) {
			resetSelection();
			return;
		}
		if (awaitingReply) {
			return;
		}
		// `mark` is kept between 0 and `labelsAll.length - 1`; digit keys 8 and 2 do not move it,
		// and reach the header text box instead.
		int length = game.labelsAll.length;
		if (action == 6 && keyCode != 56) {
			if (mark < length - 1) {
				mark++;
				return;
			}
		} else if (action == 1 && keyCode != 50) {
			if (mark > 0) {
				mark--;
				return;
			}
		} else {
			if ((keyCode == -20 || action == 8) && keyCode != 53) {
				int num = 0;
				// `game.composeOpen` means the compose box is open: without `composeTextShown`, mark 2
				// cancels, and marks 0 and 1 open the send step, with `paidMessage` true for 1.
				if (game.composeOpen) {
					if (!game.composeTextShown) {
						if (mark == 2) {
							game.popupTextField.setText("");
							game.composeOpen = false;
							game.composeTextShown = false;
							game.playerCardBox.setSize(game.popupWidth, computeListHeight(false));
							mark = 0;
							return;
						}
						if (mark == 1) {
							// Option 1 needs the local player online (screen 37 otherwise) and a
							// country name on the target, or an error naming the target is shown.
							if (!localPlayer.online) {
								resetSelection();
								showScreen((byte) 37);
								return;
							}
							if (selectedPlayer.countryName == null || selectedPlayer.countryName.length() == 0) {
								showMessage(strings.errorTitle, selectedPlayer.playerName + strings.hintSuffix,
										false);
								return;
							}
						}
						if (mark < 2) {
							cursorAtEnd = false;
							game.paidMessage = mark == 1;
							game.composeTextShown = true;
							game.playerCardBox.setSize(game.popupWidth, computeListHeight(false));
						}
						mark = 0;
						return;
					}
					// In the send step, mark 0 sends the typed text, or refuses when the paid
					// option is chosen and `game.messagePrice` exceeds wins; empty text keeps the
					// selection open, and any other mark cancels.
					if (mark == 0) {
						game.composeOpen = false;
						game.composeTextShown = false;
						game.playerCardBox.setSize(game.popupWidth, computeListHeight(false));
						String s = game.popupTextField.getText();
						if (game.paidMessage && game.messagePrice > localPlayer.wins) {
							showMessage(strings.confirmTitle,
									strings.costParts[0] + " " + game.messagePrice + strings.costParts[1], false);
							game.dirty = true;
							game.creditsReturnState = currentState;
							return;
						}
						if (s.length() > 0) {
							mark = 0;
							sendChatMessage(s, selectedPlayer.playerName);
							game.popupTextField.setText("");
							resetSelection();
						}
						return;
					}
					game.composeOpen = false;
					game.composeTextShown = false;
					game.playerCardBox.setSize(game.popupWidth, computeListHeight(false));
					game.popupTextField.setText("");
					mark = 0;
					return;
				}
				if (selectedPlayer.equals(localPlayer)) {
					if (mark == 0) {
						resetSelection();
						return;
					}
				} else if (localPlayer.items.contains(selectedPlayer)) {
					if (selectedPlayer.iconIndex == 1) {
						// Short-circuit evaluation means `num` only advances when the first
						// condition holds: for a friend with status 1, the same caption and no
						// decline, marks 0, 1, 2 and 3 are session 0, session 1, chat and close.
						if (localPlayer.caption.equals(selectedPlayer.caption) && mark == num++) {
							if (channels != null && channels.length != 0) {
								invites.startSession(selectedPlayer, (byte) 0);
							} else {
								showMessage(strings.errorTitle, strings.noBoardMessage, false);
							}
							resetSelection();
							return;
						}
						if (invites.declined) {
							if (!loungeMembers.contains(selectedPlayer) && mark == num++) {
								invites.startSession(selectedPlayer, (byte) 2);
								resetSelection();
							}
						} else if (mark == num++) {
							invites.startSession(selectedPlayer, (byte) 1);
							resetSelection();
						}
					}
					// The chat entry does not return, so the removal and close checks below still
					// run against the advanced `num`.
					if (mark == num++) {
						game.composeOpen = true;
						game.composeTextShown = false;
						mark = 0;
						game.playerCardBox.setSize(game.popupWidth, computeListHeight(false));
					}
					// The remove-friend entry appears only in state 5; it drops the saved messages
					// named after the player, removes the player from the visible list and asks the
					// server to end the friendship.
					if (currentState == 5 && mark == num++) {
						sendRemoveFriend(selectedPlayer.playerName);
						removeEntryByName(selectedPlayer.playerName);
						game.commandList.items.removeElement(selectedPlayer);
						game.commandList.handleKey(-2);
						resetSelection();
						return;
					}
					if (mark == num) {
						resetSelection();
						return;
					}
				} else if (currentState != 2 && currentState != 8 && currentState != 31) {
					if ((currentState == 12 || currentState == 36) && mark == 0) {
						resetSelection();
						return;
					}
				} else {
					if (selectedPlayer.iconIndex == 1) {
						if (localPlayer.caption.equals(selectedPlayer.caption) && mark == num++) {
							if (channels != null && channels.length != 0) {
								invites.startSession(selectedPlayer, (byte) 0);
								resetSelection();
								return;
							}
							showMessage(strings.errorTitle, strings.noBoardMessage + strings.unavailableSuffix,
									false);
							return;
						}
						if (invites.declined) {
							if (!loungeMembers.contains(selectedPlayer) && mark == num++) {
								invites.startSession(selectedPlayer, (byte) 2);
								resetSelection();
							}
						} else if (mark == num++) {
							invites.startSession(selectedPlayer, (byte) 1);
							resetSelection();
						}
					}
					if (mark == num++) {
						game.composeOpen = true;
						mark = 0;
						game.paidMessage = false;
						game.composeTextShown = false;
						// Here the chat list height also includes the inputField height, and every
						// character filter on the inputField is enabled.
						game.playerCardBox.setSize(game.popupWidth, computeListHeight(false) + game.inputField.height);
						game.inputField.setCharFilters(true, true, true, true);
					}
					if (mark == num++) {
						sendFriendRequest(selectedPlayer.playerName);
						game.draftTheme = selectedPlayer.playerName;
					}
					// The last entry closes the menu, and in state 31 it also sends a request for
					// `pageStart`.
					if (mark == num) {
						resetSelection();
						if (currentState == 31) {
							requestMemberPage(pageStart);
						}
						return;
					}
				}
				return;
			}
			// Non-fire keys type into the header box, but only while compose mode is open.
			if (game.popupTextField != null && game.composeOpen) {
				game.popupTextField.handleKey(keyCode, action);
			}
		}
	}

	final void disableListeners() {
		game.commandList.highlightOn = false;
		game.entryList.highlightOn = false;
		game.leftList.highlightOn = false;
		game.keypad.highlightOn = false;
	}

	final void enableListeners() {
		game.commandList.highlightOn = true;
		game.entryList.highlightOn = true;
		game.leftList.highlightOn = true;
		game.keypad.highlightOn = true;
	}

	/**
	 * Closes the player menu: it clears the overlay and playerCardShown, turns highlighting back on
	 * in all four lists, and forgets the selected player.
	 */
	final void resetSelection() {
		game.playerCardShown = false;
		game.overlayEntry = null;
		enableListeners();
		selectedPlayer = null;
	}

	/**
	 * Main menu: key code -21 steps back by state (1 to 29, 3 to 1 with the wait cleared, 19 to
	 * 34, 34 or 35 to 29); other states do nothing.
	 */
	final void handleCommandKey(int keyCode, int action) {
		if (keyCode == -21) {
			if (currentState != 1) {
				if (currentState == 3) {
					awaitingReply = false;
					showScreen((byte) 1);
				} else if (currentState == 19) {
					showScreen((byte) 34);
				} else if (currentState == 34 || currentState == 35) {
					showScreen((byte) 29);
				}
			} else {
				showScreen((byte) 29);
			}
		}
		// The back branch does not return, so after -21 the code goes on to the checks below and
		// may pass the key to `moveCursor` as well.
		if (awaitingReply) {
			return;
		}
		// In state 1, key -22 either finishes the scroll when the board-selection mode is active
		// or builds menu 4.
		if (currentState == 1 && keyCode == -22) {
			if (game.currentMode == game.listMode) {
				closeMenu();
				return;
			}
			buildMenu(4);
			return;
		}
		if (keyCode != 53 && action != 8) {
			moveCursor(action);
			return;
		}
		// Fire or key 53 opens the screen stored for the highlighted row.
		showScreen(buttonIds[cursorRow]);
	}

	/**
	 * Shuts the lounge down: state is saved first, while the buckets and `localPlayer` still
	 * exist, then the panels are cleared and the static image caches on LoungeScreen and ScoreRow
	 * are dropped so they can be collected.
	 */
	public final void release() {
		saveSentMessages();
		closed = true;
		if (bannerQueue != null) {
			bannerQueue.clear();
		}
		if (game != null) {
			game.releaseResources();
			game = null;
		}
		if (invites != null) {
			invites.dispose();
			invites = null;
		}
		LoungeScreen.profileStatusIcons = null;
		LoungeScreen.presenceIcons = null;
		LoungeScreen.flagsImage = null;
		ScoreRow.font = null;
		System.gc();
	}

	/**
	 * Persists only bucket 4 under record "rSm": an int count, then four UTF strings per entry
	 * (player name, label, body, clan tag); any exception, including a null string, skips the
	 * whole write.
	 */
	private void saveSentMessages() {
		try {
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			DataOutputStream dataOutputStream;
			(dataOutputStream = new DataOutputStream(byteArrayOutputStream)).writeInt(buckets[4].size());
			for (int i = 0; i < buckets[4].size(); i++) {
				MessageRow messageEntry = (MessageRow) buckets[4].elementAt(i);
				dataOutputStream.writeUTF(messageEntry.player.playerName);
				dataOutputStream.writeUTF(messageEntry.label);
				dataOutputStream.writeUTF(messageEntry.body);
				dataOutputStream.writeUTF(messageEntry.clanTag);
			}
			RecordStorage.putRecord("rSm", byteArrayOutputStream.toByteArray(), true);
			// `localPlayer.selected` is set only after `putRecord` returns without throwing.
			localPlayer.selected = true;
			dataOutputStream.close();
		} catch (Throwable t) {
		}
	}

	/**
	 * Rebuilds bucket 4 from "rSm" using the layout `saveSentMessages` writes; each entry gets a new
	 * PlayerRow holding only the name, and a missing record leaves the bucket untouched.
	 */
	private void loadSentMessages() {
		DataInputStream dataInputStream = RecordStorage.readRecord("rSm");
		if (dataInputStream != null) {
			try {
				int i = dataInputStream.readInt();
				for (int j = 0; j < i; j++) {
					String name = dataInputStream.readUTF();
					String label = dataInputStream.readUTF();
					String body = dataInputStream.readUTF();
					String s4 = dataInputStream.readUTF();
					PlayerRow player;
					(player = new PlayerRow()).playerName = name;
					MessageRow entry = new MessageRow(label, body, 0, -1, player, s4);
					// Inserting at index 0 reverses the saved order: A, B, C load as C, B, A; a
					// truncated record stops the loop and keeps the entries already read.
					buckets[4].insertElementAt(entry, 0);
				}
			} catch (Throwable t) {
			}
		}
	}

	/*
	 * Turns key presses and form commands into lobby actions: chat lines, player selection and
	 * challenges, paging a player list, editing and validating the local player's profile, and sending
	 * login, registration and name-check packets. The key handlers each serve one screen, switch
	 * screens through showScreen and read the LoungeScreen widgets held in game. Profile edits are
	 * written straight into localPlayer, and the draft fields keep the values to restore on cancel.
	 * Every outgoing request is a DataOutputStream packet that starts with -24 and a subcode, sent
	 * with sendReliable. The send methods set awaitingReply, which makes the menu and edit handlers
	 * ignore keys.
	 */

	final void handleChatKey(int keyCode, int keyType) {
		// In the joining state only key code -21 gets past here.
		if (state == joining && keyCode != -21)
			return;
		// Vertical navigation goes to whichever list has focus; the keyCode checks keep 56 and 50
		// for the inputField text entry below.
		if (keyType == 6 && keyCode != 56) {
			if (membersFocused)
				game.entryList.handleKey(keyType);
			else
				game.leftList.handleKey(keyType);
			return;
		}
		if (keyType == 1 && keyCode != 50) {
			if (membersFocused)
				game.entryList.handleKey(keyType);
			else
				game.leftList.handleKey(keyType);
			return;
		}
		if ((keyCode == -20 || keyType == 8) && keyCode != 53) {
			if (membersFocused) {
				// Expects the cursor to point at an existing item in entryList; the player's
				// iconIndex picks between opening a profile and one of two canned messages.
				selectedPlayer = (PlayerRow) game.entryList.items.elementAt(game.entryList.selected);
				if (selectedPlayer != null) {
					if (selectedPlayer.iconIndex == 1) {
						openProfile(selectedPlayer);
						return;
					} else if (selectedPlayer.iconIndex == 2) {
						showMessage(strings.profileTitle, selectedPlayer.playerName + strings.profileSuffixes[0],
								false);
						return;
					} else {
						showMessage(strings.friendTitle, selectedPlayer.playerName + strings.profileSuffixes[1], false);
						return;
					}
				}
				return;
			}
			String msg;
			// Chat send: only a non-empty inputField text is echoed locally and sent, but the inputField
			// is cleared in every case.
			if ((msg = game.inputField.getText()).length() > 0) {
				addMessage(new MessageRow(null, msg, 6, 1, localPlayer, null));
				sendChatLine(msg);
			}
			game.inputField.setText("");
			return;
		} else if (keyCode == -22) {
			// Key -22 only acts in the joined state; it toggles between list mode and idle mode,
			// and the focused list becomes active or inactive to match.
			if (state != joined)
				return;
			if (game.currentMode == game.listMode) {
				closeMenu();
				if (membersFocused) {
					game.entryList.highlightOn = true;
					return;
				} else {
					game.leftList.highlightOn = true;
					return;
				}
			} else if (game.currentMode == game.idleMode) {
				buildMenu(0);
				if (membersFocused) {
					game.entryList.highlightOn = false;
					return;
				} else {
					game.leftList.highlightOn = false;
					return;
				}
			}
		} else if (keyCode == -21) {
			if (state == joining) {
				showScreen((byte) 34);
				leaveLounge();
				return;
			}
			// Backing out of the entry list first returns focus to the left list; only a second
			// press leaves the screen and resets the lists.
			if (membersFocused) {
				membersFocused = false;
				game.leftList.highlightOn = true;
				return;
			}
			closeMenu();
			showScreen((byte) 34);
			leaveLounge();
			resetAllLists();
			return;
		} else if (!membersFocused) {
			game.inputField.handleKey(keyCode, keyType);
		}
	}

	/**
	 * Header box gets the shorter symbol set and mark restarts at 0, so confirm sends a login from
	 * the header text until mark is moved.
	 */
	private void enterNumberInput() {
		game.popupTextField.setKeyChars(".-1!()<>");
		game.dirtyLayout = true;
		mark = 0;
		game.headerEditing = true;
		cursorAtEnd = false;
		game.commandList.highlightOn = false;
	}

	/**
	 * Undoes enterNumberInput: keys go back to commandList and any shown entries are dropped.
	 */
	private void enterTextInput() {
		game.popupTextField.setKeyChars(".,'?!@:/1+-=%()");
		game.headerEditing = false;
		game.commandList.highlightOn = true;
		game.entries = null;
	}

	private void openProfile(PlayerRow player) {
		mark = 0;
		errorCode = 0;
		selectedPlayer = player;
		// A null selectedPlayer changes the height computed for the help page.
		game.playerCardBox.setSize(game.popupWidth, computeListHeight(selectedPlayer == null));
		game.popupTextField.setKeyChars(".,'?!@:/1+-=%()");
		game.playerCardShown = true;
		game.scrollTicks = 0;
		cursorAtEnd = false;
		disableListeners();
	}

	final void handleInviteKey(int keyCode, int keyType) {
		if (keyCode == -21) {
			showScreen((byte) 35);
			return;
		}
		if (keyType == 6) {
			if (phoneNumber != null && phoneNumber.length() > 0) {
				// The second row can only be selected once phoneNumber holds something, so its
				// branch below always has text to use.
				cursorRow = 1;
			}
		} else if (keyType == 1) {
			cursorRow = 0;
		} else if (keyType == 8) {
			if (cursorRow == 0) {
				// prompt for a phone number
				try {
					editingMessage = false;
					form = new Form(strings.formTitle);
					input = new TextField(strings.inputLabel, "", 25, TextField.PHONENUMBER);
					form.append(input);
					form.addCommand(okCommand);
					form.addCommand(cancelCommand);
					form.setCommandListener(this);
					// The current displayable is stored in previous before the phone number form
					// replaces it.
					previous = Display.getDisplay(midlet).getCurrent();
					Display.getDisplay(midlet).setCurrent(form);
				} catch (Throwable t) {
				}
			}
			else if (cursorRow == 1) {
				if (phoneNumber == null || phoneNumber.length() <= 0)
					return;
				try {
					inviteMessage = "Jump into Gamehall, Totally free multiplayer mobile games and you can win prizes."
							+ " Look for me, my name is " + localPlayer.playerName + " http://gamehall.example/invite";
					// Only builds the invite text and raises inviteReady; nothing is sent from
					// here.
					inviteReady = true;
				} catch (Exception e) {
				}
			}
		}
	}

	final void handleFriendListKey(int keyCode, int keyType) {
		if (game.headerEditing) {
			// In header editing, the two vertical keys move mark between 0 and 1: down sets it to
			// 1 and up sets it back to 0.
			if (keyCode != 56 && keyType == 6) {
				if (mark == 0)
					mark = 1;
				return;
			}
			if (keyCode == 50 || keyType != 1) {
				if ((keyCode == -20 || keyType == 8) && keyCode != 53) {
					if (game.entries != null) {
						if (mark == 1) {
							enterTextInput();
						} else
							game.entries = null;
					}
					// With mark 0, confirm commits any pending character before reading the header
					// text, so the login carries the full typed value.
					if (mark == 0) {
						game.popupTextField.commitPending();
						sendFriendRequest(game.popupTextField.getText());
						return;
					}
					enterTextInput();
					return;
				}

				game.popupTextField.handleKey(keyCode, keyType);
			}
			else {
				if (mark == 1)
					mark = 0;
				return;
			}
		} else {
			if (keyType == 6) {
				game.commandList.handleKey(keyType);
				return;
			}
			if (keyType == 1) {
				game.commandList.handleKey(keyType);
				return;
			}
			if (keyType == 8) {
				if (game.commandList.items.size() > 0) {
					if (game.hasDetail) {
						// In detail mode, confirm challenges the player under the cursor; the
						// session mode is 2 when invites.declined is set and 1 otherwise.
						PlayerRow player = (PlayerRow) game.commandList.items.elementAt(game.commandList.selected);
						addMessage(new MessageRow(null,
								strings.challengePrefix + player.playerName + strings.challengeSuffix, 7, 0, player,
								null));
						showScreen((byte) 2);
						invites.startSession(player, invites.declined == true ? (byte) 2 : (byte) 1);
						return;
					}
					Object item;
					// A PlayerRow item sends its name; a TextItem pages the list instead.
					if (!((item = game.commandList.items.elementAt(game.commandList.selected)) instanceof TextItem)) {
						requestProfile(((PlayerRow) game.commandList.items.elementAt(game.commandList.selected)).playerName,
								true);
						return;
					}
					resetLists();
					if (((TextItem) item).itemId == 1)
						game.lineIndex += game.gap;
					else if (((TextItem) item).itemId == 0) {
						// Paging back is clamped: lineIndex 5 with gap 10 gives -5, which becomes
						// 0.
						game.lineIndex -= game.gap;
						if (game.lineIndex < 0)
							game.lineIndex = 0;
					}
					// After the page offset changes, a sync request is sent.
					requestFriendPage();
				}
				return;
			}
			if (keyCode == -21) {
				if (!game.hasDetail) {
					showScreen((byte) 35);
					return;
				}
				game.hasDetail = false;
				showScreen((byte) 2);
				return;
			}
			if (keyCode != -22 || game.hasDetail)
				return;
			buildMenu(3);
		}
	}

	final void handleNewsListKey(int keyCode, int keyType) {
		if (keyCode == -21) {
			awaitingReply = false;
			showScreen((byte) 35);
			return;
		}
		if (awaitingReply)
			return;

		moveCursor(keyType);

		if (keyType != 8)
			return;

		// The chosen row is kept in pendingIndex before switching to screen 14.
		pendingIndex = cursorRow;
		showScreen((byte) 14);

	}

	final void handleProfileKey(int keyCode, int keyType) {
		if (awaitingReply)
			return;
		// While an overlay is shown, any key only moves to the screen stored in pendingAction.
		if (game.busy) {
			showScreen(pendingAction);
			return;
		}
		if (keyCode == -22 && !awaitingReply) {
			game.inputField.commitPending();
			String typed = game.inputField.getText();
			// Only the name is trimmed when committed with -22; the other fields keep their text
			// as typed.
			if (cursorRow == 0)
				this.localPlayer.playerName = typed.trim();
			else if (cursorRow == 1)
				this.localPlayer.realName = typed;
			else if (cursorRow == 4)
				this.localPlayer.hint = typed;
			else if (cursorRow == 5)
				this.localPlayer.statusText = typed;
			this.formValid = this.localPlayer.playerName != null && this.localPlayer.realName != null &&
					this.localPlayer.playerName.length() >= this.minUserLength &&
					this.localPlayer.realName.length() >= this.minPassLength;
			// Picks the error to show: a name of at least minUserLength with a short realName gets
			// the password message; a short name always gets the name message, for example "ab"
			// with minUserLength 3.
			if (!this.formValid) {
				if (this.localPlayer.playerName != null && this.localPlayer.playerName.length() >= this.minUserLength) {
					if (this.localPlayer.realName == null || this.localPlayer.realName.length() < this.minPassLength) {
						showMessage(strings.errorTitle,
								strings.minPasswordPrefix + minPassLength + strings.minLengthSuffix, false);
					}
					return;
				}
				showMessage(strings.errorTitle, strings.minNamePrefix + minUserLength + strings.minLengthSuffix,
						false);
				return;
			}
			if (this.localPlayer.playerName != null && this.localPlayer.realName != null
					&& this.localPlayer.playerName.length() >= this.minUserLength
					&& this.localPlayer.playerName.length() >= this.minPassLength) {
				// In profile mode, a player who is not online gets sendGuestLogin and an online
				// one gets sendRegisterRequest; outside profile mode sendLoginRequest is used.
				if (game.enabled) {
					if (!this.localPlayer.online) {
						sendGuestLogin();
						return;
					}
					sendRegisterRequest();
					return;
				}
				sendLoginRequest();
			}
			return;
		}
		if (keyCode == -21) {
			if (this.localPlayer.online) {
				// First back press while online restores the drafts so unconfirmed edits are
				// dropped; if unregisteredOnConnect is set it is only cleared.
				if (this.unregisteredOnConnect) {
					this.unregisteredOnConnect = false;
					showScreen((byte) 35);
					return;
				} else {
					copyDraftToProfile();
					this.game.previous = null;
					showScreen((byte) 35);
					return;
				}
			}
			showScreen((byte) 28);
			return;
		}
		int vectorSize;
		if (keyCode != 50 && keyCode != 56 && (keyType == 1 || keyType == 6)) {
			vectorSize = PlayerRow.placeholders.length;
			// Before the cursor leaves a text row, its inputField text is written back into
			// localPlayer so the edit is not lost.
			if (cursorRow < 2 || cursorRow > 3) {
				game.inputField.commitPending();
				String text2 = game.inputField.getText();
				if (cursorRow == 0)
					this.localPlayer.playerName = text2;
				else if (cursorRow == 1)
					this.localPlayer.realName = text2;
				else if (cursorRow == 4)
					this.localPlayer.hint = text2;
				else if (cursorRow == 5)
					this.localPlayer.statusText = text2;
				game.editing = false;
				game.inputField.resetCapsMode(false);
			}
			if (keyType == 6) {
				// Outside profile mode the cursor stops at row 2; in profile mode it can go up to
				// placeholders.length and scrolls the window: firstRow 0 with visibleRows 4 and a
				// move from row 3 to 4 gives firstRow 1.
				if (!game.enabled) {
					if (cursorRow < 2)
						++cursorRow;
				} else if (cursorRow < vectorSize) {
					++cursorRow;
					if (cursorRow >= game.firstRow + game.visibleRows)
						++game.firstRow;
				}
			} else if (keyType == 1) {
				if (cursorRow > 0)
					--cursorRow;
				// Moving up above the first visible row pulls firstRow down to the cursor.
				if (cursorRow < game.firstRow)
					game.firstRow = cursorRow;
			}
			// fields 2 and 3 are picked with left/right, the others are typed
			boolean textField = cursorRow < 2 || cursorRow > 3;
			// Every text row shares the same x, y and width, computed from the width of
			// placeholders[6]; only the height differs per row. Row 0 also gets the shorter symbol
			// set.
			if (textField && cursorRow < 6) {
				game.editing = true;
				String text3 = null;
				if (cursorRow == 0) {
					game.inputField.setCharFilters(true, true, true, true);
					game.inputField.setBounds(
							game.horizontalMargin + LoungeScreen.bodyFont2.stringWidth(PlayerRow.placeholders[6]) + 5,
							screenHeight - game.inputFieldHeight - 12,
							screenWidth - LoungeScreen.bodyFont2.stringWidth(PlayerRow.placeholders[6]) - 20
									- game.horizontalMargin * 2,
							nameMaxChars, true);
					text3 = this.localPlayer.playerName;
					game.inputField.setKeyChars(".-1!()<>");
				} else {
					game.inputField.setCharFilters(true, true, true, true);
					game.inputField.setKeyChars(".,'?!@:/1+-=%()");
				}
				if (cursorRow == 1) {
					game.inputField.setBounds(game.horizontalMargin + LoungeScreen.bodyFont2
							.stringWidth(PlayerRow.placeholders[6]) + 5, screenHeight - game.inputFieldHeight - 12, screenWidth - LoungeScreen.bodyFont2
							.stringWidth(PlayerRow.placeholders[6]) - 20 - game.horizontalMargin * 2, passwordMaxChars, true);
					text3 = this.localPlayer.realName;
				} else if (cursorRow == 4) {
					game.inputField.setBounds(game.horizontalMargin + LoungeScreen.bodyFont2
							.stringWidth(PlayerRow.placeholders[6]) + 5, screenHeight - game.inputFieldHeight - 12, screenWidth - LoungeScreen.bodyFont2
							.stringWidth(PlayerRow.placeholders[6]) - 20 - game.horizontalMargin * 2, hintMaxChars, true);
					text3 = this.localPlayer.hint;
				} else if (cursorRow == 5) {
					game.inputField.setBounds(game.horizontalMargin + LoungeScreen.bodyFont2
							.stringWidth(PlayerRow.placeholders[6]) + 5, screenHeight - game.inputFieldHeight - 12, screenWidth - LoungeScreen.bodyFont2
							.stringWidth(PlayerRow.placeholders[6]) - 20 - game.horizontalMargin * 2, statusMaxChars, true);
					text3 = this.localPlayer.statusText;
				}
				game.inputField.setText(text3);
				game.inputField.resetCapsMode(true);
			}
			return;
		}
		if (keyCode != -20 && keyType != 8 || keyCode == 53 || game.editing) {
			// While editing, every key goes to the inputField and name or realName is updated on each
			// key, so formValid always matches the current text.
			if (game.editing) {
				game.inputField.handleKey(keyCode, keyType);
				String text = game.inputField.getText();
				if (this.cursorRow == 0)
					this.localPlayer.playerName = text;
				else if (this.cursorRow == 1)
					this.localPlayer.realName = text;
				this.formValid = this.localPlayer.playerName != null && this.localPlayer.realName != null &&
						this.localPlayer.playerName.length() >= this.minUserLength &&
						this.localPlayer.realName.length() >= this.minPassLength;

				return;
			}
			// sex cycles ' ' <-> 'M' <-> 'F'
			if (keyCode == -2 || keyType == 2) {
				if (cursorRow == 2) {
					if (this.localPlayer.sex == 70) {
						this.localPlayer.sex = 77;
						return;
					} else {
						this.localPlayer.sex = 32;
						return;
					}
				}

				// Flag index can go down to -1 but no lower.
				if (cursorRow == 3 && this.localPlayer.flagIndex > -1) {
					this.localPlayer.flagIndex = (byte) (this.localPlayer.flagIndex - 1);
				}

				return;
			} else if (keyCode == -5 || keyType == 5) {
				if (cursorRow == 2) {
					if (this.localPlayer.sex == 32) {
						this.localPlayer.sex = 77;
						return;
					} else {
						this.localPlayer.sex = 70;
						return;
					}
				}

				// Flag index stops at the last entry of PlayerRow.countries.
				if (cursorRow == 3 && this.localPlayer.flagIndex < PlayerRow.countries.length - 1) {
					this.localPlayer.flagIndex = (byte) (this.localPlayer.flagIndex + 1);
				}

				return;
			} else {
				return;
			}
		} else {
			// Rows 6 and 7 open their screens only for an online player; otherwise a
			// login-required message is shown.
			if (cursorRow == 6) {
				if (!this.localPlayer.online) {
					showMessage(strings.loginRequiredTitle, strings.loginRequiredText, false);
					return;
				}
				showScreen((byte) 37);
			} else if (cursorRow == 7) {
				if (!this.localPlayer.online) {
					showMessage(strings.loginRequiredTitle, strings.loginRequiredText, false);
					return;
				}
				showScreen((byte) 38);
			} else if (!game.enabled && cursorRow == 2) {
				// Name check: subcode 9 with the name is sent only when the name has at least
				// minUserLength chars; a shorter name gets a message and nothing is sent.
				if (this.localPlayer.playerName != null && this.localPlayer.playerName.length() >= minUserLength) {
					try {
						ByteArrayOutputStream bos = new ByteArrayOutputStream();
						DataOutputStream dos = new DataOutputStream(bos);
						dos.writeByte(-24);
						dos.writeByte(9);
						dos.writeUTF(this.localPlayer.playerName);
						this.connection.sendReliable(bos.toByteArray(), 1);
					} catch (Throwable t) {
					}
					return;
				}
				showMessage(strings.nameCheckTitle, strings.nameCheckText, false);
			}
		}
	}

	/**
	 * Writes every draft value back into localPlayer, which undoes all edits made since the drafts
	 * were saved.
	 */
	private void copyDraftToProfile() {
		localPlayer.playerName = draftName;
		localPlayer.realName=draftRealName;
		localPlayer.statusText=draftStatusText;
		localPlayer.hint=draftHint;
		localPlayer.sex=draftSex;
		localPlayer.flagIndex=draftFlagIndex;
		localPlayer.countryName=draftCountryName;
		localPlayer.clanName=draftClanName;
		localPlayer.soundOn=draftSound;
		localPlayer.hidden=draftVibrate;
	}

	private void sendLoginRequest() {
		try {
			// Set before the packet is built, so the input handlers are already blocked when the
			// request goes out.
			this.awaitingReply = true;
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);
			dos.writeByte(-24);
			dos.writeByte(2);
			// writeUTF puts a two-byte length before each string; a null name or realName makes it
			// throw, the exception is swallowed and nothing is sent.
			dos.writeUTF(this.localPlayer.playerName);
			dos.writeUTF(this.localPlayer.realName);
			this.connection.sendReliable(bos.toByteArray(), 1);
		} catch (Throwable t) {
		}
	}

	/**
	 * Builds the largest request: the draft name and draftRealName are sent next to the current name
	 * and realName. The receiver has to read the fields in exactly this order.
	 */
	private void sendRegisterRequest() {
		try {
			this.awaitingReply = true;
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);
			dos.writeByte(-24);
			dos.writeByte(1);
			dos.writeUTF(this.draftName);
			dos.writeUTF(this.localPlayer.playerName);
			dos.writeUTF(this.draftRealName);
			dos.writeUTF(this.localPlayer.realName);
			dos.writeByte(this.localPlayer.sex);
			dos.writeByte(this.localPlayer.flagIndex);
			dos.writeUTF(this.localPlayer.hint);
			dos.writeUTF(this.localPlayer.statusText);
			dos.writeByte(this.localPlayer.mark);
			// exitCode must be a valid index into localeNames, or the array access throws and the
			// whole request is dropped.
			dos.writeUTF(localeNames[exitCode]);
			dos.writeUTF(this.localPlayer.tag);
			dos.writeUTF(this.localPlayer.subtitle);
			this.connection.sendReliable(bos.toByteArray(), 1);
		} catch (Throwable t) {
		}
	}

	/**
	 * Same layout as sendLoginRequest, but with subcode 0 instead of 2.
	 */
	private void sendGuestLogin() {
		try {
			this.awaitingReply = true;
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);
			dos.writeByte(-24);
			dos.writeByte(0);
			dos.writeUTF(this.localPlayer.playerName);
			dos.writeUTF(this.localPlayer.realName);
			this.connection.sendReliable(bos.toByteArray(), 1);
		} catch (Throwable t) {
		}
	}

	/**
	 * Sends the name with subcode 10 and sets awaitingReply, like the other requests.
	 */
	private void sendPhoneCode(String code) {
		try {
			this.awaitingReply = true;
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);
			dos.writeByte(-24);
			dos.writeByte(10);
			dos.writeUTF(code);
			this.connection.sendReliable(bos.toByteArray(), 1);
		} catch (Throwable t) {
		}
	}

	/*
	 * Runs the lounge's client side. It turns key presses into menu navigation, dialogs and server
	 * requests, and encodes outgoing requests as short byte packets sent through NetworkManager.
	 * processIncoming drains received packets, preferring channel 1 over channel 0, and routes each
	 * one by its leading type byte to a handler that updates the shared lists, the dialogs and the
	 * LoungeScreen fields. The flags awaitingReply, awaitingGameStart and sessionStarted, together with the
	 * state/joining/joined progression, link each outgoing request to the reply that later
	 * completes or cancels it.
	 * Each instance holds lounge state that is shared by the key handler and the packet handlers;
	 * loungeList and the screen sizes are static, so every instance sees the same values.
	 */

	/**
	 * Acts only while the screen is in list mode. Key -22 closes the command menu. Otherwise
	 * UP/DOWN (game actions 1 and 6, or number keys 2 and 8) move pressedIndex through
	 * menuItems, and FIRE (game action 8) runs the highlighted command for the current
	 * game.mode.
	 */
	final void handlePopupMenuKey(int keyCode, int gameAction) {
		if (this.game.currentMode == this.game.listMode) {
			if (keyCode == -22) {
				this.closeMenu();
				this.enableListeners();
			} else {
				if (gameAction == 6 || keyCode == 56) {
					// The index is clamped at both ends: with five labels it stops at 4 going down
					// and at 0 going up.
					if (this.game.pressedIndex < this.game.menuItems.length - 1) {
						++this.game.pressedIndex;
					}
				} else if ((gameAction == 1 || keyCode == 50) && this.game.pressedIndex > 0) {
					--this.game.pressedIndex;
				}

				switch (this.game.mode) {
					case 0:
						if (gameAction == 8) {
							// Command 0 opens the profile of the player attached to the selected
							// message row; if the list is empty or the row has no player, nothing
							// happens.
							if (this.game.pressedIndex == 0) {
								if (this.game.leftList.items.size() > 0) {
									this.selectedPlayer = ((MessageRow)this.game.leftList.items.elementAt(this.game.leftList.selected)).player;
									if (this.selectedPlayer != null) {
										this.openProfile(this.selectedPlayer);
									}
								}
							} else if (this.game.pressedIndex == 1) {
								this.closeMenu();
								this.game.hasDetail = true;
								this.showScreen((byte)5);
								this.membersFocused = false;
							} else if (this.game.pressedIndex == 2) {
								this.membersFocused = !this.membersFocused;
								this.closeMenu();
							} else if (this.game.pressedIndex == 3) {
								this.closeMenu();
								this.showScreen((byte)8);
							} else {
								// Any command beyond 3 returns focus to a list: entryList when
								// membersFocused is set, leftList otherwise.
								this.closeMenu();
								if (this.membersFocused) {
									this.game.entryList.highlightOn = true;
								} else {
									this.game.leftList.highlightOn = true;
								}
							}
						}
						break;
					case 1:
						if (gameAction == 8) {
							if (this.game.pressedIndex == 0) {
								this.game.keypad.handleKey(-3);
							} else if (this.game.pressedIndex == 1 && this.game.keypad.hasMoreItems()) {
								this.game.keypad.handleKey(-4);
							}

							// Command 2 either rewinds a multi-step room view to step 0 and
							// requests room info again, or, when gameStep is 0 or 1, passes key -1
							// to the keypad.
							if (this.game.pressedIndex == 2) {
								if (this.game.gameStep > 1) {
									this.game.gameStep = 0;
									this.connection.requestRoomInfo(this.game.gameLevel, this.game.gameStep, this.game.gameMode);
								} else {
									this.game.keypad.handleKey(-1);
								}
							}

							this.closeMenu();
						}
						break;
					case 2:
						this.game.hint = null;
						// option ids offered for the selected item, in menu order
						Vector options = new Vector();
						// Option ids: 0 opens screen 16, 1 joins or raises an amount dialog, 2
						// opens screen 12, 3 confirms a link, and 4 is always last. Key 'F' offers
						// 2 and 4. Key 'N' offers 1 only while lastAction is negative and not -3.
						if ('F' == this.game.lastKey) {
							options.addElement(new Integer(2));
						} else if ('N' == this.game.lastKey) {
							if (this.game.lastAction < 0 && this.game.lastAction != -3) {
								options.addElement(new Integer(1));
							}
						} else if (this.game.lastAction >= 0 || this.game.lastAction == -3) {
							options.addElement(new Integer(0));
							options.addElement(new Integer(2));
						} else {
							options.addElement(new Integer(1));
							options.addElement(new Integer(2));
						}

						String link;
						// itemData is flat, with one leading slot and then 19 slots per item. Slot
						// 3 of an item holds its link text, so item 2 is read at 2*19+1+3 = 42.
						// Option 3 is offered only when that text is non-empty.
						if ((link = (String)this.game.itemData.elementAt(this.game.selectedItem * 19 + 1 + 3)).length() > 0) {
							options.addElement(new Integer(3));
						}

						options.addElement(new Integer(4));
						// The ids are copied into an array so that pressedIndex indexes them in
						// menu order.
						int[] optionIds = new int[options.size()];

						for (int i = 0; i < optionIds.length; ++i) {
							optionIds[i] = (Integer)options.elementAt(i);
						}

						// The menu is rebuilt on every key, but only key -20 or FIRE acts on it,
						// and nothing acts while awaitingReply is set.
						if (keyCode != -20 && gameAction != 8 || this.awaitingReply) {
							return;
						}

						if (optionIds[this.game.pressedIndex] == 0) {
							this.showScreen((byte)16);
						} else if (optionIds[this.game.pressedIndex] != 1) {
							if (optionIds[this.game.pressedIndex] == 2) {
								this.showScreen((byte)12);
							} else if (optionIds[this.game.pressedIndex] == 3) {
								// The link is read again and kept in linkUrl for the confirmation
								// dialog; any exception is swallowed, which leaves the menu
								// unchanged.
								try {
									if ((link = (String)this.game.itemData.elementAt(this.game.selectedItem * 19 + 1 + 3)).length() > 0) {
										this.confirmed = true;
										this.showMessage(this.strings.confirmTitle, this.strings.confirmMessage, false);
										this.linkUrl = link;
									}
								} catch (Throwable t) {
								}
							}
						} else if (!this.game.joinable || this.game.joinPending) {
							// A positive amount in columnIndex shows a dialog instead of joining.
							// If the local balance is below that amount, for example 40 against
							// 50, the shortage wording is used, and dirty and creditsReturnState record the
							// current state.
							if (this.game.columnIndex > 0) {
								this.game.busy2 = true;
								String message = this.strings.amountPrefix + this.game.columnIndex + " " + this.strings.amountSuffix;
								if (this.localPlayer.wins < this.game.columnIndex) {
									message = this.strings.amountParts[0] + " " + this.game.columnIndex + this.strings.amountParts[1];
									this.game.dirty = true;
									this.game.creditsReturnState = this.currentState;
								}

								this.showMessage(this.strings.dialogTitle, message, false);
							} else {
								// Slot 0 of the item holds the room id as an Integer; the join
								// hint is sent only for joinable rooms.
								int roomId = (Integer)this.game.itemData.elementAt(this.game.selectedItem * 19 + 1 + 0);
								this.connection.sendChat(roomId, this.game.joinable ? this.game.joinHint : "");
							}
						} else {
							// The room is joinable and nothing is pending, so the overlay opens
							// with an empty header box and nothing is sent.
							this.game.hasOverlay = true;
							this.game.dirtyLayout = true;
							this.game.popupTextField.setText("");
						}

						this.closeMenu();
						break;
					case 3:
						if (gameAction == 8) {
							this.closeMenu();
							if (this.game.pressedIndex == 0) {
								this.enterNumberInput();
							}
						}
						break;
					case 4:
						if (gameAction == 8) {
							this.closeMenu();
							if (this.game.pressedIndex == 0) {
								// The controller is released before the session is disposed.
								this.release();
								this.session.dispose();
							} else if (this.game.pressedIndex == 1) {
								this.showScreen((byte)22);
							} else if (this.game.pressedIndex == 2) {
								this.showScreen((byte)24);
							} else if (this.game.pressedIndex == 3) {
								this.showScreen((byte)23);
							}
						}
						break;
					case 5:
						if (keyCode == -22) {
							this.closeMenu();
						}
				}
			}
		}
	}

	/**
	 * Empties the local player's items and the command list, and zeroes the list's scroll fields
	 * so that no stale index points past the emptied vector, and its measured size, so that its
	 * next paint measures the rows of the reply even when they are as many as before.
	 */
	private void resetLists() {
		this.localPlayer.items.removeAllElements();
		this.game.commandList.items.removeAllElements();
		this.game.commandList.firstVisible = 0;
		this.game.commandList.selected = 0;
		this.game.commandList.visibleCount = 0;
		this.game.commandList.cachedSize = 0;
	}

	/**
	 * Called when joining the lounge. It clears loungeList and loungeMembers together with their
	 * view positions, and sets atEnd so that the next addMessage scrolls new rows into view.
	 */
	private void resetAllLists() {
		loungeList.removeAllElements();
		this.game.leftList.firstVisible = 0;
		this.game.leftList.selected = 0;
		this.game.leftList.visibleCount = 0;
		this.loungeMembers.removeAllElements();
		this.game.entryList.firstVisible = 0;
		this.game.entryList.selected = 0;
		this.game.entryList.visibleCount = 0;
		this.game.leftList.atEnd = true;
	}

	private void addMessage(MessageRow row) {
		// Keeps at most 100 rows by dropping the oldest: with 100 rows present, row 0 is removed
		// before the append, so the size stays 100.
		if (loungeList.size() >= 100) {
			loungeList.removeElementAt(0);
		}

		loungeList.addElement(row);
		// The list scrolls to the new row only when the view was already at the end, so a user
		// reading older rows is not moved.
		if (this.game.leftList.atEnd) {
			this.game.leftList.handleKey(-2);
		}

	}

	/**
	 * Files a row into its kind's bucket. When the active filter matches, it also moves the frame
	 * selection and opens that entry. A row flagged unread restarts the blink and adds a log
	 * line.
	 */
	private void insertIntoBucket(MessageRow row) {
		int bucket = row.kind;
		// kind 4 shares the bucket of kind 1
		if (row.kind == 4) {
			bucket = 1;
		}

		// A row already in the bucket (by contains) is ignored entirely; a new row goes to the
		// front, which keeps each bucket newest first.
		if (!this.buckets[bucket].contains(row)) {
			this.buckets[bucket].insertElementAt(row, 0);
			if (this.hasFilter && row.kind == this.filterType) {
				// Key -1 is used when the frame is highlighted and 6 otherwise; the entry is then
				// read from the frame's resulting selection.
				this.game.frame.handleKey(this.game.frame.highlightOn ? -1 : 6);
				this.currentEntry = (MessageRow)this.game.frame.items.elementAt(this.game.frame.selected);
				this.chatOpen = true;
			}

			this.updateUnreadFlags();
			if (row.unread) {
				this.game.blinkCount = 0;
				this.game.blinkActive = true;
				this.addLogEntry(this.strings.logLine);
			}
		}

	}

	/**
	 * Packet layout: type 1, subtype 1, then the text written by writeUTF (a two-byte length
	 * followed by modified UTF-8). processIncoming routes the same type/subtype to
	 * readChatLine. Exceptions are swallowed, so a failed send does nothing.
	 */
	private void sendChatLine(String text) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);

		try {
			out.writeByte(1);
			out.writeByte(1);
			out.writeUTF(text);
			this.connection.sendReliable(bytes.toByteArray(), 1);
		} catch (Throwable e) {
		}
	}

	/**
	 * Writes type 1, subtype 17 and the local player's fields, which readMember reads on arrival.
	 * With a target, the packet goes to target.sortKey cast to a byte; without one, it goes on the
	 * primary channel. online is encoded as a non-empty marker or an empty string.
	 */
	private void sendProfile(PlayerRow target) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);

		try {
			out.writeByte(1);
			out.writeByte(17);
			out.writeUTF(this.localPlayer.playerName);
			out.writeUTF(this.localPlayer.caption);
			out.writeInt(this.localPlayer.level);
			out.writeByte(this.localPlayer.flagIndex);
			out.writeByte(this.localPlayer.sex);
			out.writeUTF(this.localPlayer.statusText);
			out.writeUTF(this.localPlayer.online ? "XXX" : "");
			if (target != null) {
				this.connection.sendMessage(bytes.toByteArray(), (byte)target.sortKey, 1);
			} else {
				this.connection.sendReliable(bytes.toByteArray(), 1);
			}
		} catch (Throwable e) {
		}
	}

	/**
	 * joinLounge true starts a lounge join: it moves state to joining, clears the lists and
	 * sends on channel 1. joinLounge false instead sets awaitingGameStart and sends on channel 0.
	 * Both replies arrive as type -4 and are handled in handleJoinReply.
	 */
	final void sendJoinRequest(boolean joinLounge, int seed) {
		if (joinLounge) {
			this.state = this.joining;
			this.resetAllLists();
		}

		this.awaitingGameStart = !joinLounge;
		this.joinSeed = seed;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);

		try {
			out.writeByte(-4);
			out.writeByte(0);
			// The retry count is appended only when non-zero, so the packet is 2 bytes for zero
			// and 6 bytes otherwise.
			if (seed != 0) {
				out.writeInt(seed);
			}

			this.connection.sendReliable(bytes.toByteArray(), joinLounge ? 1 : 0);
		} catch (Throwable e) {
		}
	}

	/**
	 * Leaves a pending or joined lounge: it sends -5,-2, returns state to notJoined, empties
	 * loungeMembers and, if the screen exists, moves entryList with key -2.
	 */
	final void leaveLounge() {
		this.loungeJoined = false;
		this.invites.declined = false;
		this.connection.sendReliable(new byte[]{-5, -2}, 1);
		this.state = this.notJoined;
		this.loungeMembers.removeAllElements();
		if (this.game != null) {
			this.game.entryList.handleKey(-2);
		}
	}

	/**
	 * Reads packets until none remain or sessionStarted is set. An exception while parsing one packet drops
	 * the rest of that packet, and the loop continues with the next one.
	 */
	private void processIncoming() {
		byte[] packet;
		if ((packet = this.connection.pollReceived(1)) == null) {
			packet = this.connection.pollReceived(0);
		}

		// sessionStarted is set when a session starts, which ends this loop and leaves later packets for
		// the session.
		while(!this.sessionStarted && packet != null) {
			ByteArrayInputStream input = new ByteArrayInputStream(packet);
			DataInputStream in = new DataInputStream(input);
			boolean forwarded = false;
			String sender = null;

			try {
				byte type;
				// Prefix -82 carries a sender name, followed by the real type byte.
				if ((type = in.readByte()) == -82) {
					sender = in.readUTF();
					type = in.readByte();
				}

				// Prefix -7 marks a forwarded packet; the type byte follows.
				if (type == -7) {
					type = in.readByte();
					forwarded = true;
				}

				if (type == -30) {
					// An active challenge is stopped and marked as having a result pending.
					if (this.invites.active) {
						this.invites.resultPending = true;
						this.invites.sendStop(this.invites.challenge.playerName, false);
					}

					this.awaitingReply = false;
				} else if (type == -27) {
					if (this.bannerQueue != null) {
						this.bannerQueue.loadPending(in);
					}
				} else if (type == -24) {
					this.handleAccountPacket(in);
				} else if (type == -26) {
					this.handleFriendPacket(in);
				} else if (type == -25) {
					this.handleInboxPacket(in);
				} else if (type == 51) {
					this.invites.handleMessage(in, sender);
				} else {
					byte subType;
					if (type == 1) {
						// Subtype 1 carries a chat line and subtype 17 a profile;
						// readMember gets true only for packets that were not forwarded.
						switch(subType = in.readByte()) {
							case 1:
								this.readChatLine(in);
								break;
							case 17:
								this.readMember(in, !forwarded);
						}
					} else if (type == -4) {
						this.handleJoinReply(in);
					} else if (type == -5) {
						in.readByte();
						this.removeMember(in.readByte());
					} else if (type == -21) {
						this.handleShopPacket(in);
					} else if (type == -94 && (subType = in.readByte()) == 0 && this.currentState == 31) {
						this.game.entryList.items.removeAllElements();
						byte rowCount = in.readByte();
						this.pageStart = in.readInt();
						this.totalCount = in.readInt();
						// Page markers: with pageStart 20, 10 rows and totalCount 45, both the
						// earlier marker (20 > 0) and the later one (30 < 45) are added.
						if (this.pageStart > 0) {
							this.game.entryList.items.addElement(new TextItem(0, this.strings.moreLabel));
						}

						for(int i = 0; i < rowCount; ++i) {
							PlayerRow row;
							(row = new PlayerRow()).playerName = in.readUTF();
							row.iconIndex = in.readByte();
							row.setScore(in.readInt());
							row.flagIndex = in.readByte();
							this.game.entryList.items.addElement(row);
						}

						if (this.pageStart + rowCount < this.totalCount) {
							this.game.entryList.items.addElement(new TextItem(1, this.strings.moreLabel));
						}

						// The view is reset with key -2 when the flag changed or when the old
						// selection or first visible row lies past the new item count.
						if (this.game.flagChanged || this.game.entryList.selected >= this.game.entryList.items.size() || this.game.entryList.firstVisible >= this.game.entryList.items.size()) {
							this.game.entryList.handleKey(-2);
						}

						this.game.flagChanged = false;
						this.awaitingReply = false;
					}
				}
			} catch (Throwable t) {
			}

			// Channel 1 is polled first again, so a backlog on channel 1 is drained before channel
			// 0.
			if ((packet = this.connection.pollReceived(1)) == null) {
				packet = this.connection.pollReceived(0);
			}
		}

	}

	/**
	 * Handles status packets by the kind byte. Kind 0 sets scores, level and page; kind 1 sets the
	 * info text; kind 2 sets the data blob; kind 4 sets the choice lists, messages or error text;
	 * kind 5 shows a dialog.
	 */
	private void handleShopPacket(DataInputStream stream) {
		byte kind = -1;
		try {
			if ((kind = stream.readByte()) == 0) {
				byte count;
				// Counts are signed bytes, so a list holds at most 127 entries.
				LoungeScreen.scores = new int[count = stream.readByte()];
				for (int i = 0; i < count; i++)
					LoungeScreen.scores[i] = stream.readInt();
				this.game.messagePrice = stream.readInt();
				this.game.pageNumber = stream.readInt();
			} else if (kind == 1) {
				String text;
				if ((text = stream.readUTF()).length() > 0)
					this.game.infoText = text;
				this.awaitingReply = false;
				// The info text is kept only when non-empty, and is acknowledged with -21,2.
				this.connection.sendReliable(new byte[] { -21, 2 }, 1);
			} else if (kind == 2) {
				byte count = stream.readByte();
				this.game.dataBlob = new byte[count];
				for (int i = 0; i < count; i++)
					this.game.dataBlob[i] = stream.readByte();
			} else if (kind == 4) {
				byte subKind;
				if ((subKind = stream.readByte()) == 1) {
					byte count = stream.readByte();
					this.prices = new String[count];
					int longest = 0;
					// The longest string wins with strict '<', so ties keep the earlier index: for
					// "ab", "abcd", "wxyz" the index is 1.
					for (int i = 0; i < count; i++) {
						this.prices[i] = stream.readUTF();
						if (longest < this.prices[i].length()) {
							longest = this.prices[i].length();
							this.longestPrice = (byte)i;
						}
					}
				} else if (subKind == 0) {
					byte count = stream.readByte();
					this.operators = new String[count];
					int longest = 0;
					for (int i = 0; i < count; i++) {
						this.operators[i] = stream.readUTF();
						if (longest < this.operators[i].length()) {
							longest = this.operators[i].length();
							this.longestOperator = (byte)i;
						}
					}
				} else if (subKind == 2) {
					// A leading 0 byte selects the notice title; any other value selects the alert
					// title.
					showMessage((stream.readByte() == 0) ? this.strings.noticeTitle:this.strings.alertTitle, stream.readUTF(), false);
				} else if (subKind == 3) {
					this.game.errorText = stream.readUTF();
				}
			} else if (kind == 5) {
				showMessage((stream.readByte() == 0) ? this.strings.hintTitle:this.strings.alertTitle, stream.readUTF(), false);
			}
		} catch (Throwable t) {
			// Any read failure clears awaitingReply. For kind 1, an info text that was never set
			// falls back to defaultName.
			this.awaitingReply = false;
			if (kind == 1 &&
					this.game.infoText == null)
				this.game.infoText = this.strings.defaultName;
		}
	}

	/**
	 * Completes the request from sendJoinRequest. When awaitingGameStart is set, it handles a
	 * game-start reply. Otherwise it either finishes a pending lounge join or cancels. Any failure
	 * rolls back, shows screen 29 and reports an error.
	 */
	private void handleJoinReply(DataInputStream in) {
		try {
			if (this.awaitingGameStart) {
				this.replyCode = in.readByte();
				this.replyPayload = null;
				// The payload is whatever bytes remain after the reply code, and may be absent.
				if (in.available() > 0) {
					this.replyPayload = new byte[in.available()];
					in.readFully(this.replyPayload);
				}

				this.awaitingGameStart = false;
				// Invite path: while the challenge is neither pending a result nor closed, the
				// controller signals ready and, if the challenge was accepted, either starts the
				// session with the invite's seed (role 0) or opens screen 2.
				if (this.invites.active || this.joinSeed != 0) {
					if (!this.invites.resultPending && !this.invites.closed) {
						this.invites.sendReady();
						if (this.invites.accepted) {
							if (this.invites.role == 0) {
								// An existing lounge membership is cancelled before the session
								// starts.
								if (this.loungeJoined) {
									this.leaveLounge();
								}

								this.sessionStarted = true;
								this.session.startMatch(this.replyCode, this.invites.seed);
							} else {
								this.showScreen((byte)2);
							}

							if (this.invites != null) {
								this.invites.reset();
							}
						}

						return;
					}

					// The challenge already ended, so -5 is sent; role 0 uses channel 0, and other
					// roles use channel 1.
					this.connection.sendReliable(new byte[]{-5}, this.invites.role == 0 ? 0 : 1);
					return;
				}

				// Plain start: sessionStarted halts packet reading, a notice goes out when the secondary
				// status is 11 or 13, and the session starts with seed 0.
				this.sessionStarted = true;
				if (this.connection.getSecondaryStatus() == 11 || this.connection.getSecondaryStatus() == 13) {
					this.connection.sendReliable(new byte[]{-24, 6, 2}, 1);
				}

				this.localPlayer.iconIndex = 2;
				this.session.startMatch(this.replyCode, 0);
				return;
			}

			// state equal to joining means the join from sendJoinRequest(true) is pending.
			// It now becomes joined, a kind-7 row is posted, the profile is broadcast and the local
			// player is listed.
			if (this.state == this.joining) {
				this.loungeJoined = true;
				this.state = this.joined;
				this.addMessage(new MessageRow(null, this.strings.leaveText, 7, 0, null, null));
				this.sendProfile(null);
				this.loungeMembers.addElement(this.localPlayer);
				this.game.entryList.handleKey(-2);
				// Invite roles 1 and 2 signal ready; an accepted invite opens screen 2 and marks
				// the request as declined.
				if (this.invites.role == 1 || this.invites.role == 2) {
					this.invites.sendReady();
					if (this.invites.accepted) {
						this.invites.reset();
						this.showScreen((byte)2);
						this.invites.declined = true;
					}
				}
			} else {
				this.leaveLounge();
			}
		} catch (Throwable t) {
			// On failure, a pending start is abandoned by stopping the challenge. A joined lounge
			// is left through leaveLounge; otherwise -5,-2 is sent on channel 0.
			if (this.awaitingGameStart) {
				this.awaitingGameStart = false;
				if (this.invites != null && this.invites.challenge != null) {
					this.invites.sendStop(this.invites.challenge.playerName, false);
				}
			}

			if (this.loungeJoined) {
				this.leaveLounge();
			} else {
				this.connection.sendReliable(new byte[]{-5, -2}, 0);
			}

			this.showScreen((byte)29);
			if (this.invites != null) {
				this.invites.reset();
			}

			this.showMessage(this.strings.alertTitle, this.strings.errorMessage, false);
		}
	}

	/**
	 * Reads a kind byte and a status byte. Kinds 0 and 7 deliver message items, kinds 4 and 5
	 * report results, and kind 6 delivers a page of entries. Kinds 1, 2 and any other kind read
	 * only the two-byte header.
	 */
	private void handleInboxPacket(DataInputStream in) throws IOException {
		byte kind = in.readByte();
		byte status = in.readByte();
		switch(kind) {
			case 0:
			case 7: {
				// Kind 7 carries exactly one item with no count, total or offset fields.
				byte count = 1;
				int total = 0;
				int offset = 0;
				if (0 == kind) {
					count = in.readByte();
					total = in.readInt();
					offset = in.readInt();
				}

				int hasNew = 0;

				for(int i = 0; i < count; ++i) {
					int id = in.readInt();
					char flag = in.readChar();
					byte itemType;
					// Item types map to row kinds: 0 to 2, 1 to 3, 2 to 1, 4 to 0 and 5 to 4.
					// Types 1 and 5 also carry a title. Any other type creates no row.
					switch(itemType = in.readByte()) {
						case 0: {
							String name = in.readUTF();
							String text = in.readUTF();
							String extra = in.readUTF();
							PlayerRow player;
							(player = new PlayerRow()).playerName = name;
							MessageRow row = new MessageRow(name + " " + this.strings.friendRequestSuffix, text, 2, id, player, extra);
							// Flag 'N' marks a new item; any new item in the packet triggers a
							// single vibration.
							if (flag == 'N') {
								row.unread = true;
								hasNew = 1;
							}

							this.insertIntoBucket(row);
							break;
						}
						case 1: {
							String name = in.readUTF();
							String text = in.readUTF();
							String title = in.readUTF();
							String extra = in.readUTF();
							MessageRow row;
							(row = new MessageRow(name, text, 3, id, null, extra)).title = title;
							if (flag == 'N') {
								row.unread = true;
								hasNew = 1;
							}

							this.insertIntoBucket(row);
							break;
						}
						case 2: {
							String name = in.readUTF();
							String text = in.readUTF();
							String extra = in.readUTF();
							MessageRow row = new MessageRow(name, text, 1, id, null, extra);
							if (flag == 'N') {
								row.unread = true;
								hasNew = 1;
							}

							this.insertIntoBucket(row);
							break;
						}
						case 4: {
							String name = in.readUTF();
							String text = in.readUTF();
							String extra = in.readUTF();
							PlayerRow player;
							(player = new PlayerRow()).playerName = name;
							MessageRow row = new MessageRow(this.strings.rankLabel + " " + name, text, 0, id, player, extra);
							if (flag == 'N') {
								row.unread = true;
								hasNew = 1;
							}

							this.insertIntoBucket(row);
							break;
						}
						case 5: {
							String name = in.readUTF();
							String text = in.readUTF();
							String title = in.readUTF();
							String extra = in.readUTF();
							MessageRow row;
							(row = new MessageRow(name, text, 4, id, null, extra)).title = title;
							if (flag == 'N') {
								row.unread = true;
								hasNew = 1;
							}

							this.insertIntoBucket(row);
						}
					}
				}

				// The vibration lasts 500 ms and happens at most once per packet, however many new
				// items it holds.
				if (hasNew != 0 && vibrateEnabled)
					Display.getDisplay(midlet).vibrate(500);

				// request the next page while more items remain
				if (0 == kind && offset + count < total)
					requestInboxPage(offset + count + 1);
				break;
			}
			case 1:
			case 2:
				break;
			case 4:
				// Kind 4 clears awaitingReply. Status 1 shows the server's text as an alert; any
				// other status shows the status text with lastSender appended.
				this.awaitingReply = false;
				if (status == 1) {
					this.showMessage(this.strings.alertTitle, in.readUTF(), false);
				} else {
					this.showMessage(this.strings.statusTitle, this.strings.statusPrefix + this.lastSender, false);
				}
				break;
			case 5:
				if (status == 1) {
					this.showMessage(this.strings.alertTitle, in.readUTF(), false);
				}
				break;
			case 6: {
				// Kind 6 replaces the entries with one page. Each row's id is its absolute
				// position, i + offset.
				this.entries.removeAllElements();
				int offset = in.readInt();
				byte count = in.readByte();
				this.totalEntries = in.readInt();

				for(int i = 0; i < count; ++i) {
					String text = in.readUTF();
					String name = in.readUTF();
					String extra = in.readUTF();
					PlayerRow player;
					(player = new PlayerRow()).playerName = name;
					MessageRow row = new MessageRow("", text, 10, i + offset, player, extra);
					this.entries.addElement(row);
				}

				int first;
				// Worked example with offset 30, 30 rows, 75 entries and wallPageSize 30. The earlier
				// marker reads 1 to 30 (30-30+1 = 1). The later marker reads 61 to 75: first is
				// 61, and last, 90, is clamped to 75.
				if (offset > 0) {
					first = offset - this.wallPageSize + 1;

					if (first < 1) {
						first = 1;
					}

					TextItem item = new TextItem(0, this.strings.pageLabel + " " + first + " " + this.strings.ofLabel + " " + offset);
					this.entries.insertElementAt(item, 0);
				}

				if (offset + count < this.totalEntries) {
					first = offset + count + 1;
					int last = first + this.wallPageSize - 1;

					if (first < 1) {
						first = 1;
					}

					if (last > this.totalEntries) {
						last = this.totalEntries;
					}

					TextItem item = new TextItem(1, this.strings.pageLabel + " " + first + " " + this.strings.ofLabel + " " + last);
					this.entries.addElement(item);
				}

				// Key -2 is used when this page lies before the previous one, and -1 otherwise;
				// wallOffset is then updated for the next comparison.
				this.game.leftList.handleKey(offset < this.wallOffset ? -2 : -1);

				this.wallOffset = offset;
				this.awaitingReply = false;
			}
		}

	}

	/*
	 * Decodes binary lobby replies from the server and applies them to the lobby screen's player list,
	 * the local profile, the lounge member list and chat history. It also encodes the outgoing
	 * frames: friend requests and answers, list pages, chat, removals and read marks. Every frame starts with a family
	 * byte (-26, -25 or -21) and a subtype byte, and is sent with connection.send(bytes, 1). Several
	 * flows are paired through shared fields: sendFriendRequest stores game.pendingMessage for the type-0
	 * update reply, and requestFriendPage raises awaitingReply, which the type-3 update clears. pendingText
	 * must be set before a remote profile reply arrives. The paint and pointer methods hand work to
	 * the LoungeScreen in game.
	 * Receives OK/Cancel from the text-entry Form through commandAction. Its paint and pointer entry
	 * points are synchronized on this instance, so drawing and touch handling never interleave.
	 */

	/**
	 * Reads the subtype byte, then that subtype's fields in a fixed order. Every read must match
	 * the server layout, or later fields are misread. Subtypes 2, 5, 6 and unknown values are
	 * ignored.
	 */
	private void handleFriendPacket(DataInputStream in)
			throws IOException {
		switch (in.readByte()) {
			case 0:
				// Clears the pending selection in a way that depends on the screen layout, then
				// drops the pendingRefresh flag that sendFriendRequest raised.
				if (game.compactMode) {
					enterTextInput();
				} else {
					resetSelection();
				}
				game.pendingRefresh = false;
				byte result;
				// A zero result byte means success; the message embeds game.pendingMessage, the
				// line sendFriendRequest last sent. Any other value is followed by an error string.
				if ((result = in.readByte()) == 0) {
					// The chat log records the change only when loungeJoined is set; the dialog
					// is shown either way.
					if (loungeJoined) {
						addMessage(new MessageRow(strings.friendRequestTitle, new StringBuffer().append(strings.bannedPrefix).append(game.pendingMessage).append(strings.nameSuffix).toString(), 7, 0, null, null));
					}
					showMessage(strings.friendRequestTitle, new StringBuffer().append(strings.joinedPrefix).append(game.pendingMessage).append(strings.nameSuffix).toString(), false);
				} else {
					String errorMessage = in.readUTF();
					showMessage(strings.errorTitle, errorMessage, false);
					return;
				}
				break;

			case 1:
				byte unused;
				if ((unused = in.readByte()) == 0) {
					return;
				}
				break;

			case 2:
			case 5:
			case 6:
			default:
				return;

			// Page of the player list. The fields are total, offset and count, then count rows.
			// The list is rebuilt from scratch, with navigation markers added around the rows.
			case 3:
				byte success = in.readByte();
				awaitingReply = false;
				if (success == 0) {
					int totalEntries = in.readInt();
					int offset = in.readInt();
					// count comes from a signed byte, so a page carries at most 127 rows; a
					// negative value makes the loop read none.
					int count = in.readByte();
					// The server's total entry count is kept in localPlayer.slot.
					localPlayer.slot = totalEntries;
					game.commandList.items.removeAllElements();
					// A TextItem with id 0 is placed first only when rows exist before this page.
					// For example, offset 12, count 12 and total 30 gets both markers, while
					// offset 0, count 12 and total 12 gets neither.
					if (offset > 0) {
						game.commandList.items.addElement(new TextItem(0, strings.rowLabel));
					}
					PlayerRow playerRow;
					for (int i = 0; i < count; i++) {
						(playerRow = new PlayerRow()).iconIndex = in.readByte();
						playerRow.playerName = in.readUTF();
						playerRow.caption = in.readUTF();
						playerRow.setScore(in.readInt());
						playerRow.flagIndex = in.readByte();
						// Duplicates, as judged by PlayerRow.equals, are skipped. Rows with
						// iconIndex 1 are logged with the online suffix and moved to the front;
						// all others are appended.
						if (!game.commandList.items.contains(playerRow)) {
							if (playerRow.iconIndex == 1) {
								addLogEntry(new StringBuffer().append(playerRow.playerName).append(strings.onlineSuffix).toString());
								game.commandList.items.insertElementAt(playerRow, 0);
							} else {
								game.commandList.items.addElement(playerRow);
							}
						}
					}

					// A TextItem with id 1 is appended only when entries remain past offset +
					// count.
					if (offset + count < totalEntries) {
						game.commandList.items.addElement(new TextItem(1, strings.rowLabel));
					}
				} else {
					// On failure the error string is still read so the stream stays aligned, but
					// it is not shown.
					in.readUTF();
				}
				return;

			// Single-player change. A row not yet in the list is inserted like a page row; an
			// existing one is updated in place.
			case 4:
				byte iconIndex = in.readByte();
				String playerName = in.readUTF();
				String caption = in.readUTF();
				int score = in.readInt();
				byte flagIndex = in.readByte();
				PlayerRow receivedPlayer;
				(receivedPlayer = new PlayerRow()).iconIndex = iconIndex;
				receivedPlayer.playerName = playerName;
				receivedPlayer.caption = caption;
				receivedPlayer.setScore(score);
				receivedPlayer.flagIndex = flagIndex;
				if (!game.commandList.items.contains(receivedPlayer)) {
					if (receivedPlayer.iconIndex == 1) {
						game.commandList.items.insertElementAt(receivedPlayer, 0);
						addLogEntry(new StringBuffer().append(receivedPlayer.playerName).append(strings.onlineSuffix).toString());
					} else {
						game.commandList.items.addElement(receivedPlayer);
					}

					// In state 5 a new arrival clears the lists and requests a fresh sync instead
					// of keeping the incremental insert.
					if (currentState == 5) {
						resetLists();
						requestFriendPage();
						return;
					}
				} else {
					// contains succeeded, so indexOf returns a valid index for the matching row.
					int existingIndex = game.commandList.items.indexOf(receivedPlayer);
					PlayerRow existingPlayer = (PlayerRow) game.commandList.items.elementAt(existingIndex);
					// A changed iconIndex re-sorts the player: the old row is removed and the new
					// one goes to the front if its icon is 1, otherwise to the end.
					if (existingPlayer.iconIndex != iconIndex) {
						game.commandList.items.removeElementAt(existingIndex);
						if (receivedPlayer.iconIndex == 1) {
							addLogEntry(new StringBuffer().append(receivedPlayer.playerName).append(strings.onlineSuffix).toString());
							game.commandList.items.insertElementAt(receivedPlayer, 0);
						} else {
							game.commandList.items.addElement(receivedPlayer);
						}
					} else {
						// Update caption and icon for existing player
						((PlayerRow) game.commandList.items.elementAt(existingIndex)).caption = caption;
						((PlayerRow) game.commandList.items.elementAt(existingIndex)).iconIndex = iconIndex;
					}
				}
				break;
		}
	}

	/**
	 * Parses one reply: a type byte, then a status byte for every type except 5. Any exception,
	 * including the explicit IOException for a bad rank count, is caught below and only clears
	 * awaitingReply, so a bad reply never leaves the controller waiting.
	 */
	private void handleAccountPacket(DataInputStream in) throws Exception {
		try {
			// Clears any earlier name-suggestion lines; only a failed type-4 reply fills them
			// again.
			game.messageLines = null;
			byte responseType = in.readByte();
			byte status = 0;
			// Type 5 carries no status byte, so status keeps its default of 0 and case 5 always
			// takes its success branch.
			if (responseType != 5) {
				status = in.readByte();
			}

			switch (responseType) {
				case 0:
					// Success carries an identifier string. It is written with writeUTF and stored
					// as the "Uid" record, and the profile is saved before the list sync and
					// change frames go out.
					if (status == 0) {
						String guid = in.readUTF();
						ByteArrayOutputStream bos;
						DataOutputStream dos;
						(dos = new DataOutputStream(bos = new ByteArrayOutputStream())).writeUTF(guid);
						RecordStorage.putRecord("Uid", bos.toByteArray(), false);
						dos.close();
						saveProfile();
						copyProfileFields();
						game.flagSelected = true;
						game.busy = true;
						game.lineIndex = 0;
						requestProfile(localPlayer.playerName, false);
						requestFriendPage();
						requestInboxPage(0);
						// The RequestQueue is created once and reused on later logins.
						if (bannerQueue == null) {
							bannerQueue = new RequestQueue(connection, this, viewWidth, height);
						}
						if (currentState == 1) {
							showScreen((byte) 1);
						}
					} else {
						// Status 2 is a plain error string. Other failures carry a sub-status and
						// a message, and sub-status 0 adds three strings.
						if (status == 2) {
							String errorMsg = in.readUTF();
							showMessage(strings.errorTitle, errorMsg, false);
						} else {
							byte subStatus = in.readByte();
							String message = in.readUTF();
							if (subStatus == 0) {
								game.menuItems = new String[3];
								for (int i = 0; i < 3; i++) {
									game.menuItems[i] = in.readUTF();
								}

								// The first of the three strings replaces the local player's name.
								// In state 4 it is also loaded into the editor with caps mode
								// reset, so the user can change it.
								localPlayer.playerName = game.menuItems[0];
								if (currentState == 4) {
									cursorRow = 0;
									game.editing = true;
									game.inputField.resetCapsMode(true);
									game.inputField.setText(localPlayer.playerName);
								}
								// The dialog joins the message with the second and third strings,
								// one per line.
								showMessage(strings.infoTitle, new StringBuffer().append(message).append("\n").append(game.menuItems[1]).append("\n").append(game.menuItems[2]).toString(), false);
							} else {
								showMessage(strings.errorTitle, message, false);
							}
						}
					}
					awaitingReply = false;
					break;
				case 1:
					// Same reply layout as type 0. The difference is that on success only the new
					// identifier is stored and saved, and status 3 also stores an identifier.
					if (status == 0) {
						String token = in.readUTF();
						ByteArrayOutputStream bos;
						DataOutputStream dos;
						(dos = new DataOutputStream(bos = new ByteArrayOutputStream())).writeUTF(token);
						RecordStorage.putRecord("Uid", bos.toByteArray(), false);
						dos.close();
						saveProfile();
					} else {
						// Status 3 stores the new identifier, clears localPlayer.hint and saves
						// before showing the message. The order matches the stream layout: token
						// first, message last.
						if (status == 3) {
							String token = in.readUTF();
							ByteArrayOutputStream bos;
							DataOutputStream dos;
							(dos = new DataOutputStream(bos = new ByteArrayOutputStream())).writeUTF(token);
							RecordStorage.putRecord("Uid", bos.toByteArray(), false);
							dos.close();
							localPlayer.hint = "";
							saveProfile();
							String message = in.readUTF();
							showMessage(strings.errorTitle, message, false);
						} else {
							if (status == 2) {
								String errorMsg = in.readUTF();
								showMessage(strings.errorTitle, errorMsg, false);
							} else {
								byte subStatus = in.readByte();
								String message = in.readUTF();
								if (subStatus == 0) {
									game.menuItems = new String[3];
									for (int i = 0; i < 3; i++) {
										game.menuItems[i] = in.readUTF();
									}

									localPlayer.playerName = game.menuItems[0];
									if (currentState == 4) {
										cursorRow = 0;
										game.editing = true;
										game.inputField.resetCapsMode(true);
										game.inputField.setText(localPlayer.playerName);
									}
									showMessage(strings.infoTitle, new StringBuffer().append(message).append("\n").append(game.menuItems[1]).append("\n").append(game.menuItems[2]).toString(), false);
								} else {
									showMessage(strings.errorTitle, message, false);
								}
							}
						}
					}
					awaitingReply = false;
					break;
				case 2:
					// Success stores the identifier, then sends the player's name, a list sync, a
					// change frame and a two-byte -21, 0 frame, all in one go. awaitingReply stays
					// raised because requestFriendPage raised it too.
					if (status == 0) {
						String guid = in.readUTF();
						ByteArrayOutputStream bos;
						DataOutputStream dos;
						(dos = new DataOutputStream(bos = new ByteArrayOutputStream())).writeUTF(guid);
						RecordStorage.putRecord("Uid", bos.toByteArray(), false);
						dos.close();
						awaitingReply = true;
						game.enabled = true;
						requestProfile(localPlayer.playerName, false);
						requestFriendPage();
						requestInboxPage(0);
						connection.send(new byte[] { -21, 0 }, 1);
						if (bannerQueue == null) {
							bannerQueue = new RequestQueue(connection, this, viewWidth, height);
						}
					} else {
						String title = in.readUTF();
						// A rejection other than status 2 discards a selected local profile: a
						// fresh PlayerRow replaces it and the "rP" record is removed, so the stale
						// profile is not reloaded.
						if (status != 2 && localPlayer.selected) {
							localPlayer = new PlayerRow();
							game.commandList.setItems(localPlayer.items);
							RecordStorage.removeRecord("rP", true);
							localPlayer.selected = false;
							copyProfileFields();
						}
						// The error is only shown when state 4 is the current screen.
						if (currentState == 4) {
							showMessage(strings.errorTitle, title, false);
						}
						awaitingReply = false;
					}
					break;
				case 3:
					awaitingReply = false;
					break;
				case 4:
					if (status == 0) {
						boolean isLocal;
						// A zero flag byte means the fields describe the local player; otherwise
						// they describe the player named in pendingText. The two layouts differ,
						// so each branch reads its own sequence.
						if (isLocal = in.readByte() == 0) {
							localPlayer.mark = in.readByte();
							localPlayer.flagIndex = in.readByte();
							localPlayer.sex = in.readByte();
							localPlayer.statusText = in.readUTF();
							localPlayer.setScore(in.readInt());
							if (firstLoad) {
								firstLoad = false;
								game.progressValue = localPlayer.score;
							}
							localPlayer.wins = in.readInt();
							// Only an increase past game.chatStart spawns particles, one call with
							// the difference. For example, chatStart 10 and 13 wins give
							// spawnParticles(3).
							if (localPlayer.wins > game.chatStart) {
								spawnParticles(localPlayer.wins - game.chatStart);
							}
							localPlayer.hint = in.readUTF();
							localPlayer.countryName = in.readUTF();
							localPlayer.hidden = in.readBoolean();
							localPlayer.online = in.readBoolean();
							String hostGuid = in.readUTF();
							// An empty host id leaves connection.hostGuid unchanged.
							if (hostGuid.length() > 0) {
								connection.hostGuid = hostGuid;
							}
							// A selected local player is announced in the log by name and rank
							// title. PlayerRow.ranks is indexed by level, so a type-7 rank table
							// must already cover that level.
							if (localPlayer.selected) {
								addLogEntry(localPlayer.playerName);
								addLogEntry(PlayerRow.ranks[localPlayer.level]);
								if (currentState == 1) {
									showScreen((byte) 1);
								}
							} else {
								game.progressValue = localPlayer.score;
							}
							saveProfile();
							if (currentState == 4) {
								game.friendList = false;
								game.busy = true;
								game.flagSelected = true;
							}
							// When game.playerCardShown is set, the card's box is resized to fit the
							// refreshed selected profile.
							if (game.playerCardShown) {
								selectedPlayer = localPlayer;
								game.playerCardBox.setSize(game.popupWidth, computeListHeight(false));
							}
						} else {
							selectedPlayer = new PlayerRow();
							selectedPlayer.playerName = pendingText;
							selectedPlayer.mark = in.readByte();
							selectedPlayer.flagIndex = in.readByte();
							selectedPlayer.sex = in.readByte();
							selectedPlayer.statusText = in.readUTF();
							selectedPlayer.setScore(in.readInt());
							selectedPlayer.wins = in.readInt();
							selectedPlayer.iconIndex = in.readByte();
							selectedPlayer.caption = in.readUTF();
							// Only a flag is sent for the remote country; it becomes "XXX" when
							// true and an empty string otherwise.
							selectedPlayer.countryName = in.readBoolean() ? "XXX" : "";
						}
						if (game.playerCardShown) {
							game.playerCardBox.setSize(game.popupWidth, computeListHeight(false));
						}
					} else {
						// A failed lookup returns a text, which is wrapped to the help box width into
						// game.messageLines.
						String query = in.readUTF();
						game.messageLines = LoungeScreen.bodyFont2.wrapText(query, game.playerCardBox.trackWidth);
					}

					pendingText = null;
					awaitingReply = false;
					break;
				case 5:
					if (status == 0) {
						int wins = in.readInt();
						int points = in.readInt();
						int gained;
						// Counter update: the first int becomes wins, the second the score, and any rise over
						// game.chatStart spawns particles before the profile is saved.
						if ((gained = wins - game.chatStart) > 0) {
							spawnParticles(gained);
						}
						localPlayer.wins = wins;
						localPlayer.setScore(points);
						saveProfile();
					} else {
						return;
					}
					break;
				case 7:
					if (status == 0) {
						int rankCount = in.readInt();
						// A negative count throws, and the catch below abandons the reply. The
						// names and levels are first read into vectors and copied into arrays, so
						// PlayerRow.ranks and rankLevels are replaced only after every entry has
						// been read.
						if (rankCount < 0) {
							throw new IOException();
						}
						Vector rankNames = new Vector();
						Vector rankValues = new Vector();
						for (int i = 0; i < rankCount; i++) {
							rankNames.addElement(in.readUTF());
							rankValues.addElement(new Integer(in.readInt()));
						}
						int[] levels = new int[rankCount];
						String[] names = new String[rankCount];
						for (int i = 0; i < rankCount; i++) {
							names[i] = (String) rankNames.elementAt(i);
							levels[i] = ((Integer) rankValues.elementAt(i)).intValue();
						}
						PlayerRow.rankLevels = levels;
						PlayerRow.ranks = names;
					} else {
						return;
					}
					break;
				case 8:
					// A list arriving when no request is outstanding is ignored, and its remaining
					// bytes are not read.
					if (status == 0 && awaitingReply) {
						int count = in.readByte();
						game.buttonLabels = new String[count];
						game.commandLabels = new String[count];
						game.hints = new String[count];
						// Each entry is three strings, read in this order: hint, command label,
						// button label.
						for (int i = 0; i < count; i++) {
							game.hints[i] = in.readUTF();
							game.commandLabels[i] = in.readUTF();
							game.buttonLabels[i] = in.readUTF();
						}

						// On screen 13 the hints and command labels become the item names and
						// hints, and every item is given button id 14 before the screen is
						// redrawn.
						if (currentState == 13) {
							game.firstNames = game.hints;
							game.itemHints = game.commandLabels;
							if (game.firstNames != null) {
								buttonIds = new byte[game.firstNames.length];
								for (int i = 0; i < game.firstNames.length; i++) {
									buttonIds[i] = 14;
								}
							}
						}
						if (currentState == 13) {
							showScreen((byte) 13);
						}
					}
					awaitingReply = false;
					break;
				// Server notice: the message dialog gets true as its extra flag, unlike other
				// replies, and awaitingReply is left unchanged.
				case 9:
					String errorMessage = in.readUTF();
					showMessage(strings.serverTitle, errorMessage, true);
					return;
				case 10:
					awaitingReply = false;
					// Success marks the local player online and saves. On screen 37 it also resets
					// the editor to the stored country name and clears the current entry.
					if (status == 0) {
						localPlayer.online = true;
						saveProfile();
						errorMessage = in.readUTF();
						showMessage(strings.notifyTitle, errorMessage, false);
						if (currentState == 37) {
							cursorRow = 0;
							game.inputField.setText(localPlayer.countryName);
							game.selectedEntry = null;
						}
						return;
					}
					errorMessage = in.readUTF();
					showMessage(strings.notifyTitle, errorMessage, false);
					break;
				case 11:
					awaitingReply = false;
					// Success marks the local player hidden, clears the current entry and saves;
					// failure only shows the server's text.
					if (status != 0) {
						errorMessage = in.readUTF();
						showMessage(strings.notifyTitle, errorMessage, false);
					} else {
						localPlayer.hidden = true;
						game.selectedEntry = null;
						saveProfile();
					}
					break;
				default:
					return;
			}
		} catch (Throwable ignored) {
			awaitingReply = false;
		}
	}

	/**
	 * memberKey is matched against PlayerRow.sortKey. An unknown key does nothing; a found player
	 * is announced as removed and dropped from loungeMembers, and the entry list is refreshed.
	 */
	private void removeMember(byte memberKey) {
		int idx;
		if ((idx = findMember(memberKey)) != -1) {
			PlayerRow removedPlayer = (PlayerRow) loungeMembers.elementAt(idx);
			// Only players who are not friends (localPlayer.items) have their icon reset to 0.
			if (!localPlayer.items.contains(removedPlayer)) {
				removedPlayer.iconIndex = 0;
			}
			addMessage(new MessageRow(null, new StringBuffer().append(removedPlayer.playerName).append(strings.removedSuffix).toString(), 7, 0, removedPlayer, null));
			// The list has not changed since the lookup above, so this second search returns the
			// same index.
			loungeMembers.removeElementAt(findMember(memberKey));
			game.entryList.handleKey(-2);
		}
	}

	/**
	 * Field order: name, caption, score, flag, separator, status text, one ignored string, then
	 * sortKey. The member is added with icon 1 only if not already listed. replyWithProfile sends
	 * the profile even for a duplicate. Read failures are swallowed, and no partial row is added.
	 */
	private void readMember(DataInputStream in, boolean replyWithProfile) {
		try {
			String name = in.readUTF();
			String caption = in.readUTF();
			int score = in.readInt();
			byte flagIndex = in.readByte();
			byte sex = in.readByte();
			String statusText = in.readUTF();
			in.readUTF();
			byte sortKey = in.readByte();
			PlayerRow member;
			(member = new PlayerRow()).playerName = name;
			member.caption = caption;
			member.flagIndex = flagIndex;
			member.statusText = statusText;
			member.sex = sex;
			member.sortKey = sortKey;
			member.setScore(score);
			member.iconIndex = 1;
			if (!loungeMembers.contains(member)) {
				loungeMembers.addElement(member);
				game.entryList.handleKey(-2);
				addMessage(new MessageRow(null, new StringBuffer().append(member.playerName).append(strings.addedSuffix).toString(), 7, 0, member, null));
			}
			if (replyWithProfile) {
				sendProfile(member);
			}
		} catch (Throwable ignored) {
		}
	}

	/**
	 * Linear search by sortKey; returns the first match, or -1 when there is none or the list is
	 * empty.
	 */
	private int findMember(byte sortKey) {
		PlayerRow currentPlayer;
		for (int i = 0; i < loungeMembers.size(); i++) {
			if ((currentPlayer = (PlayerRow) loungeMembers.elementAt(i)).sortKey == sortKey) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * A reply for an unknown key gets sendProfile(null) back. A known member's message is shown
	 * in chat with kind 6, attributed to that player.
	 */
	private void readChatLine(DataInputStream in) {
		try {
			String message = in.readUTF();
			byte playerKey = in.readByte();
			int idx;
			if ((idx = findMember(playerKey)) == -1) {
				sendProfile(null);
				return;
			}
			PlayerRow member = (PlayerRow) loungeMembers.elementAt(idx);
			addMessage(new MessageRow(null, message, 6, 1, member, null));
		} catch (Throwable ignored) {
		}
	}

	/**
	 * Mixes two RGB colours using from's top byte as the weight. Red and blue are scaled together
	 * under the 0xff00ff mask and green separately. The result's alpha byte is always 0. For
	 * example, from 0x80FF0000 and to 0x000000FF give 0x7F007F. Alpha 0 returns to's colour
	 * exactly, while alpha 255 still keeps 1/256 of it.
	 */
	static int blendColor(int from, int to) {
		int alpha;
		int alphaInverse;
		// The masks after the shift discard carries and sign-extended bits, so each channel stays
		// in its own byte.
		int blended = ((from & 0xff00ff) * (alpha = from >>> 24) + (to & 0xff00ff) * (alphaInverse = 256 - alpha) >> 8 & 0xff00ff) | ((from & 0xff00) * alpha + (to & 0xff00) * alphaInverse >> 8 & 0xff00);
		return blended;
	}

	/**
	 * Clamps to 0..100 before dividing. A value above maxValue returns 100, even when maxValue is
	 * 0 or negative, so the division is never by zero for a positive value. Example: 3 of 8 gives
	 * 300/8 = 37, truncated.
	 */
	static int percentOf(int value, int maxValue) {
		if (value > maxValue) {
			return 100;
		}
		if (value <= 0) {
			return 0;
		}
		return 100 * value / maxValue;
	}

	/**
	 * Records the sent line in game.pendingMessage and raises pendingRefresh. The type-0 update
	 * reply reads both back when the server answers.
	 */
	private void sendFriendRequest(String name) {
		try {
			game.pendingRefresh = true;
			game.pendingMessage = name;
			DataOutputStream out;
			ByteArrayOutputStream bos = null;
			(out = new DataOutputStream(bos = new ByteArrayOutputStream())).writeByte(-26);
			out.writeByte(0);
			out.writeUTF(name);
			connection.send(bos.toByteArray(), 1);
		} catch (Throwable ignored) {
		}
	}

	/**
	 * Requests the list page starting at game.lineIndex. awaitingReply is raised first, so a reply
	 * handled during the send is not mistaken for a stray one.
	 */
	private void requestFriendPage() {
		try {
			awaitingReply = true;
			DataOutputStream out;
			ByteArrayOutputStream bos = null;
			(out = new DataOutputStream(bos = new ByteArrayOutputStream())).writeByte(-26);
			out.writeByte(3);
			out.writeInt(game.lineIndex);
			connection.send(bos.toByteArray(), 1);
		} catch (Throwable ignored) {
		}
	}

	private void answerFriendRequest(boolean accept, String name) {
		try {
			DataOutputStream out;
			ByteArrayOutputStream bos = null;
			(out = new DataOutputStream(bos = new ByteArrayOutputStream())).writeByte(-26);
			out.writeByte(1);
			// The answer byte is 0 to accept and 2 to decline.
			out.writeByte(accept ? 0 : 2);
			out.writeUTF(name);
			connection.send(bos.toByteArray(), 1);
		} catch (Throwable ignored) {
		}
	}

	private void sendRemoveFriend(String name) {
		try {
			DataOutputStream out;
			ByteArrayOutputStream bos = null;
			(out = new DataOutputStream(bos = new ByteArrayOutputStream())).writeByte(-26);
			out.writeByte(2);
			out.writeUTF(name);
			connection.send(bos.toByteArray(), 1);
		} catch (Throwable ignored) {
		}
	}

	private void sendChatMessage(String text, String target) {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bos);
			// game.paidMessage selects the frame header: -25, 4 normally, or -21, 5, 0 instead. The
			// target and text follow in both cases.
			if (!game.paidMessage) {
				out.writeByte(-25);
				out.writeByte(4);
			} else {
				out.writeByte(-21);
				out.writeByte(5);
				out.writeByte(0);
			}
			out.writeUTF(target);
			out.writeUTF(text);
			lastSender = target;
			Date timestamp = new Date();
			PlayerRow player;
			(player = new PlayerRow()).playerName = target;
			// The sent message is logged locally before sending, so it stays in history even if
			// the send throws.
			MessageRow msg = new MessageRow(target, text, 0, 0, player, timestamp.toString());
			buckets[4].insertElementAt(msg, 0);
			// Keeps at most historyLimit entries by dropping the oldest at the end. For example,
			// with a limit of 20, the 21st entry pushes out index 20.
			if (buckets[4].size() > historyLimit) {
				buckets[4].removeElementAt(buckets[4].size() - 1);
			}
			updateUnreadFlags();
			connection.send(bos.toByteArray(), 1);
		} catch (Throwable ignored) {
		}
	}

	/**
	 * Sends a -25 frame with subtype 0 and the given int; sendDeleteMessage and sendReadMark differ
	 * only in subtype, 2 and 1.
	 */
	private void requestInboxPage(int offset) {
		try {
			DataOutputStream out;
			ByteArrayOutputStream bos = null;
			(out = new DataOutputStream(bos = new ByteArrayOutputStream())).writeByte(-25);
			out.writeByte(0);
			out.writeInt(offset);
			connection.send(bos.toByteArray(), 1);
		} catch (Throwable ignored) {
		}
	}

	private void sendDeleteMessage(int id) {
		try {
			DataOutputStream out;
			ByteArrayOutputStream bos = null;
			(out = new DataOutputStream(bos = new ByteArrayOutputStream())).writeByte(-25);
			out.writeByte(2);
			out.writeInt(id);
			connection.send(bos.toByteArray(), 1);
		} catch (Throwable ignored) {
		}
	}

	final void sendReadMark(int id) {
		try {
			DataOutputStream out;
			ByteArrayOutputStream bos = null;
			(out = new DataOutputStream(bos = new ByteArrayOutputStream())).writeByte(-25);
			out.writeByte(1);
			out.writeInt(id);
			connection.send(bos.toByteArray(), 1);
		} catch (Throwable ignored) {
		}
	}

	/**
	 * OK copies the form text either to the inputField or, when editingMessage is set, to inviteMessage,
	 * clearing sentInvites. Cancel and any other command change nothing. In every case the commands
	 * are removed and the previous screen is restored.
	 */
	public final void commandAction(Command cmd, Displayable d) {
		if (cmd.equals(okCommand)) {
			if (!editingMessage) {
				phoneNumber = input.getString();
				game.inputField.setText(phoneNumber);
			} else {
				inviteMessage = input.getString();
				sentInvites = null;
			}
		} else if (cmd.equals(cancelCommand)) {
		}
		form.removeCommand(okCommand);
		form.removeCommand(cancelCommand);
		Display.getDisplay(midlet).setCurrent(previous);
	}

	public final synchronized void paint(Graphics g) {
		// Once closed is set nothing is drawn, even if game is still assigned.
		if (closed) {
			return;
		}
		if (game != null) {
			game.paintCurrentPage(g);
		}
	}

	public final synchronized void pointerPressed(int x, int y) {
		if (game != null) {
			game.onPointerPressed(x, y);
		}
	}

	public final synchronized void pointerDragged(int x, int y) {
		if (game != null) {
			game.pressAt(x, y);
		}
	}

	public final synchronized void pointerReleased(int x, int y) {
		if (game != null) {
			game.releaseAt(x, y);
		}
	}

	/*
	 * Runs the lounge screen of the multiplayer client. It is both the command listener and a Runnable
	 * whose run builds all screen state: it loads strings, commands and stored records, then the list
	 * views on game and the local player, then opens or reuses the connection, and only then sets
	 * active. showMessage opens a modal message on game, or queues it if one is already showing.
	 * handleOverlayKey moves that message's choice with left and right and, on fire, acts on whichever
	 * pending prompt flag is set, then starts the close animation. The many boolean fields are those
	 * prompt flags and are shared between the two methods.
	 */

	public static boolean clearExitCode() {
		exitCode = 0;
		return true;
	}

	public final void run() {
		try {
			this.loadProgress = 15;
			this.game.clearCaches();
			this.game.inputField = new T9TextField(LoungeScreen.bodyFont2, true, true, true, true);
			loadOptions();
			this.game.rebuildLayout();
			this.strings.loadLounge(exitCode);
			this.okCommand = new Command(this.strings.okLabel, Command.OK, 0);
			this.cancelCommand = new Command(this.strings.cancelLabel, Command.CANCEL, 0);
			DataInputStream tutorialStream;
			// The record is taken in one read of available() bytes.
			if ((tutorialStream = RecordStorage.readRecord(this.tutorialKey)) != null) {
				this.tutorialData = new byte[tutorialStream.available()];
				tutorialStream.read(this.tutorialData);
			} else {
				this.tutorialData = new byte[this.defaultSize];
			}

			// Only the existence of the terms record matters; its content is never read here.
			DataInputStream termsStream = RecordStorage.readRecord(this.termsAcceptedKey);
			this.termsAccepted = false;
			if (termsStream != null) {
				this.termsAccepted = true;
			}

			this.createWidgets();
			this.loadProgress = 60;
			Thread.sleep(50L);
			LoungeScreen.inputFieldHeight = this.game.inputField.height;
			this.friendList = new Vector<>();
			loungeList = new Vector<>();
			// The chat list leaves room for the inputField below it, for example bottomY 300, inputField
			// height 20, topY 40, gapLarge 5 gives 300 - 24 - 40 - 10 = 226 pixels.
			this.game.leftList = new ListView(LoungeScreen.bufferX, LoungeScreen.topY + LoungeScreen.gapLarge, LoungeScreen.bufferWidth, this.game.bottomY - (LoungeScreen.inputFieldHeight + 4) - LoungeScreen.topY - 2 * LoungeScreen.gapLarge, 0);
			this.game.leftList.setItems(loungeList);
			this.loungeMembers = new Vector<>();
			this.game.entryList = new ListView(LoungeScreen.bufferX, LoungeScreen.topY + LoungeScreen.gapLarge, LoungeScreen.bufferWidth, this.game.bottomY - LoungeScreen.topY - 2 * LoungeScreen.gapLarge, 2);
			this.game.entryList.setItems(this.loungeMembers);
			int lines;
			// number of menu lines that fit in the box, at most 6
			if ((lines = (LoungeScreen.boxHeight - 6 * LoungeScreen.bodyFont2.lineHeight) / LoungeScreen.bodyFont2.lineHeight) > 6)
				lines = 6;

			int menuHeight = lines * LoungeScreen.bodyFont2.lineHeight;

			// Five kind-5 rows with ids 0 to 4 form the lounge menu; their order here is their
			// order on screen.
			MessageRow buddiesRow = new MessageRow(this.strings.messagesFolderLabel, "", 5, 0, null, null);
			this.menuItems.addElement(buddiesRow);
			MessageRow invitesRow = new MessageRow(this.strings.labelInvites, "", 5, 1, null, null);
			this.menuItems.addElement(invitesRow);
			MessageRow blockedRow = new MessageRow(this.strings.friendRequestsFolderLabel, "", 5, 2, null, null);
			this.menuItems.addElement(blockedRow);
			MessageRow onlineRow = new MessageRow(this.strings.tournamentNewsFolderLabel, "", 5, 3, null, null);
			this.menuItems.addElement(onlineRow);
			MessageRow practiceRow = new MessageRow(this.strings.sentFolderLabel, "", 5, 4, null, null);
			this.menuItems.addElement(practiceRow);
			this.buckets = new Vector[5];

			for (int i = 0; i < this.buckets.length; ++i)
				this.buckets[i] = new Vector<>();
			this.loadSentMessages();

			// Called only after buckets exist, since the unread flags are derived after all five
			// vectors are allocated.
			this.updateUnreadFlags();

			this.game.frame = new ListView(LoungeScreen.bufferX, LoungeScreen.topY + LoungeScreen.gapLarge, LoungeScreen.bufferWidth, menuHeight, 0);
			this.game.frame.setItems(this.menuItems);
			ScoreRow.font = LoungeScreen.bodyFont2;
			ScoreRow.rankHeader = this.strings.rankPrefix;
			ScoreRow.flagHeader = this.strings.flagColumnLabel;
			ScoreRow.playerHeader = this.strings.playerLabel;
			TextItem.textRenderer = LoungeScreen.bodyFont2;
			this.game.keypadItems = new Vector<>();
			this.game.keypad = new ListView(LoungeScreen.horizontalMargin, LoungeScreen.topY + LoungeScreen.bodyFont2.lineHeight + 8, screenWidth - 2 * LoungeScreen.horizontalMargin, LoungeScreen.boxHeight - (LoungeScreen.bodyFont2.lineHeight + 8) - 2 * LoungeScreen.gapLarge, 1);
			this.game.keypad.selected = 0;
			this.game.keypad.setItems(this.game.keypadItems);
			this.loadProgress = 80;
			Thread.sleep(50L);
			this.localPlayer = new PlayerRow();
			this.restoreProfile();
			this.localPlayer.status = 1;
			this.localPlayer.version = this.connection.getAppVersion();
			// firstLoad is true exactly when the restored profile is not registered.
			this.firstLoad = !this.localPlayer.selected;
			this.game.commandList = new ListView(LoungeScreen.bufferX, LoungeScreen.topY + LoungeScreen.gapLarge, LoungeScreen.bufferWidth, this.game.bottomY - LoungeScreen.topY - 2 * LoungeScreen.gapLarge, 2);
			this.game.commandList.setItems(this.localPlayer.items);
			if (this.connection.getPrimaryStatus() != 0) {
				this.connection.resetPrimary();
			}

			// Status 11 on the secondary link means it is reused: a registered player first gets a
			// fixed three-byte packet on the primary channel, the name, requestInboxPage(0) and a
			// lazily created bannerQueue, then a room request with state 2. Any other status starts
			// a fresh connection.
			if (this.connection.getSecondaryStatus() != 11) {
				this.connection.connectTo(null);
				this.connectionState = this.connection.getQueryState();
				this.lastTime = System.currentTimeMillis();
			} else {
				if (this.localPlayer.selected) {
					this.connection.sendReliable(new byte[]{-24, 6, 1}, 1);
					this.requestProfile(this.localPlayer.playerName, false);
					this.requestInboxPage(0);
					if (this.bannerQueue == null) {
						this.bannerQueue = new RequestQueue(this.connection, this, this.viewWidth, this.height);
					}
				}

				this.connection.requestRoom();
				this.connectionState = 2;
			}
		} catch (Throwable e) {
		}

		this.loadProgress = 100;
		this.active = true;
	}

	/**
	 * Returns true only when it opened the message; a null or empty body, a missing game, or a
	 * message already showing (the new one is queued) all return false.
	 */
	final boolean showMessage(String title, String body, boolean hasChoices) {
		if (body != null && body.length() > 0 && this.game != null) {
			// a message is already open: queue this one
			if (this.game.messageShown) {
				this.game.queuedTitles.addElement(title);
				this.game.queuedBodies.addElement(body);
				return false;
			} else {
				// The current view is saved only when it differs from the saved one, so opening a
				// message over a message does not overwrite it.
				if (this.game.activeView != this.game.savedView) {
					this.saveSentMessages();
				}

				this.termsPromptPending = false;
				this.game.messageBody = body;
				this.game.messageTitle = title;
				Vector wrapped;
				// Height is wrapped lines plus two times the line height plus padding, capped at
				// messageMaxHeight; for example 3 lines of 15 pixels, padding 10 and max 200 give
				// 75 < 190, so height 85.
				if (((wrapped = LoungeScreen.bodyFont2.wrapText(body, this.game.messageWidth - this.game.confirmBox.paddingX)).size() + 2) * LoungeScreen.bodyFont2.lineHeight < this.game.messageMaxHeight - this.game.confirmBox.paddingY) {
					this.game.messageHeight = (wrapped.size() + 2) * LoungeScreen.bodyFont2.lineHeight + this.game.confirmBox.paddingY;
				} else {
					this.game.messageHeight = this.game.messageMaxHeight;
				}

				// Every new message starts on the first choice and begins its opening animation
				// from this timestamp.
				this.game.messageChoice = 0;
				this.game.messageShown = true;
				this.game.textShown = false;
				this.game.messageHasChoices = hasChoices;
				this.game.messageOpening = true;
				this.game.messageClosing = false;
				this.game.messageOpenedAt = System.currentTimeMillis();
				return true;
			}
		} else {
			return false;
		}
	}

	/**
	 * All input is ignored while the message is animating open or closed.
	 */
	final void handleOverlayKey(int command, int eventType) {
		if (!this.game.messageOpening && !this.game.messageClosing) {
			// left/4 and right/6 pick the answer of an open prompt
			if (this.wallPostPromptPending || this.game.flagBusy || this.confirmed || this.clearPromptPending || this.termsPromptPending || this.busy3 || this.game.busy2 || this.game.dirty || this.game.linkPromptPending || this.chargeState == 7 || this.busy || this.resetPromptPending) {
				if (eventType == 2 || command == 52) {
					this.game.messageChoice = 0;
				} else if (eventType == 5 || command == 54) {
					this.game.messageChoice = 1;
				}
			}

			// down/8, up/2, fire/5
			if (eventType == 6 || command == 56) {
				LoungeScreen.bodyFont2.scroll(false);
			} else if (eventType != 1 && command != 50) {
				if (eventType == 8 || command == 53) {
					if (this.game.dirty) {
						this.game.dirty = false;
						if (this.game.messageChoice == 0) {
							this.showScreen((byte) 21);
						}
					} else if (this.game.linkPromptPending) {
						if (this.game.messageChoice == 0) {
							try {
								this.midlet.platformRequest("http://games.example");
							} catch (Throwable e) {
							}

							this.release();
							this.session.dispose();
						}

						this.game.linkPromptPending = false;
					}

					// Yes opens linkUrl, then releases and closes the session; if platformRequest
					// throws, the session stays open.
					if (this.confirmed) {
						this.confirmed = false;
						if (this.game.messageChoice == 0) {
							try {
								this.midlet.platformRequest(this.linkUrl);
								this.release();
								this.session.dispose();
							} catch (Throwable e) {
							}
						}
					} else if (this.clearPromptPending) {
						this.clearPromptPending = false;
						if (this.game.messageChoice == 0) {
							this.clearList();
						}
					} else {
						// Terms prompt: choice 1 closes the session, choice 0 stores the
						// acceptance record so run will suppress the prompt next time.
						if (this.termsPromptPending) {
							this.termsPromptPending = false;
							if (this.game.messageChoice == 1) {
								this.release();
								this.session.dispose();
							} else {
								this.termsAccepted = true;
								try {
									RecordStorage.putRecord(this.termsAcceptedKey, new byte[]{1}, false);
								} catch (Throwable e) {
								}
							}
						} else if (this.game.flagBusy) {
							this.game.flagBusy = false;
							if (this.game.messageChoice == 0) {
								try {
									ByteArrayOutputStream bytes = new ByteArrayOutputStream();
									DataOutputStream out;
									(out = new DataOutputStream(bytes)).writeByte(-21);
									out.writeByte(4);
									out.writeByte(2);
									out.writeUTF(this.creditsNumber);
									out.writeByte(this.operatorIndex);
									out.writeByte(this.priceIndex);
									this.connection.sendReliable(bytes.toByteArray(), 1);
								} catch (Throwable e) {
								}
							}
						} else {
							if (this.wallPostPromptPending) {
								this.wallPostPromptPending = false;
								if (this.game.messageChoice == 0) {
									// The new row takes the list's size before insertion as its
									// index, and it is shown at the top only when wallOffset is 0,
									// yet the text is always sent.
									MessageRow firstMessage = new MessageRow("", this.game.inputField.getText(), 10, this.game.leftList.items.size(), this.localPlayer, null);
									if (this.wallOffset == 0) {
										this.game.leftList.items.insertElementAt(firstMessage, 0);
									}

									this.postToWall(this.game.inputField.getText());
									this.game.inputField.setText("");
								}
							} else if (this.game.busy2) {
								if (this.game.messageChoice == 0) {
									if (this.localPlayer.wins >= this.game.columnIndex) {
										// Challenge records are 19 elements long, with the id at
										// offset 1; for example selectedItem 2 reads element 39.
										// Without enough credits the credits screen 21 opens
										// instead.
										int challengeId = ((Integer) this.game.itemData.elementAt(this.game.selectedItem * 19 + 1 + 0)).intValue();
										this.connection.sendChat(challengeId, this.game.joinable ? this.game.enteredText : "");
									} else {
										this.showScreen((byte) 21);
									}
								}

								this.game.busy2 = false;
							} else if (this.resetPromptPending) {
								if (this.game.messageChoice == 0) {
									RecordStorage.removeRecord("rP", false);
									RecordStorage.removeRecord("Uid", false);
									if (this.bannerQueue != null) {
										this.bannerQueue.reset();
									}

									// Only the first four buckets are cleared here.
									for (int i = 0; i < 4; ++i) {
										this.buckets[i].removeAllElements();
									}

									this.updateUnreadFlags();
									this.friendList.removeAllElements();
									this.game.chatLines.removeAllElements();
									this.localPlayer = new PlayerRow();
									this.localPlayer.selected = false;
									this.localPlayer.version = this.connection.getAppVersion();
									this.game.commandList.items.removeAllElements();
									this.game.commandList.setItems(this.localPlayer.items);
									this.game.messageScroll = 0;
									this.game.messageSelection = 0;
									this.connection.resetSecondary();
									this.connection.cancelQuery();
									this.lastTime = System.currentTimeMillis();
									this.connection.connectTo(null);
									this.showScreen((byte) 29);
									this.copyProfileFields();
								}

								this.resetPromptPending = false;
							} else if (this.busy) {
								if (this.game.messageChoice == 0) {
									try {
										if (this.bannerQueue != null) {
											this.bannerQueue.reportBanner(this.adName, true);
										}

										// Records when the request was sent and sets adPending;
										// busy is cleared on both choices.
										this.adChosenTime = System.currentTimeMillis();
										this.adPending = true;
									} catch (Throwable e) {
									}

									this.busy = false;
								} else {
									this.busy = false;
								}
							} else {
								// Outside modes 6, 7 and 9, fire only asks for a socket reset, and
								// only when the secondary status is 0.
								if (this.chargeState != 6 && this.chargeState != 7 && this.chargeState != 9) {
									if (this.connection.getSecondaryStatus() == 0) {
										this.connection.requestSocketReset();
									}
								} else {
									// The mapping is inverted: choice 1 sends 0 and choice 0 sends
									// 1.
									this.connection.answerCharge(this.game.messageChoice == 1 ? 0 : 1);
								}
							}
						}
					}

					// Every fire press that gets this far starts to close the message, whichever
					// prompt it answered.
					this.game.messageClosing = true;
				}

			} else {
				LoungeScreen.bodyFont2.scroll(true);
			}
		}
	}

	/**
	 * Gender 77 maps to labelMale and 70 to labelFemale; any other value maps to labelOther.
	 */
	final String getLabel(byte gender) {
		return gender == 77 ? this.strings.labelMale : (gender == 70 ? this.strings.labelFemale : this.strings.labelOther);
	}

	/**
	 * Writes up to mode new particles into the grid ring, five ints each. A mode of zero or
	 * less does nothing.
	 */
	private void spawnParticles(int count) {
		if (count <= 0) {
			return;
		}
		if (this.grid == null) {
			this.grid = new int[this.bufferSize][5];
		}
		int limit = count;
		// A count above the capacity is clamped, so one call never overwrites its own particles.
		// For example, bufferSize 10, gridIndex 8 and count 4 fill rows 8, 9, 0 and 1.
		if (limit > this.bufferSize) {
			limit = this.bufferSize;
		}
		// ring buffer: oldest particles are overwritten when full
		for (int i = 0; i < limit; i++) {
			// nextInt() may be negative, so the offset from particleBase ranges from -4 to 4.
			this.grid[this.gridIndex][0] = this.game.particleBase + this.random.nextInt() % 5;
			this.grid[this.gridIndex][1] = 0;
			// Each particle in a batch is staggered by 3 units from the previous one.
			this.grid[this.gridIndex][2] = i * 3;
			this.grid[this.gridIndex][3] = 3;
			this.grid[this.gridIndex][4] = 0;
			this.gridIndex++;
			if (this.gridIndex >= this.bufferSize) {
				this.gridIndex = 0;
			}
		}
	}
}
