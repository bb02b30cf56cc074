package dev.galvimex.whitecap.server;

import dev.galvimex.whitecap.field.ColumnChunk;
import dev.galvimex.whitecap.field.ShoreSolver;
import dev.galvimex.whitecap.physics.BoatWaves;
import dev.galvimex.whitecap.wave.SeaSettings;
import dev.galvimex.whitecap.wave.Sky;
import dev.galvimex.whitecap.wave.WaveBuoyancy;
import dev.galvimex.whitecap.wave.WaveColumns;
import dev.galvimex.whitecap.wave.WaveModel;
import dev.galvimex.whitecap.wave.WaveParams;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongLinkedOpenHashSet;

import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;

import org.jetbrains.annotations.Nullable;

/** One level's server sea: per-chunk shore tiles solved by {@link ShoreSolver} from the loaded world and read back by the
 *  wave sampler through {@link #column}.
 *
 *  <p>Chunk scans and tile solves run in the level tick under a time budget. A tile that has not been built yet, or whose
 *  chunk is not loaded, answers nothing, and the sea there reads as calm.</p> */
public final class ServerWaveField implements WaveColumns {

    /** How often (in ticks) idle tiles and scans are swept, and how long (in ticks) they may go unused before that. */
    private static final int SWEEP_EVERY = 100, IDLE_TICKS = 60 * 20;

    /** Time budget per tick for rescans and for tile builds; each loop still does at least one item past it. */
    private static final long BUDGET_NANOS = 2_000_000L;

    private final ServerLevel level;

    /**
     * Built tiles keyed by packed chunk position; a tile whose surface array is null answers no
     * column.
     */
    private final Long2ObjectOpenHashMap<Tile> tiles = new Long2ObjectOpenHashMap<>();
    /**
     * Cached column classifications per chunk, reused by every tile whose 5×5 neighbourhood covers
     * that chunk.
     */
    private final Long2ObjectOpenHashMap<Scan> scans = new Long2ObjectOpenHashMap<>();
    /**
     * Tile keys owed a build, in request order; a set, so asking twice for one tile queues it
     * once.
     */
    private final LongLinkedOpenHashSet wanted = new LongLinkedOpenHashSet();
    /**
     * Scanned chunks whose blocks changed in a way the solver may read; rescanned before any tile
     * builds in the same tick.
     */
    private final LongLinkedOpenHashSet dirty  = new LongLinkedOpenHashSet();

    private final ShoreSolver solver = new ShoreSolver();
    /** The settings the tiles were last solved with; a change marks every tile stale. */
    private @Nullable ShoreSolver.Settings solveSettings;
    /** The 5×5 chunk neighbourhood handed to the solver for one tile. */
    private final ColumnChunk[] gathered = new ColumnChunk[25];

    private final WaveModel.Sampler sampler = new WaveModel.Sampler();

    private WaveParams   params;
    private float        keyRain = Float.NaN, keyThunder;
    private final float[] sky = new float[2];
    private @Nullable SeaSettings keySea;

    /**
     * lastKey and lastTile memoise the last tile looked up by column; Long.MIN_VALUE means no memo
     * and must be restored whenever tiles may have been replaced or removed.
     */
    private long tick, lastKey = Long.MIN_VALUE;
    private @Nullable Tile lastTile;

    private long builds, buildNanos, rescans, rescansChanged;

    ServerWaveField(ServerLevel level) { this.level = level; }

    public ServerLevel level() { return level; }

    /** The sea's parameters under the weather at a point: the host's sky where it reaches, the local sky otherwise, blended
     *  between the two. Recomputed only when rain, thunder or the sea settings change. */
    public WaveParams params(double x, double z) {
        WaveServer.HostSky host = WaveServer.INSTANCE.hostSky(level);
        float shared = host == null ? 0f : host.share(x, z);
        float rain, thunder;
        if (shared >= 1f) { rain = host.rain(); thunder = host.thunder(); }
        else if (Sky.local(level, x, z, sky)) {
            rain    = Sky.rain(sky);
            thunder = Sky.storm(sky) * rain;
            if (shared > 0f) { rain = WaveModel.mix(rain, host.rain(), shared); thunder = WaveModel.mix(thunder, host.thunder(), shared); }
        } else {
            // no local sky here: fall back to the level's own weather
            rain    = level.getRainLevel(1f);
            thunder = level.getThunderLevel(1f);
        }
        SeaSettings seaSettings = WaveServer.INSTANCE.sea();
        // Compared by value for the floats and by identity for the settings, so only a new
        // settings object counts as a change; NaN in keyRain makes the first call always compute.
        if (rain != keyRain || thunder != keyThunder || seaSettings != keySea) {
            params = seaSettings.params(rain, thunder, false);
            keyRain = rain; keyThunder = thunder; keySea = seaSettings;
        }
        return params;
    }

