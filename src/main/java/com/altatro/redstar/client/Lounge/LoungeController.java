package com.altatro.redstar.client.Lounge;

import com.altatro.redstar.client.core.multiplayer.NetworkManager;
import com.altatro.redstar.client.core.multiplayer.Record;
import com.altatro.redstar.client.extra.RecordStorage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public final class LoungeController implements CommandListener, Runnable {

	MIDlet midlet;
	Panel session;
	LoungeScreen game;
	ChallengeController invites;
	RequestQueue chatPanel;
	int state;
	int subState;
	LoungeStrings strings;
	public static boolean active2 = true;
	public static boolean showSecondLabel = true;
	Record[] channels;
	NetworkManager connection;
	String midletVersion;
	int connectionState;
	int count;
	int total;
	int index;
	boolean started = false;
	long currentTime = 0L;
	int timeout = 15000;
	boolean timedOut = false;
	int retries = 0;
	Random random;
	long startTime;
	long endTime;
	static int contentWidth = 0;
	boolean connected = false;
	String title;
	String text;
	String detail;
	static long lastActivity = 0L;
	long activityDelay = 3000L;
	static int forX;
	static int forY;
	byte currentState = -1;
	boolean dirty = false;
	byte[] buttonIds;
	static Vector loungeList = null;
	Vector blockedList = null;
	int selectedIndex = 0;
	int depth = 1;
	int stateDefault = 3;
	int stateValue = stateDefault;
	boolean refreshing = false;
	PlayerRow selectedPlayer = null;
	String pendingText = null;
	boolean dirty2 = false;
	boolean cursorAtEnd = false;
	int mode = 3;
	int columns = 0;
	boolean hasIndicator = true;
	int field0Height = 12;
	int field1Height = 12;
	int field4Height = 100;
	int field5Height = 100;
	int imageWidth = 129;
	int minUserLength = 3;
	int minPassLength = 3;
	boolean formValid = false;
	String draftName = "";
	String draftEmail = "";
	String draftPhone = "";
	String draftCode = "";
	String draftTheme = "";
	String draftLocale = "";
	boolean draftSound;
	boolean draftVibrate;
	byte draftSex = 32;
	byte draftIndex = -1;
	Vector friendList;
	MessageRow currentEntry;
	boolean chatOpen = false;
	int slot = 0;
	int pendingIndex = -1;
	boolean waiting = false;
	boolean busy = false;
	int loadStep = 0;
	byte replyCode;
	byte[] replyPayload;
	boolean closed = false;
	Displayable previous;
	boolean alertShown = false;
	Form form;
	TextField input;
	String inputText;
	Vector lines;
	String inviteMessage;
	Vector sentInvites;
	boolean receivedInvite;
	boolean roomListVisible = false;
	int chatOffset = 0;
	int chatCount = 0;
	int pageLimit = 30;
	Vector entries = new Vector<>();
	int backTarget = 0;
	int itemsPerPage = 30;
	int totalCount = 0;
	String termsAcceptedKey = "acceptedTerms";
	String tutorialKey = "loungeTuts";
	byte[] tutorialData;
	int defaultSize = 3;
	long lastPollTime = 0L;
	long pollDelay = 20000L;
	long idleDelay = 45000L;
	String[] choices = null;
	long keepAliveDelay = 1000L;
	long nextPollTime = 0L;
	String nickname = "";
	byte avatarId = -1;
	byte avatarColor = -1;
	byte choiceIndexA = 0;
	byte choiceIndexB = 0;
	String[] choices2;
	boolean choicesLoaded = false;
	boolean choicesChanged = false;
	public static byte exitCode = 0;
	public static String[] languageFiles = { "lounge_english.txt", "lounge_swedish.txt", "lounge_danish.txt" };
	public static String[] localeNames;
	boolean languageChosen = false;
	byte pendingAction;
	byte pendingStage = -1;
	boolean requestSent = false;
	boolean muted = false;
	boolean requestSent2 = false;
	boolean paused = false;
	long lastRefreshTime = 0L;
	long refreshDelay = 300L;
	int nameHintIndex = 1;
	int passHintIndex = 0;
	long scrollHold = 20L;
	boolean awaitingReply = false;
	int errorCount = 0;
	int scrollOffset = 0;
	boolean confirmQuit = false;
	int listWidth = 0;
	int listX = 0;
	private boolean adPending = false;
	long adTime = 0L;
	byte pendingCommand;
	boolean firstLoad = false;
	boolean profileLoaded = false;
	public PlayerRow localPlayer;
	int topColor = 8888738;
	int bottomColor = 3160637;
	long lastFrameTime = 0L;
	long frameTime;
	long frameDelay = 100L;
	boolean refreshPending = false;
	boolean redrawPending = false;
	boolean upgradePending;
	String statusText;
	boolean running;
	boolean stopped;
	int messageId;
	Vector menuItems;
	Vector[] pages;
	String adText;
	int messageLimit;
	private int keyCode;
	private int keyCount;
	Command okCommand;
	Command cancelCommand;
	int bufferSize;
	int[][] grid;
	int gridIndex;

	static {
		String[] languageNames = { "English", "Svenska", "dansk" };
		localeNames = new String[] { "", "", "" };
	}

	public LoungeController(int width, int height) {
		String[] gameNames = { "Dojo Cubed Addict", "Dojo Badlands" };
		int[] gameIds = { 7000, 7001 };
		this.upgradePending = false;
		this.running = false;
		this.stopped = false;
		this.messageId = 0;
		this.menuItems = new Vector<>();
		this.messageLimit = 20;
		this.bufferSize = 50;
		this.gridIndex = 0;
		forX = width;
		forY = height;
		this.random = new Random();
		this.strings = new LoungeStrings();
		this.game = new LoungeScreen(this);
		this.invites = new ChallengeController(this, this.game);
		showScreen((byte) 0);
	}

	public final void recordStartTime() {
		if (this.connectionState == 1)
			this.currentTime = System.currentTimeMillis();
	}

	public final boolean init(MIDlet midlet, Panel session) {
		this.running = false;
		this.session = session;
		this.midlet = midlet;
		this.closed = false;
		System.getProperty("microedition.pim.version");
		NetworkManager.getAppProperty(midlet, "MIDlet-Vendor");
		NetworkManager.getAppProperty(midlet, "MIDlet-Name");
		this.midletVersion = NetworkManager.getAppProperty(midlet, "MIDlet-Version");
		this.connection = NetworkManager.create((MIDlet) null, (String) null);
		if (this.connection == null) {
			return false;
		}
		this.loadStep = 10;
		Thread thread = new Thread(this);
		thread.start();
		return true;
	}

	final boolean isValidState(byte screen) {
		if (screen != 33 && screen != 22 && screen != 19 && screen != 20 && screen != 34 && screen != 35
				&& screen != 1 && screen != 30 && screen != 3 && screen != 33 && screen != 28 && screen != 6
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
				this.connection.connectTo((Record) null);
				this.currentTime = System.currentTimeMillis();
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
		if ((isValidState(this.currentState)) || (isValidState(screen))) {
			int offset;
			if ((screen != 13) || (this.currentState != 14) || (this.pendingIndex != 0)) {
				if ((this.currentState != screen) && (isValidState(this.currentState)) && (this.currentState != -1)
						&& (!this.game.paused)) {
					LoungeScreen.slideOffset = contentWidth;
					startTransition(screen);
					return;
				}
				if ((!isValidState(screen)) && (this.game.paused)) {
					offset = contentWidth - 3 * LoungeScreen.bannerBase / 4;
				} else {
					offset = contentWidth;
				}
			} else {
				offset = contentWidth;
			}
			LoungeScreen.slideOffset = offset;
		}

		this.game.frameImages = null;
		int savedRow = this.game.firstRow;
		this.game.firstRow = 0;
		this.buttonIds = null;

		this.game.firstNames = null;
		this.game.itemHints = null;
		if (screen == 38) {
			copyDraftToProfile();
			this.game.selectedEntry = null;
			this.game.previousState = this.currentState;
			this.game.slider.setBounds(LoungeScreen.horizontalMargin + LoungeScreen.bodyFont2.stringWidth(this.strings.inputPrompt) + 5, forY - LoungeScreen.pendingFlag - 12, forX - LoungeScreen.bodyFont2.stringWidth(this.strings.inputPrompt) - 20 - LoungeScreen.horizontalMargin * 2, 30, true);
			this.game.slider.setCharFilters(true, true, true, true);

			this.game.slider.setKeyChars("");

			this.game.slider.setText(this.localPlayer.tag);
			this.game.slider.resetCapsMode(true);
		} else if (screen == 37) {
			copyDraftToProfile();
			if (!this.localPlayer.loggedIn) {
				showMessage(this.strings.alertTitle, this.strings.loginRequiredText, false);
			}
			this.game.slider.setBounds(LoungeScreen.horizontalMargin + LoungeScreen.bodyFont2.stringWidth(this.strings.confirmLabel) + 5, forY - LoungeScreen.pendingFlag - 12, forX - LoungeScreen.bodyFont2.stringWidth(this.strings.confirmLabel) - 20 - LoungeScreen.horizontalMargin * 2, 20, true);

			this.game.selectedEntry = null;
			this.game.previousState = this.currentState;

			this.game.slider.setCharFilters(false, false, true, false);
			this.game.slider.setText(this.localPlayer.countryName);
			this.game.slider.resetCapsMode(true);
		} else if (screen == 36) {
			this.chatOffset = 0;
			sendSelect(this.chatOffset);
			this.game.leftList.setBounds(LoungeScreen.bufferX, LoungeScreen.topY + LoungeScreen.gapLarge + LoungeScreen.bodyFont2.height, LoungeScreen.bufferWidth, this.game.bottomY - (LoungeScreen.pendingFlag + 4) - LoungeScreen.topY - 2 * LoungeScreen.gapLarge - LoungeScreen.bodyFont2.height);
			this.game.slider.setBounds(forX / 2, this.game.bottomY - LoungeScreen.pendingFlag - 2, LoungeScreen.bufferWidth - 16, 125, true);
			this.game.slider.setText("");
			this.game.slider.setCharFilters(true, true, true, true);
			this.game.slider.setKeyChars("");
			this.game.leftList.setItems(this.entries);
			this.game.leftList.highlightOn = true;
			this.game.leftList.handleKey(-1);
		} else if (screen == 23) {
			this.game.creditsScroll = 0;
		} else if (screen == 31) {
			this.backTarget = 0;
			this.game.entryList.items.removeAllElements();
			this.game.entryList.handleKey(-1);
			sendRequest(0);
		} else if (screen == 20) {
			if (!this.game.creditsVisible) {
				showMessage(this.strings.waitTitle, this.strings.waitText, false);
				this.game.creditsVisible = true;
			}

			this.connection.sendOnPrimary(new byte[0], 1);
			this.game.blocked = false;
			this.game.labelPrimary = this.session.getValues();
			this.game.labelSecondary = this.session.getRows()[0];
			this.game.centerKeyLabels = this.session.getRows()[1];
			this.game.frameImages = this.session.getImages();

			this.game.firstNames = this.game.labelSecondary;
			this.game.itemHints = this.game.centerKeyLabels;
		} else if (screen == 19) {
			if (this.session.getValues() == null) {
				this.game.firstNames = new String[] { this.strings.scoreLabelA + " " + this.strings.scoreValueA, this.strings.scoreLabelB + " " + this.strings.scoreValueB };
				this.buttonIds = new byte[] { 21, 17 };
				this.game.frameImages = new Image[] { this.game.buttonImage, this.game.frameImage };
			} else {
				this.game.firstNames = new String[] {
						this.strings.scoreLabelA + " " + this.strings.scoreValueA,
						this.strings.scoreLabelC + " " + this.strings.scoreValueC,
						this.strings.scoreLabelB + " " + this.strings.scoreValueB };

				this.buttonIds = new byte[0];
				this.game.frameImages = new Image[] { this.game.buttonImage, this.game.checkImage, this.game.frameImage };
			}
		} else if (screen == 21) {
			this.connection.sendOnPrimary(new byte[0], 1);
			this.lines = LoungeScreen.bodyFont2.wrapText(this.strings.infoText, forX - 20);
			this.choices2 = null;
			this.connection.sendOnPrimary(new byte[0], 1);
			this.game.slider.setBounds(LoungeScreen.horizontalMargin * 2, forY - LoungeScreen.pendingFlag - 12,
					LoungeScreen.bodyFont2.stringWidth("999999999999999"), 15, true);
			this.game.slider.setText(this.nickname);
			this.game.slider.resetCapsMode(true);
			this.game.slider.setCharFilters(false, false, true, false);
		} else if (screen == 0) {
			this.game.imageLock = LoungeScreen.loadImage("/Lounge/dojoLogoBig.png");
		} else if (screen == 28) {
			this.game.slider.setText("");
			this.game.dialogText = null;
			copyDraftToProfile();
			this.game.firstNames = new String[] { this.strings.serverLabelA, this.strings.serverLabelB };
			this.buttonIds = new byte[] { 4, 4 };
		} else if (screen == 29) {
			this.pendingStage = -1;
			this.buttonIds = new byte[0];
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
			this.game.slider.setBounds(LoungeScreen.horizontalMargin + LoungeScreen.bodyFont2.stringWidth(PlayerRow.placeholders[6]) + 5, forY - LoungeScreen.pendingFlag - 12,
					forX - LoungeScreen.bodyFont2.stringWidth(PlayerRow.placeholders[6]) - 20 - LoungeScreen.horizontalMargin * 2, this.field0Height, true);

			this.game.slider.resetCapsMode(true);
			this.game.slider.setCharFilters(true, true, true, true);
			this.game.slider.setKeyChars("");
			this.game.slider.setText(this.localPlayer.playerName);

			if ((this.localPlayer.playerName != null) && (this.localPlayer.realName != null)
					&& (this.localPlayer.playerName.length() >= this.minUserLength)
					&& (this.localPlayer.realName.length() >= this.minPassLength)) {
				this.formValid = true;
			}
			this.game.busy = false;
			this.game.editing = true;
		} else if (screen == 5) {
			resetLists();
			sendSync();
			if (this.tutorialData[2] == 0) {
				showMessage(this.strings.helpTitle, this.strings.helpText2, false);
				this.tutorialData[2] = 1;
				try {
					RecordStorage.putRecord(this.tutorialKey, this.tutorialData, false);
				} catch (Throwable ignored) {
				}
			}
		} else if ((screen == 34) || (screen == 35)) {
			if (!this.localPlayer.online) {
				showScreen((byte) 28);
			} else if (screen == 35) {
				int row = 0;
				int column = 0;
				this.game.firstNames = new String[] { this.strings.helpTitle, this.strings.labels[5],
						this.strings.labels[8], this.strings.options[0],
						this.strings.options[1] };
				this.buttonIds = new byte[0];
				this.game.frameImages = new Image[] { this.game.arrowImage2,
						this.game.borderImage, this.game.coinImage, this.game.highlightImage,
						this.game.cursorImage2 };
			} else {
				String str = this.strings.hostLabel + " "
						+ this.strings.slots[30].toUpperCase();
				if ((exitCode == 1) || (exitCode == 2))
					str = this.strings.slots[30].toUpperCase();
				this.game.firstNames = new String[] {
						str,
						this.strings.labels[7], this.strings.choices[0], this.strings.menuNote,
						this.strings.choices[1], this.strings.labels[6] };
				this.buttonIds = new byte[0];
				this.game.frameImages = new Image[] { this.game.arrowImage2,
						this.game.backgroundImage, this.game.tickImage, this.game.arrowImage,
						this.game.cursorImage, this.game.backgroundImage2 };
			}
		} else if (screen == 2) {
			if (!this.dirty2)
				sendJoinRequest(true, 0);
			this.dirty2 = true;
			this.refreshing = false;
			this.game.slider.setBounds(forX / 2, this.game.bottomY - LoungeScreen.pendingFlag - 2,
					LoungeScreen.bufferWidth - 16, 100, true);
			this.game.slider.setText("");
			this.game.slider.setCharFilters(true, true, true, true);
			this.game.slider.setKeyChars("");
			this.game.leftList.setItems(loungeList);
			this.game.leftList.setBounds(LoungeScreen.bufferX, LoungeScreen.topY + LoungeScreen.gapLarge, LoungeScreen.bufferWidth, this.game.bottomY - (LoungeScreen.pendingFlag + 4)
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
				this.game.extendedList = true;
				if ((this.chatPanel != null) && (this.game.pollTriggered))
					this.chatPanel.pause();
			} else {
				this.game.extendedList = false;
			}
			this.connection.requestPlayerList(this.game.extendedList);

			if ((this.currentState == 12) || (this.currentState == 9)) {
				this.errorCount = this.game.selectedItem;
				this.game.firstRow = this.slot;
			}
			this.game.selectedItem = -1;

			this.game.firstNames = null;
			this.game.itemHints = null;
		} else if (screen == 12) {
			this.game.scrollTop = 0;
			if (!this.game.extendedList) {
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
					this.game.scrollChanged = true;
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
					this.game.scrollChanged = true;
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
			this.game.detailFlag = (this.game.lastAction == -4 ? (Boolean) this.game.itemData
					.elementAt(this.game.selectedItem * 19 + 18 + 1) : false);

			this.game.roomId = (Integer) this.game.itemData.elementAt(19 * this.game.selectedItem
					+ 1 + 0);

			String keyInfo;
			if ((keyInfo = NetworkManager
					.insertPlatformSuffix((String) this.game.itemData.elementAt(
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

					this.connection.sendOnPrimary(byteStream.toByteArray(), 1);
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
				this.errorCount = this.pendingIndex;
		} else if (screen == 14) {
			this.game.caption = this.game.hints[this.pendingIndex];

			int top = LoungeScreen.topY + 3;
			int maxWidth = forX - 10;
			Vector wrapped = LoungeScreen.bodyFont2.wrapText(
					this.game.buttonLabels[this.pendingIndex], maxWidth);
			int widest = 0;
			for (int line = 0; line < wrapped.size(); line++) {
				int lineWidth;
				if ((lineWidth = LoungeScreen.bodyFont2.stringWidth((String) wrapped.elementAt(line))) > widest)
					widest = lineWidth;
			}
			LoungeScreen.bodyFont2.drawWrapped(wrapped, forX / 2 - widest / 2, top, maxWidth,
					this.game.bottomY - top, false);
		} else if ((screen == 15) || (screen == 17)) {
			if ((screen == 17) && (!this.localPlayer.loggedIn)) {
				this.game.previousState = 17;
				showScreen((byte) 37);
				return;
			}

			this.lines = LoungeScreen.bodyFont2.wrapText(this.strings.helpText, forX - 20);
			this.inputText = null;
			this.sentInvites = null;
			this.inviteMessage = null;

			this.formValid = false;
			this.game.slider.setBounds(LoungeScreen.contentX + LoungeScreen.bodyFont.stringWidth(PlayerRow.placeholders[1]) + 5, forY - LoungeScreen.pendingFlag - 12, LoungeScreen.bodyFont.stringWidth("888888888888888"), 15, true);
			this.game.slider.setText("");
			this.game.slider.resetCapsMode(false);
		} else if (screen == 16) {
			if ((this.channels != null) && (this.channels.length != 0)) {
				if (!this.invites.active) {
					int pick = Math.abs(this.random.nextInt() % this.channels.length);
					this.connection.joinChannel(this.channels[pick]);
				}
			} else {
				this.connection.requestRoom();
			}
		} else if (screen == 24) {
			String[] titles = this.session.getTitles();
			String[] labels = this.session.getLabels();

			this.strings.allNames = new String[this.strings.baseNames.length + titles.length];
			this.strings.allDetails = new String[this.strings.allNames.length];

			for (int item = 0; item < this.strings.allNames.length; item++) {
				if (item < this.strings.baseNames.length) {
					this.strings.allNames[item] = this.strings.baseNames[item];
					this.strings.allDetails[item] = this.strings.extraDetails[item];
				} else {
					this.strings.allNames[item] = titles[(item - this.strings.baseNames.length)];
					this.strings.allDetails[item] = labels[(item - this.strings.extraDetails.length)];
				}
			}
			this.game.firstNames = this.strings.allNames;
		} else if (screen == 26) {
			LoungeScreen.bodyFont2.drawWrapped(this.strings.allDetails[this.game.itemCount], 5, LoungeScreen.topY, forX - 10, this.game.bottomY - LoungeScreen.topY, false);
		} else if (screen == 22) {
			int rowCount = 2;
			if (this.localPlayer.online) {
				rowCount = 3;
			}
			int row = 0;
			this.game.firstNames = new String[rowCount];
			this.game.firstNames[(row++)] = (this.strings.rankLabel + " "
					+ (active2 ? this.strings.onText : this.strings.offText));
			this.game.firstNames[(row++)] = (this.strings.soundLabel + " "
					+ (showSecondLabel ? this.strings.onText : this.strings.offText));
			if (this.localPlayer.online) {
				this.game.firstNames[(row++)] = (this.strings.musicLabel + " " + this.strings.vibeLabel);
			}
			this.game.frameImages = new Image[] { null, null, null, null };
		}
		this.errorCount = 0;

		this.currentState = screen;
	}
}
