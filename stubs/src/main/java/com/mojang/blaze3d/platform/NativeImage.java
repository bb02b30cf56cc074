// Stand-in for Minecraft 1.21.1's NativeImage (not served by any registry here): only what Whitecap calls.
// The pixels live in a Java int array, one ABGR word per pixel as Minecraft keeps them;
// upload sends them to the OpenGL texture bound now.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

import org.lwjgl.opengl.GL11;

public final class NativeImage implements AutoCloseable {
    public enum Format {
        RGBA(4), RGB(3), LUMINANCE_ALPHA(2), LUMINANCE(1);

        Format(int components) {}
    }

    private final int width;
    private final int height;
    private int[] pixels;

    public NativeImage(int width, int height, boolean useCalloc) { this(Format.RGBA, width, height, useCalloc); }

    public NativeImage(Format format, int width, int height, boolean useCalloc) {
        if (width <= 0 || height <= 0) throw new IllegalArgumentException("Invalid texture size: " + width + "x" + height);
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    /** Reads a PNG (through ImageIO); pixels become ABGR words. */
    public static NativeImage read(InputStream in) throws IOException {
        // ImageIO also accepts formats such as JPEG, GIF and BMP here; Minecraft's read takes only
        // PNG.
        BufferedImage img = ImageIO.read(in);
        if (img == null) throw new IOException("Could not load image: not a PNG");
        NativeImage out = new NativeImage(img.getWidth(), img.getHeight(), false);
        for (int y = 0; y < img.getHeight(); y++)
            for (int x = 0; x < img.getWidth(); x++) {
                int argb = img.getRGB(x, y);
                // ARGB to ABGR: swap the red and blue bytes.
                out.setPixelRGBA(x, y, argb & 0xFF00FF00 | (argb >> 16) & 0xFF | (argb & 0xFF) << 16);
            }
        return out;
    }

    public int getWidth() { return width; }
    public int getHeight() { return height; }

    private void check(int x, int y) {
        if (pixels == null) throw new IllegalStateException("Image is not allocated.");
        if (x < 0 || y < 0 || x >= width || y >= height)
            throw new IllegalArgumentException(String.format("(%s, %s) outside of image bounds (%s, %s)", x, y, width, height));
    }

    public void setPixelRGBA(int x, int y, int abgr) {
        check(x, y);
        pixels[y * width + x] = abgr;
    }

    public void fillRect(int x, int y, int width, int height, int abgr) {
        for (int j = y; j < y + height; j++)
            for (int i = x; i < x + width; i++) setPixelRGBA(i, j, abgr);
    }

    public void upload(int level, int xOffset, int yOffset, boolean autoClose) {
        upload(level, xOffset, yOffset, 0, 0, width, height, false, autoClose);
    }

    /**
     * Sends a rectangle of the pixels into the texture bound now (storage of the image's size is made on the first
     * upload into a texture without any); checks the rectangle lies in the image.
     */
    public void upload(int level, int xOffset, int yOffset, int unpackSkipPixels, int unpackSkipRows, int width,
                       int height, boolean mipmap, boolean autoClose) {
        if (pixels == null) throw new IllegalStateException("Image is not allocated.");
        if (unpackSkipPixels < 0 || unpackSkipRows < 0 || unpackSkipPixels + width > this.width
                || unpackSkipRows + height > this.height)
            throw new IllegalArgumentException("upload rectangle outside of the image");
        // Minecraft's upload only sends sub-images into storage made beforehand, and sets filter
        // and wrap; this stub makes missing storage itself and ignores mipmap.
        if (GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, level, GL11.GL_TEXTURE_WIDTH) == 0)
            GL11.glTexImage2D(GL11.GL_TEXTURE_2D, level, GL11.GL_RGBA8, this.width, this.height, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, (java.nio.IntBuffer) null);
        GlStateManager._pixelStore(GL11.GL_UNPACK_ROW_LENGTH, this.width);
        GlStateManager._pixelStore(GL11.GL_UNPACK_SKIP_PIXELS, unpackSkipPixels);
        GlStateManager._pixelStore(GL11.GL_UNPACK_SKIP_ROWS, unpackSkipRows);
        GL11.glTexSubImage2D(GL11.GL_TEXTURE_2D, level, xOffset, yOffset, width, height, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, pixels);
        GlStateManager._pixelStore(GL11.GL_UNPACK_ROW_LENGTH, 0);
        GlStateManager._pixelStore(GL11.GL_UNPACK_SKIP_PIXELS, 0);
        GlStateManager._pixelStore(GL11.GL_UNPACK_SKIP_ROWS, 0);
        if (autoClose) close();
    }

    @Override
    public void close() { pixels = null; }
}