    /** The solver's settings: the swell direction and the ocean mask. */
    private static ShoreSolver.Settings settings() {
        WaveServer w = WaveServer.INSTANCE; return ShoreSolver.Settings.of(w.sea().swellDirection(), w.oceanOnly()); }

    public BoatWaves.Sea boats() { return boats; }

    /** The sampled sea surface at a point, against this field's columns. */
    public float surfaceY(WaveParams p, double seconds, double x, double z) {
        // Clear the memo so this sampling pass looks tiles up afresh rather than trusting one kept
        // from before tiles were rebuilt or swept.
        lastKey = Long.MIN_VALUE; return sampler.sample(this, p, seconds, x, z);
    }

    public WaveModel.Sampler sampler() { return sampler; }

    /** The solved still-water surface height at a point, or {@code NaN} where no built tile has one. */
    public float baseSurfaceY(double x, double z) {
        int bx = Mth.floor(x), bz = Mth.floor(z);
        Tile t = tiles.get(ChunkPos.asLong(bx >> 4, bz >> 4));
        if (t == null || t.surfH == null) return Float.NaN;
        // Cell index is row-major within the chunk: block (x=19, z=-3) falls in chunk (1, -1) at
        // local (3, 13), cell 13*16+3 = 211.
        t.used = tick; return t.surfH[((bz & 15) << 4) | (bx & 15)];
    }

    @Override
    public boolean column(int x, int z, float[] out) {
        long key = ChunkPos.asLong(x >> 4, z >> 4);
        Tile t;
        // The sampler reads many neighbouring columns in one chunk, so repeating the same key
        // skips the map lookup; the memo also skips refreshing used.
        if (key == lastKey) t = lastTile;
        else {
            t = tiles.get(key);
            lastKey = key; lastTile = t;
            // A missing tile is only requested here; it is built on a later tick, so the first
            // samples over new water read as calm.
            if (t == null) wanted.add(key); else t.used = tick;
        }
        if (t == null || t.surfH == null) return false;            // not built yet: as calm as an unloaded chunk is
        int ci = ((z & 15) << 4) | (x & 15);
        float base = t.surfH[ci];
        if (Float.isNaN(base)) return false;
        // Six values per column in a fixed order that the sampler depends on: surface height, d,
        // depth, amplitude, energy, clearance.
        out[BASE] = base; out[D] = t.d[ci]; out[DEPTH] = t.depth[ci]; out[AMP] = t.amp[ci]; out[ENERGY] = t.energy[ci]; out[CLEARANCE] = t.clear[ci];
        return true;
    }

    /** Ask for the tiles within {@code ring} chunks of a point, and keep the existing ones alive. */
    public void prefetch(double x, double z, int ring) {
        int cx = Mth.floor(x) >> 4, cz = Mth.floor(z) >> 4;
        for (int dz = -ring; dz <= ring; dz++) for (int dx = -ring; dx <= ring; dx++) {
            long key = ChunkPos.asLong(cx + dx, cz + dz);
            Tile t = tiles.get(key);
            if (t == null) wanted.add(key); else t.used = tick;
        }
    }

    // ---- chunk lifecycle ----

    void chunkLoaded(int cx, int cz) {
        long key = ChunkPos.asLong(cx, cz);

        // Dropping the cached scan rather than rescanning it now keeps loading cheap; the next
        // build that needs it classifies it again.
        scans.remove(key);  // the chunk may differ from what was scanned before: rescan it on demand
        dirty.remove(key);
        // A newly loaded chunk can change the solve of every tile within two chunks, which until
        // now saw it as unloaded.
        markNeighbourhood(cx, cz);
    }

    void chunkUnloaded(int cx, int cz) {
        long key = ChunkPos.asLong(cx, cz);
        scans.remove(key); dirty.remove(key);

        // tiles built from it keep their answer until they are rebuilt or swept
    }

    void blockChanged(BlockPos pos, BlockState oldState, BlockState newState) {
        // Changes that keep block, fluid and motion-blocking alike cannot alter what the column
        // classification reads.
        if (classifiesAlike(oldState, newState)) return;
        int cx = SectionPos.blockToSectionCoord(pos.getX()), cz = SectionPos.blockToSectionCoord(pos.getZ());
        long key = ChunkPos.asLong(cx, cz);
        Scan s = scans.get(key);
        // Without a cached scan no tile holds stale data from this chunk, so there is nothing to
        // invalidate.
        if (s == null) return;                                     // never scanned: it will be scanned fresh when needed
        ColumnChunk c = s.columns;
        int i = ColumnChunk.index(pos.getX() & 15, pos.getZ() & 15), y = pos.getY();
        if (!c.watches(i, y)) return;
        // Above the cached top of the column, the change only matters if it moved the column's motion-blocking height.
        if (y > c.topY[i] + 1) {
            LevelChunk chunk = level.getChunkSource().getChunkNow(cx, cz);
            if (chunk == null || chunk.getHeight(Heightmap.Types.MOTION_BLOCKING,
                    pos.getX() & 15, pos.getZ() & 15) == c.topY[i]) return;
        }
        dirty.add(key);
    }

