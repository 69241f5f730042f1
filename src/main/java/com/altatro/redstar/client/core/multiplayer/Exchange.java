/*
 * Runs one login exchange between the client and a game server and keeps its results in the
 * NetworkManager's fields. The constructor chooses and checks the server record and restores a
 * cached key no older than gameTimeout. runHandshake then sends the login packet up to ten times,
 * one second apart, while receive stores the reply's outcome and wakes it. The outcome becomes
 * chargeState for the display, and onAnswer steps through a pending server message or upgrade
 * prompt after the user answers. A failure goes through finish, which drops the cached key and
 * resets the primary channel.
 */
package com.altatro.redstar.client.core.multiplayer;

import com.altatro.redstar.client.Lounge.LoungeController;
import com.altatro.redstar.client.extra.RecordStorage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

final class Exchange {
    NetworkManager connection;
    /**
     * Set by receive once a reply is handled; it stops the resend loop, and any later replies are
     * ignored.
     */
    boolean done = false;
    /**
     * Created anew for each handshake; receive notifies it to cut the one-second wait short.
     */
    Object lock;
    /**
     * When true, a successful login keeps the primary channel instead of clearing and reseeding
     * it.
     */
    boolean keepChannel = false;
    /**
     * A demo login carries no key; receive then reads the 8-byte key the server returns.
     */
    boolean demo;
    /**
     * Only incremented, in onAnswer.
     */
    int answerCount = 0;

    Exchange(NetworkManager manager, Record record) {
        this.connection = manager;
        manager.chargeState = 1;
        manager.cancelRequested = true;
        this.keepChannel = false;
        if (record == null) {
            if (manager.gameServer == null) {
                manager.errorText = NetworkManager.connectFailedText;
                manager.errorTitle = NetworkManager.errorTitleText;
                manager.chargeState = 3;
                return;
            }
            record = manager.gameServer;
            this.keepChannel = true;
        } else {
            if (!record.address.startsWith("datagram://")) {
                manager.errorText = NetworkManager.connectFailedText;
                manager.errorTitle = NetworkManager.errorTitleText;
                manager.chargeState = 3;
                return;
            }
            if (record.hidden) {
                manager.errorText = NetworkManager.connectFailedText;
                manager.errorTitle = NetworkManager.errorTitleText;
                manager.chargeState = 3;
                return;
            }
        }
        if (record != null) {
            if (record.equals(manager.gameServer)) {
                // Same server with primary status 11, which a successful login sets: the command
                // counts as shown and the channel is kept.
                if (manager.getPrimaryStatus() == 11) {
                    manager.commandShown = true;
                    this.keepChannel = true;
                }
            } else {
                manager.commandShown = false;
                // Each cache entry holds an 8-byte timestamp followed by an 8-byte game key. The
                // key is reused only if it is no older than gameTimeout.
                byte[] cached = (byte[]) manager.cache.get(record.baseUrl);
                if (cached != null) {
                    try {
                        ByteArrayInputStream byteStream = new ByteArrayInputStream(cached);
                        DataInputStream dataStream = new DataInputStream(byteStream);
                        long timestamp = dataStream.readLong();
                        byte[] data = new byte[8];
                        dataStream.read(data);
                        // E.g. a key cached 60000 ms ago is reused when gameTimeout is at least
                        // 60000.
                        if (System.currentTimeMillis() - timestamp <= manager.gameTimeout) {
                            manager.gameKey = data;
                        }
                    }
                    catch (Throwable err) {
                    }
                }
            }
        }
        // Messages, the answer count and counters are reset before the new server is stored.
        manager.clearMessages();
        this.answerCount = 0;
        manager.resetCounter(0);
        manager.gameServer = record;
    }

