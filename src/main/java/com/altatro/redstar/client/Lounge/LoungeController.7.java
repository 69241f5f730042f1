/*
 * Runs the lounge's client side. It turns key presses into menu navigation, dialogs and server
 * requests, and encodes outgoing requests as short byte packets sent through NetworkManager.
 * processIncoming drains received packets, preferring channel 1 over channel 0, and routes each
 * one by its leading type byte to a handler that updates the shared lists, the dialogs and the
 * LoungeScreen fields. The flags awaitingReply, awaitingReply2 and busy2, together with the
 * state/selectedIndex/depth progression, link each outgoing request to the reply that later
 * completes or cancels it.
 */
package com.altatro.redstar.client.Lounge;

import com.altatro.redstar.client.core.multiplayer.NetworkManager;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Each instance holds lounge state that is shared by the key handler and the packet handlers;
 * loungeList and the screen sizes are static, so every instance sees the same values.
 */
public final class LoungeController implements CommandListener, Runnable {
    NetworkManager connection;

    int count;

    int count2;

    long lastTime = 0L;

    boolean awaitingReply2 = false;

    /**
     * Retry value of the last sendJoinRequest; a non-zero value also sends the reply down the
     * invite path in handleReplyPacket.
     */
    int retries = 0;

    Random random;

    boolean busy = false;

    int connectionState;

    static int screenWidth;

    static int screenHeight;

    byte currentState = -1;

    MIDlet midlet;

    Panel session;

    /**
     * Message rows shown in leftList; addMessage caps it at 100 entries.
     */
    static Vector loungeList = null;

    /**
     * Cleared on join and on cancel; after a successful join the local player is added to it.
     */
    Vector blockedList = null;

    int selectedIndex = 0;

    int depth = 1;

    int stateDefault = 3;

    /**
     * Starts at stateDefault (3). sendJoinRequest(true) sets it to selectedIndex (0), a matching
     * reply moves it to depth (1), and cancelRequest restores stateDefault.
     */
    int state = stateDefault;

    LoungeScreen game;

    ChallengeController invites;

    int mode;

    RequestQueue chatPanel;

    boolean toggled = false;

    public static boolean notifyEnabled = true;

    public static boolean vibrateEnabled = true;

    PlayerRow selectedPlayer = null;

    boolean dirty2 = false;

    int field0Height = 12;

    LoungeStrings strings;

    String lastMessage = "";

    MessageRow currentEntry;

    boolean chatOpen = false;

    boolean active = false;

    byte replyCode;

    /**
     * Bytes left in a -4 reply after replyCode, or null when nothing followed it.
     */
    byte[] replyPayload;

    /**
     * Once set, processIncoming stops reading packets, so any later packets stay queued.
     */
    boolean busy2 = false;

    /**
     * Offset of the last page of kind-6 entries; the next page compares against it to pick the
     * scroll direction.
     */
    int chatOffset = 0;

    int totalEntries = 0;

    int pageLimit = 30;

    Vector entries = new Vector();

    int backTarget = 0;

    /**
     * backTarget and totalCount come from a -94 packet and decide whether the earlier and later
     * page markers are shown.
     */
    int totalCount = 0;

    String[] choices = null;

    /**
     * Index of the longest string in choices2 (choiceIndexA) and in choices (choiceIndexB).
     */
    byte choiceIndexA = 0;

    byte choiceIndexB = 0;

    String[] choices2;

    boolean muted = false;

    boolean awaitingReply = false;

    int errorCount = 0;

    public PlayerRow localPlayer;

    boolean confirmed;

    String linkUrl;

    boolean hasFilter;

    int filterType;

    /**
     * Message rows grouped by row kind, newest first, with kind 4 stored in bucket 1.
     */
    Vector[] buckets;

    /**
     * Appended to the status text when a kind-4 list reply succeeds.
     */
    String lastSender;

