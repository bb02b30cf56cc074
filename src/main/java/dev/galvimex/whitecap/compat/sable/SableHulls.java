package dev.galvimex.whitecap.compat.sable;

import dev.galvimex.whitecap.WhitecapConfig;
import dev.galvimex.whitecap.hull.Hull;
import dev.galvimex.whitecap.hull.HullMask;
import dev.galvimex.whitecap.hull.HullMasks;
import dev.galvimex.whitecap.hull.HullSource;
import dev.galvimex.whitecap.hull.Hulls;
import dev.galvimex.whitecap.render.SeaState;
import dev.galvimex.whitecap.render.TileStore;
import dev.galvimex.whitecap.render.WaveSurface;
import dev.galvimex.whitecap.render.WhitecapRenderer;
import dev.ryanhcode.sable.api.sublevel.ClientSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.SableCompanion;
import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.ClientLevelPlot;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * Every Sable vessel in reach, over one shared mask atlas.
 * <p>
 * The flooding pass runs on a worker thread, so it only reads private copies taken when it starts. Each ship keeps
 * dense per-block watertight flags and open-side bits for its padded plot box, read from the plot's chunks on the
 * render thread and patched from block-update events.
 * <p>
 * Reading a hull is spread over frames under a shared time budget; a flood is resubmitted when the water plane has
 * drifted from the current window or the block data changed, with at most one flood in flight per vessel.
 */
final class SableHulls implements HullSource {

    private static final int MAX_SIDE = 256;
    private static final long MAX_CELLS = 4_000_000L;

    /** Blocks below the waterline where the flood window starts. */
    private static final int BELOW = 12;
    /** Drift of the waterline from the window's anchor before a vessel rebuilds its mask, in blocks. */
    private static final double WANDER = 6.0;
    /** Frame time for block reads, spent across vessels. */
    private static final long READ_BUDGET_NS = 1_500_000L;
    /** Ticks a vessel may go unseen before it is dropped. */
    private static final int FORGET_TICKS = 200;

    private final Map<UUID, Ship> ships = new HashMap<>();
    private final Quaterniond unrotate = new Quaterniond();
    private final Vector3d scratch = new Vector3d();
    private long tick;
    private int noRoom;
    private String lastBuild = "none yet";

    private record Built(int[] words, long nanos) {}

    private static final class Ship {
        final UUID id;
        ClientSubLevel sub; // refreshed each tick, so the render pose is the current one
        long seen;

        // the plot box; the arrays cover it padded by a block on every side
        int minX, minY, minZ, maxX, maxY, maxZ, cols, rows, layers;
        boolean[] watertight;
        byte[] openSides;
        int readChunk = -1; // -1: no read in progress
        long readNanos;
        boolean needFlood;

        // the window anchor in body blocks (Integer.MIN_VALUE is no anchor yet)
        int window = Integer.MIN_VALUE;

        // at most one flood in flight; floodWindow describes what the result says
        @Nullable
        Future<Built> flood;
        int floodWindow;

        @Nullable
        HullMask mask;
        int maskWindow;
        boolean active;
        boolean tooLarge;
        boolean open; // the build kept nothing dry: a drained hull needs no placement
        double plane;

        Ship(UUID id) { this.id = id; }

        boolean sameBox(BoundingBox3ic b) {
            return watertight != null && b.minX() == minX && b.minY() == minY && b.minZ() == minZ
                && b.maxX() == maxX && b.maxY() == maxY && b.maxZ() == maxZ;
        }

        int index(int x, int y, int z) {
            // The arrays start one block before the plot box on each axis, so body block minX maps
            // to column 1; the padding ring lets the flood reach around the hull from outside.
            return HullMasks.index(cols, rows, x - minX + 1, y - minY + 1, z - minZ + 1);
        }
    }

    @Override
    public void tick(ClientLevel level, Vec3 cam) {
        tick++;
        ClientSubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) {
            clear();
            return;
        }

        final var store = WhitecapRenderer.INSTANCE.store();
        final double reach = store.effectiveRadius();
        // One deadline is shared by every vessel this tick, so vessels later in the iteration may
        // get no read time until earlier ones finish.
        long deadline = System.nanoTime() + READ_BUDGET_NS;

