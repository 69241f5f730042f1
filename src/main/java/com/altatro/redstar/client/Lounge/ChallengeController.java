/*
 * Runs a challenge handshake between the local player and one opponent over the lounge connection.
 * startSession makes this side the challenger, picks a server and a seed, and sends an invitation.
 * handleMessage handles incoming invitations (code 0), acceptances (code 1) and code 4 messages,
 * where vote 1 is a stop and vote 0 is a ready. handleKey lets the invited side accept or decline
 * and lets the challenger cancel. finish then charges, connects or signals ready depending on
 * role, and reset returns to idle with role -1. Messages begin with 51, the code, the role and the
 * sender's name; they are prefixed with -82 and the target name for sendReliable when the
 * opponent's sortKey is Integer.MAX_VALUE, and are otherwise sent with sendMessage to sortKey.
 */
package com.altatro.redstar.client.Lounge;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Display;

import com.altatro.redstar.client.ui.ProgressBar;

public final class ChallengeController {
    LoungeController game;
    LoungeScreen owner;
    
    /**
     * The opponent in the current session, or null when idle. Its sortKey decides between
     * sendMessage and the -82 prefixed sendReliable path.
     */
    PlayerRow challenge = null;
    ProgressBar view;
    
    /**
     * active holds while a session runs; finished is set once this side accepts or receives an
     * acceptance; accepted is set once a ready (vote 0) arrives; readySent is set once sendReady
     * has run.
     */
    boolean active = false;
    boolean finished = false;
    boolean accepted = false;
    boolean readySent = false;
    boolean isChallenger = false;
    
    com.altatro.redstar.client.core.multiplayer.Record server;
    
    /**
     * Match seed, either in 1..10000 from pickServer or taken from a received invitation; it is
     * passed to startMatch and sendJoinRequest.
     */
    int seed;
    
    /**
     * Set when a stop (vote 1) arrives from the opponent; the next key press or invitation then
     * resets the session.
     */
    boolean resultPending = false;
    boolean closed = false;
    boolean showTimer = false;
    boolean timedOut = false;
    
    long startTime;
    long timeoutMs = 30000L;
    
    boolean declined = false;
    boolean returnToOwner = false;
    
    /**
     * Role of the current session, or -1 when idle. Role 0 uses a channel server; roles 1 and 2
     * use loungeServer or servers from getServers(1).
     */
    byte role = -1;
    
    int selectedOption = 0;
    
    boolean enabled = true;
    
    public ChallengeController(LoungeController parent, LoungeScreen owner) {
        game = parent;
        this.owner = owner;
    }
    
    /**
     * Role 0 picks a random entry of game.channels and fails when there is none; other roles use
     * loungeServer. Taking Math.abs of the remainder keeps the index in 0..length-1: a draw of -7
     * with 3 channels gives -7 % 3 = -1, so index 1.
     */
    private boolean pickServer(byte role) {
        com.altatro.redstar.client.core.multiplayer.Record server;
        
        if (role == 0) {
            if (game.channels == null || game.channels.length == 0)
                return false;
            
            server =game.channels[Math.abs(game.random.nextInt() %
              game.channels.length)];
        } else
            server = game.connection.loungeServer;
        
        this.server = server;
        
        // The seed lies in 1..10000: a draw of -12345 gives -2345, abs gives 2345, and adding 1
        // gives 2346.
        seed = Math.abs(game.random.nextInt() % 10000) + 1;
        
        return true;
    }
    
