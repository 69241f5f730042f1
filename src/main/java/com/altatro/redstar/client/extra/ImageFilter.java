/*
 * Copies an image's ARGB pixels and replaces each one with the value PixelFilter returns for it
 * and its x, y position. It then builds a new image with alpha from the result. If anything
 * throws, the original image is returned unchanged.
 */
package com.altatro.redstar.client.extra;

import javax.microedition.lcdui.Image;

public final class ImageFilter {

    public static final Image applyFilter(Image image, PixelFilter pixelFilter) {

        int width = image.getWidth();
        int height = image.getHeight();
        int[] pixels = new int[width * height];

        try {

            image.getRGB(pixels, 0, width, 0, 0, width, height);

            for (int y = 0; y < height; y++) {

                for (int x = 0; x < width; x++) {

                    // Pixels are row-major: x=2, y=1 in a 4-wide image is index 6.
                    pixels[(y * width) + x] = pixelFilter.filterPixel(pixels[y * width + x], x, y);
                }
            }

            image = Image.createRGBImage(pixels, width, height, true);

        } catch (Exception e) {
        }

        System.gc();

        return image;
    }
}