    /**
     * Acts only while the screen is in list mode. Key -22 closes the command menu. Otherwise
     * UP/DOWN (game actions 1 and 6, or number keys 2 and 8) move pressedIndex through
     * commandLabelsAll, and FIRE (game action 8) runs the highlighted command for the current
     * game.mode.
     */
    final void handleKey2(int keyCode, int gameAction) {
        if (this.game.currentMode == this.game.listMode) {
            if (keyCode == -22) {
                this.finishScroll();
                this.enableListeners();
            } else {
                if (gameAction == 6 || keyCode == 56) {
                    // The index is clamped at both ends: with five labels it stops at 4 going down
                    // and at 0 going up.
                    if (this.game.pressedIndex < this.game.commandLabelsAll.length - 1) {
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
                                this.finishScroll();
                                this.game.hasDetail = true;
                                this.showScreen((byte)5);
                                this.toggled = false;
                            } else if (this.game.pressedIndex == 2) {
                                this.toggled = !this.toggled;
                                this.finishScroll();
                            } else if (this.game.pressedIndex == 3) {
                                this.finishScroll();
                                this.showScreen((byte)8);
                            } else {
                                // Any command beyond 3 returns focus to a list: entryList when
                                // toggled is set, leftList otherwise.
                                this.finishScroll();
                                if (this.toggled) {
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

                            this.finishScroll();
                        }
                        break;
                    case 2:
                        this.game.hint = null;
                        // option ids offered for the selected item, in menu order
                        Vector options = new Vector();
                        // Option ids: 0 opens screen 16, 1 joins or raises an amount dialog, 2
                        // opens screen 12, 3 confirms a link, and 4 is always last. Key 'F' offers
                        // 2 and 4. Key 'N' offers 1, but returns early when lastAction is
                        // non-negative or -3.
                        if ('F' == this.game.lastKey) {
                            options.addElement(new Integer(2));
                        } else if ('N' == this.game.lastKey) {
                            if (this.game.lastAction >= 0 || this.game.lastAction == -3) {
                                return;
                            }

                            options.addElement(new Integer(1));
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
                            // 50, the shortage wording is used, and dirty and mode2 record the
                            // current state.
                            if (this.game.columnIndex > 0) {
                                this.game.busy2 = true;
                                String message = this.strings.amountPrefix + this.game.columnIndex + " " + this.strings.amountSuffix;
                                if (this.localPlayer.balance < this.game.columnIndex) {
                                    message = this.strings.amountParts[0] + " " + this.game.columnIndex + this.strings.amountParts[1];
                                    this.game.dirty = true;
                                    this.game.mode2 = this.currentState;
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
                            this.game.headerBox.setText("");
                        }

                        this.finishScroll();
                        break;
                    case 3:
                        if (gameAction == 8) {
                            this.finishScroll();
                            if (this.game.pressedIndex == 0) {
                                this.enterNumberInput();
                            }
                        }
                        break;
                    case 4:
                        if (gameAction == 8) {
                            this.finishScroll();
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
                            this.finishScroll();
                        }
                }
            }
        }
    }

    /**
     * Empties the local player's items and the command list, and zeroes the list's scroll fields
     * so that no stale index points past the emptied vector.
     */
    private void resetLists() {
        this.localPlayer.items.removeAllElements();
        this.game.commandList.items.removeAllElements();
        this.game.commandList.firstVisible = 0;
        this.game.commandList.selected = 0;
        this.game.commandList.visibleCount = 0;
    }

    /**
     * Called when joining the lounge. It clears loungeList and blockedList together with their
     * view positions, and sets atEnd so that the next addMessage scrolls new rows into view.
     */
    private void resetAllLists() {
        loungeList.removeAllElements();
        this.game.leftList.firstVisible = 0;
        this.game.leftList.selected = 0;
        this.game.leftList.visibleCount = 0;
        this.blockedList.removeAllElements();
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
     * selection and opens that entry. A row flagged showCounter restarts the blink and adds a log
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
            if (row.showCounter) {
                this.game.blinkCount = 0;
                this.game.blinkActive = true;
                this.addLogEntry(this.strings.logLine);
            }
        }

    }

    /**
     * Packet layout: type 1, subtype 1, then the name written by writeUTF (a two-byte length
     * followed by modified UTF-8). processIncoming routes the same type/subtype to
     * handleRequestReply. Exceptions are swallowed, so a failed send does nothing.
     */
    private void sendNameQuery2(String name) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);

        try {
            out.writeByte(1);
            out.writeByte(1);
            out.writeUTF(name);
            this.connection.sendOnPrimary(bytes.toByteArray(), 1);
        } catch (Throwable e) {
        }
    }

