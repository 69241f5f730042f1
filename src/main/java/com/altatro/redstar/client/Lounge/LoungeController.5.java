/*
 * Turns key presses on the lounge screens into screen changes, state changes on the shared
 * LoungeScreen `game`, and binary requests sent through `NetworkManager.sendOnPrimary`. Each
 * handler branches on `currentState`, on cursor fields such as `errorCount` and `mark`, and on
 * flags kept on `game`. Every outgoing packet starts with a negative marker byte and a sub-command
 * byte, followed by its payload written with DataOutputStream. Saved messages are held in
 * `buckets`, one Vector per category, behind the top-level `menuItems` rows, and
 * `updateUnreadFlags` must run after any change to them. `release` persists bucket 4 under record
 * "rSm" before dropping resources, and `loadState` reads that same layout back.
 */
package com.altatro.redstar.client.Lounge;

import com.altatro.redstar.client.core.multiplayer.NetworkManager;
import com.altatro.redstar.client.core.multiplayer.Record;
import com.altatro.redstar.client.extra.RecordStorage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

// Drives the lounge screens: key handling, outgoing requests and the saved message list.
public final class LoungeController implements CommandListener, Runnable {
    MIDlet midlet;
    LoungeScreen game;
    ChallengeController invites;
    RequestQueue chatPanel;
    int mode;
    LoungeStrings strings;
    public static boolean active2 = true;
    public static boolean showSecondLabel = true;
    /**
     * Checked for null or empty before a type-0 session is started from the player menu; when it
     * has no entries, noBoardMessage is shown instead.
     */
    Record[] channels;
    NetworkManager connection;
    String message;
    int connectionState;
    int lastIndex;
    int count;
    int count2;
    boolean busy3 = false;
    long lastTime = 0L;
    Random random;
    long lastTick;
    long elapsed;
    static int contentWidth = 0;
    String loginName;
    String hint;
    static int screenHeight;
    /**
     * Id of the screen now in use, starting at -1; the handlers branch on it, and it is copied
     * into `game.mode2` whenever a cost warning is raised.
     */
    byte currentState = -1;
    /**
     * Screen ids for the main-menu rows, indexed by `errorCount` when fire or key 53 is pressed,
     * so it must have more entries than the highest cursor value.
     */
    byte[] buttonIds;
    /**
     * Players in this list are not offered a type-2 session in the player menu; it is read there
     * with no null check once `invites.declined` is true.
     */
    Vector blockedList = null;
    int depth = 1;
    /**
     * Player whose action menu is open; `handlePlayerMenuKey` reads it on every fire press, and
     * `resetSelection` clears it.
     */
    PlayerRow selectedPlayer = null;
    /**
     * Last text given to `sendText`, kept after the request has gone out.
     */
    String pendingText = null;
    boolean dirty2 = false;
    boolean cursorAtEnd = false;
    int columns = 3;
    int errorCode = 0;
    boolean autoSave = true;
    int field4Height = 100;
    String lastMessage = "";
    String draftEmail = "";
    String draftCode = "";
    String draftTheme = "";
    String draftLocale = "";
    /**
     * Message row that is selected or being viewed; it is reset to null whenever the list under it
     * changes or the view closes.
     */
    MessageRow currentEntry;
    boolean chatOpen = false;
    int pendingIndex = -1;
    boolean active = false;
    int loadProgress = 0;
    Displayable previous;
    /**
     * False for the phone-number form and true for the name form, the only record of which of the
     * two lounge forms is open.
     */
    boolean editingTitle = false;
    Form form;
    TextField input;
    String inputText;
    /**
     * Written together with `inputText` as the two UTF strings of the sub-type 5 lounge request.
     */
    String inviteMessage;
    /**
     * Dropped to null only after a lounge request has been written and sent without an exception.
     */
    Vector pendingList;
    int backTarget = 0;
    String[] choices2;
    /**
     * Set just before the clear-all confirmation is shown from the message categories.
     */
    boolean closing = false;
    boolean flagSent = false;
    boolean muted = false;
    boolean paused = false;
    long refreshDelay = 300L;
    /**
     * While true, room, room-list, player-menu and most main-menu keys are ignored; `sendText`
     * sets it, and only the back paths in `handleRoomListKey` and `handleMainMenuKey` clear it
     * here.
     */
    boolean awaitingReply = false;
    /**
     * Cursor shared by several screens: rows 0 to 2 in the lounge and pending-request views, the
     * selected room in the room list, and the main-menu row used with `buttonIds`.
     */
    int errorCount = 0;
    /**
     * Overlay and player-menu cursor: 0 or 1 in the room overlay, 0 to `menuLabels.length - 1` in
     * the player menu; most actions reset it to 0.
     */
    int mark = 0;
    public PlayerRow localPlayer;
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
     */
    Vector[] buckets;
    int historyLimit;
    Command okCommand;
    Command cancelCommand;

