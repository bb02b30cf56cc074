/*
 * Keeps hull masks together in one 512×512 RGBA texture that is created lazily and touched only on
 * the render thread. place finds room with shelf packing: left to right along a shelf, with a new
 * shelf once the row is full. When nothing fits, it repacks every tracked mask once and tries
 * again. free stops tracking a mask but leaves its texels and space in place until the next repack
 * reclaims them. rewrite and place upload only the mask's own rectangle, while repack uploads the
 * whole image.
 */
package dev.galvimex.whitecap.hull;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.renderer.texture.DynamicTexture;

import org.jetbrains.annotations.Nullable;

// Shelf-packs hull masks into one SIZE×SIZE texture.
final class HullAtlas {

    static final int SIZE = 512;

    private @Nullable DynamicTexture texture;
    private final List<HullMask> masks = new ArrayList<>();
    /**
     * shelfY is the top of the current shelf, shelfH its height so far, and cursorX the next free
     * column on it.
     */
    private int shelfY, shelfH, cursorX;
    private int repacks;

    int textureId() { return texture().getId(); }

    @Nullable HullMask place(int cols, int rows, int[] words) {
        // Bad sizes or a word count that does not match cols × rows return null without touching
        // the atlas.
        if (cols <= 0 || rows <= 0 || cols > SIZE || rows > SIZE || words.length != cols * rows) return null;
        HullMask m = new HullMask(cols, rows, words);
        // A repack can end other masks' live state, so callers must check live on masks they
        // already hold.
        if (!allocate(m)) {
            repack();
            if (!allocate(m)) return null;
        }
        masks.add(m);
        upload(m);
        return m;
    }

    // Replaces a live mask's contents in place; the size must stay the same.
    boolean rewrite(@Nullable HullMask m, int cols, int rows, int[] words) {
        // A freed or repacked-out mask, or a size change, is refused; such a mask needs place
        // instead.
        if (m == null || !m.live || m.cols != cols || m.rows != rows || words.length != cols * rows) return false;
        m.words = words;
        upload(m);
        return true;
    }

    void free(@Nullable HullMask m) {
        if (m == null) return;
        // The texels stay in the texture until a repack clears the image.
        m.live = false;
        masks.remove(m);
    }

    private boolean allocate(HullMask m) {
        // A mask wider than the space left opens a new shelf: with cursorX at 500 and a 32-column
        // mask, it starts at column 0 under the current shelf.
        if (cursorX + m.cols > SIZE) {
            shelfY += shelfH;
            shelfH = 0;
            cursorX = 0;
        }
        // The whole shelf must fit vertically, using the taller of the shelf and the new mask.
        if (shelfY + Math.max(shelfH, m.rows) > SIZE) return false;
        shelfH = Math.max(shelfH, m.rows);
        m.x = cursorX;
        m.y = shelfY;
        cursorX += m.cols;
        return true;
    }

    // Packs all masks again, tallest first; those that no longer fit stop being live.
    private void repack() {
        NativeImage img = texture().getPixels();
        if (img == null) return;
        repacks++;
        img.fillRect(0, 0, SIZE, SIZE, 0);
        cursorX = shelfY = shelfH = 0;
        List<HullMask> order = new ArrayList<>(masks);
        // Tallest first keeps shelf heights close to the masks they hold.
        order.sort(Comparator.comparingInt((HullMask g) -> g.rows).reversed());
        masks.clear();
        for (HullMask g : order) {
            if (allocate(g)) {
                masks.add(g);
                write(img, g);
            } else {
                // A mask that no longer fits keeps its old x and y, but live is false from now on.
                g.live = false;
            }
        }
        texture().upload();
    }

    private void upload(HullMask m) {
        NativeImage img = texture().getPixels();
        if (img == null) return;
        write(img, m);
        texture().bind();
        // Only the mask's rectangle is sent to the GPU.
        img.upload(0, m.x, m.y, m.x, m.y, m.cols, m.rows, false, false);
    }

    private static void write(NativeImage img, HullMask m) {
        for (int z = 0; z < m.rows; z++)
            for (int x = 0; x < m.cols; x++)
                img.setPixelRGBA(m.x + x, m.y + z, m.words[z * m.cols + x]);
    }

    private DynamicTexture texture() {
        RenderSystem.assertOnRenderThread();
        if (texture == null)
            texture = new DynamicTexture(new NativeImage(NativeImage.Format.RGBA, SIZE, SIZE, true));
        return texture;
    }

    int liveMasks() { return masks.size(); }

    List<HullMask> masks() { return masks; }

    // Bytes held by the live masks' words.
    long cpuBytes() {
        long n = 0;
        // Four bytes per int word.
        for (HullMask m : masks) n += 4L * m.words.length;
        return n;
    }

    int repacks() { return repacks; }
}
