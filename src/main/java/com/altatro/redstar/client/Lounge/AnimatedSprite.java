/*
 * Loads an animation described by the stored record name + "Data", which holds a title, a label,
 * the state, timer and count bytes and count frame names. It downloads the animation data and then
 * each frame image one at a time, and builds a motionwelder player that draws them. init must run
 * before draw. Until loading succeeds, or after any failure, the task is closed or has no player,
 * and isReady reports true. isReady raises state once per idle period of lastTime milliseconds and
 * rewrites the record; when a pause ends with state at or above timer, the task closes. run
 * deletes the record and every resource it names.
 */
package com.altatro.redstar.client.Lounge;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Implements the motionwelder e callbacks a(int) and b(), which hand out the downloaded frames.
 */
final class AnimatedSprite extends LoungeTask implements com.studio.motionwelder.e {
    com.studio.motionwelder.c player;
    Image[] frames;
    String[] frameNames;
    int currentFrame;
    int lastFrame;
    int width;
    int height;
    /**
     * Stays 0 until init succeeds, which keeps the idle check in isReady off.
     */
    long idleSince;
    
    public AnimatedSprite(String name, RequestQueue parent, int width, int height) {
        super (name, (byte)0, parent, true);
        
        this.width = width;
        this.height = height;
        
        if (player != null) {
            player.a(this.width);
            player.b(this.height);
        }
    }
    
    final void init() {
        try {
            DataInputStream in;
            
            // With no stored record there is nothing to load: run() clears any leftover resources
            // and player stays null, so isReady reports true.
            if ((in = com.altatro.redstar.client.extra.RecordStorage.readRecord(name + "Data")) == null) {
                run();
                
                return;
            }
            
            // A header of 1 is followed by one extra byte, which is skipped; records rewritten by
            // isReady use header 0 and omit it.
            byte header = in.readByte();
            
            if (header == 1)
                in.readByte();
            
            title = in.readUTF();
            label = in.readUTF();
            
            state = in.readByte();
            timer = in.readByte();
            count = in.readByte();
            
            // count is a signed byte; a negative value makes the array allocation throw, and the
            // catch turns that into abort().
            frameNames = new String[count];
            
            for (int i = 0; i < count; i++)
                frameNames[i] = in.readUTF();
            
            // Download
            
            if (parent.stopped) {
                abort();
                
                return;
            }
            
            // Each download is requested and waited on, and is accepted only when
            // getDownloadState() returns 2; any other state aborts the whole load, so a player is
            // built only when every frame has arrived.
            network.requestDownload(name, 1);
            
            network.waitForDownload();
            
            if (network.getDownloadState() != 2) {
                abort();
                
                return;
            }

            byte[] animationData = network.takeDownloadedData();
            
            frames = new Image[count];
            
            for (int i = 0; i < count; i++) {
                // parent.stopped is checked before every download, so stopping the parent ends
                // loading between files.
                if (parent.stopped) {
                    abort();
                    
                    return;
                }
                
                network.requestDownload(frameNames[i], 1);
                
                network.waitForDownload();
                
                if (network.getDownloadState() != 2) {
                    abort();
                    
                    return;
                }
                
                byte[] frameData = network.takeDownloadedData();
                
                // Invalid image bytes make createImage throw, which ends in abort().
                frames[i] = Image.createImage(frameData, 0, frameData.length);
            }
            
            com.studio.motionwelder.a animData;
            
            // this is passed as the e implementation, so the animation gets its images through
            // a(int) and b().
            animData = com.studio.motionwelder.b.a(name, animationData, false, this);
            
            player = new com.studio.motionwelder.c(animData, width, height);
            
            player.c(0);
            player.a((byte)0);
            player.e(-1);
            player.d(0);
            player.b();
            
            currentFrame = 0;
            // player.b is kept so it can be published as parent.stripLength when an idle period
            // ends.
            lastFrame = player.b;
            idleSince = System.currentTimeMillis();
        } catch (Throwable e) {
            // Any Throwable, including a read past the end of a short record, ends in abort().
            abort();
        }
    }
    
