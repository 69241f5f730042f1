/*
 * Maps one ARGB pixel at its x, y position to a new value.
 */
package com.altatro.redstar.client.extra;

public interface PixelFilter {

    public int filterPixel(int argb, int x, int y);
}