    /**
     * Runs the login handshake. It sends a demo login without a key, or a keyed login using the
     * cached key. It then maps chargeResult to chargeState: 100 is success, 101 is failure, 102 is an
     * upgrade needed, 103 is a stale key.
     */
    final void runHandshake() {
        this.connection.chargeResult = 100;
        try {
            this.demo = false;
            // A keyed login needs both a cached key and an active primary channel; otherwise a
            // demo login is sent.
            if (this.connection.gameKey == null || !this.connection.primaryActive) {
                this.demo = true;
            }
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            DataOutputStream dataStream = new DataOutputStream(byteStream);
            // Packet: 241, a sequence byte, then 0 with the demo fields or 1 with the hex key. The
            // shared handshakeSeq rises once per call, and writeByte keeps only its low 8 bits.
            dataStream.writeByte(241);
            dataStream.writeByte(NetworkManager.handshakeSeq);
            NetworkManager.handshakeSeq++;
            if (this.demo) {
                dataStream.writeByte(0);
                dataStream.writeUTF("Demo");
                dataStream.writeUTF(this.connection.midletVersion);
                dataStream.writeUTF("V3X");
                dataStream.writeUTF(LoungeController.localeNames[LoungeController.exitCode]);
                // A missing Uid record sends an empty string; a read error leaves the field out.
                try {
                    DataInputStream input;
                    if ((input = RecordStorage.readRecord("Uid")) != null) {
                        dataStream.writeUTF(input.readUTF());
                    } else {
                        dataStream.writeUTF("");
                    }
                }
                catch (Throwable input) {
                }
                try {
                    DataInputStream input;
                    // The rP record holds a player name and then an email.
                    if ((input = RecordStorage.readRecord("rP")) != null) {
                        String playerName = input.readUTF();
                        String playerEmail = input.readUTF();
                        dataStream.writeUTF(playerName);
                        dataStream.writeUTF(playerEmail);
                    } else {
                        dataStream.writeUTF("");
                        dataStream.writeUTF("");
                    }
                }
                catch (Throwable input) {
                }
            } else {
                dataStream.writeByte(1);
                dataStream.writeUTF(NetworkManager.toHex(this.connection.gameKey));
            }
            byte[] data = byteStream.toByteArray();
            this.done = false;
            this.lock = new Object();
            int round = 0;
            // The same bytes are resent each round; receive's notify ends a wait early, so at most
            // 10 sends span about 10 seconds.
            while (!this.done && round < 10) {
                this.connection.sendData(data, 0);
                ++round;
                synchronized (this.lock) {
                    this.lock.wait(1000L);
                }
            }
            if (this.done) {
                // A stale key is dropped with its cache entry, and the retry then logs in as a
                // demo.
                if (this.connection.chargeResult == 103) {
                    this.connection.gameKey = null;
                    this.connection.cache.remove(this.connection.gameServer.baseUrl);
                    this.runHandshake();
                    return;
                }
                if (this.connection.chargeResult != 100) {
                    this.finish();
                } else if (this.connection.chargeResult == 100) {
                    // Saved so a failed key check can restore the primary sequence.
                    byte storedSeq = this.connection.primarySeq;
                    if (!this.keepChannel) {
                        this.connection.clearChannel(0);
                        this.connection.regenerateSeq(0, false);
                    }
                    // Once the key checks out on channel 0, it is cached with the current time in
                    // the 16-byte layout the constructor reads.
                    if (this.connection.awaitKeyCheck(0)) {
                        try {
                            ByteArrayOutputStream byteStream2 = new ByteArrayOutputStream(16);
                            DataOutputStream dataStream2 = new DataOutputStream(byteStream2);
                            dataStream2.writeLong(System.currentTimeMillis());
                            dataStream2.write(this.connection.gameKey);
                            this.connection.cache.put(this.connection.gameServer.baseUrl, byteStream2.toByteArray());
                        }
                        catch (Throwable err) {
                        }
                        this.connection.primaryActive = true;
                        this.connection.primaryStatus = 11;
                        NetworkManager.keepAliveInterval = 18000;
                    } else {
                        this.connection.primarySeq = storedSeq;
                        this.connection.chargeResult = 101;
                        this.finish();
                    }
                }
                // After any reply, success or not, the socket is reopened and cancelRequested
                // cleared.
                this.connection.reopenSocket();
                this.connection.cancelRequested = false;
            } else {
                // No reply came in all 10 rounds.
                this.connection.chargeState = 3;
                this.finish();
            }
        }
        catch (Throwable thrown) {
            // A send or wait that failed ends the exchange as a failure, as a timeout does.
            this.connection.chargeResult = 101;
            this.finish();
        }
        // Upgrade needed: chargeState 7 shows the prompt with OK and No labels and waits for
        // onAnswer.
        if (this.connection.chargeResult == 102) {
            this.connection.errorTitle = NetworkManager.upgradeTitle;
            this.connection.labelRight = NetworkManager.noLabel;
            this.connection.labelLeft = NetworkManager.okLabel;
            this.connection.chargeState = 7;
            return;
        }
        if (this.connection.chargeResult != 100) {
            this.connection.chargeState = 3;
            return;
        }
        // A timeout leaves chargeResult at 100 but chargeState at 3; this check keeps that
        // failure.
        if (this.connection.chargeState != 3) {
            // A pending notice is shown before any server command. Each is cleared once shown, and
            // each sets chargeState 6 so that onAnswer continues the flow.
            if (this.connection.lastNotice != null) {
                this.connection.errorTitle = NetworkManager.chargeAdviceTitle;
                this.connection.errorText = this.connection.lastNotice;
                this.connection.lastNotice = null;
                this.connection.chargeState = 6;
                return;
            }
            if (!this.connection.commandShown && this.connection.lastCommand != null) {
                this.connection.errorTitle = NetworkManager.serverMessageTitle;
                this.connection.errorText = this.connection.lastCommand;
                this.connection.lastCommand = null;
                this.connection.commandShown = true;
                this.connection.chargeState = 6;
                return;
            }
            // Nothing pending: chargeState 2 marks the connected state.
            this.connection.lastCommand = null;
            this.connection.chargeState = 2;
            this.connection.primaryActive = true;
        }
    }

