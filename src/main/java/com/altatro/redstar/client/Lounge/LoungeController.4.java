/*
 * Routes each key press in the lounge to one handler per screen and edits the state those handlers
 * share. onKeyEvent first records the pressed direction. It then lets a paused game, the chat
 * panel, overlays, invites, the disabled screen and list mode claim the key in that order, and
 * only after that dispatches on currentState. The handlers share errorCount as the selected row or
 * field, localPlayer as the profile being edited, game.slider as the text field, and awaitingReply
 * as a guard that blocks input while a request sent over connection is outstanding. Two option
 * flags are persisted as booleans in a record store entry.
 */
package com.altatro.redstar.client.Lounge;

import com.altatro.redstar.client.core.multiplayer.NetworkManager;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Holds the lounge's screen state for all key handlers; each handler resets or clamps errorCount
 * for its own screen before using it as an index.
 */
public final class LoungeController implements CommandListener, Runnable {

    MIDlet midlet;

    Panel session;

    LoungeScreen game;

    ChallengeController invites;

    RequestQueue chatPanel;

    int mode;

    LoungeStrings strings;

    /**
     * First persisted option, toggled from option row 0, whose label is built from the sound
     * strings.
     */
    public static boolean active2 = true;

    /**
     * Second persisted option, toggled from option row 1; switching it on vibrates for 500 ms.
     */
    public static boolean showSecondLabel = true;

    com.altatro.redstar.client.core.multiplayer.Record[] channels;

    NetworkManager connection;

    String message;

    int connectionState;

    int lastIndex;

    int count;

    int count2;

    boolean busy3 = false;

    long lastTime = 0;

    int timeout = 15000;

    boolean awaitingReply2 = false;

    int retries = 0;

    Random random;

    static int contentWidth = 0;

    boolean busy = false;

    String loginName;

    String hint;

    String extraText;

    static long lastRefreshTime = 0;

    long pingIntervalMillis = 3000;

    static int screenWidth;

    static int screenHeight;

    /**
     * Selects the handler in the onKeyEvent switch; -1 matches no case, so until a screen is shown
     * keys only reach the checks that come before the switch.
     */
    byte currentState = -1;

    boolean dirty = false;

    /**
     * Maps a menu row (errorCount) to the state passed to showScreen; it needs an entry for every
     * row, and the lounge menu has three.
     */
    byte[] buttonIds;

    boolean dirty2 = false;

    int columns = 3;

    /**
     * Height given to the slider when it is placed for field 0 of the input form.
     */
    int field0Height = 12;

    byte draftIndex = -1;

    MessageRow currentEntry;

    boolean chatOpen = false;

    boolean dirty3 = false;

    boolean creatingRoom = false;

    int chatOffset = 0;

    /**
     * Step by which handleRankingKey moves chatOffset when a paging entry at either end of the
     * list is used.
     */
    int pageLimit = 30;

    int backTarget = 0;

    /**
     * Step by which handleMemberListKey moves backTarget for its paging entries.
     */
    int pageSize = 30;

    long pollDelay = 20000;

    long idleDelay = 45000;

    String[] choices = null;

    /**
     * Added to the current time to set nextPollTime whenever the profile form reaches or changes
     * the avatar row without choices loaded.
     */
    long retryDelay = 1000;

    long nextPollTime = 0;

    /**
     * Text of row 0 of the profile form; while it is empty, the cursor cannot leave row 0.
     */
    String nickname = "";

    /**
     * Index into choices2; -1 means none chosen, and row 2 cannot be reached in that case.
     */
    byte avatarId = -1;

    byte avatarColor = -1;

    String[] choices2;

    byte pendingStage = -1;

    boolean flagSent = false;

    boolean muted = false;

    boolean scrollMedium = false;

    boolean paused = false;

    long lastScrollTime = 0;

    long refreshDelay = 300;

    int passHintIndex = 0;

    /**
     * Set when a request is sent; while true, the input and login forms ignore every key and the
     * lounge menu ignores navigation.
     */
    boolean awaitingReply = false;

    /**
     * Index of the selected row or field on the current screen, moved by moveCursor and by the
     * form handlers.
     */
    int errorCount = 0;

    /**
     * Button chosen in the shop confirmation: 0 goes ahead with the purchase, 1 closes the dialog.
     */
    int mark = 0;

    /**
     * Set when option row 2 shows its confirmation message.
     */
    boolean keyboardOpen = false;

