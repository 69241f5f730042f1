/*
 * Turns key presses and form commands into lobby actions: chat lines, player selection and
 * challenges, paging a player list, editing and validating the local player's profile, and sending
 * login, registration and name-check packets. The key handlers each serve one screen, switch
 * screens through showScreen and read the LoungeScreen widgets held in game. Profile edits are
 * written straight into localPlayer, and the draft fields keep the values to restore on cancel.
 * Every outgoing request is a DataOutputStream packet that starts with -24 and a subcode, sent
 * with sendOnPrimary. The send methods set awaitingReply, which makes the menu and edit handlers
 * ignore keys.
 */
package com.altatro.redstar.client.Lounge;

import com.altatro.redstar.client.core.multiplayer.NetworkManager;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public final class LoungeController
implements CommandListener,
		   Runnable {
	MIDlet midlet;
	LoungeScreen game;
	ChallengeController invites;
	RequestQueue chatPanel;
	LoungeStrings strings;
	NetworkManager connection;
	int lastIndex;
	int count;
	int count2;
	boolean busy3 = false;
	long lastTime = 0L;
	int timeout = 15000;
	boolean awaitingReply2 = false;
	int retries = 0;
	boolean busy = false;
	String loginName;
	String hint;
	String extraText;
	static long lastRefreshTime = 0L;
	long pingIntervalMillis = 3000L;
	static int screenWidth;
	static int screenHeight;
	boolean dirty = false;
	int wheelIndex = 0;
	int depth = 1;
	/**
	 * Compared with wheelIndex and depth in handleKey to decide which keys are accepted in the
	 * current state.
	 */
	int state = stateDefault;
	/**
	 * True while focus is on game.entryList, false while it is on game.leftList; it picks which
	 * list gets navigation keys and what confirm does.
	 */
	boolean inListMode = false;
	PlayerRow selectedPlayer = null;
	boolean dirty2 = false;
	boolean cursorAtEnd = false;
	int columns = 3;
	int errorCode = 0;
	int field0Height = 12;
	int field1Height = 12;
	int field4Height = 100;
	int field5Height = 100;
	/**
	 * Minimum lengths used by every formValid check: a name of 3 chars passes, 2 fails.
	 */
	int minUserLength = 3;
	int minPassLength = 3;
	boolean formValid = false;
	/**
	 * Saved profile values that copyDraftToProfile writes back into localPlayer when an edit is
	 * cancelled; draftSex 32 and draftIndex -1 are the "nothing chosen" values that the separator
	 * and flag pickers also use.
	 */
	String draftName = "";
	String lastMessage = "";
	String draftEmail = "";
	String draftCode = "";
	String draftTheme = "";
	String draftLocale = "";
	boolean draftSound;
	boolean draftVibrate;
	byte draftSex = 32;
	byte draftIndex = -1;
	boolean chatOpen = false;
	int pendingIndex = -1;
	Displayable previous;
	boolean editingTitle = false;
	Form form;
	TextField input;
	String inputText;
	String inviteMessage;
	boolean inviteReady;
	byte choiceIndexA = 0;
	byte choiceIndexB = 0;
	public static byte exitCode = 0;
	public static String[] localeNames;
	byte pendingAction;
	int nameHintIndex = 1;
	int passHintIndex = 0;
	long scrollHold = 20L;
	/**
	 * Set by each send method before it writes a request; while true, handleMenuKey2 and
	 * handleEditKey ignore every key except the early cancel in handleMenuKey2.
	 */
	boolean awaitingReply = false;
	/**
	 * Row index on the invite, menu and profile screens: 0 and 1 are name and realName, 2 and 3
	 * are pickers, 4 and 5 are hint and statusText, 6 and 7 open other screens.
	 */
	int selectedField = 0;
	int mark = 0;
	boolean confirmQuit = false;
	boolean keyboardOpen = false;
	public PlayerRow localPlayer;
	boolean adjustingRank = false;
	Command okCommand;
	Command cancelCommand;

	// =============================================================
	// COMMAND / KEY DISPATCHERS
	// =============================================================

	final void handleKey(int keyCode, int keyType) {
		// In the wheelIndex state only key code -22 gets past here.
		if (state == wheelIndex && keyCode != -22)
			return;
		// Vertical navigation goes to whichever list has focus; the keyCode checks keep 56 and 50
		// for the slider text entry below.
		if (keyType == 6 && keyCode != 56) {
			if (inListMode)
				game.entryList.handleKey(keyType);
			else
				game.leftList.handleKey(keyType);
			return;
		}
		if (keyType == 1 && keyCode != 50) {
			if (inListMode)
				game.entryList.handleKey(keyType);
			else
				game.leftList.handleKey(keyType);
			return;
		}
		if ((keyCode == -20 || keyType == 8) && keyCode != 53) {
			if (inListMode) {
				// Expects the cursor to point at an existing item in entryList; the player's
				// iconIndex picks between opening a profile and one of two canned messages.
				selectedPlayer = (PlayerRow) game.entryList.items.elementAt(game.entryList.cursor);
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
			// Chat send: only a non-empty slider text is echoed locally and sent, but the slider
			// is cleared in every case.
			if ((msg = game.slider.getText()).length() > 0) {
				addMessage(new MessageRow(null, msg, 6, 1, localPlayer, null));
				sendNameQuery2(msg);
			}
			game.slider.setText("");
			return;
		} else if (keyCode == -22) {
			// Key -22 only acts in the depth state; it toggles between list mode and idle mode,
			// and the focused list becomes active or inactive to match.
			if (state != depth)
				return;
			if (game.currentMode == game.listMode) {
				finishScroll();
				if (inListMode) {
					game.entryList.active = true;
					return;
				} else {
					game.leftList.active = true;
					return;
				}
			} else if (game.currentMode == game.idleMode) {
				buildMenu(0);
				if (inListMode) {
					game.entryList.active = false;
					return;
				} else {
					game.leftList.active = false;
					return;
				}
			}
		} else if (keyCode == -21) {
			if (state == wheelIndex) {
				showScreen((byte) 34);
				cancelRequest();
				return;
			}
			// Backing out of the entry list first returns focus to the left list; only a second
			// press leaves the screen and resets the lists.
			if (inListMode) {
				inListMode = false;
				game.leftList.active = true;
				return;
			}
			finishScroll();
			showScreen((byte) 34);
			cancelRequest();
			resetAllLists();
			return;
		} else if (!inListMode) {
			game.slider.handleKey(keyCode, keyType);
		}
	}

	/**
	 * Header box gets the shorter symbol set and mark restarts at 0, so confirm sends a login from
	 * the header text until mark is moved.
	 */
	private void enterNumberInput() {
		game.headerBox.setKeyChars(".-1!()<>");
		mark = 0;
		game.headerEditing = true;
		cursorAtEnd = false;
		game.commandList.active = false;
	}

	/**
	 * Undoes enterNumberInput: keys go back to commandList and any shown entries are dropped.
	 */
	private void enterTextInput() {
		game.headerBox.setKeyChars(".,'?!@:/1+-=%()");
		game.headerEditing = false;
		game.commandList.active = true;
		game.entries = null;
	}

	private void openProfile(PlayerRow player) {
		mark = 0;
		errorCode = 0;
		selectedPlayer = player;
		// A null selectedPlayer changes the height computed for the help page.
		game.helpBox.showPage(game.helpPage, computeListHeight(selectedPlayer == null));
		game.headerBox.setKeyChars(".,'?!@:/1+-=%()");
		game.disabled = true;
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
			if (inputText != null && inputText.length() > 0) {
				// The second row can only be selected once inputText holds something, so its
				// branch below always has text to use.
				selectedField = 1;
			}
		} else if (keyType == 1) {
			selectedField = 0;
		} else if (keyType == 8) {
			if (selectedField == 0) {
				// prompt for a phone number
				try {
					editingTitle = false;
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
			else if (selectedField == 1) {
				if (inputText == null || inputText.length() <= 0)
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

	final void handleListKey2(int keyCode, int keyType) {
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
						game.headerBox.commitPending();
						sendLogin(game.headerBox.getText());
						return;
					}
					enterTextInput();
					return;
				}

				game.headerBox.handleKey(keyCode, keyType);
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
						PlayerRow player = (PlayerRow) game.commandList.items.elementAt(game.commandList.cursor);
						addMessage(new MessageRow(null,
								strings.challengePrefix + player.playerName + strings.challengeSuffix, 7, 0, player,
								null));
						showScreen((byte) 2);
						invites.startSession(player, invites.declined == true ? (byte) 2 : (byte) 1);
						return;
					}
					Object item;
					// A PlayerRow item sends its name; a TextItem pages the list instead.
					if (!((item = game.commandList.items.elementAt(game.commandList.cursor)) instanceof TextItem)) {
						sendText(((PlayerRow) game.commandList.items.elementAt(game.commandList.cursor)).playerName,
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
					sendSync();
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

	final void handleMenuKey2(int keyCode, int keyType) {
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
		pendingIndex = selectedField;
		showScreen((byte) 14);

	}

	final void handleEditKey(int keyCode, int keyType) {
		if (awaitingReply)
			return;
		// While an overlay is shown, any key only moves to the screen stored in pendingAction.
		if (game.overlayShown) {
			showScreen(pendingAction);
			return;
		}
		if (keyCode == -22 && !awaitingReply) {
			game.slider.commitPending();
			String thisName = game.slider.getText();
			// Only the name is trimmed when committed with -22; the other fields keep their text
			// as typed.
			if (selectedField == 0)
				this.localPlayer.playerName = thisName.trim();
			else if (selectedField == 1)
				this.localPlayer.realName = thisName;
			else if (selectedField == 4)
				this.localPlayer.hint = thisName;
			else if (selectedField == 5)
				this.localPlayer.statusText = thisName;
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
				if (game.profileMode) {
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
				// dropped; if confirmQuit is set it is only cleared.
				if (this.confirmQuit) {
					this.confirmQuit = false;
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
			// Before the cursor leaves a text row, its slider text is written back into
			// localPlayer so the edit is not lost.
			if (selectedField < 2 || selectedField > 3) {
				game.slider.commitPending();
				String text2 = game.slider.getText();
				if (selectedField == 0)
					this.localPlayer.playerName = text2;
				else if (selectedField == 1)
					this.localPlayer.realName = text2;
				else if (selectedField == 4)
					this.localPlayer.hint = text2;
				else if (selectedField == 5)
					this.localPlayer.statusText = text2;
				game.editing = false;
				game.slider.resetCapsMode(false);
			}
			if (keyType == 6) {
				// Outside profile mode the cursor stops at row 2; in profile mode it can go up to
				// placeholders.length and scrolls the window: firstRow 0 with visibleRows 4 and a
				// move from row 3 to 4 gives firstRow 1.
				if (!game.profileMode) {
					if (selectedField < 2)
						++selectedField;
				} else if (selectedField < vectorSize) {
					++selectedField;
					if (selectedField >= game.firstRow + game.visibleRows)
						++game.firstRow;
				}
			} else if (keyType == 1) {
				if (selectedField > 0)
					--selectedField;
				// Moving up above the first visible row pulls firstRow down to the cursor.
				if (selectedField < game.firstRow)
					game.firstRow = selectedField;
			}
			// fields 2 and 3 are picked with left/right, the others are typed
			boolean textField = selectedField < 2 || selectedField > 3;
			// Every text row shares the same x, y and width, computed from the width of
			// placeholders[6]; only the height differs per row. Row 0 also gets the shorter symbol
			// set.
			if (textField && selectedField < 6) {
				game.editing = true;
				String localPlayerPassword;
				String text3 = null;
				if (selectedField == 0) {
					game.slider.setCharFilters(true, true, true, true);
					game.slider.setBounds(
							game.horizontalMargin + game.font.stringWidth(PlayerRow.placeholders[6]) + 5,
							screenHeight - game.pendingFlag - 12,
							screenWidth - game.font.stringWidth(PlayerRow.placeholders[6]) - 20
									- game.horizontalMargin * 2,
							field0Height, true);
					text3 = this.localPlayer.playerName;
					game.slider.setKeyChars(".-1!()<>");
				} else {
					game.slider.setCharFilters(true, true, true, true);
					game.slider.setKeyChars(".,'?!@:/1+-=%()");
				}
				if (selectedField == 1) {
					game.slider.setBounds(game.horizontalMargin + game.font
							.stringWidth(PlayerRow.placeholders[6]) + 5, screenHeight - game.pendingFlag - 12, screenWidth - game.font
							.stringWidth(PlayerRow.placeholders[6]) - 20 - game.horizontalMargin * 2, field1Height, true);
					String text4 = this.localPlayer.realName;
					text3 = text4;
				} else if (selectedField == 4) {
					game.slider.setBounds(game.horizontalMargin + game.font
							.stringWidth(PlayerRow.placeholders[6]) + 5, screenHeight - game.pendingFlag - 12, screenWidth - game.font
							.stringWidth(PlayerRow.placeholders[6]) - 20 - game.horizontalMargin * 2, field4Height, true);
					localPlayerPassword = this.localPlayer.hint;
					text3 = localPlayerPassword;
				} else if (selectedField == 5) {
					game.slider.setBounds(game.horizontalMargin + game.font
							.stringWidth(PlayerRow.placeholders[6]) + 5, screenHeight - game.pendingFlag - 12, screenWidth - game.font
							.stringWidth(PlayerRow.placeholders[6]) - 20 - game.horizontalMargin * 2, field5Height, true);
					localPlayerPassword = this.localPlayer.statusText;
					text3 = localPlayerPassword;
				}
				game.slider.setText(text3);
				game.slider.resetCapsMode(true);
			}
			return;
		}
		if (keyCode != -20 && keyType != 8 || keyCode == 53 || game.editing) {
			// While editing, every key goes to the slider and name or realName is updated on each
			// key, so formValid always matches the current text.
			if (game.editing) {
				game.slider.handleKey(keyCode, keyType);
				String text = game.slider.getText();
				if (this.selectedField == 0)
					this.localPlayer.playerName = text;
				else if (this.selectedField == 1)
					this.localPlayer.realName = text;
				this.formValid = this.localPlayer.playerName != null && this.localPlayer.realName != null &&
						this.localPlayer.playerName.length() >= this.minUserLength &&
						this.localPlayer.realName.length() >= this.minPassLength;

				return;
			}
			// separatorChar cycles ' ' <-> 'M' <-> 'F'
			if (keyCode == -2 || keyType == 2) {
				if (selectedField == 2) {
					if (this.localPlayer.separatorChar == 70) {
						this.localPlayer.separatorChar = 77;
						return;
					} else {
						this.localPlayer.separatorChar = 32;
						return;
					}
				}

				// Flag index can go down to -1 but no lower.
				if (selectedField == 3 && this.localPlayer.flagIndex > -1) {
					this.localPlayer.flagIndex = (byte) (this.localPlayer.flagIndex - 1);
				}

				return;
			} else if (keyCode == -5 || keyType == 5) {
				if (selectedField == 2) {
					if (this.localPlayer.separatorChar == 32) {
						this.localPlayer.separatorChar = 77;
						return;
					} else {
						this.localPlayer.separatorChar = 70;
						return;
					}
				}

				// Flag index stops at the last entry of PlayerRow.countries.
				if (selectedField == 3 && this.localPlayer.flagIndex < PlayerRow.countries.length - 1) {
					this.localPlayer.flagIndex = (byte) (this.localPlayer.flagIndex + 1);
				}

				return;
			} else {
				return;
			}
		} else {
			// Rows 6 and 7 open their screens only for an online player; otherwise a
			// login-required message is shown.
			if (selectedField == 6) {
				if (!this.localPlayer.online) {
					showMessage(strings.loginRequiredTitle, strings.loginRequiredText, false);
					return;
				}
				showScreen((byte) 37);
			} else if (selectedField == 7) {
				if (!this.localPlayer.online) {
					showMessage(strings.loginRequiredTitle, strings.loginRequiredText, false);
					return;
				}
				showScreen((byte) 38);
			} else if (!game.profileMode && selectedField == 2) {
				// Name check: subcode 9 with the name is sent only when the name has at least
				// minUserLength chars; a shorter name gets a message and nothing is sent.
				if (this.localPlayer.playerName != null && this.localPlayer.playerName.length() >= minUserLength) {
					try {
						ByteArrayOutputStream bos = new ByteArrayOutputStream();
						DataOutputStream dos = new DataOutputStream(bos);
						dos.writeByte(-24);
						dos.writeByte(9);
						dos.writeUTF(this.localPlayer.playerName);
						this.connection.sendOnPrimary(bos.toByteArray(), 1);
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
		localPlayer.realName=lastMessage;
		localPlayer.statusText=draftEmail;
		localPlayer.hint=draftCode;
		localPlayer.separatorChar=draftSex;
		localPlayer.flagIndex=draftIndex;
		localPlayer.countryName=draftTheme;
		localPlayer.clanName=draftLocale;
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
			this.connection.sendOnPrimary(bos.toByteArray(), 1);
		} catch (Throwable t) {
		}
	}

	/**
	 * Builds the largest request: the draft name and lastMessage are sent next to the current name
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
			dos.writeUTF(this.lastMessage);
			dos.writeUTF(this.localPlayer.realName);
			dos.writeByte(this.localPlayer.separatorChar);
			dos.writeByte(this.localPlayer.flagIndex);
			dos.writeUTF(this.localPlayer.hint);
			dos.writeUTF(this.localPlayer.statusText);
			dos.writeByte(this.localPlayer.mark);
			// exitCode must be a valid index into localeNames, or the array access throws and the
			// whole request is dropped.
			dos.writeUTF(localeNames[exitCode]);
			dos.writeUTF(this.localPlayer.tag);
			dos.writeUTF(this.localPlayer.subtitle);
			this.connection.sendOnPrimary(bos.toByteArray(), 1);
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
			this.connection.sendOnPrimary(bos.toByteArray(), 1);
		} catch (Throwable t) {
		}
	}

	/**
	 * Sends the name with subcode 10 and sets awaitingReply, like the other requests.
	 */
	private void sendNameQuery(String requestedName) {
		try {
			this.awaitingReply = true;
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);
			dos.writeByte(-24);
			dos.writeByte(10);
			dos.writeUTF(requestedName);
			this.connection.sendOnPrimary(bos.toByteArray(), 1);
		} catch (Throwable t) {
		}
	}
}