    /**
     * Reply layout: a UTF result string. If it is non-empty, it is the error text, followed by a
     * reason byte (2 upgrade plus its URL, 1 stale key, any other failure). If it is empty, a
     * notice and a command follow (empty ones become null), then an 8-byte key for a demo login,
     * then trailing bytes.
     */
    final void receive(DataInputStream input) {
        if (this.done) {
            return;
        }
        try {
            byte reason;
            String result = input.readUTF();
            if (result.length() > 0) {
                switch (reason = input.readByte()) {
                    case 2: {
                        this.connection.chargeResult = 102;
                        this.connection.upgradeUrl = input.readUTF();
                        break;
                    }
                    case 1: {
                        this.connection.chargeResult = 103;
                        break;
                    }
                    default: {
                        this.connection.chargeResult = 101;
                    }
                }
                this.connection.errorTitle = NetworkManager.errorTitleText;
                this.connection.errorText = result;
            } else {
                byte[] info;
                this.connection.lastNotice = input.readUTF();
                if (this.connection.lastNotice.length() == 0) {
                    this.connection.lastNotice = null;
                }
                this.connection.lastCommand = input.readUTF();
                if (this.connection.lastCommand.length() == 0) {
                    this.connection.lastCommand = null;
                }
                int i = 0;
                byte[] b = null;
                if (this.demo) {
                    i = 0;
                    info = new byte[8];
                    while (i < 8) {
                        info[i] = input.readByte();
                        ++i;
                    }
                    this.connection.gameKey = info;
                }
                // Trailing bytes are read to the end of the reply.
                if (input.available() > 0) {
                    byte[] rest = new byte[input.available()];
                    input.readFully(rest);
                } else {
                    i = input.read();
                    ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
                    DataOutputStream dataStream = new DataOutputStream(byteStream);
                    while (i != -1) {
                        dataStream.writeByte(i);
                        i = input.read();
                    }
                    b = byteStream.toByteArray();
                }
            }
        }
        catch (Throwable e) {
            this.connection.chargeResult = 101;
        }
        // done is set and the sender woken even after a parse error, so runHandshake stops resending at
        // once.
        this.done = true;
        try {
            synchronized (this.lock) {
                this.lock.notify();
            }
        }
        catch (Throwable object) {
        }
    }

    /**
     * Drops the cached key so the next connect does not reuse it. Default error text is filled in,
     * and the title only when the text was also empty.
     */
    private void finish() {
        if (this.connection.gameServer != null) {
            this.connection.cache.remove(this.connection.gameServer.baseUrl);
        }
        if (this.connection.errorText == null || this.connection.errorText.length() <= 0) {
            this.connection.errorText = NetworkManager.connectFailedText;
            if (this.connection.errorTitle == null || this.connection.errorTitle.length() <= 0) {
                this.connection.errorTitle = NetworkManager.errorTitleText;
            }
        }
        this.connection.resetPrimary();
    }

    /**
     * Acts only in states 6, 7 and 9. On an upgrade prompt, answer 1 opens the upgrade URL in
     * state 8 and any other answer fails with the upgrade message. Otherwise a command not yet
     * shown is shown once, else the flow ends connected.
     */
    final void onAnswer(int answer) {
        ++this.answerCount;
        if (this.connection.chargeState != 7 && this.connection.chargeState != 6 && this.connection.chargeState != 9) {
            return;
        }
        if (this.connection.chargeResult == 102) {
            if (answer == 1) {
                this.connection.chargeState = 8;
                this.connection.openUpgradeUrl();
            } else {
                this.connection.errorText = NetworkManager.upgradeMessage;
                this.connection.errorTitle = NetworkManager.errorTitleText;
                this.connection.chargeState = 3;
            }
            return;
        }
        if (!this.connection.commandShown && this.connection.lastCommand != null) {
            this.connection.commandShown = true;
            this.connection.errorTitle = NetworkManager.serverMessageTitle;
            this.connection.errorText = this.connection.lastCommand;
            this.connection.lastCommand = null;
            this.connection.chargeState = 6;
        } else {
            this.connection.chargeState = 2;
            this.connection.lastCommand = null;
            this.connection.errorTitle = null;
            this.connection.errorText = null;
        }
    }
}