    public PlayerRow localPlayer;

    boolean adjustingRank = false;

    int[][] cells;

    /**
     * keyCode is the raw key and gameAction the mapped action, compared with the MIDP Canvas
     * values: 1 up, 6 down, 2 left, 5 right, 8 fire.
     */
    public final synchronized void onKeyEvent(int keyCode, int gameAction) {
      // Any exception from a handler is swallowed below, so a failing handler keeps whatever
      // changes it had already made and the key is simply lost.
      try {
        // All four direction flags are cleared first, so only this event's direction is marked
        // held and each press restarts the timing in lastScrollTime.
        scrollMedium = false;
        paused = false;
        muted = false;
        flagSent = false;
        // remember which direction key went down and when, for key repeat
        if (keyCode == -2 || gameAction == 2) {
            if (!scrollMedium) {
              lastScrollTime = System.currentTimeMillis();
                scrollMedium = true;
              passHintIndex = 0;
            }
        } else if (keyCode == -5 || gameAction == 5) {
            if (!paused) {
              lastScrollTime = System.currentTimeMillis();
                paused = true;
              passHintIndex = 0;
            }
        } else if (keyCode == -6 || gameAction == 6) {
            if (!muted) {
              lastScrollTime = System.currentTimeMillis();
                muted = true;
              passHintIndex = 0;
            }
        } else if ((keyCode == -1 || gameAction == 1) && !flagSent) {
          lastScrollTime = System.currentTimeMillis();
            flagSent = true;
          passHintIndex = 0;
        }
        // While the game is paused, only the direction bookkeeping above happens.
        if (game.paused) {
            return;
        }
        // While the chat panel is loading or waiting, the '#' key (35) opens a prompt about the
        // active entry; busy stays set afterwards, which blocks a second prompt.
        if (chatPanel != null && (chatPanel.loading || chatPanel.waiting)) {
            if (keyCode == 35 && !busy && chatPanel.activeName != null) {
                busy = true;
                // The active entry's tag, name and info are copied, so the prompt's data stays
                // fixed if the panel's active entry changes.
                loginName = chatPanel.activeTag;
                hint = chatPanel.activeName;
                extraText = chatPanel.activeInfo;
                showMessage(strings.music, new StringBuffer().append(strings.profilePrefix).append(loginName).append(".").append(strings.profileSuffix).toString(), false);
                return;
            }
        }
        if (game.flagDisabled) {
          handleOverlayKey(keyCode, gameAction);
            return;
        }
        if (invites.active) {
          invites.handleKey(keyCode, gameAction);
            return;
        }
        if (game.disabled) {
          handleDisabledKey(keyCode, gameAction);
            return;
        }
        if (game.currentMode == game.listMode) {
          handleListModeKey(keyCode, gameAction);
            return;
        }
        // dispatch to the handler of the current screen state
        switch(currentState) {
            case 10:
            case 11:
              handleState10Key(keyCode, gameAction);
                break;
            case 28:
              handleModeSelectKey(keyCode, gameAction);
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
              handleProfileEditKey(keyCode, gameAction);
                break;
            case 31:
              handleMemberListKey(keyCode, gameAction);
                break;
            case 2:
              handleState2Key(keyCode, gameAction);
                break;
            case 22:
              handleOptionsKey(keyCode, gameAction);
                break;
            case 13:
              handleState13Key(keyCode, gameAction);
                break;
            case 5:
              handleState5Key(keyCode, gameAction);
                break;
            case 24:
              handleFontMenuKey(keyCode, gameAction);
                break;
            case 12:
              handleState12Key(keyCode, gameAction);
                break;
            case 14:
              handleState14Key(keyCode, gameAction);
                break;
            case 15:
              handleState15Key(keyCode, gameAction);
                break;
            case 8:
              handleState8Key(keyCode, gameAction);
                break;
            case 17:
              handleState17Key(keyCode, gameAction);
                break;
            case 16:
              handleChannelListKey(keyCode);
                break;
            case 1:
            case 3:
            case 19:
            case 34:
            case 35:
              handleMenuKey(keyCode, gameAction);
                break;
            case 9:
              handleState9Key(keyCode, gameAction);
                break;
            case 6:
              handleState6Key(keyCode, gameAction);
                break;
            case 4:
              handleState4Key(keyCode, gameAction);
                break;
            case 36:
              handleRankingKey(keyCode, gameAction);
                break;
            case 37:
              handleInputKey(keyCode, gameAction);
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
    final void handleInputKey(int keyCode, int gameAction) {
        if (awaitingReply) {
            return;
        }
        // While game.busy is set, any key leaves for game.returnMode; every return target other
        // than 4 and 17 comes back with the screen disabled.
        if (game.busy) {
            showScreen(game.returnMode);
            if (game.returnMode != 4 && game.returnMode != 17) {
                game.disabled = true;
            }
            return;
        }
        // Key -22 only shows a message, and only while localPlayer.online is false.
        if (keyCode == -22) {
            if (!localPlayer.online) {
                showMessage(strings.messageTitle, strings.messageText, false);
            }
        } else if (keyCode == -21) {
          // Key -21 saves the draft, restores all slider character filters and resets the cursor
          // and scroll row before returning.
          copyDraftToProfile();
            game.slider.setCharFilters(true, true, true, true);
            errorCount = 0;
            game.firstRow = 0;
            showScreen(game.returnMode);
        } else if (keyCode == -20) {
            // On field 1, sends the header bytes -24 and 11 followed by countryName written by
            // writeUTF (length-prefixed modified UTF-8), unless the player is hidden;
            // awaitingReply then locks this form.
            if (errorCount == 1) {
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
            } else if (errorCount == 2) {
                // On field 2, a name query for clanName and a text for playerName are both sent,
                // only when the player is hidden and clanName is non-empty.
                if (localPlayer.hidden && localPlayer.clanName.length() != 0 && localPlayer.clanName.length() > 0) {
                  sendNameQuery(localPlayer.clanName);
                  sendText(localPlayer.playerName, false);
                }
            }
        } else {
            int maxSlot;
            // Keys '2' (50) and '8' (56), and every action other than up or down, go to the slider
            // as text, so the digit keys type instead of moving between fields.
            if (keyCode == 50 || keyCode == 56 || (gameAction != 1 && gameAction != 6)) {
              game.slider.handleKey(keyCode, gameAction);
                String text = game.slider.getText();
                // A changed countryName always starts over with an empty clanName and both flags
                // false.
                if (errorCount == 0) {
                    if (!text.equals(localPlayer.countryName)) {
                        localPlayer.clanName = "";
                        localPlayer.online = false;
                        localPlayer.hidden = false;
                    }
                    localPlayer.countryName = text;
                } else if (errorCount == 1) {
                    if (!localPlayer.online && localPlayer.hidden) {
                        localPlayer.clanName = text;
                    }
                }
            } else {
                // maxSlot is the number of reachable fields. It is 1 when the name is empty and
                // the player is not hidden, or when the player is online. It is 3 when hidden with
                // a clanName, and 2 otherwise. For example, hidden with clanName "A" lets
                // errorCount take 0, 1 and 2.
                maxSlot = 2;
                int slotCount;
                if ((!localPlayer.hidden && localPlayer.countryName.length() == 0) || localPlayer.online) {
                    slotCount = 1;
                    maxSlot = slotCount;
                } else if (localPlayer.hidden && localPlayer.clanName.length() > 0) {
                    slotCount = 3;
                    maxSlot = slotCount;
                }
              // Input is flushed and read back before the cursor moves, so the field being left
              // keeps its text.
              game.slider.flushInput();
                String text = game.slider.getText();
                if (errorCount == 0) {
                    if (!text.equals(localPlayer.countryName)) {
                        localPlayer.clanName = "";
                        localPlayer.online = false;
                        localPlayer.hidden = false;
                    }
                    localPlayer.countryName = text;
                } else if (errorCount == 1) {
                    if (!localPlayer.online && localPlayer.hidden) {
                        localPlayer.clanName = text;
                    }
                }
              game.slider.setActive(false);
                // Down stops at maxSlot - 1 and up stops at 0; the cursor does not wrap.
                if (gameAction == 6) {
                    if (errorCount < maxSlot - 1) {
                        errorCount++;
                    }
                } else if (gameAction == 1) {
                    if (errorCount > 0) {
                        errorCount--;
                    }
                }
                // Only field 0 moves the slider, beside the page title above the footer. With
                // screenWidth 176, title width 40 and border 2, it gets x 47 and width 176 - 40 -
                // 20 - 4 = 112.
                if (errorCount == 0) {
                    text = localPlayer.countryName;
                  game.slider.setBounds(LoungeScreen.borderWidth + LoungeScreen.bodyFont2.stringWidth(strings.pageTitle) + 5, screenHeight - LoungeScreen.footerHeight - 12, screenWidth - LoungeScreen.bodyFont2.stringWidth(strings.pageTitle) - 20 - LoungeScreen.borderWidth * 2, field0Height, true);
                } else if (errorCount == 1) {
                    text = localPlayer.clanName;
                }
                // While the player is not hidden, any entry selected on the screen is dropped.
                if (!localPlayer.hidden) {
                    game.selectedEntry = null;
                }
              game.slider.setText(text);
              game.slider.setActive(true);
            }
        }
    }

    /**
     * Two-field form of state 38: field 0 is localPlayer.subtitle and field 1 is localPlayer.hint,
     * and the field being edited is updated from the slider on every key.
     */
    private void handleLoginKey(int keyCode, int gameAction) {
        if (awaitingReply) {
            return;
        }
        // Key -22 first stores the field being edited, so sendRegisterRequest runs after both
        // values are updated.
        if (keyCode == -22 && !awaitingReply) {
          game.slider.flushInput();
            String text = game.slider.getText();
            if (errorCount == 0) {
                localPlayer.subtitle = text;
            } else if (errorCount == 1) {
                localPlayer.hint = text;
            }
          sendRegisterRequest();
        } else if (keyCode == -21) {
          // Leaving turns masking off, so the slider is not left masked for the next screen.
          game.slider.masked = false;
            showScreen(game.returnMode);
        } else if (keyCode == 50 || keyCode == 56 || (gameAction != 1 && gameAction != 6)) {
          game.slider.handleKey(keyCode, gameAction);
            String text = game.slider.getText();
            if (errorCount == 0) {
                localPlayer.subtitle = text;
            } else if (errorCount == 1) {
                localPlayer.hint = text;
            }
        } else {
          game.slider.flushInput();
            String text = game.slider.getText();
            if (errorCount == 0) {
                localPlayer.subtitle = text;
            } else if (errorCount == 1) {
                localPlayer.hint = text;
            }
          game.slider.setActive(false);
            // The cursor has only fields 0 and 1; down past 1 and up past 0 are ignored.
            if (gameAction == 6) {
                if (errorCount < 1) {
                    errorCount++;
                }
            } else if (gameAction == 1) {
                if (errorCount > 0) {
                    errorCount--;
                }
            }
            // the second field is entered masked
            if (errorCount == 0) {
                text = localPlayer.subtitle;
              game.slider.masked = false;
            }
            if (errorCount == 1) {
                text = localPlayer.hint;
              game.slider.masked = true;
            }
          game.slider.setText(text);
          game.slider.setActive(true);
        }
    }

    /**
     * Ranking list of state 36. A TextItem at either end of game.leftList acts as a paging entry
     * that requests the next or previous block of pageLimit rows.
     */
    private void handleRankingKey(int keyCode, int gameAction) {
        // Digits '8' and '2' also map to down and up; they are excluded here, so they fall through
        // to the slider at the end.
        if (gameAction == 6 && keyCode != 56) {
            // Down on a last item that is a TextItem pages forward: with chatOffset 30 and
            // pageLimit 30, this requests offset 60.
            if (game.leftList.selectedIndex >= game.leftList.items.size() - 1 && game.leftList.items.elementAt(game.leftList.selectedIndex) instanceof TextItem) {
                requestPage(chatOffset + pageLimit);
            } else {
              game.leftList.scroll(gameAction);
            }
        } else if (gameAction == 1 && keyCode != 50) {
            // Up on a first item that is a TextItem pages back, for example from offset 60 to 30.
            if (game.leftList.selectedIndex == 0 && game.leftList.items.elementAt(game.leftList.selectedIndex) instanceof TextItem) {
                requestPage(chatOffset - pageLimit);
            } else {
              game.leftList.scroll(gameAction);
            }
        } else if ((keyCode == -20 || gameAction == 8) && keyCode != 53) {
            // Fire or key -20, but not the '5' digit, picks the paging direction by position. On a
            // row it compares localPlayer.wins with game.pageNumber and shows either the needed or
            // the available amount.
            if (game.leftList.items.elementAt(game.leftList.selectedIndex) instanceof TextItem) {
                if (game.leftList.selectedIndex >= game.leftList.items.size() - 1) {
                    requestPage(chatOffset + pageLimit);
                } else {
                    requestPage(chatOffset - pageLimit);
                }
            } else if (localPlayer.wins < game.pageNumber) {
                showMessage(strings.requiredTitle, new StringBuffer().append(strings.needMessage).append(game.pageNumber).append(" ").append(strings.okTitle).toString(), false);
            } else {
              // creatingRoom is set only on the branch where wins are at least game.pageNumber,
              // before the message is shown.
              creatingRoom = true;
              showMessage(strings.requiredTitle, new StringBuffer().append(strings.haveMessage).append(game.pageNumber).append(" ").append(strings.okTitle).toString(), false);
            }
        } else if (keyCode == -22) {
            Object item = game.leftList.items.elementAt(game.leftList.selectedIndex);
            if (item instanceof MessageRow) {
              // Key -22 sends the player name of a MessageRow; other items ignore it.
              sendText(((MessageRow) item).player.playerName, true);
            }
        } else if (keyCode == -21) {
          // awaitingReply is cleared on leaving, so a reply still outstanding does not lock the
          // next screen's handlers.
          awaitingReply = false;
            showScreen((byte) 34);
        } else {
          game.slider.handleKey(keyCode, gameAction);
        }
    }

    /**
     * Member list of state 31. TextItems with itemId 1 and 0 page forward and back by pageSize
     * from backTarget, and a PlayerRow sends that player's name.
     */
    private void handleMemberListKey(int keyCode, int gameAction) {
        if (gameAction == 6 && keyCode != 56) {
          game.memberList.scroll(gameAction);
        } else if (gameAction == 1 && keyCode != 50) {
          game.memberList.scroll(gameAction);
        } else if (keyCode == 53 || gameAction == 8) {
            Object item = game.memberList.items.elementAt(game.memberList.selectedIndex);
            if (item instanceof TextItem) {
                if (((TextItem) item).itemId == 1) {
                    requestMemberPage(backTarget + pageSize);
                } else if (((TextItem) item).itemId == 0) {
                  // game.flagChanged is set only when paging back.
                  game.flagChanged = true;
                    requestMemberPage(backTarget - pageSize);
                }
            } else if (item instanceof PlayerRow) {
              sendText(((PlayerRow) item).playerName, true);
            }
        } else if (keyCode == -21) {
          awaitingReply = false;
            showScreen((byte) 34);
        }
    }

    /**
     * moveCursor runs for every key but acts only on up and down; fire opens
     * buttonIds[errorCount], and key -21 returns to state 34.
     */
    final void handleButtonMenuKey(int keyCode, int gameAction) {
      moveCursor(gameAction);
        if (gameAction == 8) {
          showScreen(buttonIds[errorCount]);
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
              finishScroll();
            } else {
              buildMenu(4);
            }
        } else if (!awaitingReply && connectionState != 1) {
            switch(gameAction) {
                case 1:
                  // Up wraps: from row 0, (0 - 1 + 3) % 3 gives 2; down from row 2 gives (2 + 1) %
                  // 3 = 0.
                  errorCount = (--errorCount + 3) % 3;
                    break;
                case 6:
                  errorCount = ++errorCount % 3;
                    break;
                case 8:
                    // pendingStage records the choice whether the screen opens now or a connection
                    // is opened first.
                    pendingStage = buttonIds[errorCount];
                    // not connected yet: start connecting first
                    if (connection.getState() != 1 && connection.getState() != 11) {
                      // States 1 and 11 count as connected; otherwise a connection is opened with
                      // no record, and lastTime marks the start of the attempt.
                      connection.open((com.altatro.redstar.client.core.multiplayer.Record) null);
                        lastTime = System.currentTimeMillis();
                      connectionState = connection.getConnectionState();
                    } else {
                        // Once connected, row 0 does nothing and row 1 never opens from here;
                        // other rows open only when localPlayer.selected is set.
                        if (errorCount == 0) {
                            break;
                        }
                        if (errorCount != 1 && localPlayer.selected) {
                          showScreen(buttonIds[errorCount]);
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
    final void handleModeSelectKey(int keyCode, int gameAction) {
      moveCursor(gameAction);
        if (gameAction == 8) {
          game.enabled = (errorCount == 0);
          showScreen((byte) 4);
        } else if (keyCode == -21) {
          showScreen((byte) 29);
        }
    }

    /**
     * Writes active2 and then showSecondLabel as two booleans under the record name also read by
     * loadOptions, so the name and order must match there. Any storage error is ignored and the
     * options stay unsaved.
     */
    public static void saveOptions() {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);
            out.writeBoolean(active2);
            out.writeBoolean(showSecondLabel);
            out.close();
            com.altatro.redstar.client.extra.RecordStorage.putRecord("lougneoptions", buffer.toByteArray(), true);
        } catch (Throwable ex) {
        }
    }

    /**
     * Reads the two booleans in the order saveOptions writes them. With no record the fields keep
     * their values; a failure after the first read leaves only active2 changed.
     */
    private static void loadOptions() {
        try {
            DataInputStream in = com.altatro.redstar.client.extra.RecordStorage.readRecord("lougneoptions");
            if (in != null) {
                active2 = in.readBoolean();
                showSecondLabel = in.readBoolean();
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
            if (errorCount == 0) {
                active2 = !active2;
              saveOptions();
                game.menuLabels[0] = new StringBuffer().append(strings.soundPrefix).append((active2 ? strings.onLabel : strings.offLabel)).toString();
            } else if (errorCount == 1) {
                showSecondLabel = !showSecondLabel;
                if (showSecondLabel) {
                    // The vibration happens only when the option is switched on.
                    Display.getDisplay(midlet).vibrate(500);
                }
              saveOptions();
                game.menuLabels[1] = new StringBuffer().append(strings.vibrationPrefix).append((showSecondLabel ? strings.onLabel : strings.offLabel)).toString();
            } else if (localPlayer.selected && errorCount == 2) {
              keyboardOpen = true;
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
    final void handleFontMenuKey(int keyCode, int gameAction) {
      moveCursor(gameAction);
        if (gameAction == 8) {
          game.itemCount = errorCount;
            showScreen((byte) 26);
        }
        if (keyCode == -21) {
          showScreen(dirty ? (byte) 29 : (byte) 1);
        }
    }

    /**
     * Moves errorCount up or down, clamped to the label count, and scrolls game.firstRow so the
     * row stays among the menuBottom visible rows. Other actions change nothing.
     */
    private void moveCursor(int key) {
        if (game.menuLabels == null || game.menuLabels.length <= 0) {
            return;
        }
        // move the selection and keep it inside the visible rows
        switch(key) {
            case 1:
                if (errorCount > 0) {
                    errorCount--;
                }
              // selectedRow is reset to contentWidth on every up or down press, even when the
              // cursor is already at the edge.
              LoungeScreen.selectedRow = contentWidth;
                if (errorCount < game.firstRow) {
                  game.firstRow = errorCount;
                } else if (errorCount >= game.firstRow + game.menuBottom) {
                  // Example: with menuBottom 4 and firstRow 0, moving to row 4 sets firstRow to 4
                  // + 1 - 4 = 1.
                  game.firstRow = errorCount + 1 - game.menuBottom;
                }
                break;
            case 6:
                if (errorCount < game.menuLabels.length - 1) {
                    errorCount++;
                }
              LoungeScreen.selectedRow = contentWidth;
                if (errorCount < game.firstRow) {
                  game.firstRow = errorCount;
                } else if (errorCount >= game.firstRow + game.menuBottom) {
                  game.firstRow = errorCount + 1 - game.menuBottom;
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
     * The shop of state 20 has two layers. While game.confirmVisible is set, up and down pick mark
     * 0 or 1 and fire resolves the dialog. Otherwise fire opens it, -21 leaves to state 19, -22
     * opens menu 5, and other keys go to handleMenuKey.
     */
    final void handleShopKey(int keyCode, int gameAction) {
        if (game.confirmVisible) {
            if (keyCode == -1 || gameAction == 1) {
                mark = 0;
            } else if (keyCode == -6 || gameAction == 6) {
                mark = 1;
            } else if (keyCode == -20 || gameAction == 8) {
                // A pending notice is dismissed first, before the button choice is looked at.
                if (game.notice != null) {
                  game.notice = null;
                  game.noticeDetail = null;
                  game.confirmVisible = false;
                  game.cachedLines = null;
                } else if (mark == 0) {
                    // Item errorCount is affordable when its price does not exceed
                    // localPlayer.wins. With price 50 and 40 wins, the cost message is shown
                    // instead and mode2 remembers this state.
                    if (LoungeScreen.prices[errorCount] > localPlayer.wins) {
                        showMessage(strings.okTitle, new StringBuffer().append(strings.costLabels[0]).append(" ").append(String.valueOf(LoungeScreen.prices[errorCount])).append(strings.costLabels[1]).toString(), false);
                      game.returnPending = true;
                      game.mode2 = currentState;
                      game.confirmVisible = false;
                      game.cachedLines = null;
                    } else {
                        // The request is the three bytes -21, 1 and the item index, which is cast
                        // to a byte; awaitingReply is set as it goes out.
                        awaitingReply = true;
                      connection.send(new byte[]{
                            -21, 1, (byte) errorCount
                        }, 1);
                    }
                } else {
                  game.confirmVisible = false;
                  game.cachedLines = null;
                }
            }
        } else {
            // Opening the dialog resets its scroll and selects button 0; cachedLines is cleared
            // every time the dialog opens or closes.
            if (keyCode == -20 || gameAction == 8) {
              game.scrollRow = 0;
                mark = 0;
              game.confirmVisible = true;
              game.cachedLines = null;
            } else if (keyCode == -21) {
                showScreen((byte) 19);
            } else if (keyCode == -22) {
              buildMenu(5);
            } else {
              handleMenuKey(keyCode, gameAction);
            }
        }
    }

    /**
     * Profile form of state 21 with rows 0 to 3: the nickname in the slider, avatarId chosen from
     * choices2, avatarColor chosen from choices, and a last row where fire shows game.errorText.
     */
    final void handleProfileEditKey(int keyCode, int gameAction) {
        if (keyCode == -21) {
            // Back clears awaitingReply and restores the slider filters. It returns to mode2 and
            // resets it when mode2 is set, and goes to state 19 otherwise.
            awaitingReply = false;
          game.slider.setCharFilters(true, true, true, true);
            if (game.mode2 == 0) {
                showScreen((byte) 19);
            } else {
              showScreen(game.mode2);
              game.mode2 = 0;
            }
        } else if (gameAction == 6 && keyCode != 56) {
            // Leaving row 0 commits the slider text to nickname.
            if (errorCount == 0) {
              nickname = game.slider.getText();
            }
            // Down is capped by what is loaded: no choices2 keeps the cursor on row 0, and no
            // choices caps it at row 1.
            if (errorCount < 3) {
                errorCount++;
            }
            if (choices2 == null) {
                errorCount = 0;
            }
            if (choices == null && errorCount > 1) {
                errorCount = 1;
            }
            // a row may only be reached once the rows above it are filled in
            if (nickname.length() == 0) {
                errorCount = 0;
            } else if (avatarId == -1) {
                if (errorCount > 1) {
                    errorCount = 1;
                }
            } else if (avatarColor == -1 && errorCount > 2) {
                errorCount = 2;
            }
            // Reaching row 1 without choices sets nextPollTime retryDelay ahead, 1000 ms from now
            // by default.
            if (errorCount == 1 && choices == null) {
              nextPollTime = System.currentTimeMillis() + retryDelay;
            }
            // The slider is active only on row 0, the only row whose keys reach slider.handleKey.
            if (errorCount == 0) {
              game.slider.setActive(true);
            } else {
              game.slider.setActive(false);
            }
        } else if (gameAction == 1 && keyCode != 50) {
            if (errorCount > 0) {
                errorCount--;
            }
            if (errorCount == 0) {
              game.slider.setActive(true);
            } else {
              game.slider.setActive(false);
            }
        } else if (errorCount == 1) {
            // Left and right step avatarId within choices2; each change clears avatarColor and
            // choices and schedules nextPollTime again.
            if (gameAction == 2) {
                if (avatarId > 0) {
                    avatarId--;
                  avatarColor = -1;
                  choices = null;
                  nextPollTime = System.currentTimeMillis() + retryDelay;
                }
            } else if (gameAction == 5) {
                if (avatarId + 1 < choices2.length) {
                    avatarId++;
                  avatarColor = -1;
                  choices = null;
                  nextPollTime = System.currentTimeMillis() + retryDelay;
                }
            }
        } else if (errorCount == 2) {
            // Left and right step avatarColor within the bounds of choices.
            if (gameAction == 2) {
                if (avatarColor > 0) {
                    avatarColor--;
                }
            } else if (gameAction == 5) {
                if (avatarColor + 1 < choices.length) {
                    avatarColor++;
                }
            }
        } else if (errorCount == 0) {
            game.slider.handleKey(keyCode, gameAction);
          nickname = game.slider.getText();
        } else if (gameAction == 8 && errorCount == 3) {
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
}