    final void handleMessage(DataInputStream data, String sender) {
        try {
            // Every message opens with the code, the sender's role and the sender's name; the name
            // is kept as target for any reply.
            byte code = data.readByte();
            byte role = data.readByte();
            String target = data.readUTF();
            
            // Apart from invitations (code 0), a message whose role differs from the current
            // session is refused with a stop; a stop (vote 1) is not answered, as in case 4.
            if (code != 0 && role != this.role) {
                if (code != 4 || data.readByte() == 0)
                    sendStop(target, false);
                
                return;
            }
            
            switch (code) {
            case 0:
                // A finished session that is still awaiting its result is cleared first, so the
                // new invitation can be taken.
                if (resultPending)
                    reset();
                
                // Only one session runs at a time; further invitations are refused.
                if (active) {
                    sendStop(target, false);
                    
                    return;
                }
                
                // The invitation body holds the opponent's level, flag index, the server's kind id
                // and the seed.
                int level = data.readInt();
                byte flag = data.readByte();
                byte id = data.readByte();
                
                seed = data.readInt();
                
                server = null;
                
                com.altatro.redstar.client.core.multiplayer.Record[] records = null;
                
                if (role == 0) {
                    records = game.connection.getServers(0);
                } else if (role == 2 || role == 1) {
                    records = game.connection.getServers(1);
                } else {
                    sendStop(target, false);
                    
                    return;
                }
                
                // The last record whose kind matches the id wins; if none matches, server stays
                // null.
                if (records != null) {
                    for (int i = 0; i < records.length; i++) {
                        if (records[i].kind == id)
                            server = records[i];
                    }
                }
                
                // role is stored before the server check, so a refusal below already carries the
                // invitation's role.
                this.role = role;
                
                if (server == null) {
                    sendStop(target, false);
                    
                    return;
                }
                
                // Get ready to play
                
                if (owner.messageShown)
                    owner.messageShown = false;
                
                // If the player card was shown, it is closed here, and reset() shows it
                // again instead of turning listeners back on.
                if (owner.playerCardShown) {
                    owner.playerCardShown = false;
                    returnToOwner = true;
                } else
                    game.disableListeners();
                
                // Vibrates for 500 ms to alert the player to the invitation.
                Display.getDisplay(game.midlet).vibrate(500);
                
                selectedOption = 0;
                active = true;
                closed = false;
                isChallenger = false;
                challenge = new PlayerRow();
                challenge.playerName = target;
                challenge.setScore(level);
                challenge.flagIndex = flag;
                
                // The extra sortKey byte is present only when the message arrived without a
                // sender name.
                if (sender == null)
                    challenge.sortKey = data.readByte();
                
                startTime = System.currentTimeMillis();
                finished = false;
                
                game.forgetHeldKeys();
                
                break;
            case 1:
                // An acceptance that arrives with no session running is refused with a stop.
                if (! active) {
                    sendStop(target, false);
                    
                    return;
                }
                    
                finished = true;
                
                // The joined lounge is left only on the side that will connect to the
                // server.
                if ((role == 1 || (role == 2 && ! isChallenger)) &&
                  game.loungeJoined)
                    game.leaveLounge();

                finish();
                
                break;
            case 4:
                byte vote = data.readByte();
                
                // With no session running, a ready is answered with a stop and a stop is ignored.
                if (! active) {
                    if (vote == 0)
                        sendStop(target, false);
                    
                    return;
                }
                
                // A stop counts only when it comes from the current opponent. Its byUser byte
                // becomes showTimer, and the session waits in resultPending until a key or an
                // invitation resets it.
                if (vote == 1) {
                    if (challenge != null && target.equals(challenge.playerName) &&
                      active) {
                        showTimer = data.readByte() == 1;
                        resultPending = true;
                    } else
                        return;
                    
                    // For role 0, a shown charge message is set to close, and any charge or
                    // primary connection in progress is cancelled.
                    if (role == 0) {
                        if (game.chargeState == 7 && owner.messageShown)
                            owner.messageClosing = true;
                        
                        if (game.connection.getChargeState() != 0)
                            game.connection.cancelCharge();
                        
                        if (game.connection.getPrimaryStatus() != 0)
                            game.connection.resetPrimary();
                    } else if (role == 1 || role == 2)
                        ;
                    else
                        return;
                } else if (vote == 0) {
                    // The accepted byte is read in its own try, so a ready without it counts as
                    // not accepted.
                    boolean peerAccepted = false;
                    
                    try {
                        peerAccepted = data.readByte() == 1;
                    } catch (Exception e) { }
                    
                    // peerAccepted false means the peer sent its ready before this side's ready
                    // reached it. The peer then has readySent set, so another ready lets it reach
                    // the start branch. sendReady runs before accepted is set, so it reports
                    // accepted as it stood before this message.
                    if (readySent && ! peerAccepted)
                        sendReady();
                    
                    accepted = true;
                    
                    // The match starts only once this side has also sent ready; until then the
                    // ready is only recorded in accepted.
                    if (readySent) {
                        if (this.role == 0) {
                            if (game.loungeJoined)
                                game.leaveLounge();
                            
                            // Role 0 leaves the lounge, marks the session started, notifies the
                            // connection and starts the match with replyCode and seed.
                            game.sessionStarted = true;
                            
                            game.connection.sendReliable(new byte[] { -24, 6, 2 },
                              1);
                            
                            game.localPlayer.status = 2;
                            
                            game.session.startMatch(game.replyCode, seed);
                        } else if (this.role == 1 || (this.role == 2 &&
                          ! isChallenger)) {
                            // The side that connects (role 1, or role 2 when invited) switches to
                            // screen 2 and sets declined.
                            game.showScreen((byte)2);

                            declined = true;
                        }
                        
                        reset();
                    }
                }
                
                break;
            }
        } catch (Throwable e) {}
    }
    
