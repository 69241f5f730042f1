/*
 * Keeps the lounge client in step with its NetworkManager. handleEvents polls the manager's
 * request states one after another: charge, room, query, login, player list, room info, item
 * downloads, chat and the secondary link. For most states it treats 2 as a finished request and 3
 * as a failure, then resets that state so the result is handled once. Results go into fields of
 * the shared LoungeScreen (game), messages are shown and screens change through showScreen.
 * awaitingReply is set while any request is pending and cleared on its outcome. Other methods
 * build the action menu for a selected player, work out its height and clear key flags on release.
 */
package com.altatro.redstar.client.Lounge;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import com.altatro.redstar.client.core.multiplayer.NetworkManager;
import com.altatro.redstar.client.core.multiplayer.Record;
import com.altatro.redstar.client.extra.RecordStorage;

/**
 * Fields are read and written by handleEvents, the menu builders and the key handlers, so a screen
 * id or flag set in one place steers the others.
 */
public final class LoungeController implements CommandListener, Runnable {

    MIDlet midlet;                      // MIDlet instance
    Panel session;
    LoungeScreen game;
    ChallengeController invites;
    RequestQueue chatPanel;
    int mode;
    int height;
    LoungeStrings strings;              // Language strings
    public static boolean active2 = true;

    /**
     * Server records filled from connection.getServers(0) when the room state is 5; one is picked
     * at random for requestCharge.
     */
    Record[] channels;
    NetworkManager connection;
    String message;
    int connectionState;
    int lastIndex;
    int count;
    int count2;
    long lastTime = 0L;
    int timeout = 15000;
    /**
     * Set once login succeeds, just before the join request goes out.
     */
    boolean awaitingReply2 = false;
    int retries = 0;
    Random random;                      // A random number generator
    long elapsed;
    static int contentWidth = 0;
    boolean busy = false;
    String loginName;
    String hint;
    String extraText;
    static long lastRefreshTime = 0L;
    long pingIntervalMillis = 3000L;
    static int screenWidth;
    static int screenHeight;
    /**
     * Id of the current screen, compared against 16, 10, 11, 12 and others to decide which results
     * to apply; -1 until a screen is shown.
     */
    byte currentState = -1;
    boolean dirty = false;
    byte[] buttonIds;
    /**
     * buildMenuItems calls contains on this when invites.declined is set, so it must be assigned
     * before a menu is built for an online player in that case.
     */
    Vector blockedList = null;
    int selectedIndex = 0;
    int stateDefault = 3;
    /**
     * Put back to stateDefault when the secondary link reports status 9.
     */
    int state = stateDefault;
    PlayerRow selectedPlayer = null;
    String pendingText = null;
    boolean dirty2 = false;
    int columns = 3;
    String lastMessage = "";
    boolean draftSound;
    boolean dirty3 = false;
    String inputText;
    String inviteMessage;
    boolean inviteReady;
    int pageLimit = 30;

    Vector entries = new Vector();
    /**
     * Stamped with the current time whenever the room state reaches 2.
     */
    long lastActivityTime = 0L;
    long idleDelay = 45000L;
    byte avatarColor = -1;
    boolean alertShown = false;
    boolean closing = false;
    public static byte exitCode = 0;
    public static String[] languageFiles = new String[] {"lounge_english.txt", "lounge_swedish.txt", "lounge_danish.txt"};
    public static String[] localeNames;
    /**
     * Screen to open after a successful query; -1 means none, which leads to the dirty3 handling
     * instead.
     */
    byte pendingStage = -1;
    /**
     * This flag and the three below are cleared by clearKeyState when the matching key is
     * released.
     */
    boolean flagSent = false;
    boolean muted = false;
    boolean scrollMedium = false;
    boolean paused = false;
    /**
     * True while any polled request is in progress; each terminal branch in handleEvents clears it
     * again.
     */
    boolean awaitingReply = false;
    /**
     * Chooses the target of action 8 in handleCommandEvent: 0 opens screen 11, 1 opens screen 10,
     * other values open nothing.
     */
    int errorCount = 0;

    /**
     * Set when a query succeeds but the local player is not registered.
     */
    boolean confirmQuit = false;

    /**
     * Written by queueCommand together with game.paused.
     */
    byte pendingCommand;

    public PlayerRow localPlayer;


