package dev.galvimex.whitecap.hull;

import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.systems.RenderSystem;

import dev.galvimex.whitecap.Whitecap;
import dev.galvimex.whitecap.render.Tile;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4d;
import org.joml.Matrix4f;

/**
 * Collects the hulls of boats and whatever {@link HullSource} serves, and stages up to
 * {@link #MAX} of them per frame for the shader.
 *
 * <p>Owns the staging rows and writes them into the uniforms {@code HullMat}, {@code HullRect},
 * {@code HullCount} and {@code HullAbove}; the masks themselves live in one {@link HullAtlas}.
 */
public final class Hulls {

    /** The one instance the client bus feeds. */
    public static final Hulls INSTANCE = new Hulls();

    /** The most hulls staged in one frame. */
    public static final int MAX = 16;

    private final BoatHulls boats = new BoatHulls();
    private HullSource ships = HullSource.NONE;

    /** Owns every live mask and the texture behind them. */
    private final HullAtlas atlas = new HullAtlas();

    // Whether boat renders are being captured, between the sky and the entities stages.
    private boolean capturing;

    private final List<Hull> pool = new ArrayList<>();
    private final List<Hull> candidates = new ArrayList<Hull>();
    private final Hull[] staged = new Hull[Hulls.MAX];

    // How many hulls are staged this frame.
    private int count;
    // How many were found before the cap.
    private int seen;

    // Bit i is set if staged[i] has a dry lid.
    private int dryLidBits;

    // Bit i is set when staged[i] is not a ship.
    private int aboveBits;

    // One 4x4 matrix per staged hull, from world (camera-relative) to its grid.
    private final float[] matrices = new float[Hulls.MAX * 16];
    // Per hull: x, y, cols, rows of its mask in the atlas.
    private final float[] rects = new float[Hulls.MAX * 4];
    private final Matrix4d scratch = new Matrix4d();
    /**
     * The sink handed to sources is add, so only live masks become candidates.
     */
    private final Hulls.Sink sink = this::add;

