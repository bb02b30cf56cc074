package dev.galvimex.whitecap.field;

import it.unimi.dsi.fastutil.longs.Long2IntLinkedOpenHashMap;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.BiomeColors;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.biome.Biome;

/**
 * Water tint for the columns of a chunk, sampled on a 4-block lattice and
 * bilinearly interpolated between the lattice points.
 */
public final class TintLattice {
    /**
     * Caps the LRU of averaged samples at 16384 lattice points; the least recently used entry is
     * evicted once full.
     */
    private static final int CAPACITY = 16 * 16 * 64;
    /** Lattice points per side: corners of a 4x4 cell grid. */
    private static final int PATCH = 5;

    private final Long2IntLinkedOpenHashMap cache = new Long2IntLinkedOpenHashMap();
    private final BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();

    /** The two most recently used patches, newest first. */
    private final int[][] patch = new int[][]{new int[PATCH * PATCH], new int[PATCH * PATCH]};
    private final int[] patchOx = new int[2], patchOz = new int[2];
    private final int[] patchY = new int[]{Integer.MIN_VALUE, Integer.MIN_VALUE};
    private final boolean[] patchWhole = new boolean[2];

    public TintLattice() {
        // MIN_VALUE marks a miss, so a real colour equal to it would never be served from the
        // cache.
        cache.defaultReturnValue(Integer.MIN_VALUE);
    }

    /**
     * Bilinear-interpolated tint at local column (lx, lz) of a chunk whose origin
     * is (ox, y, oz). With {@code whole} the lattice uses the game's averaged water
     * colour, otherwise the plain biome water colour.
     */
    public int tint(ClientLevel level, int ox, int oz, int lx, int y, int lz, boolean whole) {
        int[] c = patch(level, ox, oz, y, whole);

        // Each 4x4 cell spans four columns; lx in 0..15 gives gx in 0..3, so gx + 1 stays within
        // the 5-point row. Example: lx = 13 gives gx = 3, fx = 0.25.
        int gx = lx >> 2, gz = lz >> 2;
        float fx = (lx & 3) / 4f;
        float fz = (lz & 3) / 4f;
        int i = gz * PATCH + gx;
        int c00 = c[i], c10 = c[i + 1], c01 = c[i + PATCH], c11 = c[i + PATCH + 1];
        int r = bilerp(c00 >> 16 & 255, c10 >> 16 & 255, c01 >> 16 & 255, c11 >> 16 & 255, fx, fz);
        int g = bilerp(c00 >> 8  & 255, c10 >> 8  & 255, c01 >> 8  & 255, c11 >> 8  & 255, fx, fz);
        int b = bilerp(c00       & 255, c10       & 255, c01       & 255, c11       & 255, fx, fz);
        // Alpha is dropped; only the low 24 bits of the lattice colours survive.
        return r << 16 | g << 8 | b;
    }

    public void clear() {
        cache.clear();
        // Resetting the keys to MIN_VALUE stops a stale patch from matching, since no real y
        // equals it.
        patchY[0] = Integer.MIN_VALUE;
        patchY[1] = Integer.MIN_VALUE;
    }

    private int[] patch(ClientLevel level, int ox, int oz, int y, boolean whole) {
        // Both slots are checked so alternating between two chunks or two modes does not refill
        // the patch each call.
        for (int k = 0; k < 2; k++)
            if (patchY[k] == y && patchOx[k] == ox && patchOz[k] == oz && patchWhole[k] == whole) return patch[k];

        // Recycle the older patch's buffer rather than allocating.
        int[] c = patch[1];
        // The reused buffer is moved to slot 0 before it is filled, and slot 1 takes the previous
        // newest patch's keys.
        patch[1] = patch[0];
        patch[0] = c;
        patchOx[1] = patchOx[0];
        patchOz[1] = patchOz[0];
        patchY[1] = patchY[0];
        patchWhole[1] = patchWhole[0];

        for (int j = 0; j < PATCH; j++) {
            for (int i = 0; i < PATCH; i++) {
                // In the averaged mode the fifth point lies at ox + 16, in the next chunk; the
                // plain mode clamps it to ox + 15 so it stays inside this chunk.
                c[j * PATCH + i] = whole
                        ? sample(level, ox + 4 * i, y, oz + 4 * j)
                        : provisional(level,
                        Math.min(ox + 4 * i, ox + 15), y,
                        Math.min(oz + 4 * j, oz + 15));
            }
        }
        // The keys are written only after the fill, so the slot never matches while partly built.
        patchOx[0] = ox;
        patchOz[0] = oz;
        patchY[0] = y;
        patchWhole[0] = whole;
        return c;
    }

    /** Biome water colour at a single point, without blending. */
    private int provisional(ClientLevel level, int x, int y, int z) {
        return level.getBiome(cursor.set(x, y, z)).value().getWaterColor();
    }

    private int sample(ClientLevel level, int x, int y, int z) {
        long key = BlockPos.asLong(x, y, z);
        // A hit is moved to the front, keeping recently used points out of eviction.
        int hit = cache.getAndMoveToFirst(key);
        if (hit != Integer.MIN_VALUE) return hit;

        int v = BiomeColors.getAverageWaterColor(level, cursor.set(x, y, z));
        // Evicting before insert keeps the size at most CAPACITY.
        if (cache.size() >= CAPACITY) cache.removeLastInt();
        cache.putAndMoveToFirst(key, v);
        return v;
    }

    private static int bilerp(int c00, int c10, int c01, int c11, float fx, float fz) {
        // Interpolates along x on both rows, then along z between them.
        float a = c00 + (c10 - c00) * fx;
        float b = c01 + (c11 - c01) * fx;
        return Math.round(a + (b - a) * fz);
    }
}
