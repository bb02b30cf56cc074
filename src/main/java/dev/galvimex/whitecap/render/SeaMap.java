package dev.galvimex.whitecap.render;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import dev.galvimex.whitecap.wave.SheetGeometry;

import java.nio.IntBuffer;

import net.minecraft.world.level.ChunkPos;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL30;
import org.lwjgl.system.MemoryUtil;

/**
 * The sea, made into a lookup texture — and edited only where the sea changed.
 *
 * <p>An RGBA32UI texture with one texel per block corner, addressed by world coordinate modulo
 * the texture size. A water texel holds the corner's surface record; a land texel holds the
 * averaged wash runs around it; a texel with neither is all zero.
 */
public final class SeaMap {
    public static final SeaMap INSTANCE = new SeaMap();

    /**
     * Fourth word layout: energy in bits 0-7, clarity in 8-14, then PRESENT, LAND and WASH_CELL,
     * with the tag from bit 18 upward.
     */
    public static final int PRESENT = 1 << 15;
    public static final int LAND = 1 << 16;
    public static final int WASH_CELL = 1 << 17;
    public static final int TAG_SHIFT = 18;
    /** Land texel with fewer than four matching wash runs around it. */
    public static final int RIM = 1 << 30;
    /** Water texel with a wash run at the same level beside it. */
    public static final int WATERLINE = Integer.MIN_VALUE;

    private int texture;
    private int size;
    private int log2;
    /** Whether the map is currently wanted. */
    private boolean wanted;

    private IntBuffer block;
    private final float[] col = new float[6];
    private final float[] rec = new float[5];
    private final WaveSurface.TileColumns columns = new WaveSurface.TileColumns();
    private Tile runTile;

    private SeaMap() {
    }

    public int texture() {
        return texture;
    }

    public int log2() {
        return log2;
    }

    public boolean live() {
        return texture != 0;
    }

    /**
     * Turns the map on or off. When on, the texture is sized to the smallest power of two,
     * at least 512, that covers the field radius plus a margin on both sides, and is
     * reallocated and refilled whenever that size changes.
     *
     * @param fieldRadius the radius, in blocks, the map must cover
     */
    public void want(boolean on, TileStore store, float fieldRadius) {
        RenderSystem.assertOnRenderThread();
        if (!on) {
            if (texture != 0) release();
            wanted = false;
            return;
        }
        // Keeps a 48-block margin on each side. For example, radius 200 needs 496, which gives
        // 512; radius 300 needs 696, which gives 1024.
        int need = 2 * ((int) Math.ceil(fieldRadius) + 48);
        int s = 512;
        while (s < need) s <<= 1;
        if (texture == 0 || s != size) {
            if (texture != 0) release();
            allocate(s);
            refill(store);
        }
        wanted = true;
    }

