/*
 * Runs the lounge screen of the multiplayer client. It is both the command listener and a Runnable
 * whose run builds all screen state: it loads strings, commands and stored records, then the list
 * views on game and the local player, then opens or reuses the connection, and only then sets
 * active. showMessage opens a modal message on game, or queues it if one is already showing.
 * handleCommand moves that message's choice with left and right and, on fire, acts on whichever
 * pending prompt flag is set, then starts the close animation. The many boolean fields are those
 * prompt flags and are shared between the two methods.
 */
package com.altatro.redstar.client.Lounge;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public final class LoungeController implements CommandListener, Runnable {
    public static boolean active2 = true;
    /**
     * Passed to strings.loadLounge in run to pick the text set; resetPendingAction puts it back to
     * 0.
     */
    public static byte exitCode = 0;
    static int contentWidth = 0;
    static int screenWidth;
    /**
     * Static list that backs game.leftList; run replaces it with a fresh Vector every time it
     * executes.
     */
    static Vector loungeList = null;
    public PlayerRow localPlayer;
    MIDlet midlet;
    Panel session;
    LoungeScreen game;
    ChallengeController invites;
    RequestQueue chatPanel;
    int count;
    int height;
    LoungeStrings strings;
    com.altatro.redstar.client.core.multiplayer.MultiplayerClient connection;
    String message;
    /**
     * Set in run from connection.getQueryState() when a new connection is opened, or to 2 when the
     * secondary link already reports status 11.
     */
    int connectionState;
    /**
     * Modes 6, 7 and 9 send fire to answerCharge instead of a socket reset; mode 7 also lets left
     * and right move the choice.
     */
    int mode;
    int lastIndex;
    int itemCount;
    boolean busy3 = false;
    /**
     * Time of the latest connect attempt, set in run and again by the profile reset in
     * handleCommand.
     */
    long lastTime = 0L;
    Random random;
    long lastTick;
    long elapsed;
    /**
     * While set, fire with choice 0 sends extraText through chatPanel; either choice clears it.
     */
    boolean busy = false;
    String hint;
    String extraText;
    Vector blockedList = null;
    int columns = 3;
    int field0Height = 12;
    int field4Height = 100;
    Vector friendList;
    boolean active = false;
    /**
     * Advances 15, 60, 80 as run proceeds and ends at 100 even if run failed part way.
     */
    int loadProgress = 0;
    Displayable previous;
    String inviteMessage;
    Vector pendingList;
    boolean creatingRoom = false;
    int chatOffset = 0;
    /**
     * Record name whose mere presence means the terms were accepted; handleCommand writes a single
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
    long idleDelay = 45000L;
    String nickname = "";
    byte avatarId = -1;
    byte avatarColor = -1;
    String[] choices2;
    boolean alertShown = false;
    boolean closing = false;
    boolean suppressAlert = false;
    private boolean adPending = false;
    long lastActionTime = 0L;
    boolean firstLoad = false;
    boolean keyboardOpen = false;
    boolean confirmed;
    String linkUrl;
    Vector menuItems;
    /**
     * Five vectors allocated in run; the profile reset in handleCommand clears only indexes 0 to
     * 3.
     */
    Vector[] buckets;
    Command okCommand;
    Command cancelCommand;
    /**
     * Row count of cells; cells is allocated from it on the first spawn only, so a later change
     * does not resize the ring.
     */
    int bufferSize;
    int[][] cells;
    /**
     * Next row of cells to overwrite; wraps to 0 at bufferSize.
     */
    int particleIndex;

    public static boolean resetPendingAction() {
        exitCode = 0;
        return true;
    }

    public final void run() {
        try {
            this.loadProgress = 15;
            this.game.clearCaches();
            this.game.slider = new T9TextField(LoungeScreen.bodyFont2, true, true, true, true);
            loadOptions();
            this.game.rebuildLayout();
            this.strings.loadLounge(exitCode);
            // Command types 4 and 3 are the MIDP OK and CANCEL types.
            this.okCommand = new Command(this.strings.okLabel, 4, 0);
            this.cancelCommand = new Command(this.strings.cancelLabel, 3, 0);
            DataInputStream tutorialStream;
            // The record is taken in one read of available() bytes.
            if ((tutorialStream = com.altatro.redstar.client.extra.Storage.readRecord(this.tutorialKey)) != null) {
                this.tutorialData = new byte[tutorialStream.available()];
                tutorialStream.read(this.tutorialData);
            } else {
                this.tutorialData = new byte[this.defaultSize];
            }

            // Only the existence of the terms record matters; its content is never read here.
            DataInputStream termsStream = com.altatro.redstar.client.extra.Storage.readRecord(this.termsAcceptedKey);
            this.suppressAlert = false;
            if (termsStream != null) {
                this.suppressAlert = true;
            }

            this.createWidgets();
            this.loadProgress = 60;
            Thread.sleep(50L);
            LoungeScreen.pendingFlag = this.game.slider.height;
            this.friendList = new Vector<>();
            loungeList = new Vector<>();
            // The chat list leaves room for the slider below it, for example bottomY 300, slider
            // height 20, topY 40, gapLarge 5 gives 300 - 24 - 40 - 10 = 226 pixels.
            this.game.leftList = new ListView(LoungeScreen.bufferX, LoungeScreen.topY + LoungeScreen.gapLarge, LoungeScreen.bufferWidth, this.game.bottomY - (LoungeScreen.pendingFlag + 4) - LoungeScreen.topY - 2 * LoungeScreen.gapLarge, 0);
            this.game.leftList.setItems(loungeList);
            this.blockedList = new Vector<>();
            this.game.entryList = new ListView(LoungeScreen.bufferX, LoungeScreen.topY + LoungeScreen.gapLarge, LoungeScreen.bufferWidth, this.game.bottomY - LoungeScreen.topY - 2 * LoungeScreen.gapLarge, 2);
            this.game.entryList.setItems(this.blockedList);
            int start = 0;
            int lines;
            // number of menu lines that fit in the box, at most 6
            if ((lines = (LoungeScreen.boxHeight - 6 * LoungeScreen.bodyFont2.savedClipX) / LoungeScreen.bodyFont2.savedClipX) > 6)
                lines = 6;

            int menuHeight = lines * LoungeScreen.bodyFont2.savedClipX;

            // Five kind-5 rows with ids 0 to 4 form the lounge menu; their order here is their
            // order on screen.
            MessageRow buddiesRow = new MessageRow(this.strings.labelFriends, "", (byte) 5, 0, (PlayerRow) null, (short[]) null);
            this.menuItems.addElement(buddiesRow);
            MessageRow invitesRow = new MessageRow(this.strings.labelInvites, "", (byte) 5, 1, (PlayerRow) null, (short[]) null);
            this.menuItems.addElement(invitesRow);
            MessageRow blockedRow = new MessageRow(this.strings.labelBlocked, "", (byte) 5, 2, (PlayerRow) null, (short[]) null);
            this.menuItems.addElement(blockedRow);
            MessageRow onlineRow = new MessageRow(this.strings.labelOnline, "", (byte) 5, 3, (PlayerRow) null, (short[]) null);
            this.menuItems.addElement(onlineRow);
            MessageRow practiceRow = new MessageRow(this.strings.labelClans, "", (byte) 5, 4, (PlayerRow) null, (short[]) null);
            this.menuItems.addElement(practiceRow);
            this.buckets = new Vector[5];

            for (int i = 0; i < this.buckets.length; ++i)
                this.buckets[i] = new Vector<>();

            // Called only after buckets exist, since the unread flags are derived after all five
            // vectors are allocated.
            this.updateUnreadFlags();

            this.game.frame = new ListView(LoungeScreen.bufferX, LoungeScreen.topY + LoungeScreen.gapLarge, LoungeScreen.bufferWidth, menuHeight, 0);
            this.game.frame.setItems(this.menuItems);
            ScoreRow.font = LoungeScreen.bodyFont2;
            TextItem.textRenderer = LoungeScreen.bodyFont2;
            this.game.keypadItems = new Vector<>();
            this.game.keypad = new ListView(LoungeScreen.horizontalMargin, LoungeScreen.topY + LoungeScreen.bodyFont2.savedClipX + 8, screenWidth - 2 * LoungeScreen.horizontalMargin, LoungeScreen.boxHeight - (LoungeScreen.bodyFont2.savedClipX + 8) - 2 * LoungeScreen.gapLarge, 1);
            this.game.keypad.selection = 0;
            this.game.keypad.setItems(this.game.keypadItems);
            this.loadProgress = 80;
            Thread.sleep(50L);
            this.localPlayer = new PlayerRow();
            this.restoreProfile();
            this.localPlayer.status = 1;
            this.localPlayer.version = this.connection.getAppVersion();
            // firstLoad is true exactly when the restored profile is not registered.
            this.firstLoad = !this.localPlayer.registered;
            this.game.messageQueue = new ListView(LoungeScreen.bufferX, LoungeScreen.topY + LoungeScreen.gapLarge, LoungeScreen.bufferWidth, this.game.bottomY - LoungeScreen.topY - 2 * LoungeScreen.gapLarge, 2);
            this.game.messageQueue.setItems(this.localPlayer.messages);
            if (this.connection.getPrimaryStatus() != 0) {
                this.connection.resetPrimary();
            }

            // Status 11 on the secondary link means it is reused: a registered player first gets a
            // fixed three-byte packet on the primary channel, the name, processChange(0) and a
            // lazily created chatPanel, then a room request with state 2. Any other status starts
            // a fresh connection.
            if (this.connection.getSecondaryStatus() != 11) {
                this.connection.connectTo((com.altatro.redstar.client.core.multiplayer.ConnectionListener) null);
                this.connectionState = this.connection.getQueryState();
                this.lastTime = System.currentTimeMillis();
            } else {
                if (this.localPlayer.registered) {
                    this.connection.sendOnPrimary(new byte[]{-24, 6, 1}, 1);
                    this.sendText(this.localPlayer.name, false);
                    this.processChange(0);
                    if (this.chatPanel == null) {
                        this.chatPanel = new RequestQueue(this.connection, this, this.count, this.height);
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
            if (this.game.messageVisible) {
                this.game.queuedTitles.addElement(title);
                this.game.queuedBodies.addElement(body);
                return false;
            } else {
                // The current view is saved only when it differs from the saved one, so opening a
                // message over a message does not overwrite it.
                if (this.game.activeView != this.game.savedView) {
                    this.saveState();
                }

                this.alertShown = false;
                this.game.messageBody = body;
                this.game.messageTitle = title;
                Vector wrapped;
                // Height is wrapped lines plus two times the line height plus padding, capped at
                // messageMaxHeight; for example 3 lines of 15 pixels, padding 10 and max 200 give
                // 75 < 190, so height 85.
                if (((wrapped = LoungeScreen.bodyFont2.wrapText(body, this.game.messageWidth - this.game.messageFrame.paddingX)).size() + 2) * LoungeScreen.bodyFont2.savedClipX < this.game.messageMaxHeight - this.game.messageFrame.paddingY) {
                    this.game.messageHeight = (wrapped.size() + 2) * LoungeScreen.bodyFont2.savedClipX + this.game.messageFrame.paddingY;
                } else {
                    this.game.messageHeight = this.game.messageMaxHeight;
                }

                // Every new message starts on the first choice and begins its opening animation
                // from this timestamp.
                this.game.messageChoice = 0;
                this.game.messageVisible = true;
                this.game.messageDismissed = false;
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
    final void handleCommand(int command, int eventType) {
        if (!this.game.messageOpening && !this.game.messageClosing) {
            // left/4 and right/6 pick the answer of an open prompt
            if (this.creatingRoom || this.game.avatarConfirmPending || this.confirmed || this.closing || this.alertShown || this.busy3 || this.game.challengeConfirmPending || this.game.creditsPromptPending || this.game.linkPromptPending || this.mode == 7 || this.busy || this.keyboardOpen) {
                if (eventType == 2 || command == 52) {
                    this.game.messageChoice = 0;
                } else if (eventType == 5 || command == 54) {
                    this.game.messageChoice = 1;
                }
            }

            // down/8, up/2, fire/5
            if (eventType == 6 || command == 56) {
                LoungeScreen.bodyFont2.setClipRect(false);
            } else if (eventType != 1 && command != 50) {
                if (eventType == 8 || command == 53) {
                    if (this.game.creditsPromptPending) {
                        this.game.creditsPromptPending = false;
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
                            this.session.close();
                        }

                        this.game.linkPromptPending = false;
                    }

                    // Opens linkUrl, then releases and closes the session; if platformRequest
                    // throws, the session stays open.
                    if (this.confirmed) {
                        try {
                            this.midlet.platformRequest(this.linkUrl);
                            this.release();
                            this.session.close();
                        } catch (Throwable e) {
                        }
                    } else if (this.closing) {
                        this.closing = false;
                        this.clearList();
                    } else {
                        // Terms prompt: choice 1 closes the session, choice 0 stores the
                        // acceptance record so run will suppress the prompt next time.
                        if (this.alertShown) {
                            this.alertShown = false;
                            if (this.game.messageChoice == 1) {
                                this.release();
                                this.session.close();
                            } else {
                                this.suppressAlert = true;
                                try {
                                    com.altatro.redstar.client.extra.Storage.putRecord(this.termsAcceptedKey, new byte[]{1}, false);
                                } catch (Throwable e) {
                                }
                            }
                        } else if (this.game.avatarConfirmPending) {
                            this.game.avatarConfirmPending = false;
                            if (this.game.messageChoice == 0) {
                                try {
                                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                                    DataOutputStream out;
                                    (out = new DataOutputStream(bytes)).writeByte(-21);
                                    out.writeByte(4);
                                    out.writeByte(2);
                                    out.writeUTF(this.nickname);
                                    out.writeByte(this.avatarId);
                                    out.writeByte(this.avatarColor);
                                    this.connection.sendOnPrimary(bytes.toByteArray(), 1);
                                } catch (Throwable e) {
                                }
                            }
                        } else {
                            if (this.creatingRoom) {
                                if (this.game.messageChoice == 0) {
                                    this.creatingRoom = false;
                                    // The new row takes the list's size before insertion as its
                                    // index, and it is shown at the top only when chatOffset is 0,
                                    // yet the text is always sent.
                                    MessageRow firstMessage = new MessageRow("", this.game.slider.getText(), (byte) 10, this.game.leftList.items.size(), this.localPlayer, (short[]) null);
                                    if (this.chatOffset == 0) {
                                        this.game.leftList.items.insertElementAt(firstMessage, 0);
                                    }

                                    this.sendText(this.game.slider.getText());
                                    this.game.slider.setText("");
                                }
                            } else if (this.game.challengeConfirmPending) {
                                if (this.game.messageChoice == 0) {
                                    if (this.localPlayer.credits >= this.game.challengeCost) {
                                        // Challenge records are 19 elements long, with the id at
                                        // offset 1; for example challengeIndex 2 reads element 39.
                                        // Without enough credits the credits screen 21 opens
                                        // instead.
                                        int challengeId = ((Integer) this.game.challengeData.elementAt(this.game.challengeIndex * 19 + 1 + 0)).intValue();
                                        this.connection.sendChat(challengeId, this.game.hasChallengeMessage ? this.game.challengeMessage : "");
                                    } else {
                                        this.showScreen((byte) 21);
                                    }
                                }

                                this.game.challengeConfirmPending = false;
                            } else if (this.keyboardOpen) {
                                if (this.game.messageChoice == 0) {
                                    com.altatro.redstar.client.extra.Storage.removeRecord("rP", false);
                                    com.altatro.redstar.client.extra.Storage.removeRecord("Uid", false);
                                    if (this.chatPanel != null) {
                                        this.chatPanel.clearEntries();
                                    }

                                    // Only the first four buckets are cleared here.
                                    for (int i = 0; i < 4; ++i) {
                                        this.buckets[i].removeAllElements();
                                    }

                                    this.refreshLists();
                                    this.friendList.removeAllElements();
                                    this.game.chatLines.removeAllElements();
                                    this.localPlayer = null;
                                    this.localPlayer = new PlayerRow();
                                    this.localPlayer.registered = false;
                                    this.localPlayer.version = this.connection.getAppVersion();
                                    this.game.messageQueue.items.removeAllElements();
                                    this.game.messageScroll = 0;
                                    this.game.messageSelection = 0;
                                    this.connection.resetSecondary();
                                    this.connection.cancelQuery();
                                    this.lastTime = System.currentTimeMillis();
                                    this.connection.connectTo((com.altatro.redstar.client.core.multiplayer.ConnectionListener) null);
                                    this.showScreen((byte) 29);
                                    this.copyProfileFields();
                                }

                                this.keyboardOpen = false;
                            } else if (this.busy) {
                                if (this.game.messageChoice == 0) {
                                    try {
                                        if (this.chatPanel != null) {
                                            this.chatPanel.sendRequest(this.extraText, true);
                                        }

                                        // Records when the request was sent and sets adPending;
                                        // busy is cleared on both choices.
                                        this.lastActionTime = System.currentTimeMillis();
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
                                if (this.mode != 6 && this.mode != 7 && this.mode != 9) {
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

                    // Every fire press that gets this far starts closing the message, whichever
                    // prompt it answered.
                    this.game.messageClosing = true;
                }

            } else {
                LoungeScreen.bodyFont2.setClipRect(true);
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
     * Writes up to count new particles into the cells ring, five ints each. A count of zero or
     * less does nothing.
     */
    private void spawnParticles(int count) {
        if (count <= 0) {
            return;
        }
        if (this.cells == null) {
            this.cells = new int[this.bufferSize][5];
        }
        int limit = count;
        // A count above the capacity is clamped, so one call never overwrites its own particles.
        // For example, bufferSize 10, particleIndex 8 and count 4 fill rows 8, 9, 0 and 1.
        if (limit > this.bufferSize) {
            limit = this.bufferSize;
        }
        // ring buffer: oldest particles are overwritten when full
        for (int i = 0; i < limit; i++) {
            // nextInt() may be negative, so the offset from particleBase ranges from -4 to 4.
            this.cells[this.particleIndex][0] = this.game.particleBase + this.random.nextInt() % 5;
            this.cells[this.particleIndex][1] = 0;
            // Each particle in a batch is staggered by 3 units from the previous one.
            this.cells[this.particleIndex][2] = i * 3;
            this.cells[this.particleIndex][3] = 3;
            this.cells[this.particleIndex][4] = 0;
            this.particleIndex++;
            if (this.particleIndex >= this.bufferSize) {
                this.particleIndex = 0;
            }
        }
    }
}
