package dev.galvimex.whitecap.render;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexBuffer;

import dev.galvimex.whitecap.Perf;
import dev.galvimex.whitecap.Whitecap;
import dev.galvimex.whitecap.WhitecapConfig;
import dev.galvimex.whitecap.field.ColumnChunk;
import dev.galvimex.whitecap.field.ShoreSolver;
import dev.galvimex.whitecap.field.WhitecapField;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ChunkTrackingView;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * The owner of every {@link Tile} the client knows about: sizing, eviction, the worker, the
 * GPU buffers and the build pacing.
 * <ul>
 *   <li>{@link VertexBuffer}s are GPU memory and <b>must</b> be closed. Every path that drops a
 *       tile goes through {@code dropTile}, which closes its buffer and keeps the accounting.</li>
 *   <li>The radius is the config <i>capped</i> by the render distance, and never below one
 *       chunk ({@link #effectiveRadius()}).</li>
 *   <li>Eviction has slack: a tile is only dropped once it is {@link #EVICT_SLACK} blocks past
 *       the radius, so a tile near the boundary is not rebuilt every time the camera twitches.</li>
 * </ul>
 * <p>
 * Builds are paced from frame time: each frame may spend a share of the previous frame's
 * duration, capped by one of two budgets depending on whether a tile within the radius is still
 * waiting for its first mesh:
 * <ul>
 *   <li>{@link #FRAME_BUDGET_HOLES_NANOS} while such holes exist.</li>
 *   <li>{@link #FRAME_BUDGET_IDLE_NANOS} when only replacements are pending; the old mesh keeps
 *       drawing meanwhile.</li>
 * </ul>
 */
public final class TileStore {

    /** Client-tick budget, in nanoseconds. */
    public static final long TICK_BUDGET_NANOS = 1_000_000L;

    /** Upper bound on a frame's build time while a tile within the radius has no mesh yet. */
    public static final long FRAME_BUDGET_HOLES_NANOS = 1_500_000L;

    /** Upper bound on a frame's build time when every tile within the radius has a mesh. */
    public static final long FRAME_BUDGET_IDLE_NANOS = 400_000L;

    /** Share of the previous frame's duration the build pass may spend; the budgets above cap it. */
    private static final double FRAME_SHARE_HOLES = 0.12;
    private static final double FRAME_SHARE_IDLE = 0.03;

    /** Builds on the worker at once; no new job is submitted past this. */
    private static final int MAX_IN_FLIGHT = 96;

    /** Blocks past the effective radius a tile may be before it is evicted. */
    private static final int EVICT_SLACK = 32;

    /** Rebuild delay, in game ticks, for lighting changes. */
    public static final int LIGHT_DELAY = 4;

    /** Rebuild delay, in game ticks, for chunk loads; also the retry delay of a gather that has
     *  to wait. */
    public static final int LOAD_DELAY = 1;

    /** Blocks past the effective radius within which tiles are created and built ahead. */
    private static final float BUILD_MARGIN = 16f;

    /** Within this horizontal distance the build order is plain distance; beyond it the sort key
     *  is weighted. */
    private static final double NEAR = 48.0;

    /** Game ticks a tile that already has a mesh waits for missing neighbour chunks within view
     *  before it builds without them. */
    private static final int DEFER_TIMEOUT = 100;

    // What a neighbourhood gather produced.
    //   WAIT:   a needed chunk is not ready or not lit yet; try again shortly.
    //   DEFER:  a neighbour chunk within view has not arrived; wait for it, up to DEFER_TIMEOUT.
    //   EMPTY:  neither the tile nor its eight neighbours hold water.
    //   READY:  the whole neighbourhood is in `gathered`; build from it.
    //   BUDGET: this frame's scanning time is spent; resume later.
    public static final int GATHER_WAIT = 0;
    public static final int GATHER_DEFER = 1;
    public static final int GATHER_EMPTY = 2;
    public static final int GATHER_READY = 3;
    public static final int GATHER_BUDGET = 4;

    private final Long2ObjectOpenHashMap<Tile> tiles = new Long2ObjectOpenHashMap<>();
    private final TileWorker worker = new TileWorker();
    /** Reused across frames: the visible set is rebuilt every frame, so it must not allocate. */
    private final List<Tile> visible = new ArrayList<>();
    /** Reused across frames: the build queue is rebuilt every frame and sorted there. */
    private final List<Tile> queue = new ArrayList<>();
    private final Comparator<Tile> nearest = Comparator.comparingDouble(t -> t.sortKey);
    /** Reused gather output for the 5x5 chunk neighbourhood, cloned only when a job is submitted. */
    private final ColumnChunk[] gathered = new ColumnChunk[5 * 5];
    private final float[] foam = new float[2];

    @Nullable
    private ResourceKey<Level> dimension;
    /** The camera position from the most recent tick, used by the counts and descriptions. */
    private Vec3 lastCam = Vec3.ZERO;

    /** Live {@link VertexBuffer}s held; checked against the tile count. */
    private int liveBuffers;
    /** VRAM held by live vertex buffers, summed from each mesh's {@code drawState}. */
    private long vramBytes;
    private long tick;
    /** Bumped on {@link #dropAll}; a build submitted under an older epoch is discarded on arrival. */
    private int epoch;
    private int inFlight;
    /** Whether {@code gathered} holds a neighbour filled in as unloaded rather than read. */
    private boolean degradedGather;

    private ShoreSolver.Settings solveSettings = SeaState.solveSettings();

    /** Whether an uncached chunk has been scanned in the current build pass. */
    private boolean scannedThisTick;

    private int holes;

    private long lastFrameNanos;

    private boolean countMismatchLogged;

    public TileStore() {
    }

    /** Every tile the store holds. */
    public Collection<Tile> tiles() {
        return tiles.values();
    }

    /** Nothing resident and nothing on a worker. */
    public boolean isEmpty() {
        return tiles.isEmpty() && inFlight == 0;
    }

    @Nullable
    public Tile tile(long key) {
        return tiles.get(key);
    }

    /** Pending tiles within the effective radius of the last camera position. */
    public int pendingCount() {
        double rr = (double) effectiveRadius() * effectiveRadius();
        int n = 0;
        for (Tile t : tiles.values()) {
            if (t.state == Tile.State.PENDING && dist2(t, lastCam) <= rr) n++;
        }
        return n;
    }

    public long tick() {
        return tick;
    }

    /**
     * The region actually covered: the config radius, capped by the render distance and never
     * below one chunk.
     */
    public float effectiveRadius() {
        // The render distance is in chunks, so it is multiplied by 16 to get blocks. The radius is
        // then clamped between 16 and that value.
        int rd = Minecraft.getInstance().options.getEffectiveRenderDistance() * 16;
        return Math.max(16, Math.min(WhitecapConfig.get().radius(), rd));
    }

    /**
     * Tiles with a live mesh within the radius that pass the frustum test, nearest first. The
     * returned list is reused on the next call.
     */
    public List<Tile> visibleNearestFirst(Vec3 cam, Frustum frustum) {
        visible.clear();
        double rr = (double) effectiveRadius() * effectiveRadius();
        float headroom = crestHeadroom();
        for (Tile t : tiles.values()) {
            // A tile is kept when any part of it is within the radius, not just its centre, so a
            // tile straddling the edge still draws.
            if (t.vb == null || t.vb.isInvalid() || nearestDist2(t, cam) > rr) continue;
            // The box is padded by an epsilon that grows with the tile's reach from the camera.
            double reach = Math.sqrt(dist2(t, cam)) + 12.0
                + Math.max(Math.abs(cam.y - t.surfMinY), Math.abs(cam.y - t.surfMaxY) + headroom);
            // Example: a tile 100 blocks away and 20 blocks below the camera with no headroom
            // gives a reach near 132 and an eps near 0.076, so far tiles get a slightly larger
            // margin against edge popping.
            double eps = 0.015 + 0.00046 * reach;
            // The box spans the surface from its lowest point to its highest point plus the crest
            // headroom, so a displaced crest above the baked maximum is not culled.
            AABB box = new AABB(t.ax, t.surfMinY - eps - 0.01, t.az,
                t.ax + 16.0, t.surfMaxY + headroom + eps + 0.01, t.az + 16.0);
            if (!frustum.isVisible(box)) {
                if (Perf.ENABLED) Perf.culled(frustum, t, cam);
                continue;
            }
            t.sortKey = dist2(t, cam);
            visible.add(t);
        }
        visible.sort(nearest);
        return visible;
    }

    // -----------------------------------------------------------------------------------------
    // called from the client tick

    public void onClientTick(ClientLevel level, Vec3 cam) {
        RenderSystem.assertOnRenderThread();
        tick++;
        lastCam = cam;

        ResourceKey<Level> dim = level.dimension();
        // A dimension change drops every tile and the column cache, since chunk keys repeat across
        // dimensions.
        if (!dim.equals(dimension)) {
            dropAll();
            WhitecapField.INSTANCE.clear();
            dimension = dim;
        }

        // The solver settings go into every build, so a change marks every tile for rebuild.
        ShoreSolver.Settings settings = SeaState.solveSettings();
        if (!settings.equals(solveSettings)) {
            solveSettings = settings;
            // A delay of zero makes every tile rebuild on the next frame.
            for (Tile t : tiles.values()) mark(t, 0);
        }

        float r = effectiveRadius();
        long t0 = Perf.ENABLED ? System.nanoTime() : 0;
        ensure(cam, r + BUILD_MARGIN);
        evict(cam, r);
        if (Perf.ENABLED) Perf.grew(System.nanoTime() - t0);
        worker.keepAlive();
        checkBufferCount();
    }

    // -----------------------------------------------------------------------------------------
    // called from the frame

    /**
     * Advance meshes and builds for one frame: collect finished builds, then gather and submit
     * new ones until the frame's budget runs out.
     */
    public void onFrame(ClientLevel level, Vec3 cam, double lookX, double lookZ) {
        RenderSystem.assertOnRenderThread();
        if (!level.dimension().equals(dimension)) {
            return;
        }
        long now = System.nanoTime();
        // The frame time is clamped, so a long stall does not hand out a huge budget.
        long frame = lastFrameNanos == 0 ? 16_000_000L : Math.min(now - lastFrameNanos, 50_000_000L);
        lastFrameNanos = now;
        // More of the frame goes to building while a tile within the radius has no mesh yet.
        long budget = holes > 0
            ? Math.min(FRAME_BUDGET_HOLES_NANOS, (long) (frame * FRAME_SHARE_HOLES))
            : Math.min(FRAME_BUDGET_IDLE_NANOS, (long) (frame * FRAME_SHARE_IDLE));
        long deadline = now + budget;

        collect(deadline);
        build(level, cam, effectiveRadius(), lookX, lookZ, deadline);
    }

    /** Marks the tiles within two chunks of the given chunk pending. Returns the marked count. */
    public int markNeighbourhoodPending(int cx, int cz, int delay) {
        return markTilesPending(cx, cz, 2, delay);
    }

    /**
     * Marks every resident tile in the square of radius {@code r} chunks around the given chunk
     * pending, to be rebuilt after {@code delay} ticks. Returns the marked count.
     */
    public int markTilesPending(int cx, int cz, int r, int delay) {
        int n = 0;
        for (int dz = -r; dz <= r; dz++) for (int dx = -r; dx <= r; dx++) {
            Tile t = tiles.get(ChunkPos.asLong(cx + dx, cz + dz));
            if (t != null) {
                mark(t, delay);
                n++;
            }
        }
        return n;
    }

    /** Clears the column cache and marks every tile for rebuild. */
    public void invalidateAll() {
        WhitecapField.INSTANCE.clear();
        for (Tile t : tiles.values()) mark(t, 0);
    }

    /** Drop everything mesh-side and abandon anything on the workers. */
    public void dropAll() {
        RenderSystem.assertOnRenderThread();
        if (Perf.ENABLED) Perf.droppedAll(tiles.size());
        // Bumping the epoch makes every in-flight result stale, which is why inFlight can be reset
        // to zero immediately.
        epoch++;
        worker.cancelAll(epoch);
        inFlight = 0;
        for (Tile t : tiles.values()) dropTile(t);
        tiles.clear();
        // Clearing the dimension forces the next tick to see a change and also makes onFrame
        // return until then.
        dimension = null;
    }

    public String describe() {
        double rr = (double) effectiveRadius() * effectiveRadius();
        int built = 0, pending = 0, empty = 0, ring = 0;
        for (Tile t : tiles.values()) {
            if (dist2(t, lastCam) > rr) {
                ring++;
                continue;
            }
            switch (t.state) {
                case BUILT -> built++;
                case PENDING -> pending++;
                case EMPTY -> empty++;
            }
        }
        int failed = worker.failures();
        return String.format(
            "%d tiles (%d built, %d pending, %d empty, %d in the eviction ring), "
            + "%d in flight, %d live buffers, %.1f MB VRAM, %d arenas, R_eff %.0f%s",
            tiles.size(), built, pending, empty, ring,
            inFlight, liveBuffers, vramBytes / 1048576.0, worker.arenas(), effectiveRadius(),
            failed == 0 ? "" : ", " + failed + " builds FAILED (left empty; the first is in the log)");
    }

    /** Every pending tile within the radius, with its mesh, flight, readiness and defer state. */
    public String describePending() {
        double rr = (double) effectiveRadius() * effectiveRadius();
        StringBuilder sb = new StringBuilder();
        for (Tile t : tiles.values()) {
            if (t.state != Tile.State.PENDING || dist2(t, lastCam) > rr) continue;
            sb.append(String.format(" [%d,%d %s%s ready%+d%s gen%d]",
                t.cx, t.cz,
                t.vb != null ? "mesh" : "hole",
                t.inFlight ? " inflight" : "",
                t.readyTick - tick,
                t.deferSince >= 0 ? " deferred" + (tick - t.deferSince) : "",
                t.generation));
        }
        return sb.toString();
    }

    /**
     * Fills {@code out} with tile counts by state and distance; {@code out[10]} is the worker's
     * arena count.
     */
    public void census(Vec3 cam, int[] out) {
        Arrays.fill(out, 0);
        double rr = (double) effectiveRadius() * effectiveRadius();
        for (Tile t : tiles.values()) {
            out[0]++;
            if (t.inFlight) out[8]++;
            switch (t.state) {
                case BUILT -> out[1]++;
                case PENDING -> {
                    if (t.vb != null) out[3]++;
                    if (dist2(t, cam) > rr) {
                        out[5]++;
                        continue;
                    }
                    if (t.vb == null) out[4]++;
                    if (t.deferSince >= 0) out[9]++;
                    if (tick < t.readyTick) out[6]++;
                    else out[7]++;
                }
                case EMPTY -> out[2]++;
            }
        }
        out[10] = worker.arenas();
    }

    // internals

    private void mark(Tile t, int delay) {
        t.state = Tile.State.PENDING;
        t.readyTick = tick + delay;
        // The generation bump invalidates a build already in flight, so the result of marking
        // again before arrival is discarded.
        t.generation++;
    }

    private void dropTile(Tile t) {
        RenderSystem.assertOnRenderThread();
        if (t.vb != null) {
            // The closed buffer's bytes and count leave the accounting here, and this is the only
            // place a buffer is released.
            t.vb.close();
            t.vb = null;
            liveBuffers--;
            vramBytes -= t.vramBytes;
            t.vramBytes = 0;
        }
        // Release the column records and let the sea map know the tile changed.
        t.colSurfH = null;
        t.colD = null;
        t.colEnergy = null; t.colDepth = null; t.colAmp = null; t.colClear = null; t.colRun = null;
        SeaMap.INSTANCE.tileChanged(this, t);
    }

    /**
     * Grow the resident set up to {@code r} around {@code cam}.
     */
    private void ensure(Vec3 cam, float r) {
        int c0x = (int) Math.floor((cam.x - r) / 16.0);
        int c1x = (int) Math.floor((cam.x + r) / 16.0);
        int c0z = (int) Math.floor((cam.z - r) / 16.0);
        int c1z = (int) Math.floor((cam.z + r) / 16.0);
        double rr = r * r;
        for (int cz = c0z; cz <= c1z; cz++) for (int cx = c0x; cx <= c1x; cx++) {
            long key = ChunkPos.asLong(cx, cz);
            if (tiles.containsKey(key)) continue;

            Tile t = new Tile(cx, cz);
            // Only tiles inside the circle are created; the corners of the square are skipped.
            if (dist2(t, cam) > rr) continue;
            // A new tile is ready at once and starts as a hole.
            t.readyTick = tick;
            tiles.put(key, t);
        }
    }

    /**
     * Drop resident tiles that are more than {@link #EVICT_SLACK} blocks past the radius.
     */
    private void evict(Vec3 cam, float r) {
        // With slack, a tile created out to r + 16 is not evicted until past r + 32, so small
        // camera moves do not thrash.
        double limit = (r + EVICT_SLACK) * (r + EVICT_SLACK);
        var it = tiles.values().iterator();
        while (it.hasNext()) {
            Tile t = it.next();
            if (dist2(t, cam) <= limit) continue;
            if (Perf.ENABLED) Perf.evicted(t);
            // Bumping the generation discards a build still in flight for this tile when it arrives.
            t.generation++;
            dropTile(t);
            it.remove();
        }
    }

    /**
     * Pull finished builds, discard stale ones, upload the rest.
     */
    private void collect(long deadline) {
        TileBuilder.Built b;
        // At least one finished build is taken per frame even past the deadline, so uploads always
        // make progress.
        for (boolean first = true; (first || System.nanoTime() < deadline)
            && (b = worker.poll()) != null; first = false) {
            TileBuilder.Job job = b.job;
            // A build from before the last dropAll was already subtracted from inFlight when
            // inFlight was reset to zero, so it is released without decrementing.
            if (job.epoch != epoch) {
                worker.release(b);
                continue;
            }
            inFlight--;
            Tile t = job.tile;
            t.inFlight = false;
            // A tile that was evicted and recreated under the same key is a different object, so
            // the identity check rejects the old tile's build, and a generation change means the
            // tile was marked again after the job was taken.
            if (b.cancelled || tiles.get(t.key) != t || t.generation != job.generation) {
                if (Perf.ENABLED) Perf.discarded(b.solveNanos);
                worker.release(b);
                continue;
            }
            boolean hadMesh = t.vb != null;

            // A failed build or one with nothing to draw leaves the tile empty.
            if (b.failed || b.mesh == null) {
                dropTile(t);
                t.state = Tile.State.EMPTY;
                if (Perf.ENABLED) Perf.built(t, hadMesh, true, job.degraded, false, b.solveNanos, 0);
                worker.release(b);
                continue;
            }

            t.state = Tile.State.BUILT;

            // Same mesh and same column records as what is already on the GPU: nothing to upload.
            if (hadMesh && !t.vb.isInvalid()
                && t.meshHash == b.hash && sameRecords(t, b)) {
                if (Perf.ENABLED) Perf.built(t, true, false, job.degraded, true, b.solveNanos, 0);
                worker.release(b);
                continue;
            }

            long t0 = Perf.ENABLED ? System.nanoTime() : 0;
            if (!hadMesh) t.shownAt = System.nanoTime();
            upload(t, b.mesh);
            // The mesh now belongs to the buffer, so it is cleared before release so the worker
            // does not touch it again.
            b.mesh = null;
            worker.release(b);

            // The records are taken only after dropTile may have run inside upload, because
            // dropTile nulls them.
            t.colSurfH = b.colSurfH;
            t.colD = b.colD;
            t.colEnergy = b.colEnergy;
            t.colDepth = b.colDepth;
            t.colAmp = b.colAmp;
            t.colClear = b.colClear;
            t.colRun = b.colRun;
            t.surfMinY = b.minY;
            t.surfMaxY = b.maxY;
            // The sea map is told after the records and bounds are in place, so it sees the new
            // surface.
            SeaMap.INSTANCE.tileChanged(this, t);
            t.meshHash = b.hash;

            // The wave origins are baked along with the upload.
            WaveClock.bakeOrigins(t.seaOrigin, t.ax, t.az, foam);
            t.foamX = foam[0];
            t.foamZ = foam[1];

            if (Perf.ENABLED) Perf.built(t, hadMesh, false, job.degraded, false,
                b.solveNanos, System.nanoTime() - t0);
        }
    }

    /**
     * Queue the ready pending tiles by weighted distance and submit one 5x5 neighbourhood job
     * per tile while the budget and the in-flight cap allow.
     */
    private void build(ClientLevel level, Vec3 cam, float r, double lookX, double lookZ, long deadline) {
        // The hole count is rebuilt on every pass, and the next frame's budget choice reads it.
        holes = 0;
        scannedThisTick = false;
        queue.clear();
        double rr = r * r;
        double buildR = r + BUILD_MARGIN;
        double buildRR = buildR * buildR;
        for (Tile t : tiles.values()) {
            if (t.state != Tile.State.PENDING) continue;
            double d2 = dist2(t, cam);
            if (d2 > buildRR) continue;
            // A hole: a tile within the radius with nothing to show yet.
            if (t.vb == null && d2 <= rr) {
                holes++;
            }
            // Tiles in flight or not yet due still count as holes above, so the larger budget
            // holds while they wait.
            if (t.inFlight || tick < t.readyTick) continue;
            // Past the near ring, replacements, tiles behind the camera and tiles outside the
            // radius are pushed back in the order; within it, distance alone decides.
            double key = d2;
            if (d2 > NEAR * NEAR) {
                if (t.vb != null) key *= 4.0;
                // A negative dot product with the look direction means the tile centre is behind
                // the camera. The factors multiply, so a replacement behind the camera and outside
                // the radius sorts as if it were 24 times the squared distance.
                if (((t.ax + 8.0) - cam.x) * lookX + ((t.az + 8.0) - cam.z) * lookZ < 0) key *= 3.0;
                if (d2 > rr) key *= 2.0;
            }
            t.sortKey = key;
            queue.add(t);
        }
        if (queue.isEmpty()) {
            return;
        }
        queue.sort(nearest);

        // The first tile always gets a try; after that the deadline and the in-flight cap stop it.
        boolean first = true;
        int max = queue.size();
        for (int i = 0; i < max; i++) {
            Tile t = queue.get(i);
            // The first tile always gets a gather even when the deadline has already passed.
            if (inFlight >= MAX_IN_FLIGHT || (!first && System.nanoTime() >= deadline)) break;
            first = false;

            long t0 = Perf.ENABLED ? System.nanoTime() : 0;
            int outcome = gather(level, t, deadline);
            if (Perf.ENABLED) Perf.gathered(System.nanoTime() - t0, outcome);
            switch (outcome) {
                case GATHER_DEFER -> {
                    // The defer start is kept across retries, so the wait is bounded to
                    // DEFER_TIMEOUT ticks from the first deferral rather than restarting each
                    // time.
                    if (t.deferSince < 0) t.deferSince = tick;
                    t.readyTick = t.deferSince + DEFER_TIMEOUT;
                }
                case GATHER_WAIT -> t.readyTick = tick + LOAD_DELAY;
                case GATHER_READY -> {
                    worker.submit(new TileBuilder.Job(t, epoch,
                        gathered.clone(), degradedGather, solveSettings));
                    t.inFlight = true;
                    t.deferSince = -1;
                    inFlight++;
                    if (Perf.ENABLED) Perf.submitted(inFlight);
                }
                case GATHER_EMPTY -> {
                    dropTile(t);
                    t.state = Tile.State.EMPTY;
                    t.deferSince = -1;
                }
                // The budget is spent: the tile stays pending and ready for the next frame.
                default -> { }
            }
        }
    }

    /**
     * Collects the 5x5 chunk neighbourhood around a tile into {@code gathered}.
     * <p>
     * A tile whose own chunk has no water and whose eight neighbours have none either is empty
     * without a full gather. A missing neighbour within view holds back a tile that already has
     * a mesh for up to {@link #DEFER_TIMEOUT} ticks; otherwise it is filled in as
     * {@link ColumnChunk#UNLOADED}.
     */
    private int gather(ClientLevel level, Tile t, long deadline) {
        WhitecapField field = WhitecapField.INSTANCE;
        // The centre is checked before it is read, so a spent budget returns GATHER_BUDGET and
        // leaves readyTick untouched.
        if (outOfTime(field, t.cx, t.cz, deadline)) return GATHER_BUDGET;
        ColumnChunk centre = field.chunk(level, t.cx, t.cz);
        // NOT_LIT is a sentinel compared by identity; an unlit or missing centre retries after
        // LOAD_DELAY.
        if (centre == null || centre == ColumnChunk.NOT_LIT) return GATHER_WAIT;

        // A dry centre skips the full gather only when all eight neighbours are known and dry,
        // because water next to the tile can still reach it.
        if (!centre.anyWater) {
            int around = waterAround(field, level, t, deadline);
            if (around < 0) return GATHER_BUDGET;
            if (around == 0) return GATHER_EMPTY;
        }

        Minecraft mc = Minecraft.getInstance();
        ChunkPos view = mc.player.chunkPosition();
        // At least two chunks are used so that the in-view test never shrinks below the
        // neighbourhood ring.
        int vd = Math.max(2, mc.options.getEffectiveRenderDistance());

        // A tile with a mesh keeps showing it while it waits; a hole does not wait.
        boolean patient = t.vb != null && (t.deferSince < 0 || tick - t.deferSince < DEFER_TIMEOUT);

        degradedGather = false;
        for (int nz = 0; nz < 5; nz++) {
            for (int nx = 0; nx < 5; nx++) {
                int cx = t.cx + nx - 2;
                int cz = t.cz + nz - 2;
                if (outOfTime(field, cx, cz, deadline)) return GATHER_BUDGET;
                ColumnChunk c = nx == 2 && nz == 2
                    ? centre : field.chunk(level, cx, cz);
                // Any unlit chunk in the 5x5 area makes the whole gather wait, even if other
                // chunks were missing.
                if (c == ColumnChunk.NOT_LIT) return GATHER_WAIT;
                if (c == null) {
                    // A neighbour the player can see is waited on (bounded) so the tile meshes
                    // against real edges.
                    if (ChunkTrackingView.isWithinDistance(view.x, view.z, vd, cx, cz, true)) {
                        if (patient) return GATHER_DEFER;
                        if (Perf.ENABLED && !degradedGather) Perf.deferExpired();
                    }
                    // Out-of-view or timed-out chunks are filled in as UNLOADED, and the job is
                    // flagged degraded.
                    c = ColumnChunk.UNLOADED;
                    degradedGather = true;
                }
                gathered[nz * 5 + nx] = c;
            }
        }
        return GATHER_READY;
    }

    /**
     * Whether the eight chunks around a dry tile may contain water: 1 if any of them has water
     * or is not known yet, 0 if none has, -1 if the scanning time ran out.
     */
    private int waterAround(WhitecapField field, ClientLevel level, Tile t, long deadline) {
        for (int dz = -1; dz <= 1; dz++) {
            for (int dx = -1; dx <= 1; dx++) {
                if (dx == 0 && dz == 0) continue;
                if (outOfTime(field, t.cx + dx, t.cz + dz, deadline)) return -1;
                ColumnChunk c = field.chunk(level, t.cx + dx, t.cz + dz);
                // A neighbour that is not yet known counts as possible water, so the tile is not
                // wrongly emptied before it loads.
                if (c == null || c == ColumnChunk.NOT_LIT || c.anyWater) return 1;
            }
        }
        return 0;
    }

    /** Whether scanning should stop. Cached chunks are free; the first uncached chunk of a build
     *  pass is always allowed, later ones stop at the deadline. */
    private boolean outOfTime(WhitecapField field, int cx, int cz, long deadline) {
        // Cached lookups never stop the scan; only uncached chunks cost time.
        if (field.cached(cx, cz)) return false;
        // The first uncached chunk in each build pass always goes through, so scanning progresses
        // even when the deadline is already past.
        if (scannedThisTick && System.nanoTime() >= deadline) return true;
        scannedThisTick = true;
        return false;
    }

    /**
     * Move {@code mesh} into the tile's buffer, creating a buffer if the tile has none or its
     * buffer is no longer valid.
     */
    private void upload(Tile t, MeshData mesh) {
        // The byte count is the vertex count times the vertex size; for example, 4096 vertices of
        // 32 bytes give 131072 bytes.
        int bytes = mesh.drawState().vertexCount() * mesh.drawState().format().getVertexSize();

        VertexBuffer vb = t.vb;
        if (vb == null || vb.isInvalid()) {
            // dropTile also zeroes vramBytes and clears the records, so the accounting below adds
            // the full size of the new buffer.
            dropTile(t);
            vb = new VertexBuffer(VertexBuffer.Usage.STATIC);
            t.vb = vb;
            liveBuffers++;
        }
        vb.bind();
        vb.upload(mesh);
        VertexBuffer.unbind();

        // Replacing the mesh in an existing buffer adds only the difference from the old size.
        vramBytes += bytes - t.vramBytes;
        t.vramBytes = bytes;
    }

    /**
     * Whether the tile already holds the same column records as the build. The mesh hash settles
     * the vertices; this settles the records beside them.
     */
    private static boolean sameRecords(Tile t, TileBuilder.Built b) {
        // The colRun records are not part of this comparison.
        return Arrays.equals(t.colSurfH, b.colSurfH)
            && Arrays.equals(t.colD, b.colD)
            && Arrays.equals(t.colEnergy, b.colEnergy)
            && Arrays.equals(t.colDepth, b.colDepth)
            && Arrays.equals(t.colAmp, b.colAmp)
            && Arrays.equals(t.colClear, b.colClear);
    }

    /**
     * How far above a surface the displaced crest can reach: {@link SeaState#maxDisplacement}.
     */
    private static float crestHeadroom() {
        return SeaState.maxDisplacement();
    }

    /** Logs once if more vertex buffers are alive than there are tiles. */
    private void checkBufferCount() {
        // The mismatch is logged once per store, so a persistent leak does not flood the log.
        if (!countMismatchLogged && liveBuffers > tiles.size()) {
            countMismatchLogged = true;
            Whitecap.LOGGER.warn("[Whitecap] {} live vertex buffers against {} tiles \u2014 a buffer escaped dropTile",
                liveBuffers, tiles.size());
        }
    }

    private static double dist2(Tile t, Vec3 cam) {
        double dx = (t.ax + 8.0) - cam.x;
        double dz = (t.az + 8.0) - cam.z;
        return dx * dx + dz * dz;
    }

    /** The horizontal distance to the tile's nearest point, not its centre. */
    private static double nearestDist2(Tile t, Vec3 cam) {
        // The distance along each axis is zero when the camera is within the tile's span on that
        // axis.
        double dx = Math.max(0.0, Math.max(t.ax - cam.x, cam.x - (t.ax + 16.0)));
        double dz = Math.max(0.0, Math.max(t.az - cam.z, cam.z - (t.az + 16.0)));
        return dx * dx + dz * dz;
    }
}