    private void allocate(int s) {
        size = s;
        // The size is a power of two, so trailing zeros give its exponent: 512 gives 9.
        log2 = Integer.numberOfTrailingZeros(s);
        texture = GlStateManager._genTexture();
        GlStateManager._bindTexture(texture);
        // NEAREST: every texel is an exact corner record; mixing two of them would forge a
        // surface neither of them holds.
        GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
        GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
        GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL12.GL_TEXTURE_MAX_LEVEL, 0);
        GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
        GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
        // Four zeroed ints per texel, so every texel starts out as "neither water nor land".
        IntBuffer zero = MemoryUtil.memCallocInt(s * s * 4);
        try {
            // Reset the unpack state so leftover row length or skips cannot shear the upload.
            unpackDefaults();
            GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL30.GL_RGBA32UI, s, s, 0,
                GL30.GL_RGBA_INTEGER, GL11.GL_UNSIGNED_INT, zero);
        } finally {
            MemoryUtil.memFree(zero);
        }
        // Big enough for the largest block uploaded, a 16x16 tile. It is kept across
        // reallocations.
        if (block == null) block = MemoryUtil.memAllocInt(16 * 16 * 4);
    }

    public void release() {
        if (texture != 0) {
            GlStateManager._deleteTexture(texture);
            texture = 0;
        }
        size = 0;
        log2 = 0;
    }

    /** Write the whole map from every tile that has surface data. */
    public void refill(TileStore store) {
        if (texture == 0) return;
        for (Tile t : store.tiles()) {
            if (t.colSurfH != null) tileChanged(store, t);
        }
    }

    /**
     * Re-records one tile: its 16x16 corners plus the row and column of corners along its
     * far edges, which it shares with its neighbours.
     */
    public void tileChanged(TileStore store, Tile t) {
        if (texture == 0) return;
        columns.store = store;
        // Clears both chunk caches, because the store or its tiles may have changed since the last
        // call.
        columns.lastKey = Long.MIN_VALUE;
        runKey = Long.MIN_VALUE;
        runTile = null;
        GlStateManager._bindTexture(texture);
        unpackDefaults();
        // The 16x16 interior, then the far column, the far row and the far corner at +16.
        uploadBlock(t.ax, t.az, 16, 16);
        uploadBlock(t.ax + 16, t.az, 1, 16);
        uploadBlock(t.ax, t.az + 16, 16, 1);
        uploadBlock(t.ax + 16, t.az + 16, 1, 1);
    }

    private void uploadBlock(int x0, int z0, int w, int h) {
        IntBuffer b = block;
        b.clear();
        int mask = size - 1;
        for (int dz = 0; dz < h; dz++) {
            for (int dx = 0; dx < w; dx++) {
                record(x0 + dx, z0 + dz, b);
            }
        }
        b.flip();
        // Texel = column & (size-1): two's-complement mod makes the write and a shader that
        // reconstructs a WORLD column with floorMod agree for NEGATIVE coordinates too.
        GL11.glTexSubImage2D(GL11.GL_TEXTURE_2D, 0, x0 & mask, z0 & mask, w, h,
            GL30.GL_RGBA_INTEGER, GL11.GL_UNSIGNED_INT, b);
    }

    private void record(int cx, int cz, IntBuffer out) {
        // Majority surface level of the four columns around this corner; ties go to the higher.
        int bestLevel = Integer.MIN_VALUE;
        int bestCount = 0;
        float bestBase = 0;
        for (int k = 0; k < 4; k++) {
            // The four columns around a corner sit at cx-1..cx and cz-1..cz.
            int x = cx - 1 + (k & 1);
            int z = cz - 1 + (k >> 1);
            if (columns.column(x, z, col)) {
                int lvl = SheetGeometry.surfaceY(col[0]);
                int n = 0;
                for (int j = 0; j < 4; j++) {
                    if (columns.column(cx - 1 + (j & 1), cz - 1 + (j >> 1), col)
                        && SheetGeometry.surfaceY(col[0]) == lvl) {
                        n++;
                    }
                }
                if (n > bestCount || n == bestCount && lvl > bestLevel) {
                    bestCount = n;
                    bestLevel = lvl;
                    // Re-read because the inner loop overwrote col with other columns.
                    columns.column(x, z, col);
                    bestBase = col[0];
                }
            }
        }
        // Which wrap of the texture this corner came from, 7 bits per axis. For example, cx 1030
        // with log2 9 gives tag x 2.
        int tag = cx >> log2 & 127 | (cz >> log2 & 127) << 7;
        int cell = run(cx, cz) >= 0 ? WASH_CELL : 0;

        if (bestCount != 0 && SheetGeometry.corner(columns, cx, cz, bestLevel, col, rec)) {
            int waterline = 0;
            for (int k = 0; k < 4; k++) {
                int ri = run(cx - 1 + (k & 1), cz - 1 + (k >> 1));
                if (ri >= 0 && SheetGeometry.surfaceY(runTile.colRun[ri + 2]) == bestLevel) {
                    waterline = WATERLINE;
                    break;
                }
            }
            // Third word: amplitude in the low 16 bits, depth (12 bits) above it, waterline
            // flag in the top bit.
            int amp = Math.round(rec[2] * 4096f) & 0xffff;
            // Depth in quarter blocks, capped at 4095 so it fits 12 bits.
            int depth = Math.min(4095, Math.round(rec[1] * 4f));
            int energy = Math.round(rec[3] * 255f) & 255;
            // Clarity is clamped to 0..127, so it fits 7 bits.
            int clear = Math.min(127, Math.max(0, Math.round(rec[4])));
            out.put(Float.floatToRawIntBits(rec[0])).put(Float.floatToRawIntBits(bestBase))
                .put(amp | depth << 16 | waterline)
                .put(energy | clear << 8 | PRESENT | cell | tag << TAG_SHIFT);
        } else {
            land(cx, cz, cell, tag, out);
        }
    }

    /** Chunk key of {@link #runTile}, so consecutive lookups in one chunk skip the store. */
    private long runKey = Long.MIN_VALUE;

    /** Index of the wash run record for a column, or -1 if it has none. */
    private int run(int x, int z) {
        long key = ChunkPos.asLong(x >> 4, z >> 4);
        if (key != runKey) {
            runTile = columns.store.tile(key);
            runKey = key;
        }
        Tile t = runTile;
        if (t == null || t.colRun == null) return -1;
        // Four floats per column, x varying fastest. The first float is NaN for a column with no
        // run.
        int ri = ((z & 15) << 4 | (x & 15)) * 4;
        return Float.isNaN(t.colRun[ri]) ? -1 : ri;
    }

    private void land(int cx, int cz, int cell, int tag, IntBuffer out) {
        float ref = Float.NaN;
        float top = 0, sD = 0, sEnergy = 0;
        int n = 0;
        for (int v = 0; v < 2; v++) {
            for (int u = 0; u < 2; u++) {
                int ri = run(cx - 1 + u, cz - 1 + v);
                if (ri < 0) continue;
                float[] r = runTile.colRun;
                if (n == 0) {
                    ref = r[ri + 2];
                    top = r[ri + 3];
                } else if (r[ri + 2] != ref) {
                    continue;
                }
                sD += r[ri];
                sEnergy += r[ri + 1];
                n++;
            }
        }
        if (n == 0) {
            // With no wash runs around it, the texel is written as all zero.
            out.put(0).put(0).put(0).put(0);
            return;
        }
        int energy = Math.round(sEnergy / n * 255f) & 255;
        out.put(Float.floatToRawIntBits(sD / n)).put(Float.floatToRawIntBits(top))
            .put(n < 4 ? RIM : 0).put(energy | LAND | cell | tag << TAG_SHIFT);
    }

    /** Every pixel-unpack parameter the next upload will read, put back to their defaults. */
    private static void unpackDefaults() {
        // Row length and skips reset to 0 and alignment to 4, the GL defaults, so tightly packed
        // int rows upload as written.
        GlStateManager._pixelStore(GL11.GL_UNPACK_ROW_LENGTH, 0);
        GlStateManager._pixelStore(GL11.GL_UNPACK_SKIP_ROWS, 0);
        GlStateManager._pixelStore(GL11.GL_UNPACK_SKIP_PIXELS, 0);
        GlStateManager._pixelStore(GL11.GL_UNPACK_ALIGNMENT, 4);
    }
}