    // A single low-priority daemon thread for building masks off the render thread.
    private final ExecutorService builder = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "Whitecap Hull Masks");
        t.setDaemon(true);
        t.setPriority(Thread.NORM_PRIORITY - 1);
        return t;
    });

    private Hulls() {

    }

    /**
     * Installs the live hull source; the core never references a concrete source, only the
     * interface.
     */
    public void install(HullSource source) {
        this.ships = source;
    }

    @SubscribeEvent
    public void onRenderStage(RenderLevelStageEvent event) {
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_SKY) {
            boats.frameStart();
            this.capturing = true;
        } else if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_ENTITIES) {
            this.capturing = false;
        }
    }

    /**
     * Records a boat as it is rendered, while capturing is on.
     */
    public void captureBoat(Boat boat, Object model, Matrix4f pose) {
        if (this.capturing) {
            boats.capture(boat, model, pose);
        }
    }

    /**
     * Builds this frame's hull set: boats and ships are collected, and when more than {@link #MAX}
     * are found the nearest are kept.
     */
    public void stage(Vec3 cam, Frustum frustum) {
        candidates.clear();
        // With "off", nothing is collected and count ends at 0.
        if (!"off".equals(devControl)) {
            boats.collect(cam, this, sink);
            // A source that throws must not lose the boats.
            try {
                ships.collect(cam, frustum, sink);
            } catch (LinkageError | RuntimeException e) {
                // This switches ships to NONE. The boats already added stay among the candidates.
                shipsFailed(e);
            }
        }
        seen = candidates.size();
        if (seen > MAX) {
            // Sorting by distance happens only when over the cap, so the first MAX are the
            // nearest. Otherwise the order is the order of collection.
            candidates.sort(Comparator.comparingDouble(hull -> hull.dist2));
        }
        count = Math.min(seen, MAX);

        dryLidBits = 0;
        aboveBits = 0;
        for (int i = 0; i < count; ++i) {
            Hull h = candidates.get(i);
            staged[i] = h;
            if ("nolid".equals(devControl)) {
                h.dryLid = false;
            }
            if (h.dryLid) {
                // Bit i matches staged slot i. MAX is 16, so every bit fits in an int.
                dryLidBits |= (1 << i);
            }
            if (h.kind != Hull.Kind.SHIP) {
                aboveBits |= (1 << i);
            }
            // Camera-relative matrix; the "shift" dev control offsets it along x.
            h.gridFromWorld.translate(cam.x - ("shift".equals(devControl) ? 0.16 : 0.0), cam.y, cam.z, scratch);
            scratch.get(matrices, 16 * i);
            rects[4 * i] = h.mask.x;
            rects[4 * i + 1] = h.mask.y;
            rects[4 * i + 2] = h.mask.cols;
            rects[4 * i + 3] = h.mask.rows;
        }
    }

    /**
     * Adds a candidate for this frame if its mask is live. Called from the render thread during
     * {@link #stage}.
     */
    @Nullable private Hull add(Hull.Kind kind, HullMask mask) {
        if (!mask.live) {
            return null;
        }
        int n = candidates.size();
        // Hulls are reused from the pool frame to frame.
        if (n == pool.size()) {
            pool.add(new Hull());
        }
        Hull h = pool.get(n);
        h.kind = kind;
        h.mask = mask;
        candidates.add(h);
        return h;
    }

    /**
     * The number of hulls staged this frame.
     */
    public int count() {
        return count;
    }

    /**
     * A copy of what was staged this frame. Allocates.
     */
    public List<Hull> staged() {
        List<Hull> out = new ArrayList<>(count);
        for (int i = 0; i < count; ++i) {
            out.add(staged[i]);
        }
        return out;
    }

    /** The boats drawn this frame. */
    public List<BoatHulls.Drawn> boatsDrawn() {
        return boats.drawn();
    }

    /** Whether any staged hull has a dry lid. */
    public boolean anyDryLid() {
        return dryLidBits != 0;
    }

    /**
     * Binds the mask atlas on shader texture unit 4, or nothing when no hulls are staged.
     */
    public void bindMasks() {
        // Unit 4 must match the sampler the shader reads the masks from.
        RenderSystem.setShaderTexture(4, count > 0 ? atlas.textureId() : 0);
    }

    /**
     * Uploads this frame's staging onto the given program; uniforms it lacks are skipped.
     */
    public void upload(ShaderInstance sh) {
        Uniform mat = sh.getUniform("HullMat");
        if (mat != null) {
            mat.set(matrices);
        }
        Uniform rect = sh.getUniform("HullRect");
        if (rect != null) {
            rect.set(rects);
        }
        Uniform n = sh.getUniform("HullCount");
        if (n != null) {
            n.set(count);
        }
        Uniform above = sh.getUniform("HullAbove");
        if (above != null) {
            above.set(aboveBits);
        }
    }

    /**
     * The bits of the staged hulls whose bounds overlap a tile's 16-block footprint. {@code lidOnly}
     * keeps just those with a dry lid.
     */
    public int tileMask(Tile t, boolean lidOnly) {
        int mask = 0;
        for (int i = 0; i < count; ++i) {
            Hull h = staged[i];
            // Each tile spans 16 blocks from ax and az. Touching edges count as overlap.
            if (h.maxX < t.ax || h.minX > t.ax + 16.0) {
                continue;
            }
            if (h.maxZ < t.az || h.minZ > t.az + 16.0) {
                continue;
            }
            mask |= (1 << i);
        }
        return lidOnly ? (mask & dryLidBits) : mask;
    }

    /**
     * Whether any staged hull with a live mask holds the point at {@code (x, surfaceY, z)}, with a
     * lift of {@code surfaceY - baseY}. {@code shipsOnly} leaves out everything but ships.
     */
    public boolean holds(double x, double z, double surfaceY, double baseY, boolean shipsOnly) {
        for (int i = 0; i < count; ++i) {
            Hull h = staged[i];
            // This rechecks live, since a mask can be freed between staging and this query.
            if ((!shipsOnly || h.kind == Hull.Kind.SHIP) && h.mask.live && h.holds(x, surfaceY, z, surfaceY - baseY)) {
                return true;
            }
        }
        return false;
    }

    // ---- Ships ----

    /**
     * Whether the entity is on a ship. Answers false if the source fails.
     */
    public boolean aboard(Entity e) {
        try {
            return ships.aboard(e);
        } catch (LinkageError | RuntimeException ex) {
            shipsFailed(ex);
            return false;
        }
    }

    /**
     * Forwards the client tick to the ship source.
     */
    public void tick(ClientLevel level, Vec3 cam) {
        try {
            ships.tick(level, cam);
        } catch (LinkageError | RuntimeException e) {
            shipsFailed(e);
        }
    }

    /**
     * Forwards a block change to the ship source.
     */
    public void blockChanged(ClientLevel level, BlockPos pos, BlockState old, BlockState now) {
        try {
            ships.blockChanged(level, pos, old, now);
        } catch (LinkageError | RuntimeException e) {
            shipsFailed(e);
        }
    }

    /**
     * Drops everything the ship source holds and this frame's staging.
     */
    public void clear() {
        try {
            ships.clear();
        } catch (LinkageError | RuntimeException e) {
            shipsFailed(e);
        }
        count = 0;
        dryLidBits = 0;
        aboveBits = 0;
        candidates.clear();
    }

    // ---- Atlas forwarders ----

    /**
     * Places a mask in the shared atlas.
     */
    @Nullable public HullMask place(int cols, int rows, int[] words) {
        return atlas.place(cols, rows, words);
    }

    /**
     * Rewrites a mask in the shared atlas.
     */
    public boolean rewrite(@Nullable HullMask mask, int cols, int rows, int[] words) {
        return atlas.rewrite(mask, cols, rows, words);
    }

    /**
     * Frees a mask in the shared atlas.
     */
    public void release(@Nullable HullMask mask) {
        atlas.free(mask);
    }

    /**
     * Runs a job on the mask builder thread.
     */
    public <T> Future<T> submit(Callable<T> job) {
        return builder.submit(job);
    }

    /**
     * The atlas texture, or 0 when no hulls are staged.
     */
    public int atlasTexture() {
        return count > 0 ? atlas.textureId() : 0;
    }

    HullAtlas atlas() {
        return atlas;
    }

    /**
     * A shape's mask, placed in the atlas on first use or when the old one is no longer live.
     */
    @Nullable HullMask shapeMask(BoatHulls.Shape shape) {
        if (shape.mask == null || !shape.mask.live) {
            shape.mask = atlas.place(BoatHulls.COLS, BoatHulls.ROWS, shape.words());
        }
        return shape.mask;
    }


    // The first failure turns ship hulls off for the session and clears the source.
    private void shipsFailed(Throwable t) {
        // Only the first failure is logged. After ships is set to NONE, later failures return
        // here.
        if (ships == HullSource.NONE) {
            return;
        }
        Whitecap.LOGGER.error("[Whitecap] ship hulls failed and are off for this session; boats are unaffected", t);
        HullSource failed = ships;
        ships = HullSource.NONE;
        try {
            // Clear is called on the failed source after ships already points at NONE. A throw
            // here cannot trigger a second switch.
            failed.clear();
        } catch (LinkageError | RuntimeException e) {
            // ignored: the source is already off
        }
    }

    /**
     * A status line for the staged hulls, the atlas and the ship source.
     */
    public String describe() {
        int b = 0;
        int r = 0;
        int s = 0;
        for (int i = 0; i < count; ++i) {
            switch (staged[i].kind) {
                case BOAT -> ++b;
                case RAFT -> ++r;
                case SHIP -> ++s;
            }
        }
        return String.format(
                Locale.ROOT,
                "hulls: %d kept dry last frame (%d boats, %d rafts, %d ships)%s;"
                        + " %d masks in the atlas (%.1f KB, %d repacks) | ships: %s",
                this.count,
                b,
                r,
                s,
                seen > MAX
                        ? String.format(Locale.ROOT, ", %d more in view had no slot", seen - MAX)
                        : "",
                atlas.liveMasks(),
                atlas.cpuBytes() / 1024.0,
                atlas.repacks(),
                ships.describe());
    }

    public interface Sink {

        /**
         * Adds a hull of the given kind and mask, returning it, or null if the mask is not live.
         */
        @Nullable Hull add(Hull.Kind kind, HullMask mask);
    }

    // Dev switch read by stage: "off", "nolid" or "shift".
    private static String devControl = "";

    public static void devControl(String control) {
        devControl = control;
    }
}
