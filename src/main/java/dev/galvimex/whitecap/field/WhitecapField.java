package dev.galvimex.whitecap.field;

import dev.galvimex.whitecap.Whitecap;
import dev.galvimex.whitecap.WhitecapConfig;
import dev.galvimex.whitecap.compat.portals.Portals;
import dev.galvimex.whitecap.render.TileStore;
import dev.galvimex.whitecap.render.WhitecapRenderer;

import it.unimi.dsi.fastutil.longs.Long2LongMap;
import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.objects.ObjectIterator;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.level.LevelEvent;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/**
 * Client-side cache of scanned {@link ColumnChunk}s. Edited chunks are rescanned
 * after a short hold, and changes mark the renderer's {@link TileStore} tiles for
 * rebuilding.
 */
public final class WhitecapField {
    public static final WhitecapField INSTANCE = new WhitecapField();

    /** Hard ceiling on how long repeated edits can hold back a chunk's rescan. */
    private static final int DIRTY_MAX_WAIT = 40;
    /**
     * Delay before rescanning a freshly loaded chunk, or a provisionally tinted
     * one whose neighbours have all arrived.
     */
    private static final int LATE_LIGHT_TICKS = 20;

    private final Long2ObjectOpenHashMap<ColumnChunk> cache = new Long2ObjectOpenHashMap<>();
    private final TintLattice lattice = new TintLattice();
    /** chunk key -> (first-marked tick : high, rescan tick : low); an edit rescans at min(first+40, now+4). */
    private final Long2LongOpenHashMap dirty = new Long2LongOpenHashMap();
    /**
     * Reused across ticks; filled during the drain and emptied after, because the dirty map cannot
     * be written while its iterator runs.
     */
    private final LongArrayList retry = new LongArrayList();
    private int tick;
    /** Log the sparse-column refill only once. */
    private boolean sparseSeen;
    /** Log a newly appeared current only once. */
    private boolean streamSeen;

    private WhitecapField() {
    }

    /** Mask for the column, building it from loaded chunks; null if its chunk is not loaded yet. */
    @Nullable
    public ColumnChunk chunk(ClientLevel level, int cx, int cz) {
        long key = ChunkPos.asLong(cx, cz);
        ColumnChunk c = cache.get(key);
        if (c != null) return c;

        // A null chunk is not cached either, so the next call tries again.
        c = scan(level, cx, cz, false);
        // NOT_LIT: the chunk is present but its light is not ready yet. Caching
        // it would keep the column wrong until something rescanned it.
        if (c != null && c != ColumnChunk.NOT_LIT) cache.put(key, c);
        return c;
    }

    public boolean cached(int cx, int cz) {
        return cache.containsKey(ChunkPos.asLong(cx, cz));
    }

    /** A changed water column rescans after a settling hold; neighbours ring up only if the derived solver inputs actually change. */
    public boolean blockChanged(ClientLevel level, BlockPos pos, BlockState old, BlockState now) {
        if (!Portals.isFieldLevel(level)) return false;

        // Only an edit that can change the block, its fluid, its collision or
        // its lighting warrants a rescan.
        if (old.getBlock() == now.getBlock() && old.getFluidState() == now.getFluidState()
                && old.blocksMotion() == now.blocksMotion()
                && old.getLightEmission() == now.getLightEmission()
                && !old.useShapeForLightOcclusion() && !now.useShapeForLightOcclusion()
                && old.getLightBlock(level, pos) == now.getLightBlock(level, pos))
            return false;

        int cx = SectionPos.blockToSectionCoord(pos.getX());
        int cz = SectionPos.blockToSectionCoord(pos.getZ());
        long key = ChunkPos.asLong(cx, cz);

        ColumnChunk c = cache.get(key);
        // An edit in a chunk with no mask is ignored; the mask is built fresh on first demand.
        if (c == null) return false; // out of reach: the mask was never built, so nothing was drawn against it

        // Not a column the mask watches: return before the chunk lookup.
        // This sits on the hot path of every block edit in the world.
        int i = ColumnChunk.index(pos.getX() & 15, pos.getZ() & 15);
        int y = pos.getY();
        if (!c.watches(i, y)) return false;

        // Above the column's surface, only an edit that moves the
        // motion-blocking height matters.
        if (y > c.topY[i] + 1) {
            // The chunk is fetched without loading it; a missing chunk counts as no change.
            LevelChunk chunk = level.getChunkSource().getChunk(cx, cz, ChunkStatus.FULL, false);
            if (chunk == null || chunk.getHeight(Heightmap.Types.MOTION_BLOCKING, pos.getX() & 15, pos.getZ() & 15) == c.topY[i])
                return false;
        }

        long was = dirty.get(key);
        // The first-marked tick is kept across repeated edits so the 40-tick ceiling counts from
        // the earliest one.
        int first = dirty.containsKey(key) ? (int) (was >>> 32) : this.tick;
        int due = Math.min(first + DIRTY_MAX_WAIT, this.tick + 4);
        // Packs first into the high 32 bits and due into the low 32; the mask stops a negative due
        // from spilling into the high half.
        dirty.put(key, (long) first << 32 | due & 0xFFFFFFFFL);
        return true;
    }

