/*
 * Runs the lounge screen's periodic logic. update() keeps work to 40 ms ticks, and each tick runs
 * updateTick for invite timeouts, deferred commands, screen changes by state, the menu slide and
 * room polling; updateTick then calls updateScroll to replay held keys through onKeyEvent.
 * Outgoing packets are built with DataOutputStream and passed to connection.send. saveProfile and
 * loadProfile must use the same field order in the "rP" record, and copyProfileFields copies the
 * loaded profile into the draft fields. animateSelection moves the displayed chip and point
 * counters toward the real values one step at a time and announces rank changes.
 */
package com.altatro.redstar.client.Lounge;

import com.altatro.redstar.client.core.multiplayer.NetworkManager;
import com.altatro.redstar.client.extra.RecordStorage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.midlet.MIDlet;

public final class LoungeController implements CommandListener, Runnable {
    MIDlet midlet;
    LoungeSession session;
    LoungeScreen game;
    InvitePanel invites;
    ChatPanel chatPanel;
    int menuIndex;
    LoungeStrings strings;
    public static boolean enabled = true;
    NetworkManager connection;
    String message;
    int connectionState;
    int mode;
    int width;
    int height;
    boolean connected = false;
    long startTime = 0L;
    int timeoutMillis = 15000;
    boolean busy = false;
    int attempts = 0;
    Random random;
    long lastTick;
    long elapsed;
    /**
     * Static tick counter. update() increments it once per executed tick and passes it to
     * updateTick, where it is compared with LoungeScreen.commandTick.
     */
    static int contentWidth = 0;
    String hint;
    /**
     * Static timestamp. In state 0, once pingIntervalMillis has passed since this time, updateTick
     * switches to screen 29; a value of 0 turns that check off.
     */
    static long lastRefreshTime = 0L;
    long pingIntervalMillis = 3000L;
    /**
     * Screen state, -1 until a screen is shown. States 0, 21, 29 and 31 each trigger extra work in
     * update and updateTick.
     */
    byte currentState = -1;
    boolean flagOn = false;
    int columns = 3;
    String draftName = "";
    String draftEmail = "";
    String draftCode = "";
    String draftTheme = "";
    String draftLocale = "";
    String draftVibrate = "";
    boolean draftSound;
    boolean draftSex;
    byte avatarId = 32;
    byte avatarColor = -1;
    boolean active = false;
    String statusText;
    Vector entries;
    /**
     * Cleared by sendSelect before each selection packet, so replies to the new selection start
     * from an empty list.
     */
    Vector pendingList = new Vector();
    /**
     * Value resent by sendRequest when state 31 has been idle for longer than idleDelay.
     */
    int backTarget = 0;
    /**
     * Time of the last ping or idle request; 0 turns off both idle checks in update.
     */
    long lastActivityTime = 0L;
    long pollDelay = 20000L;
    long idleDelay = 45000L;
    /**
     * While this is null in state 21, updateTick polls the room every 5 seconds.
     */
    String[] choices = null;
    long nextPollTime = 0L;
    /**
     * Sent as the last byte of the 4-byte room poll packet.
     */
    byte roomId = -1;
    byte seatId = -1;
    boolean alertShown = false;
    boolean dialogOpen = false;
    boolean suppressAlert = false;
    byte pendingAction;
    /**
     * Screen queued to open from state 29; -1 means nothing is queued.
     */
    byte pendingStage = -1;
    boolean flagSent = false;
    /**
     * muted, flagSent, scrollMedium and paused pick the key that updateScroll repeats, and they
     * are checked in that order, so only the first one set counts.
     */
    boolean muted = false;
    boolean scrollMedium = false;
    boolean paused = false;
    long lastScrollTime = 0L;
    long refreshDelay = 300L;
    int lastIndex = 1;
    /**
     * Number of slow repeats so far. While it differs from lastIndex, repeats wait refreshDelay;
     * once it equals lastIndex, they come every scrollHold.
     */
    int mark = 0;
    long scrollHold = 20L;
    boolean awaitingReply = false;
    int errorCount = 0;
    private boolean adPending = false;
    long lastActionTime = 0L;
    /**
     * Screen that updateTick opens once game.commandPending is set and commandDelay ticks have
     * passed.
     */
    byte pendingCommand;
    public PlayerRow localPlayer;
    /**
     * topColor and bottomColor are passed to every ProgressBar that createWidgets builds.
     */
    int topColor = 8888738;
    int bottomColor = 3160637;
    /**
     * Shared by the chip and point animations, so only one counter step happens per interval.
     */
    long lastSyncTime = 0L;
    long scrollCooldown;
    long adjustDelay = 100L;
    /**
     * adjustingSpeed and adjustingRank keep the chip and point animations from running at the same
     * time.
     */
    boolean adjustingSpeed = false;
    boolean adjustingRank = false;
    boolean ready;
    String lastError;
    boolean closed;
    /**
     * subTicks resets on every tick because its threshold is 1, so ticks counts the active ticks.
     */
    private int ticks;
    private int subTicks;
    int[][] grid;

