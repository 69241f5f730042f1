/*
 * Stand-in for the animation library com.studio.motionwelder, which no package registry serves.
 * Written only from the calls the lounge makes (Lounge/AnimatedSprite, Lounge/RequestQueue).
 * The loader. The stand-in's data format: each byte of the downloaded data is one step of the
 * animation, the unsigned index of the frame image shown at that step; indices outside the
 * loader's frames are skipped. Data with no usable byte plays every frame once in order.
 */
package com.studio.motionwelder;

import javax.microedition.lcdui.Image;

public class b {
    public static a a(String name, byte[] data, boolean splitClips, e loader) {
        Image[] images = loader.b();
        if (images == null || images.length == 0) {
            throw new IllegalArgumentException("no frames for " + name);
        }
        int count = 0;
        int[] steps = new int[data == null ? 0 : data.length];
        for (int i = 0; i < steps.length; i++) {
            int index = data[i] & 0xff;
            if (index < images.length) {
                steps[count++] = index;
            }
        }
        int[] sequence;
        if (count == 0) {
            sequence = new int[images.length];
            for (int i = 0; i < sequence.length; i++) {
                sequence[i] = i;
            }
        } else {
            sequence = new int[count];
            System.arraycopy(steps, 0, sequence, 0, count);
        }
        return new a(name, images, sequence);
    }
}
