/*
 * Stand-in for the animation library com.studio.motionwelder, which no package registry serves.
 * Written only from the calls the lounge makes (Lounge/AnimatedSprite, Lounge/RequestQueue).
 * Parsed animation data: the frame images the loader handed over and the order they are shown in.
 */
package com.studio.motionwelder;

import javax.microedition.lcdui.Image;

public class a {
    String name;
    Image[] images;
    int[] sequence;

    a(String name, Image[] images, int[] sequence) {
        this.name = name;
        this.images = images;
        this.sequence = sequence;
    }
}
