package dev.galvimex.whitecap.render;

import dev.galvimex.whitecap.Whitecap;
import dev.galvimex.whitecap.compat.portals.Portals;
import dev.galvimex.whitecap.wave.WaveColumns;
import dev.galvimex.whitecap.wave.WaveModel;
import dev.galvimex.whitecap.wave.WaveParams;
import dev.galvimex.whitecap.wave.WaveTime;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * The rendered ocean surface height at a world point.
 */
public final class WaveSurface {

    private WaveSurface() {}

    /** Reads a tile's baked per-column data, caching the last tile looked up so
     *  neighbouring columns cost one map lookup per chunk. */
    static final class TileColumns implements WaveColumns {
        TileStore store;
        /**
         * MIN_VALUE stands for no tile cached yet; a real chunk key is treated as never equal to
         * it.
         */
        long lastKey = Long.MIN_VALUE;
        Tile lastTile;

        @Override
        public boolean column(int x, int z, float[] out) {
            // x >> 4 rounds down for negatives, so x = -1 falls in chunk -1, and x & 15 gives
            // column 15 there.
            long key = ChunkPos.asLong(x >> 4, z >> 4);
            if (key != lastKey) {
                lastTile = store.tile(key);
                lastKey = key;
            }
            Tile t = lastTile;
            if (t == null || t.colSurfH == null) return false;
            // The index is row-major within the chunk, z times 16 plus x, from 0 to 255.
            int ci = ((z & 15) << 4) | (x & 15);
            float base = t.colSurfH[ci];
            // A NaN height marks a column with no surface, so the caller gets false just as it
            // would for an unloaded tile.
            if (Float.isNaN(base)) return false;
            out[0] = base;
            out[1] = t.colD[ci];
            out[2] = t.colDepth[ci];
            out[3] = t.colAmp[ci];
            out[4] = t.colEnergy[ci];
            out[5] = t.colClear[ci];
            return true;
        }
    }

    // Shared scratch state for surface lookups.
    private static final TileColumns COLUMNS = new TileColumns();
    private static final WaveModel.Sampler SAMPLER = new WaveModel.Sampler();

    /**
     * The baked surface height of the column at world XZ, or NaN if none is loaded.
     */
    public static float baseSurfaceY(TileStore store, double x, double z) {
        // Mth.floor rounds toward negative infinity, so -0.5 lands in column -1, which a plain int
        // cast would not do.
        Tile t = store.tile(ChunkPos.asLong(Mth.floor(x) >> 4, Mth.floor(z) >> 4));
        return t == null || t.colSurfH == null
                ? Float.NaN : t.colSurfH[((Mth.floor(z) & 15) << 4) | (Mth.floor(x) & 15)];
    }

    /**
     * How far the rendered surface rises above {@code vanillaY}; 0 where it does not
     * or where there is no rendered surface.
     */
    public static float liftAbove(Level level, float partialTick, double x, double z, float vanillaY) {
        float y = surfaceY(level, partialTick, x, z);
        return Float.isNaN(y) ? 0f : Math.max(0f, y - vanillaY);
    }

    /** The rendered sea surface height at world XZ in the field dimension, or NaN. */
    public static float surfaceY(Level level, float partialTick, double x, double z) {
        if (!Portals.isFieldDimension(level)) return Float.NaN;
        return surfaceY(WhitecapRenderer.INSTANCE.store(), SeaState.params(level, partialTick),
                WaveTime.seconds(level, partialTick), x, z);
    }

    /** The rendered surface under the current sea state. */
    public static float surfaceY(TileStore store, double seconds, double x, double z) {
        return surfaceY(store, SeaState.current(), seconds, x, z);
    }

    /** The rendered surface at X,Z for the given sea state, or NaN while standing down. */
    public static float surfaceY(TileStore store, WaveParams params, double seconds, double x, double z) {
        if (Whitecap.standingDown()) return Float.NaN;
        // Reset the cached key so that a tile cached from an earlier store or frame is never
        // reused.
        COLUMNS.store = store;
        COLUMNS.lastKey = Long.MIN_VALUE;
        Vec3 cam = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
        // COLUMNS and SAMPLER are shared static scratch objects, so this call is not reentrant and
        // should stay on one thread.
        return SAMPLER.sample(COLUMNS, params, seconds, x, z, cam.x, cam.z, store.effectiveRadius());
    }

    /** The shared wave sampler. */
    public static WaveModel.Sampler sampler() {
        return SAMPLER;
    }
}
