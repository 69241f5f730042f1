/*
 * Stand-in for the animation library com.studio.motionwelder, which no package registry serves.
 * Written only from the calls the lounge makes (Lounge/AnimatedSprite, Lounge/RequestQueue).
 * The image-loader callback: the animation asks it for its frame images.
 */
package com.studio.motionwelder;

import javax.microedition.lcdui.Image;

public interface e {
    /** The images of one frame. */
    Image[] a(int frame);

    /** All frame images. */
    Image[] b();
}