    /** Whether a block change leaves the block, its fluid and whether it blocks motion all as they were. */
    private static boolean classifiesAlike(BlockState a, BlockState b) {
        return a.getBlock() == b.getBlock()
            && a.getFluidState() == b.getFluidState()
            && a.blocksMotion() == b.blocksMotion();
    }

    // ---- the budgeted loops ----

    void tick() {
        tick++;
        // a change in the solver's settings invalidates every built tile: schedule them all for rebuilding
        ShoreSolver.Settings settings = settings();
        if (!settings.equals(solveSettings)) {
            // Skipped on the very first tick, when no tile has been solved with any settings yet.
            if (solveSettings != null) for (Long2ObjectMap.Entry<Tile> e : tiles.long2ObjectEntrySet()) {
                e.getValue().stale = true; wanted.add(e.getLongKey()); }
            solveSettings = settings;
        }
        long deadline = System.nanoTime() + BUDGET_NANOS;
        // Rescans run before builds so a tile built this tick sees the chunk's updated columns and
        // is not built from stale ones.
        for (boolean first = true; (first || System.nanoTime() < deadline) && !dirty.isEmpty(); first = false)
            rescan(dirty.removeFirstLong());
        // Shares the deadline with the rescans; the first build still runs even if rescans used
        // the whole budget, so the backlog always moves.
        for (boolean first = true; (first || System.nanoTime() < deadline) && !wanted.isEmpty(); first = false) {
            long t0 = System.nanoTime();
            build(wanted.removeFirstLong());
            builds++; buildNanos += System.nanoTime() - t0;
        }
        if (tick % SWEEP_EVERY == 0) sweep();
    }

    /** A one-line status: tile and scan counts, the backlog, and the average build cost. */
    public String describe() {
        return String.format(Locale.ROOT,
            "%d tiles (%d owed), %d chunk scans; %d tile builds at %.0f us each, %d rescans of which %d changed something",
            tiles.size(), wanted.size(), scans.size(), builds,
            builds == 0 ? 0 : buildNanos / 1000.0 / builds, rescans, rescansChanged);
    }

    private void rescan(long key) {
        Scan old = scans.get(key);
        if (old == null) return;
        LevelChunk c = level.getChunkSource().getChunkNow(ChunkPos.getX(key), ChunkPos.getZ(key));
        if (c == null) { scans.remove(key); return; }
        ColumnChunk fresh = ColumnChunk.classify(c);
        rescans++;
        // An unchanged chunk leaves its old scan in place and marks no tiles; note its used tick
        // is not refreshed here.
        if (fresh.sameSolverInputs(old.columns)) return;           // nothing the solver reads has changed
        rescansChanged++;
        scans.put(key, new Scan(fresh, tick));
        markNeighbourhood(ChunkPos.getX(key), ChunkPos.getZ(key));
    }

    /** Mark the built tiles within two chunks stale and queue them, since each tile's solve reads its 5×5 neighbourhood. */
    private void markNeighbourhood(int cx, int cz) {
        for (int dz = -2; dz <= 2; dz++) for (int dx = -2; dx <= 2; dx++) {
            long key = ChunkPos.asLong(cx + dx, cz + dz);
            Tile t = tiles.get(key);
            if (t != null) { t.stale = true; wanted.add(key); }
        }
    }