    /**
     * Sends a stop to the opponent and resets. It needs a current challenge, because the
     * opponent's name is read first; byUser reaches the peer as showTimer.
     */
    final void cancel(boolean byUser) {
        sendStop(challenge.playerName, byUser);
        reset();
    }
    
    final void startSession(PlayerRow target, byte role) {
        // Ignored while a session runs. Role 2 skips pickServer and keeps whatever server is
        // already stored.
        if (active)
            return;
        
        if (role != 2 && ! pickServer(role)) {
            game.showMessage(game.strings.errorTitle, game.strings.noOpponentText, false);
            
            return;
        }
        
        game.forgetHeldKeys();
        
        // Roles 1 and 2 always reach the opponent through the -82 prefixed sendReliable path.
        if (role != 0)
            target.sortKey = Integer.MAX_VALUE;
        
        closed = false;
        
        this.role = role;
        
        active = true;
        
        selectedOption = 0;
        readySent = false;
        
        challenge = target;
        accepted = false;
        finished = false;
        isChallenger = true;
        
        resultPending = false;
        timedOut = false;
    
        startTime = System.currentTimeMillis();
        
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DataOutputStream dataOut = new DataOutputStream(out);
            
            // This invitation layout is what handleMessage code 0 reads: an optional -82 and name,
            // then 51, code 0, role, own name, level, flag index, server kind and seed.
            if (challenge.sortKey == Integer.MAX_VALUE) {
                dataOut.writeByte(-82);
                dataOut.writeUTF(challenge.playerName);
            }
            
            dataOut.writeByte(51);
            dataOut.writeByte(0);
            dataOut.writeByte(role);
            dataOut.writeUTF(game.localPlayer.playerName);
            dataOut.writeInt(game.localPlayer.level);
            dataOut.writeByte(game.localPlayer.flagIndex);
            dataOut.writeByte(server.kind);
            dataOut.writeInt(seed);
            
            if (challenge.sortKey != Integer.MAX_VALUE) {
                game.connection.sendMessage(out.toByteArray(), (byte)challenge.sortKey,
                  1);
            } else
                game.connection.sendReliable(out.toByteArray(), 1);
            
            game.sendPacket((byte )1, new byte[] { role });
        } catch (Throwable e) { }
    }
    
    final void sendStop(String target, boolean byUser) {
        try {
            // Returns at once after dispose() has cleared game.
            if (game == null)
                return;
            
            // A message goes directly only to the current opponent, and only when that opponent
            // has a direct address; any other target, such as a refused inviter, gets the prefixed
            // sendReliable path.
            boolean direct = challenge != null && challenge.playerName.equals(target) &&
              challenge.sortKey != Integer.MAX_VALUE;
            
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DataOutputStream dataOut = new DataOutputStream(out);
            
            if (! direct) {
                dataOut.writeByte(-82);
                dataOut.writeUTF(target);
            }
            
            dataOut.writeByte(51);
            dataOut.writeByte(4);
            dataOut.writeByte(role);
            dataOut.writeUTF(game.localPlayer.playerName);
            // Vote 1 carries the byUser flag, which the receiver keeps in showTimer.
            dataOut.writeByte(1);
            dataOut.writeByte(byUser ? 1 : 0);
            
            if (! direct) {
                game.connection.sendReliable(out.toByteArray(), 1);
                
                return;
            }
            
            game.connection.sendMessage(out.toByteArray(), (byte)challenge.sortKey,
              1);
        } catch (Throwable e) {}
    }
    
    /**
     * Routes a key press by session state; keyCode -20 or action 8 confirms or cancels.
     */
    final void handleKey(int keyCode, int action) {
        // Once a stop has been received, any key clears the session and sends a stop that is not
        // flagged as by the user.
        if (resultPending) {
            cancel(false);
            
            return;
        }
        
        // The challenger can only cancel, and only before an acceptance has arrived.
        if (isChallenger) {
            if (finished)
                ;
            else if (keyCode == -20 || action == 8)
                cancel(true);
            
            return;
        }
        
        if (! finished) {
            // selectedOption holds the highlighted option here: 0 accepts, 1 declines.
            if (action == 6 || keyCode == 56) // Down: second option
                selectedOption = 1;
            else if (action == 1 || keyCode == 50) // Up: first option
                selectedOption = 0;
            else if (keyCode == -20 || action == 8) { // Confirm the selected option
                // Accepting marks finished, leaves the lounge where needed, sends code 1 to the
                // inviter and then runs finish().
                if (selectedOption == 0) {
                    finished = true;
                    
                    // The joined lounge is left for the side that will connect, as in
                    // handleMessage code 1.
                    if ((role == 1 || (! isChallenger && role == 2)) &&
                      game.loungeJoined)
                        game.leaveLounge();
                    
                    try {
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        DataOutputStream dataOut = new DataOutputStream(out);
                        
                        if (challenge.sortKey == Integer.MAX_VALUE) {
                            dataOut.writeByte(-82);
                            dataOut.writeUTF(challenge.playerName);
                        }
                        
                        dataOut.writeByte(51);
                        dataOut.writeByte(1);
                        dataOut.writeByte(role);
                        dataOut.writeUTF(game.localPlayer.playerName);
                        
                        if (challenge.sortKey != Integer.MAX_VALUE) {
                            game.connection.sendMessage(out.toByteArray(), (byte)challenge.sortKey,
                              1);
                        } else
                            game.connection.sendReliable(out.toByteArray(), 1);
                        
                        game.sendPacket((byte )2, new byte[] { role });
                    } catch (Throwable e) { }
                    
                    finish();
                    
                    return;
                }
                
                // Confirming the second option declines the invitation, sending a stop flagged as
                // by the user.
                cancel(true);
            }
        }
    }
    
    private void finish() {
        // Role 0 requests a charge on the server; roles 1 and 2 (non-challenger) connect or
        // join; a role-2 challenger only signals ready.
        if (role == 0)
            game.connection.requestCharge(server);
        else if (role == 1 || (! isChallenger && role == 2)) {
            // If already connected to the server, it joins with the seed instead of
            // reconnecting.
            if (! server.equals(game.connection.loungeServer)) {
                game.connection.resetSecondary();
                game.connection.connectTo(server);
                
                game.lastTime = System.currentTimeMillis();
            } else
                game.sendJoinRequest(true, seed);
        } else if (isChallenger && role == 2)
            sendReady();
    }
    
    final void sendReady() {
        try {
            // readySent is set before the message is built, so it stays set even if sending
            // throws. The last byte reports whether a ready from the peer had already arrived.
            readySent = true;
            
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DataOutputStream dataOut = new DataOutputStream(out);
            
            if (challenge.sortKey == Integer.MAX_VALUE) {
                dataOut.writeByte(-82);
                dataOut.writeUTF(challenge.playerName);
            }
            
            dataOut.writeByte(51);
            dataOut.writeByte(4);
            dataOut.writeByte(role);
            dataOut.writeUTF(game.localPlayer.playerName);
            dataOut.writeByte(0);
            dataOut.writeByte(accepted ? 1 : 0);
            
            if (challenge.sortKey != Integer.MAX_VALUE) {
                game.connection.sendMessage(out.toByteArray(), (byte)challenge.sortKey,
                  1);
            } else
                game.connection.sendReliable(out.toByteArray(), 1);
        } catch (Throwable e) {}
    }
    
    /**
     * Clears every session flag and the opponent. If an invitation closed the player card, the
     * card is shown again instead of enabling listeners; game and owner may be null after
     * dispose().
     */
    final void reset() {
        active = false;
        finished = false;
        accepted = false;
        isChallenger = false;
        timedOut = false;
        readySent = false;
        role = -1;
        
        challenge = null;
        
        if (returnToOwner) {
            returnToOwner = false;
            
            if (owner != null)
                owner.playerCardShown = true;
        } else if (game != null)
            game.enableListeners();
        
        resultPending = false;
        closed = true;
    }
    
    final void dispose() {
        // Releases the view's images and drops the controller and screen; afterwards sendStop does
        // nothing.
        if (view != null)
            view.releaseImages();
        
        view = null;
        
        game = null;
        owner = null;
    }
}