        for (ClientSubLevel sub : container.getAllSubLevels()) {
            if (!sub.isFinalized() || sub.isRemoved()) {
                continue;
            }
            // cheap reject before any block work
            final BoundingBox3dc world = sub.boundingBox();
            // Horizontal distance from the camera to the nearest point of the box, zero when the
            // camera stands above it.
            final double dx = Math.max(0, Math.max(world.minX() - cam.x, cam.x - world.maxX()));
            final double dz = Math.max(0, Math.max(world.minZ() - cam.z, cam.z - world.maxZ()));
            if (dx * dx + dz * dz > reach * reach) {
                continue;
            }
            final BoundingBox3ic box = sub.getPlot().getBoundingBox();
            // An empty plot reports min greater than max.
            if (box.minX() > box.maxX()) { // empty plot
                continue;
            }

            final Ship ship = ships.computeIfAbsent(sub.getUniqueId(), Ship::new);
            ship.sub = sub;
            ship.seen = tick;
            update(level, store, ship, box, world, deadline);
        }

        // drop vessels unseen for too long or removed; the rest pick up finished floods
        Iterator<Ship> it = ships.values().iterator();
        while (it.hasNext()) {
            Ship s = it.next();
            if (tick - s.seen > FORGET_TICKS || s.sub == null || s.sub.isRemoved()) {
                forget(s);
                it.remove();
            } else {
                // Vessels not seen this tick keep their data and mask until FORGET_TICKS pass, but
                // are not drawn.
                if (s.seen != tick) {
                    s.active = false;
                }
                collectFlood(s);
            }
        }
    }

    private void update(ClientLevel level, TileStore store, Ship ship, BoundingBox3ic box, BoundingBox3dc world,
                        long deadline) {
        // gate on the sea surface under the vessel, trying the corners if the centre has none
        final double cx = 0.5 * (world.minX() + world.maxX());
        final double cz = 0.5 * (world.minZ() + world.maxZ());
        float plane = WaveSurface.baseSurfaceY(store, cx, cz);
        // Corners are tried in order min/min, max/min, min/max, max/max; if all are NaN the vessel
        // is inactive this tick.
        for (int c = 0; c < 4 && Float.isNaN(plane); c++) {
            plane = WaveSurface.baseSurfaceY(store,
                (c & 1) == 0 ? world.minX() : world.maxX(), (c & 2) == 0 ? world.minZ() : world.maxZ());
        }
        // A vessel counts as on the sea only when its world box overlaps the band from one block
        // under the plane to one block over the highest wave crest.
        ship.active = !Float.isNaN(plane)
            && world.minY() <= plane + SeaState.maxDisplacement() + 1.0
            && world.maxY() >= plane - 1.0;
        if (!ship.active) {
            return;
        }
        ship.plane = plane;

        // (re)collect on footprint change
        if (!ship.sameBox(box)) {
            // Plus three: two padding blocks and one because the box bounds are inclusive.
            final int cols = box.maxX() - box.minX() + 3;
            final int rows = box.maxZ() - box.minZ() + 3;
            final int layers = box.maxY() - box.minY() + 3;
            // Caps the padded box at 256 columns or rows and four million cells; a box past either
            // limit loses its mask and stays marked too large until its footprint changes.
            if (cols > MAX_SIDE || rows > MAX_SIDE || (long) cols * rows * layers > MAX_CELLS) {
                forget(ship);
                ship.tooLarge = true;
                return;
            }
            ship.tooLarge = false;
            ship.minX = box.minX();
            ship.minY = box.minY();
            ship.minZ = box.minZ();
            ship.maxX = box.maxX();
            ship.maxY = box.maxY();
            ship.maxZ = box.maxZ();
            ship.cols = cols;
            ship.rows = rows;
            ship.layers = layers;
            ship.watertight = new boolean[cols * rows * layers];
            ship.openSides = new byte[cols * rows * layers];
            ship.readChunk = 0;
            ship.readNanos = 0;
            // A flood in flight was built for the old box: its result is dropped, and the finished
            // read asks for a new one.
            if (ship.flood != null) ship.flood.cancel(false);
            ship.flood = null;
        }
        if (ship.tooLarge) {
            return;
        }

        // the waterline in body blocks, and when its window is worth rebuilding
        final Vector3d p = ship.sub.logicalPose().transformPositionInverse(scratch.set(cx, plane, cz), scratch);
        // The anchor sits BELOW blocks under the waterline, so the expected waterline is window +
        // BELOW; a rebuild happens only once it moves more than WANDER blocks from there, e.g.
        // window 58 holds for a waterline between 64 and 76.
        if (ship.window == Integer.MIN_VALUE || Math.abs(p.y - (ship.window + BELOW)) > WANDER) {
            ship.window = (int) Math.floor(p.y) - BELOW;
            ship.needFlood = true;
        }

        // a full read in progress: keep feeding it frame-budgeted chunk work
        if (ship.readChunk >= 0) {
            if (!read(ship, deadline)) {
                return; // out of budget; readChunk resumes next frame
            }
            // A finished read always requests a flood, because any result still in flight was
            // built from the partly read arrays.
            ship.needFlood = true; // the data changed under the last result
        }

        // Only one flood runs per vessel; a request raised while one is in flight stays in
        // needFlood and is submitted after collectFlood clears the future.
        if (ship.needFlood && ship.flood == null) {
            ship.needFlood = false;
            // The clones are taken before submitting so later block updates and reads on the
            // render thread never touch the arrays the worker is flooding.
            final boolean[] flags = ship.watertight.clone(); // the worker reads a private copy
            final byte[] sides = ship.openSides.clone();
            final int cols = ship.cols;
            final int rows = ship.rows;
            final int layers = ship.layers;
            // The flood's start layer in padded array coordinates: with minY 64 and a window at
            // 70, layer 7, since layer 0 is the block below minY.
            final int from = ship.window - (ship.minY - 1);
            ship.floodWindow = ship.window;
            ship.flood = Hulls.INSTANCE.submit(() -> {
                final long t0 = System.nanoTime();
                final int[] words = HullMasks.dryLayers(cols, rows, layers, flags, sides, from);
                return new Built(words, System.nanoTime() - t0);
            });
        }
    }

    /// Reads the ship's plot chunks into its block arrays, resuming chunk by chunk. Returns whether the full read
    /// finished this call.
    private static boolean read(Ship ship, long deadline) {
        final ClientLevelPlot plot = ship.sub.getPlot();
        // Chunk range covers the padded box, so the ring outside the plot is read from
        // neighbouring chunks too.
        final int cx0 = (ship.minX - 1) >> 4;
        final int cx1 = (ship.maxX + 1) >> 4;
        final int cz0 = (ship.minZ - 1) >> 4;
        final int cz1 = (ship.maxZ + 1) >> 4;
        final int width = cx1 - cx0 + 1;
        final int total = width * (cz1 - cz0 + 1);
        final long t0 = System.nanoTime();

        while (ship.readChunk < total) {
            final int cx = cx0 + ship.readChunk % width;
            final int cz = cz0 + ship.readChunk / width;
            final LevelChunk chunk = plot.getChunk(plot.toLocal(new ChunkPos(cx, cz)));
            if (chunk != null) {
                readColumn(ship, chunk, cx, cz);
            }
            ship.readChunk++;

            // The budget is checked after each chunk, so at least one chunk is read per call even
            // when the deadline has already passed.
            if (System.nanoTime() > deadline && ship.readChunk < total) {
                ship.readNanos += System.nanoTime() - t0;
                return false;
            }
        }
        ship.readNanos += System.nanoTime() - t0;
        ship.readChunk = -1;
        return true;
    }

    private static void readColumn(Ship ship, LevelChunk chunk, int cx, int cz) {
        final int x0 = Math.max(ship.minX - 1, cx << 4);
        final int x1 = Math.min(ship.maxX + 1, (cx << 4) + 15);
        final int z0 = Math.max(ship.minZ - 1, cz << 4);
        final int z1 = Math.min(ship.maxZ + 1, (cz << 4) + 15);
        final int y0 = Math.max(ship.minY - 1, chunk.getMinBuildHeight());
        final int y1 = Math.min(ship.maxY + 1, chunk.getMaxBuildHeight() - 1);
        final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

        // Steps one chunk section at a time so all-air sections are skipped whole; cells there
        // keep their false default.
        for (int y = y0, top; y <= y1; y = top + 1) {
            final LevelChunkSection section = chunk.getSection(chunk.getSectionIndex(y));
            top = Math.min(y1, (y & ~15) + 15);
            if (section.hasOnlyAir()) {
                continue;
            }
            for (int yy = y; yy <= top; yy++) {
                for (int z = z0; z <= z1; z++) {
                    for (int x = x0; x <= x1; x++) {
                        final BlockState state = section.getBlockState(x & 15, yy & 15, z & 15);
                        // Only watertight cells are written, relying on fresh arrays being all
                        // false and zero.
                        if (watertight(state)) {
                            final int i = ship.index(x, yy, z);
                            ship.watertight[i] = true;
                            ship.openSides[i] = openSides(state, chunk, pos.set(x, yy, z));
                        }
                    }
                }
            }
        }
    }

    /// Blocks flooding seals: they block motion and carry no fluid. Water-logged blocks stay open.
    static boolean watertight(BlockState state) {
        // A waterlogged block blocks motion but carries fluid, so it counts as open.
        return state.blocksMotion() && state.getFluidState().isEmpty();
    }

    /// Which horizontal faces of a block are open: one bit per face the block's shape is not full on (west 1,
    /// east 2, north 4, south 8). A full-cube collision shape stores zero.
    static byte openSides(BlockState state, BlockGetter level, BlockPos pos) {
        // The full-cube check avoids building a shape for the common solid block.
        if (state.isCollisionShapeFullBlock(level, pos)) {
            return 0;
        }
        final var shape = state.getShape(level, pos);
        int open = 0;
        if (!Block.isFaceFull(shape, Direction.WEST)) open |= 1;
        if (!Block.isFaceFull(shape, Direction.EAST)) open |= 2;
        if (!Block.isFaceFull(shape, Direction.NORTH)) open |= 4;
        if (!Block.isFaceFull(shape, Direction.SOUTH)) open |= 8;
        return (byte) open;
    }

    private void collectFlood(Ship ship) {
        final Future<Built> f = ship.flood;
        if (f == null || !f.isDone()) {
            return;
        }
        ship.flood = null;
        final Built built;
        try {
            built = f.get();
        } catch (ExecutionException e) {
            // A failed build is rethrown on the render thread with its original cause rather than
            // kept silently.
            throw new IllegalStateException("a ship's hull mask failed to build", e.getCause());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return;
        }
        // An all-zero result means nothing stays dry, so no atlas space is held for the vessel.
        boolean dry = false;
        for (int word : built.words()) {
            if (word != 0) {
                dry = true;
                break;
            }
        }
        ship.open = !dry;
        if (!dry) {
            // nothing dry: no mask needed
            Hulls.INSTANCE.release(ship.mask);
            ship.mask = null;
        } else if (!Hulls.INSTANCE.rewrite(ship.mask, ship.cols, ship.rows, built.words())) {
            Hulls.INSTANCE.release(ship.mask);
            ship.mask = Hulls.INSTANCE.place(ship.cols, ship.rows, built.words());
            if (ship.mask == null) {
                noRoom++;
            }
        }
        // The mask's window is taken from the flood's own snapshot, since the ship's window may
        // have moved while the flood ran.
        ship.maskWindow = ship.floodWindow;
        lastBuild = String.format(Locale.ROOT, "%dx%dx%d cells, read %.2f ms, flooded %.2f ms", ship.cols, ship.rows,
            ship.layers, ship.readNanos / 1e6, built.nanos() / 1e6);
    }

    private static void forget(Ship ship) {
        Hulls.INSTANCE.release(ship.mask);
        ship.mask = null;
        ship.open = false;
        ship.watertight = null;
        ship.openSides = null;
        ship.window = Integer.MIN_VALUE;
        if (ship.flood != null) {
            // Cancel without interrupt: the worker only reads private copies, so letting it finish
            // does no harm and its result is dropped.
            ship.flood.cancel(false);
            ship.flood = null;
        }
    }

    @Override
    public void collect(Vec3 cam, Frustum frustum, Hulls.Sink sink) {
        final boolean lid = WhitecapConfig.get().shipInteriors() == WhitecapConfig.ShipInteriors.DRY;
        for (Ship ship : ships.values()) {
            if (!ship.active || ship.mask == null || !ship.mask.live() || ship.sub == null || ship.sub.isRemoved()) {
                continue;
            }
            final BoundingBox3dc world = ship.sub.boundingBox();
            // Culls against the band the water can occupy under the vessel rather than the whole
            // hull.
            final AABB reach = new AABB(world.minX(), ship.plane - 1, world.minZ(),
                world.maxX(), ship.plane + SeaState.maxDisplacement() + 1, world.maxZ());
            if (!frustum.isVisible(reach)) {
                continue;
            }
            final Hull h = sink.add(Hull.Kind.SHIP, ship.mask);
            if (h == null) {
                continue;
            }
            // the vessel's render pose
            final Pose3dc pose = ship.sub.renderPose();
            // The grid origin is the padded corner in body blocks, with the mask's own window as
            // its base layer.
            h.gridFromPose(pose.position(), pose.orientation(), pose.scale(), pose.rotationPoint(),
                ship.minX - 1, ship.maskWindow, ship.minZ - 1, unrotate);
            h.minX = world.minX();
            h.maxX = world.maxX();
            h.minZ = world.minZ();
            h.maxZ = world.maxZ();

            final double ox = 0.5 * (world.minX() + world.maxX()) - cam.x;
            final double oz = 0.5 * (world.minZ() + world.maxZ()) - cam.z;
            final double oy = ship.plane - cam.y;
            h.dist2 = ox * ox + oy * oy + oz * oz;
            h.dryLid = lid;
            final UUID id = ship.id;
            // Folds the vessel id into one long to tag the hull with its owner.
            h.owner = id.getMostSignificantBits() ^ id.getLeastSignificantBits();
        }
    }

    @Override
    public boolean aboard(Entity e) {
        return SableCompanion.INSTANCE.getTrackingOrVehicleSubLevel(e) != null;
    }

    @Override
    public void blockChanged(ClientLevel level, BlockPos pos, BlockState old, BlockState now) {
        // A change between two non-watertight states cannot alter the arrays, so it skips the
        // lookups.
        if (ships.isEmpty() || (!watertight(old) && !watertight(now))) {
            return;
        }
        final ClientSubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null || !container.inBounds(pos)) {
            return;
        }
        final LevelPlot plot = container.getPlot(pos.getX() >> 4, pos.getZ() >> 4);
        final SubLevel sub = plot == null ? null : plot.getSubLevel();
        final Ship ship = sub == null ? null : ships.get(sub.getUniqueId());
        if (ship == null || ship.watertight == null) {
            return;
        }
        final int x = pos.getX();
        final int y = pos.getY();
        final int z = pos.getZ();
        // Changes outside the padded box have no cell; the box is replaced on the next footprint
        // change.
        if (x < ship.minX - 1 || x > ship.maxX + 1 || y < ship.minY - 1 || y > ship.maxY + 1
            || z < ship.minZ - 1 || z > ship.maxZ + 1) {
            return;
        }
        final int i = ship.index(x, y, z);
        final boolean tight = watertight(now);
        // Non-watertight cells always store zero open sides, matching what a fresh read leaves.
        final byte open = tight ? openSides(now, level, pos) : 0;
        // Only a real difference requests a flood, so repeated identical updates cost nothing.
        if (ship.watertight[i] != tight || ship.openSides[i] != open) {
            ship.watertight[i] = tight;
            ship.openSides[i] = open;
            ship.needFlood = true;
        }
    }

    @Override
    public void clear() {
        for (Ship ship : ships.values()) {
            forget(ship);
        }
        ships.clear();
    }

    @Override
    public String describe() {
        int active = 0;
        int masked = 0;
        int open = 0;
        int reading = 0;
        int tooLarge = 0;
        for (Ship s : ships.values()) {
            if (s.active) active++;
            if (s.mask != null && s.mask.live()) masked++;
            if (s.open) open++;
            if (s.readChunk >= 0) reading++;
            if (s.tooLarge) tooLarge++;
        }
        return String.format(Locale.ROOT,
            "sable: %d in reach, %d on the sea, %d masked, %d keeping nothing dry, %d reading; %d too large, %d without atlas room; last mask %s; interiors %s",
            ships.size(), active, masked, open, reading, tooLarge, noRoom, lastBuild,
            WhitecapConfig.get().shipInteriors().name().toLowerCase(Locale.ROOT));
    }
}