    /** A column the client only had part of (cubic chunks) filled in: scan it again. */
    public void sectionChanged(ClientLevel level, int cx, int cz) {
        if (!Portals.isFieldLevel(level)) return;
        long key = ChunkPos.asLong(cx, cz);

        ColumnChunk c = cache.get(key);
        // A chunk already pending keeps its existing schedule rather than being pushed later.
        if (c == null || !c.sparse || dirty.containsKey(key)) return;

        dirty.put(key, (long) this.tick << 32 | (this.tick + 4) & 0xFFFFFFFFL);
        if (!sparseSeen) {
            sparseSeen = true;
            Whitecap.LOGGER.info("[Whitecap] A column the client only had part of has filled in (cubic chunks): the sea there is scanned again.");
        }
    }

    /** With streamed currents on, a marked section in a column with water or currents is rescanned. */
    public void sectionMarked(ClientLevel level, int cx, int cz) {
        if (!Currents.ACTIVE || !streamCurrents || !Portals.isFieldLevel(level)) return;
        long key = ChunkPos.asLong(cx, cz);

        ColumnChunk c = cache.get(key);
        if (c == null || !c.anyWater && !c.anyStream) return;
        if (dirty.containsKey(key)) return;

        dirty.put(key, (long) this.tick << 32 | (this.tick + 4) & 0xFFFFFFFFL);
    }

    /**
     * Remembers the setting the cached columns were scanned with, so a change can be detected on
     * tick.
     */
    private boolean streamCurrents = WhitecapConfig.get().streamCurrents;

    /** A provisionally tinted neighbour is rescanned once all eight of its own neighbours are loaded. */
    private void neighbourArrived(ClientLevel level, int lx, int lz) {
        for (int dz = -1; dz <= 1; dz++) {
            for (int dx = -1; dx <= 1; dx++) {
                if (dx == 0 && dz == 0) continue;

                int cx = lx + dx, cz = lz + dz;
                long key = ChunkPos.asLong(cx, cz);
                ColumnChunk nb = cache.get(key);
                if (nb == null || !nb.tintProvisional || dirty.containsKey(key)) continue;

                boolean ring = true;
                search:
                for (int rz = -1; rz <= 1; rz++)
                    for (int rx = -1; rx <= 1; rx++) {
                        // Skips the centre chunk itself and the chunk whose load triggered this
                        // call, which may not read as FULL yet.
                        if ((rx | rz) == 0 || (cx + rx == lx && cz + rz == lz)) continue; // the new one, just loaded
                        if (level.getChunkSource().getChunk(cx + rx, cz + rz, ChunkStatus.FULL, false) == null) {
                            ring = false;
                            break search;
                        }
                    }
                // The neighbour is rescanned only when its whole ring is loaded, after the light
                // delay.
                if (ring) dirty.put(key, (long) this.tick << 32 | (this.tick + LATE_LIGHT_TICKS) & 0xFFFFFFFFL);
            }
        }
    }

