// Stand-in for the game's NativeImage (not the real game): a java.awt BufferedImage, only what this project calls, written from its callers.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import javax.imageio.ImageIO;

public class NativeImage implements AutoCloseable {
    private static final byte[] PNG_SIGNATURE = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'};

    private BufferedImage image;

    /**
     * This stub ignores useCalloc, and the BufferedImage always starts zeroed. The game's class
     * allocates native memory, zeroed only when useCalloc is true.
     */
    public NativeImage(int width, int height, boolean useCalloc) {
        this(new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB));
    }

    private NativeImage(BufferedImage image) {
        this.image = image;
    }

    /** Reads a PNG; anything else, or a damaged file, throws IOException. */
    public static NativeImage read(InputStream in) throws IOException {
        byte[] bytes = in.readAllBytes();
        if (bytes.length < 8 || !Arrays.equals(Arrays.copyOf(bytes, 8), PNG_SIGNATURE)) {
            throw new IOException("Bad PNG Signature");
        }
        BufferedImage src;
        try {
            src = ImageIO.read(new java.io.ByteArrayInputStream(bytes));
        } catch (RuntimeException e) {
            throw new IOException("Could not load image: " + e, e);
        }
        if (src == null) {
            throw new IOException("Could not load image");
        }
        int w = src.getWidth();
        int h = src.getHeight();
        BufferedImage argb = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        argb.setRGB(0, 0, w, h, src.getRGB(0, 0, w, h, null, 0, w), 0, w);
        return new NativeImage(argb);
    }

    public int getWidth() {
        return pixels().getWidth();
    }

    public int getHeight() {
        return pixels().getHeight();
    }

    /** The pixel in the game's layout: alpha in the top byte, then blue, green, red. */
    public int getPixelRGBA(int x, int y) {
        checkBounds(x, y);
        int argb = pixels().getRGB(x, y);
        return (argb & 0xFF00FF00) | (argb >> 16 & 0xFF) | (argb & 0xFF) << 16;
    }

    public void setPixelRGBA(int x, int y, int abgr) {
        checkBounds(x, y);
        pixels().setRGB(x, y, (abgr & 0xFF00FF00) | (abgr >> 16 & 0xFF) | (abgr & 0xFF) << 16);
    }

    /** The image as PNG bytes. */
    public byte[] asByteArray() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (!ImageIO.write(pixels(), "png", out)) {
            throw new IOException("no PNG writer");
        }
        return out.toByteArray();
    }

    @Override
    public void close() {
        // Closing here only drops the image reference, whereas the game's class frees its native
        // pixel memory.
        image = null;
    }

    private BufferedImage pixels() {
        if (image == null) {
            throw new IllegalStateException("Image is not allocated.");
        }
        return image;
    }

    private void checkBounds(int x, int y) {
        if (x < 0 || y < 0 || x >= getWidth() || y >= getHeight()) {
            throw new IllegalArgumentException(String.format("(%s, %s) outside of image bounds (%s, %s)",
                    x, y, getWidth(), getHeight()));
        }
    }
}
