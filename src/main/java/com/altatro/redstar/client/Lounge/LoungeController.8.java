/*
 * Decodes binary lobby replies from the server and applies them to the lobby screen's player list,
 * the local profile, the pending-request list and chat history. It also encodes the outgoing
 * frames: login, list sync, chat, queries and selection changes. Every frame starts with a family
 * byte (-26, -25 or -21) and a subtype byte, and is sent with connection.send(bytes, 1). Several
 * flows are paired through shared fields: sendLogin stores game.pendingMessage for the type-0
 * update reply, and sendSync raises awaitingReply, which the type-3 update clears. requestedName
 * must be set before a remote profile reply arrives. The paint and pointer methods hand work to
 * the LoungeScreen in game.
 */
package com.altatro.redstar.client.Lounge;

import com.altatro.redstar.client.core.multiplayer.NetworkManager;
import com.altatro.redstar.client.extra.RecordStorage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * Receives OK/Cancel from the text-entry Form through commandAction. Its paint and pointer entry
 * points are synchronized on this instance, so drawing and touch handling never interleave.
 */
public final class LoungeController implements CommandListener, Runnable {
    MIDlet midlet;
    LoungeScreen game;
    ChallengeController invites;
    RequestQueue chatPanel;
    int mode;
    int height;
    LoungeStrings strings;
    public static boolean active = true;
    NetworkManager connection;
    String guid;
    int lastIndex;
    int sequence;
    int pageIndex;
    int pageCount;
    long lastTime = 0L;
    int timeout = 15000;
    boolean connected = false;
    int retries = 0;
    Random random;
    long lastTick;
    long elapsed;
    static int contentWidth = 0;
    boolean busy = false;
    String loginName;
    static long lastRefreshTime = 0L;
    static int screenWidth;
    /**
     * Starts at -1. Replies compare it with the values 1, 4, 5, 13 and 37 to decide whether they
     * should also refresh or edit the screen.
     */
    byte currentState = -1;
    boolean dirty = false;
    byte[] buttonIds;
    /**
     * Players with open requests, looked up by sortKey in findRequest. It starts null and the
     * request handlers use it without a check, so it must be assigned before any request frame is
     * handled.
     */
    Vector pendingList = null;
    /**
     * Set by profile replies in handleResponse, either to localPlayer or to a row built for
     * requestedName.
     */
    PlayerRow selectedPlayer = null;
    /**
     * Name given to the row built from the next remote profile reply; every type-4 response clears
     * it.
     */
    String requestedName = null;
    boolean announceJoins = false;
    int columns = 3;
    int scrollOffset = 0;
    int rowsPerPage = 12;
    boolean formValid = false;
    String lastMessage = "";
    String lastInput = "";
    byte inputLimit = 32;
    byte draftIndex = -1;
    Vector friendList;
    MessageRow currentEntry;
    boolean chatOpen = false;
    int slot = 0;
    int pendingIndex = -1;
    Displayable previous;
    boolean editingTitle = false;
    Form form;
    TextField input;
    String inputText;
    String inviteMessage;
    Vector inviteList;
    byte avatarColor = -1;
    /**
     * Raised by sendSync and by a successful type-2 response. Cleared by most replies and by any
     * parse failure. Type-8 list replies are applied only while it is true.
     */
    boolean awaitingReply = false;
    int editIndex = 0;
    /**
     * When true, the next local profile reply also copies localPlayer.items into
     * game.progressValue, then clears this flag.
     */
    boolean firstLoad = false;
    public PlayerRow localPlayer;
    boolean closed;
    /**
     * Index 4 holds sent chat messages, newest first, trimmed to historyLimit by sendChatMessage.
     */
    Vector[] buckets;
    String lastSender;
    int historyLimit;
    Command okCommand;
    Command cancelCommand;