    /** Solve one tile over its 5×5 chunk neighbourhood and keep its 16×16 centre. Tiles without water keep no arrays. */
    private void build(long key) {
        int cx = ChunkPos.getX(key), cz = ChunkPos.getZ(key);
        ColumnChunk centre = scan(cx, cz);
        // The tile is not created or marked fresh, so a stale tile stays stale; it is not requeued
        // and waits for its next request.
        if (centre == null) return;                                // unloaded: what we have keeps answering
        Tile t = tiles.get(key);
        if (t == null) { t = new Tile(); tiles.put(key, t); }
        t.stale = false; t.used = tick;

        // A dry centre chunk is still recorded as a built tile, so column stops re-requesting it
        // while it answers calm.
        if (!centre.anyWater) { t.surfH = t.amp = t.depth = t.energy = t.d = null; t.clear = null; return; }

        for (int nz = 0; nz < 5; nz++) for (int nx = 0; nx < 5; nx++) {
            ColumnChunk c = nx == 2 && nz == 2 ? centre : scan(cx + nx - 2, cz + nz - 2);
            // Unloaded neighbours go to the solver as the UNLOADED placeholder, never null.
            gathered[nz * 5 + nx] = c == null ? ColumnChunk.UNLOADED : c;
        }
        // solveSettings is normally set by tick before any build; the fallback covers a build
        // before the first tick.
        solver.solve(gathered, solveSettings != null ? solveSettings : settings());

        float[] surfH = new float[256], d = new float[256], energy = new float[256], depth = new float[256], amp = new float[256];
        byte[] clear = new byte[256];
        for (int lz = 0; lz < 16; lz++) for (int lx = 0; lx < 16; lx++) {
            // The solver grid spans five chunks, 80 blocks a side, with the centre chunk starting
            // at offset 32 on both axes.
            int i = ShoreSolver.index(ShoreSolver.MARGIN + lx, ShoreSolver.MARGIN + lz);
            int ci = (lz << 4) | lx;
            if (!solver.passable(i)) { surfH[ci] = Float.NaN; continue; }
            surfH[ci] = solver.surfH(i); d[ci] = solver.d(i); energy[ci] = solver.surfEnergy(i);
            depth[ci] = solver.depth(i); amp[ci] = solver.amp(i); clear[ci] = (byte) solver.clearance(i);
        }
        t.surfH = surfH; t.d = d; t.energy = energy; t.depth = depth; t.amp = amp; t.clear = clear;
    }

    /** A chunk's column classification, cached until the chunk changes or goes idle; {@code null} if it is not loaded. */
    private @Nullable ColumnChunk scan(int cx, int cz) {
        long key = ChunkPos.asLong(cx, cz);
        Scan s = scans.get(key);
        if (s != null) { s.used = tick; return s.columns; }
        LevelChunk c = level.getChunkSource().getChunkNow(cx, cz);
        if (c == null) return null;
        ColumnChunk columns = ColumnChunk.classify(c);

        // Cached even when built for a neighbouring tile, so blockChanged can later tell which
        // chunk changes matter.
        scans.put(key, new Scan(columns, tick));
        return columns;
    }

    private void sweep() {
        long cutoff = tick - IDLE_TICKS;
        for (var it = tiles.long2ObjectEntrySet().fastIterator(); it.hasNext(); ) {
            Long2ObjectMap.Entry<Tile> e = it.next();
            // Tiles still owed a build are kept even when idle, so the queued request does not
            // rebuild a fresh tile from nothing.
            if (e.getValue().used < cutoff && !wanted.contains(e.getLongKey())) it.remove();
        }
        for (var it = scans.long2ObjectEntrySet().fastIterator(); it.hasNext(); ) {
            Long2ObjectMap.Entry<Scan> e = it.next();
            // Scans awaiting a rescan, or read by a tile still kept, are kept so a change still
            // reaches the tiles that read them.
            if (e.getValue().used >= cutoff || dirty.contains(e.getLongKey())) continue;
            int cx = ChunkPos.getX(e.getLongKey()), cz = ChunkPos.getZ(e.getLongKey());
            boolean read = false;
            for (int dz = -2; dz <= 2 && !read; dz++) for (int dx = -2; dx <= 2 && !read; dx++)
                read = tiles.containsKey(ChunkPos.asLong(cx + dx, cz + dz));
            if (!read) it.remove();
        }
        // Swept tiles may be the memoised one; clearing the key keeps column from returning a
        // removed tile.
        lastKey = Long.MIN_VALUE;
    }

    /** One solved tile as {@link #column} reads it back: 16×16 cells, {@code NaN} surface height where not passable. */
    private static final class Tile { @Nullable float[] surfH, d, energy, depth, amp; @Nullable byte[] clear; boolean stale; long used; }
    private static final class Scan {
        final ColumnChunk columns; long used; Scan(ColumnChunk columns, long used) { this.columns = columns; this.used = used; } }

    private final BoatWaves.Sea boats = new BoatWaves.Sea() {
        @Override public boolean active() { return true; }
        @Override public float surfaceY(Level lvl, double seconds, double x, double z) { return ServerWaveField.this.surfaceY(params(x, z), seconds, x, z); }
        @Override public WaveModel.Sampler sampler() { return sampler; }
        @Override public float baseSurfaceY(Level lvl, double x, double z) { return ServerWaveField.this.baseSurfaceY(x, z); }
        @Override public float maxLift(double x, double z) { return params(x, z).maxDisplacement(); }
        /** No limit when wave boats are exempt, otherwise a fall limit. */
        @Override public WaveBuoyancy.Limit limit() { return WaveServer.INSTANCE.exempts() ? WaveBuoyancy.Limit.NONE : WaveBuoyancy.Limit.FALL; }
        @Override public double surfPush() { return WaveServer.INSTANCE.surfPush(); }
        // A boat near a point keeps its own chunk and the eight around it alive and requested.
        @Override public void near(double x, double z) { prefetch(x, z, 1); }
    };
}
