/*
 * Gathers timing and counts for the wave surface renderer and logs them as a one-line report about
 * every second and as a percentile summary per named phase. The hook methods add each event to two
 * accumulators at once, a one-second window and a phase, which `both()` returns. A listener
 * samples frame times, camera wetness, eye height against the waves and a tile census on render
 * and tick events, and flushes the window once it is a second old. `phase(String)` flushes the
 * window, summarises the phase and starts a new one. `init()` must run before any hook or the
 * listener, since they all dereference the two accumulators it creates.
 */
package dev.galvimex.whitecap;

import dev.galvimex.whitecap.field.ColumnChunk;
import dev.galvimex.whitecap.render.SeaState;
import dev.galvimex.whitecap.render.Tile;
import dev.galvimex.whitecap.render.TileStore;
import dev.galvimex.whitecap.render.WaveSurface;
import dev.galvimex.whitecap.render.WhitecapRenderer;
import dev.galvimex.whitecap.wave.WaveParams;

import it.unimi.dsi.fastutil.floats.FloatArrayList;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Opt-in measurement probe, switched on with {@code -Dwhitecap.perf=true}.
 *
 * <h2>What it measures</h2>
 * <ul>
 *   <li>Frames: frame times, with frames asked to be skipped left out of the samples.</li>
 *   <li>The field tick: total time, mark drain, growth, chunk scans and re-scans.</li>
 *   <li>The gather: how often it waits, defers, or finds a tile empty without a solve.</li>
 *   <li>The worker: build count, queue high-water mark, degrades, stale discards.</li>
 *   <li>The mark path: marks by cause, full drops and their callers, eviction churn.</li>
 *   <li>The draw path: drawn tiles and sharp drops, false culls, holes.</li>
 *   <li>Camera transitions: underwater toggles, crest-forced toggles, lid toggles.</li>
 * </ul>
 *
 * <p>A one-line report is logged every second. {@link #phase(String)} opens a window named for
 * the scenario; everything accumulated in the previous one is summarised into the log as
 * percentiles.
 */
public final class Perf {

    /**
     * Read once from the system property when the class loads. Only `phase` and `skipFrames` test
     * it; every other hook records whenever it is called.
     */
    public static final boolean ENABLED = Boolean.getBoolean("whitecap.perf");

    /**
     * Indexes into `Acc.marks` and `Acc.events`; `CAUSE` holds the label for each index in the
     * same order.
     */
    public static final int LOAD = 0, UNLOAD = 1, BLOCK = 2;
    private static final String[] CAUSE = {"load", "unload", "block"};

    /** Fraction of the previous drawn-tile count below which a frame counts as a sharp drop. */
    private static final float DROP_RATIO = 0.8F;

    /**
     * Counters since the last one-second flush; `flushWindow` swaps in a fresh one.
     */
    private static Acc window;
    /**
     * Counters since the last `phase(...)` call; replaced there after it has been summarised.
     */
    private static Acc phase;

    private static String phaseName = "join";
    /**
     * -1 means there is no previous frame, and `visible` only compares against a previous count of
     * at least 20.
     */
    private static int lastVisible = -1;
    /**
     * -1 means there is no previous sample, so the first value seen is never counted as a toggle.
     */
    private static int lastLid = -1, lastWet = -1, lastCrest = -1;
    /**
     * Starts at 0, so the first frame's delta is huge and falls outside the under-one-second range
     * that `onRender` samples.
     */
    private static long lastFrameNanos;
    /**
     * Player position at the previous logged flush, used to work out horizontal speed.
     */
    private static Vec3 lastPos;
    /**
     * Eleven slots that `TileStore.census` overwrites each tick. Slot 4 is read as the hole count,
     * and the per-second line prints all eleven in order.
     */
    private static final int[] census = new int[11];
    /**
     * Advances only on client ticks that have a level and a player; `evicted` measures tile
     * lifetimes against it.
     */
    private static int tickCount;
    /** key -> tick of its last build, for the eviction-churn accounting. */
    private static final Long2IntOpenHashMap lastBuilt = new Long2IntOpenHashMap();

    private Perf() {}

    /**
     * One set of counters. Every hook writes to two independent instances, one per window and one
     * per phase. `startNanos` is taken at construction and gives the elapsed time when the set is
     * reported.
     */
    private static final class Acc {
        final long startNanos = System.nanoTime();
        int ticks, frames, skipped;

        // --- Field tick ---
        long fieldNs, fieldMaxNs, drainNs, growNs;
        /**
         * `notLit` counts scans that returned `NOT_LIT`. Those scans add neither to `scans` nor to
         * the scan times.
         */
        int scans, notLit;
        long scanNs, rescanNs;

        // --- Gather ---
        int gathers, gatherWaits, deferrals, deferExpired, emptyFast;
        /**
         * Reports print `gatherNs - scanNs` as gather time without chunk scans.
         */
        long gatherNs;

        // --- Worker ---
        int submits, queueMax, builds, rebuilds, degraded, empties, identical, uploads, stale;
        /**
         * `staleNs` is the solve time spent on builds that were thrown away as stale.
         */
        long buildNs, uploadNs, staleNs;
        int rescans, rescansChanged;

        // --- Triggers ---
        final int[] marks = new int[3];
        final int[] events = new int[3];
        int dropAlls, droppedTiles;
        /**
         * Keyed by the caller tag that `droppedAll` builds, with the number of drops from each
         * caller.
         */
        final Object2IntOpenHashMap<String> dropCauses = new Object2IntOpenHashMap<>();

        // --- Block marks, by pair and depth ---
        int blockSeen, blockPassed, blockDeep;
        /**
         * Keyed as "near" or "deep", then the old and new block ids and the changed-property
         * letters from `blockPassed`.
         */
        final Object2IntOpenHashMap<String> blockPairs = new Object2IntOpenHashMap<>();

        // --- Draw ---
        final FloatArrayList frameMs = new FloatArrayList();
        final FloatArrayList tickMs = new FloatArrayList();
        final FloatArrayList buildUs = new FloatArrayList();
        final FloatArrayList scanUs = new FloatArrayList();
        /**
         * Builds per tile key. Only `built` fills it, and only in the phase set, so the window's
         * map stays empty.
         */
        final Long2IntOpenHashMap perTile = new Long2IntOpenHashMap();
        /**
         * `visMin` starts at MAX_VALUE and `visMax` at -1, so a negative `visMax` means no frame
         * was sampled. `worstFrom` of 0 means no sharp drop has been recorded yet.
         */
        int visMin = Integer.MAX_VALUE, visMax = -1, drops, worstFrom, worstTo;
        int falseCulls;
        int wasted;

        long drawNs, drawMaxNs;
        int draws;

        // --- Camera / wetness ---
        int wetToggles, crestToggles, lidToggles;
        int wetFrames, crestFrames;
        /**
         * Infinite until the first eye sample; reports print these only when `marginSamples` is
         * above zero.
         */
        float marginMin = Float.POSITIVE_INFINITY;
        float liftMax, eyeBaseMin = Float.POSITIVE_INFINITY;
        int marginSamples;
        int holesMax;
    }

    /** Creates the accumulators and registers the event listener. */
    public static void init() {
        // The accumulators are created before the listener is registered because its first event
        // already writes to both of them.
        window = new Acc();
        phase = new Acc();
        NeoForge.EVENT_BUS.register(new Listener());
        Whitecap.LOGGER.info("[WhitecapPerf] probe armed (-Dwhitecap.perf=true): one line per second, "
                + "a summary per phase");
    }

    // ------------------------------------------------------------------
    // Hooks.
    // ------------------------------------------------------------------

    /** Time of a whole field tick and of its mark drain. */
    public static void fieldTick(long drainNs, long totalNs) {
        // `both()` builds a new two-element array on each call; a hook adds the same values to the
        // window and the phase.
        for (Acc a : both()) {
            a.fieldNs += totalNs;
            a.fieldMaxNs = Math.max(a.fieldMaxNs, totalNs);
            a.drainNs += drainNs;
            // Only whole ticks go into the percentile samples; `fieldFrame` time adds to the
            // totals and the maximum but not to `tickMs`.
            a.tickMs.add(totalNs / 1e6F);
        }
    }

    /** Field work done on a frame rather than in a tick. */
    public static void fieldFrame(long ns) {
        for (Acc a : both()) {
            a.fieldNs += ns;
            a.fieldMaxNs = Math.max(a.fieldMaxNs, ns);
        }
    }

    public static void grew(long ns) {
        for (Acc a : both()) { a.growNs += ns; }
    }

    public static void scanned(long ns, ColumnChunk result, boolean rescan) {
        // A null result records nothing, not even its time.
        if (result == null) { return; }
        for (Acc a : both()) {
            // `NOT_LIT` is matched by identity, so only that shared instance counts here.
            if (result == ColumnChunk.NOT_LIT) { a.notLit++; }
            else {
                a.scans++;
                if (rescan) { a.rescanNs += ns; } else { a.scanNs += ns; }
                a.scanUs.add(ns / 1000F);
            }
        }
    }

    /**
     * outcome: 0 wait, 1 deferred, 2 empty without a solve. Anything else is only counted as a
     * gather.
     */
    public static void gathered(long ns, int outcome) {
        for (Acc a : both()) {
            a.gathers++;
            a.gatherNs += ns;
            switch (outcome) {
                case 0 -> a.gatherWaits++;
                case 1 -> a.deferrals++;
                case 2 -> a.emptyFast++;
                default -> { }
            }
        }
    }

    public static void deferExpired() {
        for (Acc a : both()) { a.deferExpired++; }
    }

    public static void submitted(int inFlight) {
        for (Acc a : both()) { a.submits++; a.queueMax = Math.max(a.queueMax, inFlight); }
    }

    public static void built(Tile t, boolean hadMesh, boolean empty, boolean degraded,
                             boolean identical, long solveNs, long uploadNs) {
        for (Acc a : both()) {
            a.builds++;
            if (hadMesh) { a.rebuilds++; }
            if (degraded) { a.degraded++; }
            if (empty) { a.empties++; }
            // A build counts as an upload only when it is neither identical to the previous mesh
            // nor empty.
            if (identical) { a.identical++; } else if (!empty) { a.uploads++; }
            a.buildNs += solveNs;
            a.uploadNs += uploadNs;
            a.buildUs.add(solveNs / 1000F);
        }
        // Per-tile counts go to the phase only. `lastBuilt` is overwritten on every rebuild, so
        // eviction is measured from the latest build.
        phase.perTile.addTo(t.key, 1);
        lastBuilt.put(t.key, tickCount);
    }

    public static void discarded(long solveNs) {
        for (Acc a : both()) { a.stale++; a.staleNs += solveNs; }
    }

    public static void rescanned(boolean changed) {
        for (Acc a : both()) { a.rescans++; if (changed) { a.rescansChanged++; } }
    }

    /** Counts tiles evicted within 100 ticks of their last build. */
    public static void evicted(Tile t) {
        // Tiles with no recorded build are ignored. Removing the entry means a second eviction
        // without a rebuild in between is not counted again.
        if (!lastBuilt.containsKey(t.key)) { return; }
        int built = lastBuilt.remove(t.key);
        // With a build at tick 500, an eviction at tick 580 (80 ticks later) counts as wasted, and
        // one at tick 601 does not.
        if (tickCount - built <= 100) {
            for (Acc a : both()) { a.wasted++; } // gone within five seconds of being built
        }
    }

    /** Called for tiles the frustum rejected; counts a false cull when the padded box is visible. */
    public static void culled(Frustum frustum, Tile t, Vec3 cam) {
        // How far the waves can lift the surface above its resting height.
        WaveParams sea = SeaState.current();
        // Worked example: swell 1.0 and surf strength 2.0 give 1.0 + 2.0 × 0.55 × 0.886 ≈ 1.97
        // blocks of lift.
        double lift = sea.swellHeight() + sea.surfStrength() * 0.55 * 0.886;
        // Takes the larger vertical gap to the camera, measured either to the tile's lowest
        // surface or to its highest surface plus the lift.
        double dy = Math.max(Math.abs(t.surfMinY - cam.y), Math.abs(t.surfMaxY + lift - cam.y));
        double far = 0;
        // Bits 0 and 1 of k choose the +16 offsets on x and z, so the four passes visit the four
        // corners of the 16×16 tile.
        for (int k = 0; k < 4; k++) {
            double dx = t.ax + ((k & 1) == 0 ? 0 : 16) - cam.x;
            double dz = t.az + ((k & 2) == 0 ? 0 : 16) - cam.z;
            far = Math.max(far, Math.sqrt(dx * dx + dz * dz + dy * dy));
        }
        // Slack that grows with the distance to the farthest corner.
        double eps = 0.015 + 0.00046 * far;
        double top = t.surfMaxY + lift + eps;
        // The box is padded below by eps and above by the lift plus eps. If the frustum accepts
        // this padded box, the earlier rejection is counted as a false cull.
        if (frustum.isVisible(new AABB(t.ax, t.surfMinY - eps, t.az,
                t.ax + 16, top, t.az + 16))) {
            for (Acc a : both()) { a.falseCulls++; }
        }
    }

    public static void marked(int cause, int n) {
        // `cause` must be 0, 1 or 2; any other value throws on the array index.
        for (Acc a : both()) { a.marks[cause] += n; a.events[cause]++; }
    }

    /** Records a drop of all tiles, tagged with the calling frames outside this class. */
    public static void droppedAll(int tiles) {
        // A drop that freed no tiles is neither counted nor logged.
        if (tiles == 0) { return; }
        // Frames of this class are filtered out. `skip(1)` then drops the nearest outside frame,
        // and the next two are kept as simple class name plus method, joined as "A.m <- B.n".
        String cause = StackWalker.getInstance()
                .walk(s -> s.filter(f -> !f.getClassName().endsWith(".Perf"))
                        .skip(1).limit(2)
                        .map(f -> f.getClassName().substring(f.getClassName().lastIndexOf('.') + 1)
                                + "." + f.getMethodName())
                        .collect(Collectors.joining(" <- ")));
        for (Acc a : both()) {
            a.dropAlls++;
            a.droppedTiles += tiles;
            a.dropCauses.addTo(cause, 1);
        }
        // Each drop is also logged at once, besides being counted.
        Whitecap.LOGGER.info("[WhitecapPerf] dropAll: {} tiles freed by {}", tiles, cause);
    }

    public static void blockSeen() {
        for (Acc a : both()) { a.blockSeen++; }
    }

    /**
     * Records a block change that queued a rescan, keyed by block pair and by what changed.
     * {@code deep} means more than 34 blocks below the motion-blocking height.
     */
    public static void blockPassed(BlockPos pos, BlockState old, BlockState now) {
        ClientLevel level = Minecraft.getInstance().level;
        // Without a level the change is treated as near. Example: with a heightmap top of 64, y 29
        // is deep (29 < 30) and y 30 is not.
        boolean deep = level != null
                && pos.getY() < level.getHeight(Heightmap.Types.MOTION_BLOCKING, pos.getX(), pos.getZ()) - 34;
        // F marks a change in fluid presence, S a change in source status and M a change in
        // whether the block stops motion. The result can be empty, which prints as "[]".
        String why = (old.getFluidState().isEmpty() != now.getFluidState().isEmpty() ? "F" : "")
                + (old.getFluidState().isSource() != now.getFluidState().isSource() ? "S" : "")
                + (old.blocksMotion() != now.blocksMotion() ? "M" : "");
        String key = (deep ? "deep " : "near ") + BuiltInRegistries.BLOCK.getKey(old.getBlock()).getPath()
                + "->" + BuiltInRegistries.BLOCK.getKey(now.getBlock()).getPath() + " [" + why + "]";
        for (Acc a : both()) { a.blockPassed++; if (deep) { a.blockDeep++; } a.blockPairs.addTo(key, 1); }
    }

    public static void visible(int n) {
        for (Acc a : both()) {
            a.visMin = Math.min(a.visMin, n);
            a.visMax = Math.max(a.visMax, n);
            // A sharp drop needs at least 20 tiles on the previous frame: 100 → 79 counts (below
            // 80), while 100 → 80 does not.
            if (lastVisible >= 20 && n < lastVisible * DROP_RATIO) {
                a.drops++;
                // The worst drop is the one with the smallest new/old ratio. Each accumulator
                // keeps its own worst, and a zero `worstFrom` takes the first drop
                // unconditionally.
                if (a.worstFrom == 0 || (float) n / lastVisible < (float) a.worstTo / a.worstFrom) {
                    a.worstFrom = lastVisible; a.worstTo = n;
                }
            }
        }
        // The same condition is checked again outside the loop so the drop is logged once, not
        // once per accumulator.
        if (lastVisible >= 20 && n < lastVisible * DROP_RATIO) {
            Whitecap.LOGGER.info("[WhitecapPerf] sharp drop in drawn tiles: {} -> {}", lastVisible, n);
        }
        // One previous count is shared by both accumulators; `phase` resets it to -1.
        lastVisible = n;
    }

    public static void drew(long ns, int lid) {
        for (Acc a : both()) {
            a.draws++;
            a.drawNs += ns;
            a.drawMaxNs = Math.max(a.drawMaxNs, ns);
            // A change of lid value between consecutive draws is a toggle. The first draw after
            // start only sets `lastLid`.
            if (lastLid >= 0 && lid != lastLid) { a.lidToggles++; }
        }
        lastLid = lid;
    }

    // ------------------------------------------------------------------
    // Phases and reporting.
    // ------------------------------------------------------------------

    /** Closes the current phase and summarises it, then opens the next. No-op when the probe is off. */
    public static void phase(String name) {
        // The check comes before any accumulator is touched, so the call works with the probe off
        // even if `init` never ran.
        if (!ENABLED) { return; }
        // The window is flushed first so its last line still carries the old phase name.
        flushWindow();
        summarise(phaseName, phase);
        phase = new Acc();
        phaseName = name;
        lastVisible = -1; // no sharp-drop comparison across a phase boundary
        Whitecap.LOGGER.info("[WhitecapPerf] ==== phase {} begins", name);
    }

    /** Frames still to leave out of the frame-time samples. */
    private static int skipFrames;

    public static void skipFrames(int n) {
        if (!ENABLED) { return; }
        // Keeps the larger request, so a pending 3 is not cut short by a later request for 2.
        skipFrames = Math.max(skipFrames, n);
    }

    /**
     * Both entries are null until `init` has run.
     */
    private static Acc[] both() {
        return new Acc[]{window, phase};
    }

    private static final class Listener {

        @SubscribeEvent
        public void onRender(RenderLevelStageEvent event) {
            // Only the AFTER_SKY stage is handled, so each rendered frame is counted once however
            // many stages fire.
            if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_SKY) { return; }
            long now = System.nanoTime();
            long dt = now - lastFrameNanos;
            lastFrameNanos = now;
            // The skip budget goes down once per frame, even when the frame's delta is discarded
            // below.
            boolean skip = skipFrames > 0;
            if (skip) { skipFrames--; }
            Camera cam = event.getCamera();
            int wet = cam.getFluidInCamera() == FogType.WATER ? 1 : 0;
            // Set when `WaveFog.submerged` reports the camera under the waves, which is tracked
            // apart from the fluid-based wet flag.
            int crest = WaveFog.submerged(cam, event.getPartialTick().getGameTimeDeltaPartialTick(false)) ? 1 : 0;
            for (Acc a : both()) {
                // Deltas outside (0, 1 s) are neither sampled nor counted as skipped, though the
                // frame is still counted. This covers the first frame and long stalls.
                if (dt > 0 && dt < 1_000_000_000L) {
                    if (skip) { a.skipped++; } else { a.frameMs.add(dt / 1e6F); }
                }
                a.frames++;
                a.wetFrames += wet;
                a.crestFrames += crest;
                if (lastWet >= 0 && wet != lastWet) { a.wetToggles++; }
                if (lastCrest >= 0 && crest != lastCrest) { a.crestToggles++; }
            }
            lastWet = wet;
            lastCrest = crest;
        }

        @SubscribeEvent
        public void onTick(ClientTickEvent.Post event) {
            Minecraft mc = Minecraft.getInstance();
            // Nothing is counted without a level and a player, so `tickCount` stands still outside
            // a world.
            if (mc.level == null || mc.player == null) { return; }
            tickCount++;
            for (Acc a : both()) { a.ticks++; }
            sampleEye(mc.player);

            TileStore store = WhitecapRenderer.INSTANCE.store();
            // Only the latest census is kept; the per-second line prints that snapshot, not an
            // average.
            store.census(mc.gameRenderer.getMainCamera().getPosition(), census);
            for (Acc a : both()) { a.holesMax = Math.max(a.holesMax, census[4]); }

            // Flushes are tick-aligned, so each window lasts at least one second.
            if (System.nanoTime() - window.startNanos >= 1_000_000_000L) { flushWindow(); }
        }
    }

    /** Eye position against the sea: how deep under it, and how high the wave can put it. */
    private static void sampleEye(LocalPlayer p) {
        Vec3 eye = p.getEyePosition();
        TileStore store = WhitecapRenderer.INSTANCE.store();
        float base = WaveSurface.baseSurfaceY(store, eye.x, eye.z);
        // Sampling happens only when there is a base surface and the eye is between it and 4
        // blocks above it. Example: with base 62, an eye at 65 is sampled and one at 67 is not.
        if (Float.isNaN(base) || eye.y - base > 4 || eye.y < base) { return; }
        ClientLevel level = Minecraft.getInstance().level;
        // Surface height at the eye, evaluated with a partial tick of 1.
        float surf = WaveSurface.surfaceY(level, 1F, eye.x, eye.z);
        if (Float.isNaN(surf)) { return; }
        for (Acc a : both()) {
            a.marginSamples++;
            // A negative minimum means the eye went below the wave surface.
            a.marginMin = Math.min(a.marginMin, (float) (eye.y - surf));
            a.eyeBaseMin = Math.min(a.eyeBaseMin, (float) (eye.y - base));
            // Largest height the waves reached above the base surface at the eye.
            a.liftMax = Math.max(a.liftMax, surf - base);
        }
    }

    private static void flushWindow() {
        // The swap comes before the empty check, so a new window starts even when nothing is
        // logged.
        Acc w = window;
        window = new Acc();
        if (w.ticks == 0 && w.frames == 0) { return; }
        Minecraft mc = Minecraft.getInstance();
        double secs = (System.nanoTime() - w.startNanos) / 1e9;
        String where = "";
        if (mc.player != null) {
            Vec3 pos = mc.player.position();
            // Horizontal speed in blocks per second since the previous logged flush: 30 blocks in
            // 1.5 s gives 20. It is 0 on the first flush.
            double spd = lastPos == null ? 0 : Math.sqrt(sq(pos.x - lastPos.x) + sq(pos.z - lastPos.z)) / secs;
            lastPos = pos;
            where = String.format(Locale.ROOT, " pos=(%.0f,%.0f,%.0f) v=%.1f", pos.x, pos.y, pos.z, spd);
        }
        // A sorted copy of the samples, used for the percentiles and for the maximum in its last
        // slot.
        float[] f = sorted(w.frameMs);
        StringBuilder sb = new StringBuilder(320);
        sb.append(String.format(Locale.ROOT, "[WhitecapPerf] %s%s | frames %d p50 %.1f p99 %.1f max %.1f ms",
                phaseName, where, w.frames, pct(f, 0.5), pct(f, 0.99), f.length == 0 ? 0 : f[f.length - 1]));
        // The gather figure excludes first-time scan time by subtracting `scanNs`.
        sb.append(String.format(Locale.ROOT, " | ticks %d field %.1f/max %.1f ms (scan %dx %.1f+%.1f, gather %dx %.1f, upload %dx %.1f, grow %.1f, drain %.1f)",
                w.ticks, ms(w.fieldNs), ms(w.fieldMaxNs), w.scans, ms(w.scanNs), ms(w.rescanNs),
                w.gathers, ms(w.gatherNs - w.scanNs), w.uploads, ms(w.uploadNs), ms(w.growNs), ms(w.drainNs)));
        sb.append(String.format(Locale.ROOT, " | worker %dx %.1f ms [re %d, degr %d, empty %d, same %d] q<=%d, stale %d (%.1f ms) | gather wait %d defer %d (expired %d) emptyFast %d | rescans %d (%d changed)",
                w.builds, ms(w.buildNs), w.rebuilds, w.degraded, w.empties, w.identical, w.queueMax,
                w.stale, ms(w.staleNs), w.gatherWaits, w.deferrals, w.deferExpired, w.emptyFast,
                w.rescans, w.rescansChanged));
        // Unloads show "-" for tiles, and only their event count is printed.
        sb.append(String.format(Locale.ROOT, " | marks load %d/%d unload -/%d block %d/%d",
                w.marks[LOAD], w.events[LOAD], w.events[UNLOAD], w.marks[BLOCK], w.events[BLOCK]));
        if (w.dropAlls > 0) {
            sb.append(String.format(Locale.ROOT, " | dropAll %d (%d tiles)", w.dropAlls, w.droppedTiles));
        }
        // With no visibility sample (`visMax` < 0) the range prints as 0-0.
        sb.append(String.format(Locale.ROOT, " | vis %d-%d drops %d falseCull %d | draw %.2f/max %.2f ms",
                w.visMax < 0 ? 0 : w.visMin, Math.max(0, w.visMax), w.drops, w.falseCulls,
                w.draws == 0 ? 0 : ms(w.drawNs) / w.draws, ms(w.drawMaxNs)));
        sb.append(String.format(Locale.ROOT, " | tiles %d b%d e%d stale%d hole%d ring%d wait%d ready%d flight%d defer%d arenas%d",
                census[0], census[1], census[2], census[3], census[4], census[5],
                census[6], census[7], census[8], census[9], census[10]));
        sb.append(String.format(Locale.ROOT, " | wet %d/%d crest %d/%d lid %d",
                w.wetToggles, w.wetFrames, w.crestToggles, w.crestFrames, w.lidToggles));
        if (w.marginSamples > 0) {
            sb.append(String.format(Locale.ROOT, " | eye-surf min %.2f eye-base min %.2f lift max %.2f",
                    w.marginMin, w.eyeBaseMin, w.liftMax));
        }
        Whitecap.LOGGER.info(sb.toString());
        // The block-change line is written only when at least one change queued a rescan.
        if (w.blockPassed > 0) {
            Whitecap.LOGGER.info("[WhitecapPerf]   block changes: {} seen, {} queued a rescan ({} deep): {}",
                    w.blockSeen, w.blockPassed, w.blockDeep, top(w.blockPairs, 6));
        }
    }

    private static void summarise(String name, Acc a) {
        // A phase with no ticks and no frames produces no summary.
        if (a.ticks == 0 && a.frames == 0) { return; }
        double secs = (System.nanoTime() - a.startNanos) / 1e9;
        float[] f = sorted(a.frameMs);
        float[] t = sorted(a.tickMs);
        float[] b = sorted(a.buildUs);
        float[] s = sorted(a.scanUs);
        int over16 = 0, over33 = 0;
        // A 20 ms frame counts only in over16, and a 40 ms frame counts in both.
        for (float v : f) { if (v > 16.7F) { over16++; } if (v > 33.3F) { over33++; } }
        int[] mult = new int[4];
        int multMax = 0;
        for (int v : a.perTile.values()) {
            // Buckets are 1, 2, 3-5 and 6 or more builds; a tile built 4 times falls into bucket
            // 2.
            mult[v == 1 ? 0 : v == 2 ? 1 : v <= 5 ? 2 : 3]++;
            multMax = Math.max(multMax, v);
        }

        List<String> lines = new ArrayList<>();
        lines.add(String.format(Locale.ROOT, "==== PHASE %s: %.1f s, %d ticks, %d frames (%d skipped for screenshots)",
                name, secs, a.ticks, a.frames, a.skipped));
        lines.add(String.format(Locale.ROOT, "  frame ms: p50 %.2f p90 %.2f p99 %.2f p99.9 %.2f max %.2f | >16.7ms %d (%.2f%%) >33.3ms %d",
                pct(f, 0.5), pct(f, 0.9), pct(f, 0.99), pct(f, 0.999), f.length == 0 ? 0 : f[f.length - 1],
                over16, f.length == 0 ? 0 : 100.0 * over16 / f.length, over33));
        // Field time as a share of wall time: 300 ms of field work in a 10 s phase gives 3%.
        lines.add(String.format(Locale.ROOT, "  field tick ms: p50 %.2f p99 %.2f max %.2f mean %.2f | total %.0f ms = %.2f%% of wall | draw mean %.3f max %.2f ms/frame",
                pct(t, 0.5), pct(t, 0.99), t.length == 0 ? 0 : t[t.length - 1],
                a.ticks == 0 ? 0 : ms(a.fieldNs) / a.ticks,
                ms(a.fieldNs), 100.0 * ms(a.fieldNs) / (secs * 1000.0),
                a.draws == 0 ? 0 : ms(a.drawNs) / a.draws, ms(a.drawMaxNs)));
        lines.add(String.format(Locale.ROOT, "  worker builds %d (rebuild %d, degraded %d, empty %d, identical-kept %d, uploaded %d, evicted within 5 s %d) | solve+mesh us p50 %.0f p90 %.0f p99 %.0f max %.0f | stale discarded %d (%.0f ms of worker time) | queue max %d",
                a.builds, a.rebuilds, a.degraded, a.empties, a.identical, a.uploads, a.wasted,
                pct(b, 0.5), pct(b, 0.9), pct(b, 0.99), b.length == 0 ? 0 : b[b.length - 1],
                a.stale, ms(a.staleNs), a.queueMax));
        lines.add(String.format(Locale.ROOT, "  render thread: upload mean %.0f us | gather-excl-scan mean %.0f us | gathers %d: submitted %d, wait %d, deferred %d (expired %d), empty without a solve %d",
                a.uploads == 0 ? 0 : a.uploadNs / 1000.0 / a.uploads,
                a.gathers == 0 ? 0 : (a.gatherNs - a.scanNs) / 1000.0 / a.gathers,
                a.gathers, a.submits, a.gatherWaits, a.deferrals, a.deferExpired, a.emptyFast));
        lines.add(String.format(Locale.ROOT, "  chunk scans %d (+%d NOT_LIT) | us p50 %.0f p90 %.0f p99 %.0f max %.0f | dirty rescans %d (%d changed, %.0f ms)",
                a.scans, a.notLit, pct(s, 0.5), pct(s, 0.9), pct(s, 0.99), s.length == 0 ? 0 : s[s.length - 1],
                a.rescans, a.rescansChanged, ms(a.rescanNs)));
        lines.add(String.format(Locale.ROOT, "  tile builds per tile: 1x %d, 2x %d, 3-5x %d, 6+x %d (max %d, %d distinct tiles)",
                mult[0], mult[1], mult[2], mult[3], multMax, a.perTile.size()));
        lines.add(String.format(Locale.ROOT, "  marks: load %d (%d events) unload - (%d events) block %d (%d rescans) | dropAll %d (%d tiles) %s",
                a.marks[LOAD], a.events[LOAD], a.events[UNLOAD], a.marks[BLOCK], a.events[BLOCK],
                a.dropAlls, a.droppedTiles, a.dropCauses.isEmpty() ? "" : top(a.dropCauses, 4)));
        lines.add(String.format(Locale.ROOT, "  drawn tiles %d..%d, sharp drops %d%s | false frustum culls %d | holes (pending, no mesh, inside radius) max %d",
                a.visMax < 0 ? 0 : a.visMin, Math.max(0, a.visMax), a.drops,
                a.drops == 0 ? "" : " (worst " + a.worstFrom + " -> " + a.worstTo + ")", a.falseCulls, a.holesMax));
        lines.add(String.format(Locale.ROOT, "  camera: underwater toggles %d (%d frames wet), crest-forced toggles %d (%d frames), lid toggles %d%s",
                a.wetToggles, a.wetFrames, a.crestToggles, a.crestFrames, a.lidToggles,
                a.marginSamples == 0 ? "" : String.format(Locale.ROOT,
                        " | eye-surf min %.2f, eye-base min %.2f, lift max %.2f (%d samples)",
                        a.marginMin, a.eyeBaseMin, a.liftMax, a.marginSamples)));
        lines.add(String.format(Locale.ROOT, "  block changes: %d seen, %d queued a rescan (%d of them deep)%s",
                a.blockSeen, a.blockPassed, a.blockDeep,
                a.blockPassed == 0 ? "" : ": " + top(a.blockPairs, 12)));
        for (String l : lines) {
            Whitecap.LOGGER.info("[WhitecapPerf] {}", l);
        }
    }

    /**
     * Sorts the entries by count, highest first, and keeps the first n as "key xN". Entries with
     * equal counts come in no set order.
     */
    private static String top(Object2IntOpenHashMap<String> m, int n) {
        return m.object2IntEntrySet().stream()
                .sorted((x, y) -> Integer.compare(y.getIntValue(), x.getIntValue()))
                .limit(n)
                .map(e -> e.getKey() + " x" + e.getIntValue())
                .collect(Collectors.joining(", "));
    }

    private static float[] sorted(FloatArrayList l) {
        float[] a = l.toFloatArray();
        Arrays.sort(a);
        return a;
    }

    /**
     * Floor index into the sorted samples, clamped to the last slot. With 10 samples, p 0.99 gives
     * index 9 (the maximum) and p 0.5 gives index 5. An empty array gives 0.
     */
    private static float pct(float[] sorted, double p) {
        if (sorted.length == 0) { return 0; }
        return sorted[Math.min(sorted.length - 1, (int) Math.floor(p * sorted.length))];
    }

    private static double ms(long ns) {
        return ns / 1e6;
    }

    private static double sq(double v) {
        return v * v;
    }
}