    /**
     * Each block reads one connection state, acts on it and usually resets it. The blocks run in a
     * fixed order, so a later block can overwrite awaitingReply or the screen chosen by an earlier
     * one within the same pass.
     */
    private void handleEvents() {
        int tempInt;

        // Send the pending SMS invitation
        if (inviteReady) {
            inviteReady = false;
            try {
                MessageConnection tempMsgCon = (MessageConnection)Connector.open("sms://" + inputText);
                // The message is addressed to port 5000 on the number held in inputText.
                TextMessage tempOutMsg = (TextMessage) tempMsgCon.newMessage("text","sms://" + inputText + ":5000");
                tempOutMsg.setPayloadText(inviteMessage);
                tempMsgCon.send(tempOutMsg);
                tempMsgCon.close();
                // After the SMS, the same number is also sent to the server as packet type 0.
                sendPacket((byte) 0, inputText.getBytes());
            } catch (Throwable catchAll) {}
        }


        // The charge code is kept in lastIndex. Code 2 cancels the charge and, on screen 16 or
        // with an invite active, requests login.
        if (connection.getChargeState() != 0) {
            awaitingReply = true;
            lastIndex = connection.getChargeState();
            if (lastIndex == 2) {
                connection.cancelCharge();
                if (currentState == 16 || invites.active) {
                    connection.requestLogin(0);
                }
            } else if (lastIndex == 3) {
                awaitingReply = false;
                if (invites.active) {
                    invites.cancel(false);
                }
                showMessage(connection.errorTitle, connection.errorText, false);
                connection.cancelCharge();
                showScreen((byte) 29);
            } else if (lastIndex == 7) {
                if (!game.flagDisabled && (currentState == 16 || invites.active)) {
                    showMessage(connection.errorTitle, connection.errorText, false);
                }
            } else if (lastIndex == 6) {
                if (!game.flagDisabled && (currentState == 16 || invites.active)) {
                    showMessage(connection.errorTitle, connection.errorText, false);
                }
            } else if (lastIndex == 8) {
                awaitingReply = false;
                release();
                session.dispose();
            } else if (lastIndex == 9 && !game.flagDisabled && (currentState == 16 || invites.active)) {
                showMessage(connection.errorTitle, connection.errorText, false);
            }
        }
        if (connection.getRoomState() != 0) {
            count2 = connection.getRoomState();
            // State 5 loads the server list but leaves the room state set, unlike states 2 and 3.
            if (count2 == 5) {
                channels = connection.getServers(0);
            } else if (count2 == 2) {
                lastActivityTime = System.currentTimeMillis();
                if (currentState == 16 && currentState == 16 && channels != null && channels.length > 0) {
                    // Java's % keeps the sign of nextInt, so abs keeps the index in range; with
                    // nextInt -7 and 3 servers, -7 % 3 is -1 and the index is 1.
                    connection.requestCharge(channels[Math.abs(random.nextInt() % channels.length)]);
                }
                connection.clearRoomState();
            } else if (count2 == 3) {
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
                if (invites.inviteType == 1 || invites.inviteType == 2) {
                    awaitingReply = false;
                    sendJoinRequest(true, invites.targetId);
                } else {
                    // The two primary packets are sent on every successful query until dirty3 is
                    // true, and dirty3 is only set on a success with no pendingStage.
                    if (!dirty3) {
                        connection.sendOnPrimary(new byte[] { -24, 7 }, 1);
                        connection.sendOnPrimary(new byte[] { -21, 0 }, 1);
                    }
                    if (localPlayer.registered) {
                        sendLoginRequest();
                    }
                    if (!localPlayer.registered) {
                        awaitingReply = false;
                        confirmQuit = true;
                    }
                    // With no pending stage, the first success only marks dirty3; a later one for
                    // an unregistered player returns to screen 29. Otherwise an unregistered
                    // player gets screen 28 instead of pendingStage.
                    if (pendingStage == -1) {
                        if (!dirty3) {
                            dirty3 = true;
                        } else if (!localPlayer.registered) {
                            showScreen((byte) 29);
                            awaitingReply = false;
                        }
                    } else {
                        showScreen(!localPlayer.registered ? (byte) 28 : pendingStage);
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
            count = connection.getLoginState();
            awaitingReply = true;
            if (count == 2) {
                awaitingReply = false;
                connection.resetLoginState();
                awaitingReply2 = true;
                // The join targets the invite's player when an invite is active, otherwise 0.
                sendJoinRequest(false, invites.active ? invites.targetId : 0);
            } else if (count == 3) {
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
            if ((tempInt = connection.getPlayerListState()) == 2) {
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
                                int tid = ((Integer) game.itemData.elementAt(k * 19 + 0 + 1)).intValue();
                                if (tid == Integer.parseInt(game.hint)) {
                                    game.selectedItem = k;
                                    showScreen((byte) 9);
                                }
                            }
                            game.hint = null;
                        }
                        // Fields 10, 11, 12 and 15 of the selected entry go to the header. Field
                        // 18 is read only when field 15 equals -4; otherwise detail stays off.
                        if (game.selectedItem != -1) {
                            game.headerText = (String) game.itemData.elementAt(game.selectedItem * 19 + 10 + 1);
                            game.lastKey = (Character) game.itemData.elementAt(game.selectedItem * 19 + 11 + 1);
                            game.columnIndex = (Integer) game.itemData.elementAt(game.selectedItem * 19 + 12 + 1);
                            game.lastAction = ((Integer) game.itemData.elementAt(game.selectedItem * 19 + 15 + 1)).intValue();
                            if (game.lastAction == -4) {
                                game.detailEnabled = ((Boolean) game.itemData.elementAt(game.selectedItem * 19 + 18 + 1)).booleanValue();
                            } else {
                                game.detailEnabled = false;
                            }
                        }
                        // Field 7 names, after insertPlatformSuffix, are deduplicated into
                        // uniqueNames, and nameIndex maps each entry to one of them. Names A, B, A
                        // give uniqueNames [A, B] and nameIndex [0, 1, 0]. uniqueNames is not
                        // cleared here, so it keeps names from earlier lists.
                        if (game.uniqueNames == null) {
                            game.uniqueNames = new Vector();
                        }
                        game.nameIndex = new int[game.entryCount];
                        for (int k = 0; k < game.entryCount; k++) {
                            String name = NetworkManager.insertPlatformSuffix((String) game.itemData.elementAt(k * 19 + 7 + 1));
                            int idx;
                            if ((idx = game.uniqueNames.indexOf(name)) != -1) {
                                game.nameIndex[k] = idx;
                            } else {
                                game.nameIndex[k] = game.uniqueNames.size();
                                game.uniqueNames.addElement(name);
                            }
                        }
                        // bool1 becomes true when every frame status is 3, i.e. the count of 3s
                        // equals the cache length; both arrays are always allocated with the same
                        // size.
                        boolean bool1 = false;
                        if (game.framesCache != null) {
                            int tc = 0;
                            for (int k = 0; k < game.frameStatus.length; k++) {
                                if (game.frameStatus[k] == 3) {
                                    tc++;
                                }
                            }
                            if (tc == game.framesCache.length) {
                                bool1 = true;
                            }
                        }
                        // Caches are rebuilt when missing, when every download ended in state 3,
                        // or when the name count changed. Empty names are marked 3 at once; every
                        // other name is queued as a type 1 download.
                        if (game.framesCache == null || bool1 || (game.framesCache != null && game.framesCache.length != game.uniqueNames.size())) {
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
                        // True when any entry has a non-empty field 5 while chatPanel exists.
                        game.hasNamedItems = false;
                        for (int k = 0; k < game.entryCount; k++) {
                            String tourneyName;
                            if ((tourneyName = (String) game.itemData.elementAt(19 * k + 1 + 5)).length() > 0 && chatPanel != null) {
                                game.hasNamedItems = true;
                            }
                        }
                        // Keep only the stored tournament records that are still listed
                        try {
                            // The record holds a count byte followed by that many UTF strings.
                            // Names no longer in field 5 of any entry have their own record
                            // removed, and the survivors are written back in the same format. Any
                            // failure, such as a missing record, skips the pruning.
                            DataInputStream rs = RecordStorage.readRecord("tournAdds");
                            byte count = rs.readByte();
                            Vector stored = new Vector();
                            for (int kk = 0; kk < count; kk++) {
                                String st = rs.readUTF();
                                stored.addElement(st);
                            }
                            Vector stored2 = new Vector();
                            Vector tourneyNames = new Vector();
                            for (int kk = 0; kk < game.entryCount; kk++) {
                                tourneyNames.addElement((String) game.itemData.elementAt(kk * 19 + 5 + 1));
                            }
                            Enumeration enu = stored.elements();
                            while (enu.hasMoreElements()) {
                                String t;
                                if (tourneyNames.contains(t = (String)enu.nextElement())) {
                                    stored2.addElement(t);
                                } else {
                                    RecordStorage.removeRecord(t, false);
                                }
                            }
                            ByteArrayOutputStream buffer;
                            DataOutputStream out;
                            (out = new DataOutputStream(buffer = new ByteArrayOutputStream())).writeByte(stored2.size());
                            for (int u3 = 0; u3 < stored2.size(); u3++) {
                                out.writeUTF((String) stored2.elementAt(u3));
                            }
                            RecordStorage.putRecord("tournAdds", buffer.toByteArray(), false);
                        } catch (Throwable ignored) {}
                    }
                }
                if (currentState == 10 || currentState == 11) {
                    if (!game.selectedFlag) {
                    }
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
            } else if (tempInt == 3) {
                awaitingReply = false;
                connection.resetPlayerList();
            }
        }
        if (connection.getRoomInfoState() != 0) {
            awaitingReply = true;
            if ((tempInt = connection.getRoomInfoState()) == 2) {
                awaitingReply = false;
                game.logLines = connection.roomInfoRows;
                int topRow = 0;
                int openRow = 0;
                if (game.logLines.size() > 0) {
                    // Six header elements, then four elements per row
                    int visibleRows = (game.logLines.size() - 6) / 4;
                    if (game.listRows != null) {
                        game.listRows.removeAllElements();
                        game.keypad.handleKey(-1);
                    }
                    // Element 6 is the absolute number of the first row. A top "more" item
                    // (TextItem 0) is added unless that number is 1.
                    game.firstIndex = ((Integer) game.logLines.elementAt(6)).intValue();
                    if (game.firstIndex != 1) {
                        game.listRows.addElement(new TextItem(0, strings.moreLabel));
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
                        game.listRows.addElement(scoreRow);
                    }
                    // A bottom "more" item appears when rows remain past this page; with
                    // firstIndex 11, 5 rows and a total of 30 in element 0, 16 < 30 adds it.
                    if (visibleRows + game.firstIndex < ((Integer) game.logLines.elementAt(0)).intValue()) {
                        game.listRows.addElement(new TextItem(1, strings.moreLabel));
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
                    if (this.chatPanel == null) {
                        this.chatPanel = new RequestQueue(connection, this, mode, height);
                    }
                    this.chatPanel.requestTournament(tourneyName);
                }
                connection.resetRoomInfo();
            } else if (tempInt == 3) {
                awaitingReply = false;
                connection.resetRoomInfo();
            }
            // Stores the raw room-info state, including values other than 2 and 3.
            game.cursorOffset = tempInt;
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
                        game.chatLines = LoungeScreen.largeFont.wrapText(tName, game.dialogWidth);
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
                showMessage(strings.errorTitle, connection.serverInfo, false);
                awaitingReply = false;
                connection.resetChat();
            }
        }
        // Status 9 resets selection, invites, lists, state and info text to defaults. It then
        // shows the disconnect message and returns to screen 29.
        if (connection.getSecondaryStatus() == 9) {
            game.flagBusy = false;
            if (game.flagDisabled) {
                game.closing = true;
            }
            resetSelection();
            invites.reset();
            finishScroll();
            resetAllLists();
            state = stateDefault;
            game.compactMode = false;
            dirty2 = false;
            game.infoText = null;
            game.infoLines = null;
            showMessage(strings.disconnectedTitle, strings.connectErrorText, false);
            connection.resetSecondary();
            showScreen((byte) 29);
            awaitingReply = false;
            resetLists();
            refreshScreen();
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
     * pad2, a detail row when a status was wrapped, and extra lines when connected and flagOpen.
     * Two separator rows, one title line with its gaps, and two more title lines when there are
     * exactly two items are added as well.
     */
    private int computeListHeight(boolean flag) {
        // Cleared first so a status wrapped for an earlier player is not counted when the new one
        // has none.
        game.detailList = null;
        int total;
        if (flag) {
            total = game.helpBox.height / 2 + LoungeScreen.largeFont.savedClipX * 2;
        } else {
            layoutMenu();
            total = game.helpBox.height / 2 + (game.itemLimit * LoungeScreen.fontTitle.savedClipX + game.pad2);
            if (game.detailList != null) {
                total += game.lineHeight + game.gap2 * 2;
            }
            if (game.connected && game.flagOpen) {
                total += LoungeScreen.smallFont.savedClipX;
                if (game.flagExtra) {
                    // Adds one line of whichever of fontTitle and iconFont has the larger
                    // savedClipX.
                    total += (LoungeScreen.fontTitle.savedClipX > LoungeScreen.iconFont.savedClipX ? LoungeScreen.fontTitle : LoungeScreen.iconFont).savedClipX;
                }
            }
            total += game.lineHeight + game.gap2 * 2 + 1;
            total += game.lineHeight + game.gap2 * 2 + 1;
            total += LoungeScreen.fontTitle.savedClipX;
            total += game.gap2 * 2 + 1;
            if (game.itemLimit == 2) {
                total += LoungeScreen.fontTitle.savedClipX * 2;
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
            game.detailList = LoungeScreen.fontTitle.wrapText(selectedPlayer.statusText, game.helpBox.width - LoungeScreen.iconFont.charWidth('\u001e') * 2 - game.lineHeight);
        }
        game.labelsAll = buildMenuItems();
        game.itemLimit = game.labelsAll.length;
        game.labelWidth = 0;
        for (int i = 0; i < game.itemLimit; i++) {
            int w;
            if ((w = LoungeScreen.largeFont.stringWidth(game.labelsAll[i])) > game.labelWidth) {
                game.labelWidth = w;
            }
        }
    }

    /**
     * Returns the action labels for selectedPlayer, which must not be null. While connected, a
     * fixed set is returned: confirm and back when flagOpen, otherwise accept, decline and cancel.
     * Otherwise, for another player who is a contact or is seen on screen 2, 8 or 31, the list
     * offers join (same location and servers known), challenge, or add player when invites were
     * declined. Message, then remove or add contact, follow. Back is always last; count always
     * equals the Vector's size.
     */
    private String[] buildMenuItems() {
        int count = 0;
        Vector tempVec = new Vector();
        if (game.connected) {
            String[] arr;
            if (game.flagOpen) {
                arr = new String[2];
                (arr)[0] = strings.confirmLabel;
                (arr)[1] = strings.backLabel;
            } else {
                arr = new String[3];
                (arr)[0] = strings.acceptLabel;
                (arr)[1] = strings.declineLabel;
                (arr)[2] = strings.cancelLabel;
            }
            return arr;
        }
        if (!selectedPlayer.equals(localPlayer)) {
            if (localPlayer.contacts.contains(selectedPlayer)) {
                if (selectedPlayer.onlineState == 1) {
                    if (localPlayer.location.equals(selectedPlayer.location) && channels != null) {
                        count++;
                        tempVec.addElement(strings.joinLabel);
                    }
                    if (invites.declined) {
                        if (!blockedList.contains(selectedPlayer)) {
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
                if (selectedPlayer.onlineState == 1) {
                    if (localPlayer.location.equals(selectedPlayer.location) && channels != null) {
                        count++;
                        tempVec.addElement(strings.joinLabel);
                    }
                    if (!invites.declined) {
                        count++;
                        tempVec.addElement(strings.challengeLabel);
                    } else if (!blockedList.contains(selectedPlayer)) {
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
     * Copies this class's static contentWidth into LoungeScreen and pauses the screen until the
     * command is processed.
     */
    private void queueCommand(byte command) {
        LoungeScreen.contentWidth = contentWidth;
        pendingCommand = command;
        game.paused = true;
    }

    /**
     * With a non-empty list, action 8 switches screens based on errorCount, and every action then
     * moves the cursor. Key -21 resets the primary link and opens screen 34 whether or not the
     * list is empty.
     */
    final void handleCommandEvent(int keyCode, int action) {
        if (game.firstNames != null && game.firstNames.length > 0) {
            if (action == 8) {
                if (errorCount == 0) {
                    showScreen((byte) 11);
                } else if (errorCount == 1) {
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
     * Runs on key release: each branch matches a raw key code or its game action and clears only
     * the first matching flag.
     */
    public final synchronized void clearKeyState(int keyCode, int action) {
        if (keyCode == -2 || action == 2) {
            scrollMedium = false;
        } else {
            if (keyCode == -5 || action == 5) {
                paused = false;
                return;
            }
            if (keyCode == -6 || action == 6) {
                muted = false;
                return;
            }
            if (keyCode == -1 || action == 1) {
                flagSent = false;
            }
        }
    }
}