    /**
     * Clears the download state and marks the task closed, so draw does nothing and isReady
     * returns true, then deletes the stored record and resources through run().
     */
    private void abort() {
        network.resetDownloadState();
            
        closed = true;

        run();
    }
    
    /**
     * Wraps one frame in a one-element array; a frame outside 0..count-1 throws
     * ArrayIndexOutOfBoundsException.
     */
    public final Image[] a(int frame) {
        Image[] result = new Image[1];
        
        result[0] = frames[frame];
        
        return result;
    }
    
    public final Image[] b() {
        return frames;
    }
    
    /**
     * Needs the player built by init unless the task is closed. After drawing and calling g(), the
     * player's c is copied to currentFrame and parent.stripFrame.
     */
    final void draw(Graphics g) {
        if (closed)
            return;
        
        player.a(g);
        player.g();
        
        currentFrame = player.c;
        
        parent.stripFrame = currentFrame;
    }
    
    /**
     * Returns true only when the task is closed or has no player; otherwise it tracks pauses
     * through player.c(), handles idle timeouts and returns false.
     */
    final boolean isReady() {
        if (closed || player == null)
            return true;
        
        // A pause that has just ended starts a new idle period and clears debug. For example, with
        // state 0 and timer 3, three idle timeouts raise state to 3, and the next pause end closes
        // the task.
        if (paused && ! player.c()) {
            paused = false;
            debug = false;
            
            idleSince = System.currentTimeMillis();
            
            if (state >= timer) {
                closed = true;
                run(); return true;
            }
        }
            
        paused = player.c();
        
        // Fires once per idle period, because debug is set below and is cleared only when a pause
        // ends.
        if (! paused && idleSince != 0 && 
          idleSince + lastTime < System.currentTimeMillis() && ! debug) {
            parent.reportBanner(name, false);
            
            player.c(0);
            
            currentFrame = 0;
            
            parent.stripFrame = currentFrame;
            parent.stripLength = lastFrame;
            
            debug = true;

            // state counts idle timeouts and is written to the record, so init reads the raised
            // value back.
            state++;
            
            // Update
            
            try {
                // The record is rewritten in the layout init reads, with header 0 so no extra byte
                // follows. removeRecord runs before putRecord, and write errors are ignored, which
                // leaves the new state only in memory.
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                DataOutputStream dout = new DataOutputStream(out);
                dout.writeByte(0);
                dout.writeUTF(title);
                dout.writeUTF(label);
                dout.writeByte(state);
                dout.writeByte(timer);
                dout.writeByte(count);
                
                for (int i = 0; i < count; i++)
                    dout.writeUTF(frameNames[i]);
                
                com.altatro.redstar.client.extra.RecordStorage.removeRecord
                  (name + "Data", false);
                com.altatro.redstar.client.extra.RecordStorage.putRecord
                  (name + "Data", out.toByteArray(), false);
            } catch (Throwable e) { }
        }
        
        return false;
    }
    
    /**
     * Reads the frame names from the stored record and deletes each one, then removes the record
     * itself and the resource stored under name. Any exception silently skips the remaining
     * deletions.
     */
    final void run() {
        try {
            DataInputStream in;
            
            if ((in = com.altatro.redstar.client.extra.RecordStorage.readRecord(name + 
              "Data")) != null) {
                byte header = in.readByte();
            
                if (header == 1)
                    in.readByte();
                
                // Title, label, state and timer are read only to reach count and the frame names.
                in.readUTF();
                in.readUTF();
                in.readByte();
                in.readByte();
                
                byte count = in.readByte();
                
                for (int i = 0; i < count; i++)
                    com.altatro.redstar.client.core.multiplayer.
                      NetworkManager.deleteRecord(in.readUTF(), false);
            }
            
            com.altatro.redstar.client.extra.RecordStorage.
              removeRecord(name + "Data", false);
            com.altatro.redstar.client.core.multiplayer.NetworkManager.
              deleteRecord(name, false);
        } catch (Throwable e) { }
    }
}
