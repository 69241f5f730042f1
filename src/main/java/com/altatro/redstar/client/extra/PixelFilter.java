package com.altatro.redstar.client.extra;

/**
 * Maps one pixel to a new ARGB value.
 */
public interface PixelFilter {

    // x is the pixel's ARGB value, y and z are its column and row
    public int filterPixel(int x, int y, int z);
}
