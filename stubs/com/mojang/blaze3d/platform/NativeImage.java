// Stand-in for the host class com.mojang.blaze3d.platform.NativeImage: declares only what the mod uses.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import javax.imageio.ImageIO;

/** A PNG's pixels, read with ImageIO. getPixelRGBA returns ABGR-packed ints as the game does. */
public class NativeImage implements AutoCloseable {
    private final int width;
    private final int height;
    /**
     * Pixels are kept in a Java array, unlike the game's NativeImage, which holds them in native
     * memory; close here only drops the array.
     */
    private int[] abgr;

    private NativeImage(int width, int height, int[] abgr) {
        this.width = width;
        this.height = height;
        this.abgr = abgr;
    }

    public static NativeImage read(InputStream stream) throws IOException {
        BufferedImage image = ImageIO.read(stream);
        if (image == null) throw new IOException("Not an image");
        int width = image.getWidth(), height = image.getHeight();
        int[] argb = image.getRGB(0, 0, width, height, null, 0, width);
        int[] abgr = new int[argb.length];
        for (int i = 0; i < argb.length; i++) {
            int c = argb[i];
            abgr[i] = c & 0xFF00FF00 | (c & 0xFF) << 16 | c >>> 16 & 0xFF;
        }
        return new NativeImage(width, height, abgr);
    }

    public int getWidth() { return width; }
    public int getHeight() { return height; }

    public int getPixelRGBA(int x, int y) {
        if (abgr == null) throw new IllegalStateException("Image closed");
        if (x < 0 || y < 0 || x >= width || y >= height) throw new IllegalArgumentException("(" + x + ", " + y + ") outside " + width + "x" + height);
        return abgr[y * width + x];
    }

    public void close() { abgr = null; }

    public void setPixelRGBA(int x, int y, int abgr) {
        if (this.abgr == null) throw new IllegalStateException("Image closed");
        if (x < 0 || y < 0 || x >= width || y >= height) throw new IllegalArgumentException("(" + x + ", " + y + ") outside " + width + "x" + height);
        this.abgr[y * width + x] = abgr;
    }
}