    /**
     * Lounge screen: key code -21 clears the slider and leaves for screen 19; actions 6 and 1 move
     * `errorCount` within 0 to 2; action 8 acts on the chosen row.
     */
    final void handleLoungeKey(int keyCode, int action) {
        // The back key also empties the slider text, so reopening the lounge starts with a blank
        // field.
        if (keyCode == -21) {
            game.slider.setText("");
            showScreen((byte) 19);
            return;
        }
        if (action == 6) {
            // The cursor stops at row 2, and a key press at a boundary does nothing.
            if (errorCount < 2) {
                errorCount++;
                return;
            }
        } else if (action == 1) {
            if (errorCount > 0) {
                errorCount--;
                return;
            }
        } else if (action == 8) {
            // Row 0 opens a 130-character phone-number form; the display shown before it is stored
            // in `previous`.
            if (errorCount == 0) {
                try {
                    editingTitle = false;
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
            if (errorCount == 1) {
                try {
                    editingTitle = true;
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
            if (errorCount == 2) {
                try {
                    // The request is refused when `game.level` exceeds the local player's wins;
                    // for example, level 50 with 30 wins shows costParts[0] + " 50" +
                    // costParts[1], with no space before the second part, and records
                    // `currentState` in `game.mode2`.
                    if (game.level > localPlayer.wins) {
                        showMessage(strings.confirmTitle,
                                strings.costParts[0] + " " + game.level + strings.costParts[1], false);
                        game.dirty = true;
                        game.mode2 = currentState;
                        return;
                    }
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    DataOutputStream dataOutputStream;
                    (dataOutputStream = new DataOutputStream(byteArrayOutputStream)).writeByte(-21);
                    dataOutputStream.writeByte(5);
                    dataOutputStream.writeByte(1);
                    dataOutputStream.writeUTF(inputText);
                    dataOutputStream.writeUTF(inviteMessage);
                    connection.sendOnPrimary(byteArrayOutputStream.toByteArray(), 1);
                    pendingList = null;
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
    private void handleScrollKey(int keyCode, int action) {
        if (keyCode == -21) {
            LoungeScreen.textView.reset();
            showScreen((byte) 13);
            return;
        }
        // A press that is neither key 50 nor action 1 falls into the false-scroll test, so only
        // the remaining keys reach the scroll(true) call below.
        if (keyCode != 50 && action != 1) {
            if (keyCode == 56 || action == 6) {
                LoungeScreen.textView.scroll(false);
            }
            return;
        }
        LoungeScreen.textView.scroll(true);
    }

    /**
     * Room-info list: key code -21 discards the room info and returns to screen 9 or 10 depending
     * on `game.selectedFlag`; other keys move through or act on `game.keypad`.
     */
    final void handleMenuKey(int keyCode, int action) {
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
                Object localObject;
                if ((localObject = game.keypad.items.elementAt(game.keypad.selected)) instanceof ScoreRow) {
                    // The player name for a score row is read at element 4 * rowIndex + 7 of
                    // `logLines`; rowIndex 2, for example, reads element 15.
                    String name = (String) game.logLines.elementAt(4
                            * ((ScoreRow) game.keypad.items.elementAt(game.keypad.selected)).rowIndex + 6 + 1);
                    // Another player's name starts a profile request that waits for a reply, while
                    // the local player's own row opens the local profile with no request.
                    if (!name.equals(localPlayer.playerName)) {
                        sendText(name, true);
                        return;
                    }
                    openProfile(localPlayer);
                } else if (localObject instanceof TextItem) {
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
    final void sendText(String text, boolean b2) {
        try {
            pendingText = text;
            if (b2) {
                awaitingReply = true;
                openProfile((PlayerRow) null);
            }
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream;
            (dataOutputStream = new DataOutputStream(byteArrayOutputStream)).writeByte(-24);
            dataOutputStream.writeByte(4);
            dataOutputStream.writeUTF(text);
            connection.sendOnPrimary(byteArrayOutputStream.toByteArray(), 1);
        } catch (Throwable t) {
        }
    }

    /**
     * Generic request: byte -33, then `command`, then `bufferToSend` appended as is with no length
     * prefix; a failure while writing or sending is swallowed, so nothing is reported to the
     * caller.
     */
    final void sendCommand(byte command, byte[] bufferToSend) {
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream;
            (dataOutputStream = new DataOutputStream(byteArrayOutputStream)).writeByte(-33);
            dataOutputStream.writeByte(command);
            dataOutputStream.write(bufferToSend);
            connection.sendOnPrimary(byteArrayOutputStream.toByteArray(), 1);
        } catch (Throwable t) {
        }
    }

    /**
     * Room screen: while `game.hasOverlay` is set, keys drive a two-button overlay using `mark`
     * and the header text box; otherwise only back and the menu key -22 are handled.
     */
    private void handleRoomKey(int keyCode, int action) {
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
                        game.headerBox.commitPending();
                        game.enteredText = game.headerBox.getText();
                        game.hasOverlay = false;
                        // Entering a paid room asks for confirmation first
                        if (game.price > 0) {
                            game.busy2 = true;
                            String s = strings.costPrefix + game.price + " " + strings.costSuffix;
                            // When wins are below the price, the purchase prompt is replaced by
                            // the shortage message, and `currentState` goes into `game.mode2` as
                            // in the other cost checks.
                            if (localPlayer.wins < game.price) {
                                s = strings.costParts[0] + " " + game.price + strings.costParts[1];
                                game.dirty = true;
                                game.mode2 = currentState;
                            }
                            showMessage(strings.purchaseTitle, s, false);
                            return;
                        }
                        // Room data is stored flat, 19 elements per room, with the Integer room id
                        // second; `selectedItem` 2 reads element 39.
                        int roomId = ((Integer) game.roomInfo.elementAt(game.selectedItem * 19 + 1)).intValue();
                        // The typed text is sent only when the room has a name field; otherwise an
                        // empty string goes out.
                        connection.sendChat(roomId, game.hasName ? game.enteredText : "");
                        return;
                    }
                    // Button 1 closes the overlay and drops the pending confirmation without
                    // sending anything.
                    game.hasOverlay = false;
                    game.confirmPending = false;
                    return;
                }
                game.headerBox.handleKey(keyCode, action);
            }
            return;
        }
        if (keyCode == -21) {
            // Leaving tells the chat panel to finish the tournament only if the board changed,
            // then clears the hint and dirty flag before screen 11.
            if (chatPanel != null && game.boardChanged) {
                chatPanel.finishTourn();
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
     * ends any wait; fire takes `errorCount` as the selected room.
     */
    final void handleRoomListKey(int keyCode, int action) {
        if (keyCode == -21) {
            if (chatPanel != null && game.boardChanged) {
                chatPanel.resume();
            }
            showScreen((byte) 34);
            awaitingReply = false;
            return;
        }
        if (awaitingReply) {
            return;
        }
        // With no columns, every key other than back is ignored, which keeps `selectedItem` from
        // being set to a position that does not exist.
        if (game.columnCount > 0) {
            moveCursor(action);
            switch (action) {
                case 8:
                    game.selectedItem = errorCount;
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
    final void handleMessagesKey(int keyCode, int action) {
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
            // From the top level, back leaves to screen 2 or 35, depending on `dirty2`, and drops
            // the entry views before asking for garbage collection.
            showScreen(dirty2 ? (byte) 2 : (byte) 35);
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
            closing = true;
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
                            sendText(currentEntry.player.playerName, true);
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
                            connection.requestRoom(true);
                            showScreen((byte) 9);
                            return;
                        }
                    } else {
                        // Pending request: accept, decline or open the sender's profile
                        if (currentEntry.kind == 2) {
                            // For a pending request, `errorCount` chooses the action: 0 sends
                            // `sendMessage` with true, 1 sends it with false, and 2 opens the
                            // sender's profile and keeps the entry.
                            if (errorCount == 2) {
                                sendText(currentEntry.player.playerName, true);
                                return;
                            }
                            sendMessage(errorCount == 0, currentEntry.player.playerName);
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
                            sendText(currentEntry.player.playerName, true);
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
                // entry it scrolls the text, or for kind 2 moves `errorCount` down toward 0.
                if (game.frame.highlightOn) {
                    game.frame.handleKey(action);
                    currentEntry = (MessageRow) game.frame.items.elementAt(game.frame.selected);
                    chatOpen = true;
                    return;
                }
                if (currentEntry != null) {
                    if (currentEntry.kind != 2) {
                        LoungeScreen.textView.scroll(true);
                        return;
                    }
                    if (errorCount > 0) {
                        errorCount--;
                        return;
                    }
                }
            }
        } else {
            // Mirror of the up branch: down moves the list selection, scrolls the text with false,
            // or raises `errorCount` toward 2 for a kind-2 entry.
            if (game.frame.highlightOn) {
                game.frame.handleKey(action);
                currentEntry = (MessageRow) game.frame.items.elementAt(game.frame.selected);
                chatOpen = true;
                return;
            }
            if (currentEntry != null) {
                if (currentEntry.kind != 2) {
                    LoungeScreen.textView.scroll(false);
                    return;
                }
                if (errorCount < 2) {
                    errorCount++;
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
                if (((MessageRow) buckets[i].elementAt(j)).showCounter) {
                    flag = true;
                    flag2 = true;
                    MessageRow.stats[i][0]++;
                }
            }
            ((MessageRow) menuItems.elementAt(i)).showCounter = flag2;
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
            sendCancel(messageEntry.index);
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
                sendCancel(messageEntry.index);
            }
        }
        buckets[game.frame.selected].removeAllElements();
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
        // `mark` is kept between 0 and `menuLabels.length - 1`; digit keys 8 and 2 do not move it,
        // and reach the header text box instead.
        int length = game.menuLabels.length;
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
                // `game.connected` means the compose box is open: without `flagOpen`, mark 2
                // cancels, and marks 0 and 1 open the send step, with `flagExtra` true for 1.
                if (game.connected) {
                    if (!game.flagOpen) {
                        if (mark == 2) {
                            game.headerBox.setText("");
                            game.connected = false;
                            game.flagOpen = false;
                            game.chatBox.handleKey(game.listIndex, computeListHeight(false));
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
                            game.flagExtra = mark == 1;
                            game.flagOpen = true;
                            game.chatBox.handleKey(game.listIndex, computeListHeight(false));
                        }
                        mark = 0;
                        return;
                    }
                    // In the send step, mark 0 sends the typed text, or refuses when the paid
                    // option is chosen and `game.level` exceeds wins; empty text keeps the
                    // selection open, and any other mark cancels.
                    if (mark == 0) {
                        game.connected = false;
                        game.flagOpen = false;
                        game.chatBox.handleKey(game.listIndex, computeListHeight(false));
                        String s = game.headerBox.getText();
                        if (game.flagExtra && game.level > localPlayer.wins) {
                            showMessage(strings.confirmTitle,
                                    strings.costParts[0] + " " + game.level + strings.costParts[1], false);
                            game.dirty = true;
                            game.mode2 = currentState;
                            return;
                        }
                        if (s.length() > 0) {
                            mark = 0;
                            sendChatMessage(s, selectedPlayer.playerName);
                            game.headerBox.setText("");
                            resetSelection();
                        }
                        return;
                    }
                    game.connected = false;
                    game.flagOpen = false;
                    game.chatBox.handleKey(game.listIndex, computeListHeight(false));
                    game.headerBox.setText("");
                    mark = 0;
                    return;
                }
                if (selectedPlayer.equals(localPlayer)) {
                    if (mark == 0) {
                        resetSelection();
                        return;
                    }
                } else if (localPlayer.items.contains(selectedPlayer)) {
                    if (selectedPlayer.statusText == 1) {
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
                            if (!blockedList.contains(selectedPlayer) && mark == num++) {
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
                        game.connected = true;
                        game.flagOpen = false;
                        mark = 0;
                        game.chatBox.handleKey(game.listIndex, computeListHeight(false));
                    }
                    // The remove-friend entry appears only in state 5; it drops the saved messages
                    // named after the player and removes the player from the visible list.
                    if (currentState == 5 && mark == num++) {
                        removeEntryByName(selectedPlayer.playerName);
                        game.playerList.items.removeElement(selectedPlayer);
                        game.playerList.handleKey(-2);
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
                    if (selectedPlayer.statusText == 1) {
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
                            if (!blockedList.contains(selectedPlayer) && mark == num++) {
                                invites.startSession(selectedPlayer, (byte) 2);
                                resetSelection();
                            }
                        } else if (mark == num++) {
                            invites.startSession(selectedPlayer, (byte) 1);
                            resetSelection();
                        }
                    }
                    if (mark == num++) {
                        game.connected = true;
                        mark = 0;
                        game.flagExtra = false;
                        game.flagOpen = false;
                        // Here the chat list height also includes the slider height, and every
                        // character filter on the slider is enabled.
                        game.chatBox.handleKey(game.listIndex, computeListHeight(false) + game.slider.height);
                        game.slider.setCharFilters(true, true, true, true);
                    }
                    if (mark == num++) {
                        sendLogin(selectedPlayer.playerName);
                        game.draftTheme = selectedPlayer.playerName;
                    }
                    // The last entry closes the menu, and in state 31 it also sends a request for
                    // `backTarget`.
                    if (mark == num) {
                        resetSelection();
                        if (currentState == 31) {
                            sendRequest(backTarget);
                        }
                        return;
                    }
                }
                return;
            }
            // Non-fire keys type into the header box, but only while compose mode is open.
            if (game.headerBox != null && game.connected) {
                game.headerBox.handleKey(keyCode, action);
            }
        }
    }

    final void disableLists() {
        game.playerList.highlightOn = false;
        game.friendList.highlightOn = false;
        game.roomList.highlightOn = false;
        game.keypad.highlightOn = false;
    }

    final void enableLists() {
        game.playerList.highlightOn = true;
        game.friendList.highlightOn = true;
        game.roomList.highlightOn = true;
        game.keypad.highlightOn = true;
    }

    /**
     * Closes the player menu: it clears the overlay and disabled flag, turns highlighting back on
     * in all four lists, and forgets the selected player.
     */
    final void resetSelection() {
        game.disabled = false;
        game.overlayEntry = null;
        enableLists();
        selectedPlayer = null;
    }

    /**
     * Main menu: key code -21 steps back by state (1 to 29, 3 to 1 with the wait cleared, 19 to
     * 34, 34 or 35 to 29); other states do nothing.
     */
    final void handleMainMenuKey(int keyCode, int action) {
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
            if (game.currentMode == game.idSelectBoard) {
                finishScroll();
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
        showScreen(buttonIds[errorCount]);
    }

    /**
     * Shuts the lounge down: state is saved first, while the buckets and `localPlayer` still
     * exist, then the panels are cleared and the static image caches on LoungeScreen and ScoreRow
     * are dropped so they can be collected.
     */
    public final void release() {
        saveState();
        closed = true;
        if (chatPanel != null) {
            chatPanel.clear();
        }
        if (game != null) {
            game.releaseResources();
            game = null;
        }
        if (invites != null) {
            invites.dispose();
            invites = null;
        }
        LoungeScreen.profileIcons = null;
        LoungeScreen.onlineIcons = null;
        LoungeScreen.flagsImage = null;
        ScoreRow.font = null;
        System.gc();
    }

    /**
     * Persists only bucket 4 under record "rSm": an int count, then four UTF strings per entry
     * (player name, label, body, clan tag); any exception, including a null string, skips the
     * whole write.
     */
    private void saveState() {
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
     * Rebuilds bucket 4 from "rSm" using the layout `saveState` writes; each entry gets a new
     * PlayerRow holding only the name, and a missing record leaves the bucket untouched.
     */
    private void loadState() {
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
}
