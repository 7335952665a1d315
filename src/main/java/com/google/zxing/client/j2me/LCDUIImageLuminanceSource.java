/*
 * Adapts an LCDUI image to zxing's luminance input; getRow and getMatrix both go through one
 * helper that fetches a band of ARGB rows and turns each pixel into one grey byte.
 */
package com.google.zxing.client.j2me;

import com.google.zxing.LuminanceSource;

import javax.microedition.lcdui.Image;

/**
 * A LuminanceSource over an LCDUI Image: it reads the image's ARGB pixels with Image.getRGB and
 * gives each pixel's grey level, (red + 2 * green + blue) / 4.
 */
public final class LCDUIImageLuminanceSource extends LuminanceSource {

    private final Image image;

    public LCDUIImageLuminanceSource(Image image) {
        super(image.getWidth(), image.getHeight());
        this.image = image;
    }

    public byte[] getRow(int y, byte[] row) {
        // A null or too short row is replaced by a new array; a longer one is reused, and only its
        // first width bytes are written.
        if (row == null || row.length < getWidth()) {
            row = new byte[getWidth()];
        }
        return luminances(y, 1, row);
    }

    public byte[] getMatrix() {
        return luminances(0, getHeight(), new byte[getWidth() * getHeight()]);
    }

    /**
     * Fills out with the grey levels of the given number of rows, starting at row top.
     */
    private byte[] luminances(int top, int rows, byte[] out) {
        int width = getWidth();
        // One int per pixel, with rows back to back at stride width, so argb index i maps straight
        // to out index i.
        int[] argb = new int[width * rows];
        image.getRGB(argb, 0, width, 0, top, width, rows);
        for (int i = 0; i < argb.length; i++) {
            int pixel = argb[i];
            // Alpha is ignored. Example: pure green 0xFF00FF00 gives (0 + 510 + 0) >> 2 = 127, and
            // white gives 1020 >> 2 = 255, so the sum always fits one byte.
            out[i] = (byte) ((((pixel >> 16) & 0xFF) + 2 * ((pixel >> 8) & 0xFF) + (pixel & 0xFF)) >> 2);
        }
        return out;
    }
}