    /** Drop every cached column, pending rescan and tint sample. */
    public void clear() {
        cache.clear();
        dirty.clear();
        lattice.clear();
    }

    public int cachedChunks() {
        return cache.size();
    }

    // ---- events ----

    @SubscribeEvent
    public void onChunkLoad(ChunkEvent.Load event) {
        if (!event.getLevel().isClientSide() || !Portals.isFieldLevel(event.getLevel())) return;
        ChunkPos p = event.getChunk().getPos();
        long key = ChunkPos.asLong(p.x, p.z);
        // A reloading chunk can hand back different sea: drop the mask and let it rescan, rather than serve stale cells.
        cache.remove(key);
        dirty.remove(key);
        // The neighbours were built without this chunk: rebuild them.
        int n = store().markNeighbourhoodPending(p.x, p.z, 1);
        // This key is scheduled even though its mask was just removed; the drain skips keys with
        // no cached mask, so the rescan only happens if the chunk is requested first.
        dirty.put(key, (long) this.tick << 32 | (this.tick + LATE_LIGHT_TICKS) & 0xFFFFFFFFL);
        if (dev.galvimex.whitecap.Perf.ENABLED) dev.galvimex.whitecap.Perf.marked(0, n);
        neighbourArrived((ClientLevel) event.getLevel(), p.x, p.z);
    }

    @SubscribeEvent
    public void onChunkUnload(ChunkEvent.Unload event) {
        if (!event.getLevel().isClientSide() || !Portals.isFieldLevel(event.getLevel())) return;
        ChunkPos p = event.getChunk().getPos();
        long key = ChunkPos.asLong(p.x, p.z);
        cache.remove(key);
        dirty.remove(key);
        if (dev.galvimex.whitecap.Perf.ENABLED) dev.galvimex.whitecap.Perf.marked(1, 0);
    }

    @SubscribeEvent
    public void onLevelUnload(LevelEvent.Unload event) {
        if (event.getLevel().isClientSide() && Portals.isFieldLevel(event.getLevel())) {
            clear();
            store().dropAll();
        }
    }