    /**
     * Reads the subtype byte, then that subtype's fields in a fixed order. Every read must match
     * the server layout, or later fields are misread. Subtypes 2, 5, 6 and unknown values are
     * ignored.
     */
    private void handleUpdate(DataInputStream in)
            throws IOException {
        switch (in.readByte()) {
            case 0: // '\0'
                // Clears the pending selection in a way that depends on the screen layout, then
                // drops the pendingRefresh flag that sendLogin raised.
                if (game.compactMode) {
                    enterTextInput();
                } else {
                    resetSelection();
                }
                game.pendingRefresh = false;
                byte accountId;
                // A zero result byte means success; the message embeds game.pendingMessage, the
                // line sendLogin last sent. Any other value is followed by an error string.
                if ((accountId = in.readByte()) == 0) {
                    // The chat log records the change only when announceJoins is set; the dialog
                    // is shown either way.
                    if (announceJoins) {
                        addMessage(new MessageRow(strings.disconnectTitle, new StringBuffer().append(strings.bannedPrefix).append(game.pendingMessage).append(strings.nameSuffix).toString(), 7, 0, null, null));
                    }
                    showMessage(strings.disconnectTitle, new StringBuffer().append(strings.joinedPrefix).append(game.pendingMessage).append(strings.nameSuffix).toString(), false);
                } else {
                    String errorMessage = in.readUTF();
                    showMessage(strings.errorTitle, errorMessage, false);
                    return;
                }
                break;

            case 1: // '\001'
                byte unused;
                if ((unused = in.readByte()) == 0) {
                    return;
                }
                break;

            case 2: // '\002'
            case 5: // '\005'
            case 6: // '\006'
            default:
                return;

            // Page of the player list. The fields are total, offset and count, then count rows.
            // The list is rebuilt from scratch, with navigation markers added around the rows.
            case 3: // '\003'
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
            case 4: // '\004'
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
                        sendSync();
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
    private void handleResponse(DataInputStream in) throws Exception {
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
                        game.friendList = true;
                        game.busy = true;
                        game.lineIndex = 0;
                        sendSync();
                        processChange(0);
                        // The RequestQueue is created once and reused on later logins.
                        if (chatPanel == null) {
                            chatPanel = new RequestQueue(connection, this, mode, height);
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
                                    editIndex = 0;
                                    game.editing = true;
                                    game.slider.resetCapsMode(true);
                                    game.slider.setText(localPlayer.playerName);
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
                                        editIndex = 0;
                                        game.editing = true;
                                        game.slider.resetCapsMode(true);
                                        game.slider.setText(localPlayer.playerName);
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
                    // raised because sendSync raised it too.
                    if (status == 0) {
                        String guid = in.readUTF();
                        ByteArrayOutputStream bos;
                        DataOutputStream dos;
                        (dos = new DataOutputStream(bos = new ByteArrayOutputStream())).writeUTF(guid);
                        RecordStorage.putRecord("Uid", bos.toByteArray(), false);
                        dos.close();
                        awaitingReply = true;
                        sendText(localPlayer.playerName, false);
                        sendSync();
                        processChange(0);
                        byte registerMsg[] = null;
                        registerMsg = (new byte[] { -21, 0 });
                        connection.send(registerMsg, 1);
                        if (chatPanel == null) {
                            chatPanel = new RequestQueue(connection, this, mode, height);
                        }
                    } else {
                        String title = in.readUTF();
                        // A rejection other than status 2 discards a selected local profile: a
                        // fresh PlayerRow replaces it and the "rP" record is removed, so the stale
                        // profile is not reloaded.
                        if (status != 2 && localPlayer.selected) {
                            localPlayer = new PlayerRow();
                            RecordStorage.removeRecord("rP", true);
                            localPlayer.selected = false;
                            resetProfile();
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
                    if (status == 0) { // HANDLE PROFILE
                        boolean isLocal;
                        // A zero flag byte means the fields describe the local player; otherwise
                        // they describe the player named in requestedName. The two layouts differ,
                        // so each branch reads its own sequence.
                        if (isLocal = in.readByte() == 0) {
                            localPlayer.mark = in.readByte();
                            localPlayer.flagIndex = in.readByte();
                            localPlayer.separatorChar = in.readByte();
                            localPlayer.statusText = in.readUTF();
                            localPlayer.setScore(in.readInt());
                            if (firstLoad) {
                                firstLoad = false;
                                game.progressValue = localPlayer.items;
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
                                game.progressValue = localPlayer.items;
                            }
                            saveProfile();
                            if (currentState == 4) {
                                game.friendList = false;
                                game.busy = true;
                                game.chatOpen = true;
                            }
                            // When game.disabled is set, the help box is resized to fit the
                            // refreshed selected profile.
                            if (game.disabled) {
                                selectedPlayer = localPlayer;
                                game.helpBox.setBounds(game.sortIndex, computeListHeight(false));
                            }
                        } else {
                            selectedPlayer = new PlayerRow();
                            selectedPlayer.playerName = requestedName;
                            selectedPlayer.mark = in.readByte();
                            selectedPlayer.flagIndex = in.readByte();
                            selectedPlayer.separatorChar = in.readByte();
                            selectedPlayer.statusText = in.readUTF();
                            selectedPlayer.setScore(in.readInt());
                            selectedPlayer.wins = in.readInt();
                            selectedPlayer.iconIndex = in.readByte();
                            selectedPlayer.caption = in.readUTF();
                            // Only a flag is sent for the remote country; it becomes "XXX" when
                            // true and an empty string otherwise.
                            selectedPlayer.countryName = in.readBoolean() ? "XXX" : "";
                        }
                        if (game.disabled) {
                            game.helpBox.setBounds(game.sortIndex, computeListHeight(false));
                        }
                    } else {
                        // A failed lookup returns the queried text; names matching it in the help
                        // box lines become game.messageLines.
                        String query = in.readUTF();
                        game.messageLines = LoungeScreen.Names.find(query, game.helpBox.lines);
                    }

                    requestedName = null;
                    awaitingReply = false;
                    break;
                case 5:
                    if (status == 0) {
                        int editCount = in.readInt();
                        int profileEdits = in.readInt();
                        int editDelta;
                        // Counter update: the edit count becomes wins, and any rise over
                        // game.chatStart spawns particles before the profile is saved.
                        if ((editDelta = editCount - game.chatStart) > 0) {
                            spawnParticles(editDelta);
                        }
                        localPlayer.wins = editCount;
                        localPlayer.setScore(profileEdits);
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
                case 8:// HANDLE LIST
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
                            editIndex = 0;
                            game.slider.setText(localPlayer.countryName);
                            game.currentEntry = null;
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
                        game.currentEntry = null;
                        saveProfile();
                    }
                    break;
                default:
                    return;
            }
        } catch (Throwable _throw) {
            awaitingReply = false;
        }
    }

    /**
     * requestId is matched against PlayerRow.sortKey. An unknown key does nothing; a found player
     * is announced as removed and dropped from pendingList, and the entry list is refreshed.
     */
    private void removeRequest(byte requestId) {
        int idx;
        if ((idx = findRequest(requestId)) != -1) {
            PlayerRow removedPlayer = (PlayerRow) pendingList.elementAt(idx);
            // Only players not in localPlayer.blockedIds have their icon reset to 0.
            if (!localPlayer.blockedIds.contains(removedPlayer)) {
                removedPlayer.iconIndex = 0;
            }
            addMessage(new MessageRow(null, new StringBuffer().append(removedPlayer.playerName).append(strings.removedSuffix).toString(), 7, 0, removedPlayer, null));
            // The list has not changed since the lookup above, so this second search returns the
            // same index.
            pendingList.removeElementAt(findRequest(requestId));
            game.entryList.handleKey(-2);
        }
    }

    /**
     * Field order: name, caption, score, flag, separator, status text, one ignored string, then
     * sortKey. The requester is added with icon 1 only if not already pending. autoAccept sends
     * the profile even for a duplicate. Read failures are swallowed, and no partial row is added.
     */
    private void readRequest(DataInputStream in, boolean autoAccept) {
        try {
            String name = in.readUTF();
            String caption = in.readUTF();
            int score = in.readInt();
            byte flagIndex = in.readByte();
            byte separatorChar = in.readByte();
            String statusText = in.readUTF();
            in.readUTF();
            byte sortKey = in.readByte();
            PlayerRow requester;
            (requester = new PlayerRow()).playerName = name;
            requester.caption = caption;
            requester.flagIndex = flagIndex;
            requester.statusText = statusText;
            requester.separatorChar = separatorChar;
            requester.sortKey = sortKey;
            requester.setScore(score);
            requester.iconIndex = 1;
            if (!pendingList.contains(requester)) {
                pendingList.addElement(requester);
                game.entryList.handleKey(-2);
                addMessage(new MessageRow(null, new StringBuffer().append(requester.playerName).append(strings.addedSuffix).toString(), 7, 0, requester, null));
            }
            if (autoAccept) {
                sendProfile(requester);
            }
        } catch (Throwable _t) {
        }
    }

    /**
     * Linear search by sortKey; returns the first match, or -1 when there is none or the list is
     * empty.
     */
    private int findRequest(byte sortKey) {
        PlayerRow currentPlayer;
        for (int i = 0; i < pendingList.size(); i++) {
            if ((currentPlayer = (PlayerRow) pendingList.elementAt(i)).sortKey == sortKey) {
                return i;
            }
        }

        return -1;
    }

    /**
     * A reply for an unknown key gets sendProfile(null) back. A known requester's message is shown
     * in chat with kind 6, attributed to that player.
     */
    private void handleRequestReply(DataInputStream in) {
        try {
            String message = in.readUTF();
            byte playerKey = in.readByte();
            int idx;
            if ((idx = findRequest(playerKey)) == -1) {
                sendProfile((PlayerRow) null);
                return;
            }
            PlayerRow requester = (PlayerRow) pendingList.elementAt(idx);
            addMessage(new MessageRow(null, message, 6, 1, requester, null));
        } catch (Throwable _t) {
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
    private void sendLogin(String selectedLine) {
        try {
            game.pendingRefresh = true;
            game.pendingMessage = selectedLine;
            DataOutputStream out;
            ByteArrayOutputStream bos = null;
            (out = new DataOutputStream(bos = new ByteArrayOutputStream())).writeByte(-26);
            out.writeByte(0);
            out.writeUTF(selectedLine);
            connection.send(bos.toByteArray(), 1);
        } catch (Throwable _t) {
        }
    }

    /**
     * Requests the list page starting at game.lineIndex. awaitingReply is raised first, so a reply
     * handled during the send is not mistaken for a stray one.
     */
    private void sendSync() {
        try {
            awaitingReply = true;
            DataOutputStream out;
            ByteArrayOutputStream bos = null;
            (out = new DataOutputStream(bos = new ByteArrayOutputStream())).writeByte(-26);
            out.writeByte(3);
            out.writeInt(game.lineIndex);
            connection.send(bos.toByteArray(), 1);
        } catch (Throwable _t) {
        }
    }

    private void sendMessage(boolean isPrivate, String text) {
        try {
            DataOutputStream out;
            ByteArrayOutputStream bos = null;
            (out = new DataOutputStream(bos = new ByteArrayOutputStream())).writeByte(-26);
            out.writeByte(1);
            // The mode byte is 0 for a private message and 2 otherwise.
            out.writeByte(isPrivate ? 0 : 2);
            out.writeUTF(text);
            connection.send(bos.toByteArray(), 1);
        } catch (Throwable _t) {
        }
    }

    private void sendQuery(String query) {
        try {
            DataOutputStream out;
            ByteArrayOutputStream bos = null;
            (out = new DataOutputStream(bos = new ByteArrayOutputStream())).writeByte(-26);
            out.writeByte(2);
            out.writeUTF(query);
            connection.send(bos.toByteArray(), 1);
        } catch (Throwable _t) {
        }
    }

    private void sendChatMessage(String text, String target) {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bos);
            // game.flagExtra selects the frame header: -25, 4 normally, or -21, 5, 0 instead. The
            // target and text follow in both cases.
            if (!game.flagExtra) {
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
        } catch (Throwable _t) {
        }
    }

    /**
     * Sends a -25 frame with subtype 0 and the given int; sendCancel and sendSelection differ only
     * in subtype, 2 and 1.
     */
    private void processChange(int value) {
        try {
            DataOutputStream out;
            ByteArrayOutputStream bos = null;
            (out = new DataOutputStream(bos = new ByteArrayOutputStream())).writeByte(-25);
            out.writeByte(0);
            out.writeInt(value);
            connection.send(bos.toByteArray(), 1);
        } catch (Throwable _t) {
        }
    }

    private void sendCancel(int value) {
        try {
            DataOutputStream out;
            ByteArrayOutputStream bos = null;
            (out = new DataOutputStream(bos = new ByteArrayOutputStream())).writeByte(-25);
            out.writeByte(2);
            out.writeInt(value);
            connection.send(bos.toByteArray(), 1);
        } catch (Throwable _t) {
        }
    }

    final void sendSelection(int listIndex) {
        try {
            DataOutputStream out;
            ByteArrayOutputStream bos = null;
            (out = new DataOutputStream(bos = new ByteArrayOutputStream())).writeByte(-25);
            out.writeByte(1);
            out.writeInt(listIndex);
            connection.send(bos.toByteArray(), 1);
        } catch (Throwable _t) {
        }
    }

    /**
     * OK copies the form text either to the slider or, when editingTitle is set, to inviteMessage,
     * clearing inviteList. Cancel and any other command change nothing. In every case the commands
     * are removed and the previous screen is restored.
     */
    public final void commandAction(Command cmd, Displayable d) {
        if (cmd.equals(okCommand)) {
            if (!editingTitle) {
                inputText = null;
                inputText = input.getString();
                game.slider.setText(inputText);
            } else {
                inviteMessage = input.getString();
                inviteList = null;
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
}