    /**
     * Writes type 1, subtype 17 and the local player's fields, which readRequest reads on arrival.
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
            out.writeByte(this.localPlayer.separatorChar);
            out.writeUTF(this.localPlayer.statusText);
            out.writeUTF(this.localPlayer.online ? "XXX" : "");
            if (target != null) {
                this.connection.sendMessage(bytes.toByteArray(), (byte)target.sortKey, 1);
            } else {
                this.connection.sendOnPrimary(bytes.toByteArray(), 1);
            }
        } catch (Throwable e) {
        }
    }

    /**
     * joinLounge true starts a lounge join: it moves state to selectedIndex, clears the lists and
     * sends on channel 1. joinLounge false instead sets awaitingReply2 and sends on channel 0.
     * Both replies arrive as type -4 and are handled in handleReplyPacket.
     */
    final void sendJoinRequest(boolean joinLounge, int retries) {
        if (joinLounge) {
            this.state = this.selectedIndex;
            this.resetAllLists();
        }

        this.awaitingReply2 = !joinLounge;
        this.retries = retries;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);

        try {
            out.writeByte(-4);
            out.writeByte(0);
            // The retry count is appended only when non-zero, so the packet is 2 bytes for zero
            // and 6 bytes otherwise.
            if (retries != 0) {
                out.writeInt(retries);
            }

            this.connection.sendOnPrimary(bytes.toByteArray(), joinLounge ? 1 : 0);
        } catch (Throwable e) {
        }
    }

    /**
     * Leaves a pending or joined lounge: it sends -5,-2, returns state to stateDefault, empties
     * blockedList and, if the screen exists, moves entryList with key -2.
     */
    final void cancelRequest() {
        this.dirty2 = false;
        this.invites.declined = false;
        this.connection.sendOnPrimary(new byte[]{-5, -2}, 1);
        this.state = this.stateDefault;
        this.blockedList.removeAllElements();
        if (this.game != null) {
            this.game.entryList.handleKey(-2);
        }
    }

    /**
     * Reads packets until none remain or busy2 is set. An exception while parsing one packet drops
     * the rest of that packet, and the loop continues with the next one.
     */
    private void processIncoming() {
        byte[] packet;
        if ((packet = this.connection.pollReceived(1)) == null) {
            packet = this.connection.pollReceived(0);
        }

        // busy2 is set when a session starts, which ends this loop and leaves later packets for
        // the session.
        while(!this.busy2 && packet != null) {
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
                    if (this.chatPanel != null) {
                        this.chatPanel.loadPending(in);
                    }
                } else if (type == -24) {
                    this.handleResponse(in);
                } else if (type == -26) {
                    this.handleUpdate(in);
                } else if (type == -25) {
                    this.handleListPacket(in);
                } else if (type == 51) {
                    this.invites.handleMessage(in, sender);
                } else {
                    byte subType;
                    if (type == 1) {
                        // Subtype 1 answers a name query and subtype 17 carries a profile;
                        // readRequest gets true only for packets that were not forwarded.
                        switch(subType = in.readByte()) {
                            case 1:
                                this.handleRequestReply(in);
                                break;
                            case 17:
                                this.readRequest(in, !forwarded);
                        }
                    } else if (type == -4) {
                        this.handleReplyPacket(in);
                    } else if (type == -5) {
                        in.readByte();
                        this.removeRequest(in.readByte());
                    } else if (type == -21) {
                        this.handleStatusPacket(in);
                    } else if (type == -94 && (subType = in.readByte()) == 0 && this.currentState == 31) {
                        this.game.entryList.items.removeAllElements();
                        byte rowCount = in.readByte();
                        this.backTarget = in.readInt();
                        this.totalCount = in.readInt();
                        // Page markers: with backTarget 20, 10 rows and totalCount 45, both the
                        // earlier marker (20 > 0) and the later one (30 < 45) are added.
                        if (this.backTarget > 0) {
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

                        if (this.backTarget + rowCount < this.totalCount) {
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
    private void handleStatusPacket(DataInputStream stream) {
        byte kind = -1;
        try {
            if ((kind = stream.readByte()) == 0) {
                byte count;
                // Counts are signed bytes, so a list holds at most 127 entries.
                LoungeScreen.scores = new int[count = stream.readByte()];
                for (int i = 0; i < count; i++)
                    LoungeScreen.scores[i] = stream.readInt();
                this.game.level = stream.readInt();
                this.game.pageNumber = stream.readInt();
            } else if (kind == 1) {
                String text;
                if ((text = stream.readUTF()).length() > 0)
                    this.game.infoText = text;
                this.awaitingReply = false;
                // The info text is kept only when non-empty, and is acknowledged with -21,2.
                this.connection.sendOnPrimary(new byte[] { -21, 2 }, 1);
            } else if (kind == 2) {
                byte count = stream.readByte();
                this.game.dataBlob = new byte[count];
                for (int i = 0; i < count; i++)
                    this.game.dataBlob[i] = stream.readByte();
            } else if (kind == 4) {
                byte subKind;
                if ((subKind = stream.readByte()) == 1) {
                    byte count = stream.readByte();
                    this.choices = new String[count];
                    int longest = 0;
                    // The longest string wins with strict '<', so ties keep the earlier index: for
                    // "ab", "abcd", "wxyz" the index is 1.
                    for (int i = 0; i < count; i++) {
                        this.choices[i] = stream.readUTF();
                        if (longest < this.choices[i].length()) {
                            longest = this.choices[i].length();
                            this.choiceIndexB = (byte)i;
                        }
                    }
                } else if (subKind == 0) {
                    byte count = stream.readByte();
                    this.choices2 = new String[count];
                    int longest = 0;
                    for (int i = 0; i < count; i++) {
                        this.choices2[i] = stream.readUTF();
                        if (longest < this.choices2[i].length()) {
                            longest = this.choices2[i].length();
                            this.choiceIndexA = (byte)i;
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
     * Completes the request from sendJoinRequest. When awaitingReply2 is set, it handles a
     * game-start reply. Otherwise it either finishes a pending lounge join or cancels. Any failure
     * rolls back, shows screen 29 and reports an error.
     */
    private void handleReplyPacket(DataInputStream in) {
        try {
            if (this.awaitingReply2) {
                this.replyCode = in.readByte();
                this.replyPayload = null;
                // The payload is whatever bytes remain after the reply code, and may be absent.
                if (in.available() > 0) {
                    this.replyPayload = new byte[in.available()];
                    in.readFully(this.replyPayload);
                }

                this.awaitingReply2 = false;
                // Invite path: while the challenge is neither pending a result nor closed, the
                // controller signals ready and, if the challenge was accepted, either starts the
                // session with the invite's seed (role 0) or opens screen 2.
                if (this.invites.active || this.retries != 0) {
                    if (!this.invites.resultPending && !this.invites.closed) {
                        this.invites.sendReady();
                        if (this.invites.accepted) {
                            if (this.invites.role == 0) {
                                // An existing lounge membership is cancelled before the session
                                // starts.
                                if (this.dirty2) {
                                    this.cancelRequest();
                                }

                                this.busy2 = true;
                                this.session.setState(this.replyCode, this.invites.seed);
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
                    this.connection.sendOnPrimary(new byte[]{-5}, this.invites.role == 0 ? 0 : 1);
                    return;
                }

                // Plain start: busy2 halts packet reading, a notice goes out when the secondary
                // status is 11 or 13, and the session starts with seed 0.
                this.busy2 = true;
                if (this.connection.getSecondaryStatus() == 11 || this.connection.getSecondaryStatus() == 13) {
                    this.connection.sendOnPrimary(new byte[]{-24, 6, 2}, 1);
                }

                this.localPlayer.iconIndex = 2;
                this.session.setState(this.replyCode, 0);
                return;
            }

            // state equal to selectedIndex means the join from sendJoinRequest(true) is pending.
            // It now becomes depth, a kind-7 row is posted, the profile is broadcast and the local
            // player is listed.
            if (this.state == this.selectedIndex) {
                this.dirty2 = true;
                this.state = this.depth;
                this.addMessage(new MessageRow(null, this.strings.leaveText, 7, 0, (PlayerRow)null, null));
                this.sendProfile((PlayerRow)null);
                this.blockedList.addElement(this.localPlayer);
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
                this.cancelRequest();
            }
        } catch (Throwable t) {
            // On failure, a pending start is abandoned by stopping the challenge. A joined lounge
            // is left through cancelRequest; otherwise -5,-2 is sent on channel 0.
            if (this.awaitingReply2) {
                this.awaitingReply2 = false;
                if (this.invites != null && this.invites.challenge != null) {
                    this.invites.sendStop(this.invites.challenge.playerName, false);
                }
            }

            if (this.dirty2) {
                this.cancelRequest();
            } else {
                this.connection.sendOnPrimary(new byte[]{-5, -2}, 0);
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
    private void handleListPacket(DataInputStream in) throws IOException {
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
                            MessageRow row = new MessageRow(name + " " + this.strings.levelLabel, text, 2, id, player, extra);
                            // Flag 'N' marks a new item; any new item in the packet triggers a
                            // single vibration.
                            if (flag == 'N') {
                                row.showCounter = true;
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
                            (row = new MessageRow(name, text, 3, id, (PlayerRow)null, extra)).title = title;
                            if (flag == 'N') {
                                row.showCounter = true;
                                hasNew = 1;
                            }

                            this.insertIntoBucket(row);
                            break;
                        }
                        case 2: {
                            String name = in.readUTF();
                            String text = in.readUTF();
                            String extra = in.readUTF();
                            MessageRow row = new MessageRow(name, text, 1, id, (PlayerRow)null, extra);
                            if (flag == 'N') {
                                row.showCounter = true;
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
                                row.showCounter = true;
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
                            (row = new MessageRow(name, text, 4, id, (PlayerRow)null, extra)).title = title;
                            if (flag == 'N') {
                                row.showCounter = true;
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
                    processChange(offset + count + 1);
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
                // Worked example with offset 30, 30 rows, 75 entries and pageLimit 30. The earlier
                // marker reads 1 to 30 (30-30+1 = 1). The later marker reads 61 to 75: first is
                // 61, and last, 90, is clamped to 75.
                if (offset > 0) {
                    first = offset - this.pageLimit + 1;

                    if (first < 1) {
                        first = 1;
                    }

                    TextItem item = new TextItem(0, this.strings.pageLabel + " " + first + " " + this.strings.ofLabel + " " + offset);
                    this.entries.insertElementAt(item, 0);
                }

                if (offset + count < this.totalEntries) {
                    first = offset + count + 1;
                    int last = first + this.pageLimit - 1;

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
                // chatOffset is then updated for the next comparison.
                this.game.leftList.handleKey(offset < this.chatOffset ? -2 : -1);

                this.chatOffset = offset;
                this.awaitingReply = false;
            }
        }

    }
}
