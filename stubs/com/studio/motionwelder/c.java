/*
 * Stand-in for the animation library com.studio.motionwelder, which no package registry serves.
 * Written only from the calls the lounge makes (Lounge/AnimatedSprite, Lounge/RequestQueue).
 * The player: steps through the animation's frames one tick at a time and draws the current one
 * with its bottom right corner at (x, y).
 */
package com.studio.motionwelder;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class c {
    /** Index of the last frame. */
    public int b;
    /** Current frame. */
    public int c;

    a data;
    int x;
    int y;
    int animation;
    byte orientation;
    int loopFrame = -1;
    boolean playing;

    public c(a data, int x, int y) {
        this.data = data;
        this.x = x;
        this.y = y;
        this.b = data.sequence.length - 1;
    }

    /** Sets x. */
    public void a(int x) {
        this.x = x;
    }

    /** Sets y. */
    public void b(int y) {
        this.y = y;
    }

    /** Selects an animation and plays it from its first frame. */
    public void c(int animation) {
        this.animation = animation;
        this.c = 0;
        this.playing = true;
    }

    /** Sets the orientation (only 0 is drawn). */
    public void a(byte orientation) {
        this.orientation = orientation;
    }

    /** Frame to go back to after the last one; -1 plays once and stops on the last frame. */
    public void e(int loopFrame) {
        this.loopFrame = loopFrame;
    }

    /** Sets the current frame. */
    public void d(int frame) {
        if (frame >= 0 && frame <= b) {
            this.c = frame;
        }
    }

    /** Starts playing. */
    public void b() {
        this.playing = true;
    }

    /** Stops playing; the current frame stays. */
    public void f() {
        this.playing = false;
    }

    /** True while playing. */
    public boolean c() {
        return playing;
    }

    /** Draws the current frame. */
    public void a(Graphics g) {
        Image image = data.images[data.sequence[c]];
        if (image != null) {
            g.drawImage(image, x, y, Graphics.RIGHT | Graphics.BOTTOM);
        }
    }

    /** Advances one tick. */
    public void g() {
        if (!playing) {
            return;
        }
        if (c < b) {
            c++;
        } else if (loopFrame >= 0 && loopFrame <= b) {
            c = loopFrame;
        } else {
            playing = false;
        }
    }
}