    @SubscribeEvent
    public void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        clear();
        store().dropAll();
    }

    @SubscribeEvent
    public void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null || mc.player == null) {
            // With no world or player every cached column is dropped so nothing outlives the
            // session.
            if (!cache.isEmpty()) clear();
            if (!store().isEmpty()) store().dropAll();
            return;
        }
        if (mc.isPaused()) return;
        if (Whitecap.standingDown()) return;

        // The stream-currents setting changed on an open world: every column
        // scanned under the old setting is stale, so forget them and scan again.
        if (streamCurrents != WhitecapConfig.get().streamCurrents) {
            streamCurrents = WhitecapConfig.get().streamCurrents;
            // Without the currents feature the setting has no effect on scans, so the cache is
            // kept.
            if (Currents.ACTIVE) {
                clear();
                store().dropAll();
            }
        }

        // The tick is only counted while unpaused, so pending delays do not run out during a
        // pause.
        this.tick++;
        long t0 = System.nanoTime();
        // The first due item runs even past the deadline, so the queue always makes progress.
        long deadline = t0 + 1_000_000L; // ~1 ms budget; at least one item always runs
        drainDirty(level, deadline);
        long t1 = dev.galvimex.whitecap.Perf.ENABLED ? System.nanoTime() : 0;
        store().onClientTick(level, mc.gameRenderer.getMainCamera().getPosition());
        if (dev.galvimex.whitecap.Perf.ENABLED)
            dev.galvimex.whitecap.Perf.fieldTick(t1 - t0, System.nanoTime() - t0);
    }

    @SubscribeEvent
    public void onFrame(RenderFrameEvent.Pre event) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null || mc.player == null || mc.isPaused()) return;
        if (Whitecap.standingDown()) return;
        long t0 = dev.galvimex.whitecap.Perf.ENABLED ? System.nanoTime() : 0;
        Vector3f look = mc.gameRenderer.getMainCamera().getLookVector();
        double lx = look.x(), lz = look.z();
        double len = Math.sqrt(lx * lx + lz * lz);
        // Looking straight up or down leaves no horizontal direction; zero is passed instead of
        // normalising a near-zero vector.
        if (len > 0.001) {
            lx /= len;
            lz /= len;
        } else lx = lz = 0;
        store().onFrame(level, mc.gameRenderer.getMainCamera().getPosition(), lx, lz);
        if (dev.galvimex.whitecap.Perf.ENABLED) dev.galvimex.whitecap.Perf.fieldFrame(System.nanoTime() - t0);
    }

    // ---- internals ----

    private void drainDirty(ClientLevel level, long deadline) {
        if (dirty.isEmpty()) return;
        TileStore store = store();
        boolean first = true;
        for (ObjectIterator<Long2LongMap.Entry> it = dirty.long2LongEntrySet().fastIterator(); it.hasNext(); ) {
            Long2LongMap.Entry e = it.next();
            // The low 32 bits hold the due tick.
            if ((int) e.getLongValue() > this.tick) continue;       // rescan moment not reached
            if (!first && System.nanoTime() >= deadline) break;
            first = false;

            long key = e.getLongKey();
            // The entry is removed through the iterator, the only safe way to drop it during this
            // loop.
            it.remove();

            // Not a column we ever served: it enters on its own demand.
            ColumnChunk old = cache.get(key);
            if (old == null) continue;

            int cx = ChunkPos.getX(key), cz = ChunkPos.getZ(key);
            ColumnChunk fresh = scan(level, cx, cz, true);
            if (fresh == null) { // chunk unloaded between mark and tick
                cache.remove(key);
                continue;
            }
            // The old mask stays cached while light is awaited, so drawing keeps using it.
            if (fresh == ColumnChunk.NOT_LIT) { // its light has not arrived yet: try again next tick
                retry.add(key);
                continue;
            }

            cache.put(key, fresh);
            // When derived solver inputs are equal nothing is marked, sparing the renderer a
            // rebuild.
            boolean mask = !fresh.sameSolverInputs(old);
            if (fresh.anyStream && !old.anyStream && !streamSeen) {
                streamSeen = true;
                Whitecap.LOGGER.info("[Whitecap] Water in chunk {}, {} has a current now that it had not when it was scanned (Streams Reflowing): the sea there is drawn again, running.", cx, cz);
            }
            // Only the tint changed: rebake this chunk's tiles. Anything else
            // changed: rebuild the neighbourhood. No change: mark nothing.
            int n = !mask ? 0
                    : fresh.sameButTint(old) ? store.markTilesPending(cx, cz, 1, 0)
                                             : store.markNeighbourhoodPending(cx, cz, 0);
            if (dev.galvimex.whitecap.Perf.ENABLED) {
                dev.galvimex.whitecap.Perf.rescanned(mask);
                dev.galvimex.whitecap.Perf.marked(2, n);
            }
        }

        // Columns still waiting for light are retried next tick.
        for (int i = 0; i < retry.size(); i++) dirty.put(retry.getLong(i), (long) this.tick << 32 | (this.tick + 1) & 0xFFFFFFFFL);
        retry.clear();
    }

    @Nullable
    private ColumnChunk scan(ClientLevel level, int cx, int cz, boolean rescan) {
        long t0 = dev.galvimex.whitecap.Perf.ENABLED ? System.nanoTime() : 0;
        ColumnChunk c = ClientScan.scan(level, cx, cz, lattice);
        if (dev.galvimex.whitecap.Perf.ENABLED)
            dev.galvimex.whitecap.Perf.scanned(System.nanoTime() - t0, c, rescan);
        return c;
    }

    private static TileStore store() {
        return WhitecapRenderer.INSTANCE.store();
    }
}