    /**
     * Sends a 6-byte packet: byte -25, byte 6, then the 4-byte int value.
     */
    final void sendSelect(int value) {
        final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(buffer);
        // Both flags are set before the packet is written, so a fast reply finds the list already
        // empty.
        this.awaitingReply = true;         this.pendingList.removeAllElements();

        try {
            out.writeByte(-25);
            out.writeByte(6);
            out.writeInt(value);
        } catch (Throwable ex) {
            ;
        }

        // The second argument to send is 1, as in every send in this class.
        this.connection.send(buffer.toByteArray(), 1);
    }

    /**
     * Sends byte -25, byte 5, then the text through writeUTF, which adds a 2-byte length before
     * the modified UTF-8 bytes.
     */
    private void sendText(String text) {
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
    final void sendRequest(int value) {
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
            out.writeUTF(this.localPlayer.name);
            out.writeUTF(this.localPlayer.email);
            out.writeByte(this.localPlayer.avatarColor);
            out.writeByte(this.localPlayer.avatarId);
            out.writeInt(this.localPlayer.chips);
            out.writeInt(this.localPlayer.points);
            out.writeInt(this.localPlayer.wins);
            out.writeUTF(this.localPlayer.locale);
            out.writeUTF(this.localPlayer.region);
            out.writeBoolean(this.localPlayer.soundOn);
            out.writeBoolean(this.localPlayer.male);
            out.writeUTF(this.localPlayer.tagline);
            out.writeUTF(this.localPlayer.location);
            RecordStorage.write("rP", buffer.toByteArray(), true);
            // Reached only after the record write returns, so if any step throws, loaded and the
            // draft fields keep their previous values.
            this.localPlayer.loaded = true;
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
        DataInputStream in = RecordStorage.read("rP");
        PlayerRow player = null;
        if (in != null) {
            try {
                player = new PlayerRow();
                player.name = in.readUTF();
                player.email = in.readUTF();
                player.avatarColor = in.readByte();
                player.avatarId = in.readByte();
                player.chips = in.readInt();
                player.setPoints(in.readInt());
                player.wins = in.readInt();
                player.locale = in.readUTF();
                player.region = in.readUTF();
                player.soundOn = in.readBoolean();
                player.male = in.readBoolean();
                player.tagline = in.readUTF();
                player.location = in.readUTF();
            } catch (Throwable ex) {
            }
        }

        return player;
    }

    /**
     * Setting the displayed counters to the stored values leaves animateSelection nothing to
     * animate at startup. Returns whether a saved profile existed.
     */
    private boolean restoreProfile() {
        PlayerRow player;
        if ((player = loadProfile()) != null) {
                this.localPlayer = player;
                this.game.displayedChips = this.localPlayer.chips;
                this.game.displayedPoints = this.localPlayer.points;
                this.localPlayer.loaded = true;
                this.copyProfileFields();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Copies the profile into the draft fields and puts the name into strings.texts[34];
     * draftVibrate takes the region field.
     */
    private void copyProfileFields() {
        this.draftName = this.localPlayer.name;
        this.draftEmail = this.localPlayer.email;
        this.draftCode = this.localPlayer.code;
        this.draftTheme = this.localPlayer.theme;
        this.avatarId = this.localPlayer.avatarId;
        this.avatarColor = this.localPlayer.avatarColor;
        this.draftLocale = this.localPlayer.locale;
        this.draftSound = this.localPlayer.soundOn;
        this.draftVibrate = this.localPlayer.region;
        this.draftSex = this.localPlayer.male;
        this.strings.texts[34] = this.localPlayer.name;
    }

    /**
     * The header must be built first, because the header bar's Y position uses header.height. For
     * example, menuFont height 12 and header height 20 give 60 + 40 + 24 = 124.
     */
    private void createWidgets() {
        this.game.header = new HeaderBox(LoungeScreen.listFont, true, true, true, true);
        this.game.headerBar = new com.altatro.redstar.client.ui.ProgressBar(this.topColor, this.bottomColor, 10, LoungeScreen.menuFont.height * 2);
        this.game.headerBar.setPosition(this.game.barX, LoungeScreen.menuFont.height * 5 + this.game.header.height * 2 + LoungeScreen.menuFont.height * 2);
        // Both list scroll bars are textFont.height times columns tall, so 3 text rows by default.
        this.game.listBar = new com.altatro.redstar.client.ui.ProgressBar(this.topColor, this.bottomColor, 10, LoungeScreen.textFont.height * this.columns);
        this.game.listBar.setPosition(this.game.barX, this.game.listBarY);
        this.invites.scrollBar = new com.altatro.redstar.client.ui.ProgressBar(this.topColor, this.bottomColor, 10,LoungeScreen.textFont.height * this.columns);
        this.invites.scrollBar.setPosition(this.game.barX, this.game.inviteBarY);
        this.game.footerBar = new com.altatro.redstar.client.ui.ProgressBar(this.topColor, this.bottomColor, 10, LoungeScreen.menuFont.height * 2);
        this.game.footerBar.setPosition(this.game.barX, this.game.footerBarY);
        this.game.popupBar = new com.altatro.redstar.client.ui.ProgressBar(this.topColor, this.bottomColor, 10, LoungeScreen.menuFont.height * 2);
        this.game.popupBar.setPosition(this.game.popupX, this.game.popupY);
    }

	/**
	 * Listeners stay disabled while the menu is open; finishScroll turns them back on. A mode
	 * outside 0 to 5 keeps the previous menuItems.
	 */
	private void buildMenu(int mode) {
         this.disableListeners();
         this.game.menuType = mode;
         int index;
         switch (this.game.menuType) {
             case 0:
                 this.game.menuItems = new String[]{this.strings.mainMenuEntry, this.invites.enabled ? this.strings.invitesOnLabel : this.strings.invitesOffLabel, !this.flagOn ? this.strings.flagOffLabel : this.strings.flagOnLabel, this.strings.mainMenuExtra, this.strings.closeLabel.toLowerCase()};
                 break;
             case 1:
                 this.game.menuItems = new String[]{this.strings.optionLabels[0], this.strings.optionLabels[1],this.strings.optionLabels[2],this.strings.backLabel};
                 break;
             case 2:
                 final Vector labels = new Vector();
                 // Add friend is offered only when relationStatus is negative and not -3. Relation
                 // 'F' gets only a message entry, and any relation other than 'N' or 'F' gets add
                 // or remove plus message.
                 if ('N' == this.game.relation) {
                     if (this.game.relationStatus < 0 && this.game.relationStatus != -3) {
                         labels.addElement(this.strings.addFriendLabel);
                     }
                 } else if ('F' == this.game.relation) {
                     labels.addElement(this.strings.messageLabel);
                 } else {
                     if (this.game.relationStatus < 0 && this.game.relationStatus != -3) {
                         labels.addElement(this.strings.addFriendLabel);
                     } else {
                         labels.addElement(this.strings.removeFriendLabel);
                     }
                     labels.addElement(this.strings.messageLabel);
                 }

                 // tableData holds 19 elements per row, and element 4 of the row is checked for
                 // text. For example, selectedRow 2 reads index 42; if it is non-empty, the link
                 // entry is added.
                 if (((String) this.game.tableData.elementAt(this.game.selectedRow * 19 + 1 + 3)).length() > 0) {
                     labels.addElement(this.strings.linkLabel);
                 }

				 labels.addElement(this.strings.backLabel);

                 this.game.menuItems = new String[labels.size()];

                 for (index = 0; index < this.game.menuItems.length; ++index) {
                     this.game.menuItems[index] = (String) labels.elementAt(index);
                 }
                 break;
             case 3:
                 this.game.menuItems = new String[]{this.strings.confirmLabel, this.strings.backLabel};
                 break;
             case 4:
                 this.game.menuItems = new String[]{this.strings.viewAllLabel, this.strings.viewFriendsLabel, this.strings.viewOnlineLabel, this.strings.viewTopLabel, this.strings.backLabel};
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
                 if ((itemWidth = LoungeScreen.menuFont.stringWidth(this.game.menuItems[index])) > this.game.menuWidth) {
                     this.game.menuWidth = itemWidth;
                 }
             }
         }
         this.game.menuSelection = 0;

         this.game.menuAnimStart = System.currentTimeMillis();
         this.game.menuAnimState = this.game.menuOpening;
         // Calling updateTick right away starts the slide from the fresh menuAnimStart.
         this.updateTick(contentWidth);
     }

    final void finishScroll() {
        // Only an opening or open menu can start closing; the close restarts the clock, so the
        // offset falls from the full range.
        if (this.game.menuAnimState == this.game.menuOpening || this.game.menuAnimState == this.game.menuOpen) {
            this.enableListeners();
            this.game.menuAnimStart = System.currentTimeMillis();
            this.game.menuAnimState = this.game.menuClosing;
        }

    }

    private void updateTick(int tick) {
        int range;
        // The !timedOut check makes this run once per invite. A type 0 invite that expires during
        // play in mode 6 or 7 leaves the game and aborts the connection, then closes it unless its
        // status is already 0.
        if (this.invites != null && this.invites.open && this.invites.openedAt + this.invites.timeout < System.currentTimeMillis() && !this.invites.timedOut) {
            if (this.invites.type == 0 && this.game.playing && (this.mode == 7 || this.mode == 6)) {
                this.game.leaving = true;
                this.connection.abort();
                if (this.connection.getStatus() != 0) {
                    this.connection.close();
                }
            }

            this.invites.timedOut = true;
            this.invites.closing = true;
        }

        // The delay is counted in ticks of about 40 ms each; for example, a commandDelay of 5
        // waits about 200 ms after commandTick.
        if (this.game.commandPending && tick - LoungeScreen.commandTick > LoungeScreen.commandDelay) {
            this.showScreen(this.pendingCommand);
            this.game.commandPending = false;
        }

        if (this.currentState == 0) {
            if (this.active && lastRefreshTime != 0L && System.currentTimeMillis() - this.pingIntervalMillis > lastRefreshTime) {
                this.showScreen((byte) 29);
                System.gc();
            }
        } else if (this.currentState == 29) {
            // The notice is shown again on every tick in state 29 while not playing, unless
            // suppressAlert is set.
            if (!this.game.playing && !this.suppressAlert) {
                this.showMessage(this.strings.noticeTitle, this.strings.noticeText, false);
                this.alertShown = true;
            }

            // Waits while connectionState is 1. Connection state 3 shows 29 again; a profile that
            // is not yet loaded stores the target in pendingAction and opens 28 first; otherwise
            // the queued screen opens.
            if (this.pendingStage != -1 && this.connectionState != 1) {
                if (this.connectionState == 3) {
                    this.showScreen((byte) 29);
                } else if (this.localPlayer != null && !this.localPlayer.loaded) {
                    this.pendingAction = this.pendingStage;
                    this.showScreen((byte) 28);
                } else {
                    this.showScreen(this.pendingStage);
                }
            }
        }

        if (this.game.menuAnimState == this.game.menuOpening) {
            // The offset grows linearly with time. For example, 4 buttons of height 20 with gap 4
            // give a range of 96; with a 200 ms duration, 100 ms in gives an offset of 48, and the
            // state becomes open once the offset reaches 96.
            range = this.game.menuType == 5 ? LoungeScreen.padX * 2 + this.game.menuItems.length * LoungeScreen.listFont.height : (LoungeScreen.buttonHeight + LoungeScreen.buttonGap) * this.game.menuItems.length;
            this.game.menuAnimOffset = (int) ((System.currentTimeMillis() - this.game.menuAnimStart) * range / this.game.menuAnimDuration);
            if (this.game.menuAnimOffset >= range) {
                this.game.menuAnimOffset = range;
                this.game.menuAnimState = this.game.menuOpen;
            }
        } else if (this.game.menuAnimState == this.game.menuClosing) {
            range = this.game.menuType == 5 ? LoungeScreen.padX * 2 + this.game.menuItems.length * LoungeScreen.listFont.height : (LoungeScreen.buttonHeight + LoungeScreen.buttonGap) * this.game.menuItems.length;
            this.game.menuAnimOffset = (int) (range - (System.currentTimeMillis() - this.game.menuAnimStart) * range / this.game.menuAnimDuration);
            if (this.game.menuAnimOffset <= 0) {
                this.game.menuAnimOffset = 0;
                this.game.menuAnimState = this.game.menuClosed;
            }
        }

        if (this.currentState == 21 && this.nextPollTime < System.currentTimeMillis() && this.choices == null) {
            // Room poll packet: bytes 235, 4, 1 and roomId, sent at most once every 5 seconds.
            this.connection.send(new byte[] { (byte) 235, (byte) 4, (byte) 1, this.roomId }, 1);
            this.nextPollTime = System.currentTimeMillis() + 5000L;
        }

        this.updateScroll();
    }

    // Auto-repeats a held key: after the first delay it repeats every scrollHold ms.
    private void updateScroll() {
        long now;
        // With mark 0 and lastIndex 1, the first repeat comes more than 300 ms after
        // lastScrollTime and raises mark to 1; after that a repeat comes every scrollHold (20 ms
        // or more).
        if (this.muted) {
            if (this.mark == this.lastIndex) {
                now = System.currentTimeMillis();
                if (this.lastScrollTime + this.scrollHold < now) {
                    this.onKeyEvent(-6, 6);
                    this.lastScrollTime = System.currentTimeMillis();
                }

                return;
            }

            now = System.currentTimeMillis();
            if (this.lastScrollTime + this.refreshDelay >= now) {
                return;
            }

            this.onKeyEvent(-6, 6);
        } else if (this.flagSent) {
            if (this.mark == this.lastIndex) {
                now = System.currentTimeMillis();
                if (this.lastScrollTime + this.scrollHold < now) {
                    this.onKeyEvent(-1, 1);
                    this.lastScrollTime = System.currentTimeMillis();
                }

                return;
            }

            now = System.currentTimeMillis();
            if (this.lastScrollTime + this.refreshDelay >= now) {
                return;
            }

            this.onKeyEvent(-1, 1);
        } else if (this.scrollMedium) {
            if (this.mark == this.lastIndex) {
                now = System.currentTimeMillis();
                if (this.lastScrollTime + this.scrollHold < now) {
                    this.onKeyEvent(-2, 2);
                    this.lastScrollTime = System.currentTimeMillis();
                }

                return;
            }

            now = System.currentTimeMillis();
            if (this.lastScrollTime + this.refreshDelay >= now) {
                return;
            }

            this.onKeyEvent(-2, 2);
        } else {
            // If no repeat flag is set, the method returns without sending a key.
            if (!this.paused) {
                return;
            }

            if (this.mark == this.lastIndex) {
                now = System.currentTimeMillis();
                if (this.lastScrollTime + this.scrollHold < now) {
                    this.onKeyEvent(-5, 5);
                    this.lastScrollTime = System.currentTimeMillis();
                }

                return;
            }

            now = System.currentTimeMillis();
            if (this.lastScrollTime + this.refreshDelay >= now) {
                return;
            }

            this.onKeyEvent(-5, 5);
        }

        // Reached only on a slow repeat, so mark counts slow repeats and not fast ones.
        this.lastScrollTime = System.currentTimeMillis();
        ++this.mark;
    }

    // Runs at most one tick per 40 ms and catches up on missed ticks.
    public final void update() {
        if (!this.closed) {
            if (this.currentState == 29) {
                // In state 29 the connection is pinged every pollDelay, 20 seconds.
                if (this.lastActivityTime != 0L && this.lastActivityTime + this.pollDelay < System.currentTimeMillis()) {
                    this.connection.ping();
                    this.lastActivityTime = System.currentTimeMillis();
                }
            } else if (this.currentState == 31 && !this.game.dialogVisible && !this.game.playing && !this.invites.open && this.lastActivityTime != 0L && this.lastActivityTime + this.idleDelay < System.currentTimeMillis()) {
                this.sendRequest(this.backTarget);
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

            ++contentWidth;
            this.updateTick(contentWidth);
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

            if (this.chatPanel != null) {
                this.chatPanel.update();
                // adPending is cleared before the attempt, so a failed launch is not tried again.
                // The launch also needs more than one second since lastActionTime.
                if (this.adPending) {
                    this.adPending = false;
                    if (this.lastActionTime + 1000L < System.currentTimeMillis()) {
                        try {
                            PanelItem item;
                            // Ad entries are opened through the server's redirect.
                            if ((item = (PanelItem) this.chatPanel.items.elementAt(this.chatPanel.selectedIndex)) instanceof PanelItem && item.kind == 2) {
                                // The URL is baseUrl + "/AdRedirect?url=" + encoded hint +
                                // "&alias=" + encoded player name.
                                this.hint = new StringBuffer().append(this.connection.server.baseUrl).append("/AdRedirect?url=").append(NetworkManager.urlEncode(this.hint)).append("&alias=").append(NetworkManager.urlEncode(this.localPlayer.name)).toString();
                            }

                            // A request that succeeds ends the session through session.exit and
                            // returns at once.
                            this.midlet.platformRequest(this.hint);
                            this.session.exit();
                            return;
                        } catch (Throwable ex) {
                        }
                    }
                }
            }

            this.animateSelection();
        }
    }

    private void animateSelection() {
        // Chips are animated first, while points stay paused; points move only after chips match,
        // no rank effect is running, and the state is 29.
        if (this.localPlayer != null && this.localPlayer.loaded && this.game != null) {
            long cooldown;
            if (this.adjustingRank || this.game.displayedChips == this.localPlayer.chips) {
                this.adjustingSpeed = false;
            } else {
                // Step interval is 200 minus 4 times the gap, with a minimum of 2 ms. For example,
                // a gap of 30 gives 80 ms, and any gap of 50 or more gives 2 ms.
                if (200 > Math.abs(this.localPlayer.chips - this.game.displayedChips)) {
                    cooldown = (long) (200 - 4 * Math.abs(this.localPlayer.chips - this.game.displayedChips));
                    this.scrollCooldown = cooldown;
                    if (cooldown < 2L) {
                        this.scrollCooldown = 2L;
                    }
                } else {
                    this.scrollCooldown = 2L;
                }

                if (System.currentTimeMillis() > this.lastSyncTime + this.scrollCooldown) {
                    this.adjustingSpeed = true;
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

                    this.lastSyncTime = System.currentTimeMillis();
                    return;
                }
            }

            if (!this.game.rankAnimating && !this.adjustingSpeed && this.game.displayedPoints != this.localPlayer.points && this.currentState == 29) {
                // Points move by 1 every adjustDelay (100 ms), so each step can cross at most one
                // rank boundary.
                if (System.currentTimeMillis() > this.lastSyncTime + this.adjustDelay) {
                    this.adjustingRank = true;
                    int oldRank = PlayerRow.rankOf(this.game.displayedPoints);
                    if (this.game.displayedPoints < this.localPlayer.points) {
                        this.game.displayedPoints += 1;
                    } else {
                        this.game.displayedPoints -= 1;
                    }

                    int newRank = PlayerRow.rankOf(this.game.displayedPoints);
                    if (oldRank != newRank) {
                        String oldArticle = "a ";
                        // Uses "an " when the rank name starts with 'a' or 'e'. The new rank's
                        // name is read from localPlayer.rankIndex.
                        if (PlayerRow.rankNames[oldRank].charAt(0) == 'a' || PlayerRow.rankNames[oldRank].charAt(0) == 'e') {
                            oldArticle = "an ";
                        }

                        String newArticle = "a ";
                        if (PlayerRow.rankNames[this.localPlayer.rankIndex].charAt(0) == 'a' || PlayerRow.rankNames[this.localPlayer.rankIndex].charAt(0) == 'e') {
                            newArticle = "an ";
                        }

                        if (oldRank < newRank) {
                            this.showMessage(this.strings.rankTitle, new StringBuffer().append(this.strings.rankUpPrefix).append(oldArticle).append("\"").append(PlayerRow.rankNames[oldRank]).append("\"").append(this.strings.rankToText).append(newArticle).append("\"").append(PlayerRow.rankNames[this.localPlayer.rankIndex]).append("\"").toString(), false);
                        } else {
                            this.showMessage(this.strings.rankTitle, new StringBuffer().append(this.strings.rankDownPrefix).append(oldArticle).append("\"").append(PlayerRow.rankNames[oldRank]).append("\"").append(this.strings.rankToText).append(newArticle).append("\"").append(PlayerRow.rankNames[this.localPlayer.rankIndex]).append("\"").toString(), false);
                        }

                        this.addLogEntry(this.strings.rankLogEntry);
                        this.game.rankAnimStart = System.currentTimeMillis();
                        this.game.rankAnimating = true;
                        // Five effects start below the first rank icon and move down half an icon
                        // twice and up twice, with the last argument rising 15, 30, 45, 60, 75.
                        int effectY = LoungeScreen.splitPosition + this.game.rankIcons[0].getHeight() + this.game.rankIconGap;
                        int effectX = LoungeScreen.marginSmall;
                        this.game.spawnEffect(effectX, effectY, 5, 15);
                        effectY += this.game.rankIcons[0].getHeight() / 2;
                        this.game.spawnEffect(effectX, effectY, 5, 30);
                        effectY += this.game.rankIcons[0].getHeight() / 2;
                        this.game.spawnEffect(effectX, effectY, 5, 45);
                        effectY -= this.game.rankIcons[0].getHeight() / 2;
                        this.game.spawnEffect(effectX, effectY, 5, 60);
                        effectY -= this.game.rankIcons[0].getHeight() / 2;
                        this.game.spawnEffect(effectX, effectY, 5, 75);
                    }

                    this.lastSyncTime = System.currentTimeMillis();
                    return;
                }
            } else {
                this.adjustingRank = false;
            }

            // rankAnimating clears after rankAnimDuration, which lets the point animation
            // continue.
            if (this.game.rankAnimating && this.game.rankAnimStart + this.game.rankAnimDuration < System.currentTimeMillis()) {
                this.game.rankAnimating = false;
            }

        }
    }

    private void addLogEntry(String entry) {
        // Locks the shared vector while adding. A duplicate entry is ignored, and logOffset is
        // reset only when the first entry arrives.
        synchronized (this.game.logEntries) {
            if (!this.game.logEntries.contains(entry)) {
                this.game.logEntries.addElement(entry);
                if (this.game.logEntries.size() == 1) {
                    this.game.logOffset = this.game.logStartOffset;
                }
            }
        }
    }

}
