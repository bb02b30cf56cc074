// Stand-in for Sable (not served by any registry here): only what Whitecap calls, written from its callers.
package dev.ryanhcode.sable.api.sublevel;

import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * The sub-levels of one level, and the plotyard their plots lie in: a row of plots of
 * {@link #PLOT_CHUNKS} by {@link #PLOT_CHUNKS} chunks along x, starting at chunk
 * ({@link #PLOTYARD_CHUNK_X}, {@link #PLOTYARD_CHUNK_Z}), far from any terrain.
 */
public abstract class SubLevelContainer {
    /** The plotyard starts at block (20,000,000, 20,000,000). */
    public static final int PLOTYARD_CHUNK_X = 1_250_000;
    public static final int PLOTYARD_CHUNK_Z = 1_250_000;
    /** A plot is 4 × 4 chunks, 64 × 64 blocks. */
    public static final int PLOT_CHUNKS = 4;
    public static final int MAX_PLOTS = 4096;

    private static final Map<Level, SubLevelContainer> CONTAINERS = Collections.synchronizedMap(new WeakHashMap<>());

    private final Level level;
    private final Int2ObjectOpenHashMap<LevelPlot> plots = new Int2ObjectOpenHashMap<>();

    protected SubLevelContainer(Level level) {
        this.level = level;
    }

    /** The container of a server level; null when Sable holds none for it. */
    @Nullable
    public static ServerSubLevelContainer getContainer(ServerLevel level) {
        return CONTAINERS.get(level) instanceof ServerSubLevelContainer c ? c : null;
    }

    /** The container of a client level; null when none was attached to it ({@link ClientSubLevelContainer#attach}). */
    @Nullable
    public static ClientSubLevelContainer getContainer(ClientLevel level) {
        return CONTAINERS.get(level) instanceof ClientSubLevelContainer c ? c : null;
    }

    /** The container of any level, server or client; null when it has none. */
    @Nullable
    public static SubLevelContainer getContainer(Level level) {
        return CONTAINERS.get(level);
    }

    protected static void register(Level level, SubLevelContainer container) {
        CONTAINERS.put(level, container);
    }

    protected static @Nullable SubLevelContainer registered(Level level) {
        return CONTAINERS.get(level);
    }

    protected static void unregister(Level level, SubLevelContainer container) {
        CONTAINERS.remove(level, container);
    }

    public Level getLevel() {
        return level;
    }

    /** Every sub-level in the container, removed ones no longer listed. */
    public abstract List<? extends SubLevel> getAllSubLevels();

    /** Whether the position lies in the plotyard (whether or not a plot is there). */
    public boolean inBounds(BlockPos pos) {
        int cx = pos.getX() >> 4, cz = pos.getZ() >> 4;
        return cx >= PLOTYARD_CHUNK_X && cx < PLOTYARD_CHUNK_X + MAX_PLOTS * PLOT_CHUNKS
                && cz >= PLOTYARD_CHUNK_Z && cz < PLOTYARD_CHUNK_Z + PLOT_CHUNKS;
    }

    /** The plot holding the chunk; null when none does. */
    @Nullable
    public LevelPlot getPlot(ChunkPos pos) {
        return getPlot(pos.x, pos.z);
    }

    /** The plot holding the chunk (chunkX, chunkZ); null when none does. */
    @Nullable
    public LevelPlot getPlot(int chunkX, int chunkZ) {
        if (chunkX < PLOTYARD_CHUNK_X || chunkZ < PLOTYARD_CHUNK_Z || chunkZ >= PLOTYARD_CHUNK_Z + PLOT_CHUNKS) {
            return null;
        }
        int index = (chunkX - PLOTYARD_CHUNK_X) / PLOT_CHUNKS;
        return index < MAX_PLOTS ? plots.get(index) : null;
    }

    /** Makes a plot in the first free slot. */
    protected LevelPlot allocatePlot() {
        for (int i = 0; i < MAX_PLOTS; i++) {
            if (!plots.containsKey(i)) {
                LevelPlot plot = new LevelPlot(level, PLOTYARD_CHUNK_X + i * PLOT_CHUNKS, PLOTYARD_CHUNK_Z, PLOT_CHUNKS);
                plots.put(i, plot);
                return plot;
            }
        }
        throw new IllegalStateException("the plotyard is full (" + MAX_PLOTS + " plots)");
    }

    /** Takes a plot (made by the caller) into the slot {@code index}, which must be free. */
    protected void putPlot(int index, LevelPlot plot) {
        if (index < 0 || index >= MAX_PLOTS || plots.containsKey(index)) {
            throw new IllegalStateException("plot slot " + index + " is taken or out of the plotyard");
        }
        plots.put(index, plot);
    }

    /** The slot of a plot in the plotyard row, from its first chunk. */
    protected static int slotOf(LevelPlot plot) {
        return ((plot.getMinBlockX() >> 4) - PLOTYARD_CHUNK_X) / PLOT_CHUNKS;
    }

    /** Drops a plot and its chunks. */
    protected void freePlot(LevelPlot plot) {
        int index = slotOf(plot);
        if (plots.get(index) == plot) {
            plots.remove(index);
            plot.release();
        }
    }
}
