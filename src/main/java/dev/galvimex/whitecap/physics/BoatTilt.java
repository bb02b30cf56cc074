/*
 * Each client tick, samples the wave surface at four points around every nearby boat, turns the
 * height differences into a world-space slope, and eases a per-entity slope toward it. Render code
 * then calls rotation, which interpolates between the previous and current slope and returns a
 * quaternion tilting the hull's up axis onto the surface normal. Boats not sampled on a tick ease
 * back toward level and are dropped once the slope is negligible.
 */
package dev.galvimex.whitecap.physics;

import dev.galvimex.whitecap.Whitecap;
import dev.galvimex.whitecap.WhitecapConfig;
import dev.galvimex.whitecap.hull.Hulls;
import dev.galvimex.whitecap.render.SeaState;
import dev.galvimex.whitecap.render.TileStore;
import dev.galvimex.whitecap.render.WaveSurface;
import dev.galvimex.whitecap.render.WhitecapRenderer;
import dev.galvimex.whitecap.wave.WaveBuoyancy;
import dev.galvimex.whitecap.wave.WaveParams;
import dev.galvimex.whitecap.wave.WaveTime;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaternionf;

/**
 * Client: tilts the rendered boat hulls to match the wave slope under them.
 */
public final class BoatTilt {
    public static final BoatTilt INSTANCE = new BoatTilt();

    /**
     * Half-distances, in blocks, from the boat centre to the bow/stern probes and to the side
     * probes.
     */
    private static final double HALF_LENGTH = 0.9;
    private static final double HALF_BEAM = 0.55;
    /**
     * Fraction of the remaining gap closed per tick: easing from 0 toward 0.4 gives 0.1, then
     * 0.175; an unsampled slope keeps 75% of itself each tick.
     */
    private static final float EASE = 0.25f;
    // Cap on the magnitude of the sampled slope.
    private static final double MAX_SLOPE = 0.4663;
    /**
     * Boats farther than this from the camera are not sampled; compared squared (9216).
     */
    private static final double REACH = 96.0;
    private static final double AFLOAT = 0.6;

    private final Int2ObjectOpenHashMap<Slope> slopes = new Int2ObjectOpenHashMap<>();
    /**
     * Returned by rotation and overwritten on every call, so callers must use or copy it before
     * the next call.
     */
    private final Quaternionf scratch = new Quaternionf();
    /**
     * Counts unpaused ticks; a slope whose seen equals it was refreshed this tick and is skipped
     * by the decay loop.
     */
    private long tick;

    private static final class Slope {
        float gx, gz; // current
        float pgx, pgz; // previous tick, for render interpolation
        long seen;
    }

    private BoatTilt() {}

    /**
     * Wave-slope tilt for {@code boat} at {@code partialTick}, or null when it should render upright.
     * Sampling happens at the fixed client tick in {@link #onClientTick}.
     */
    public @Nullable Quaternionf rotation(Boat boat, float partialTick) {
        Slope s = slopes.get(boat.getId());
        if (s == null) {
            return null;
        }
        // Blends previous and current tick slope so the tilt moves smoothly between ticks.
        float gx = s.pgx + (s.gx - s.pgx) * partialTick;
        float gz = s.pgz + (s.gz - s.pgz) * partialTick;
        if (gx * gx + gz * gz < 1e-8f) {
            return null;
        }
        // The surface normal of a height field with gradient (gx, gz) is (-gx, 1, -gz) before
        // normalising.
        float nx = -gx;
        float ny = 1f;
        float nz = -gz;
        float inv = (float) (1.0 / Math.sqrt(nx * nx + ny * ny + nz * nz));
        return scratch.rotationTo(0f, 1f, 0f, nx * inv, ny * inv, nz * inv);
    }

    @SubscribeEvent
    public void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null || mc.player == null) {
            // Dropping every slope here means no stale entity ids survive into the next level.
            slopes.clear();
            return;
        }
        if (mc.isPaused()) {
            // Keep the current slope while paused.
            return;
        }
        tick++;
        float scale = WhitecapConfig.get().boatTilt();
        // A scale of zero skips sampling, so existing slopes decay out through the loop below.
        if (scale > 0 && !Whitecap.standingDown()) {
            Vec3 cam = mc.gameRenderer.getMainCamera().getPosition();
            // Time and sea state are read once and shared by every boat this tick.
            double t = WaveTime.seconds(level, 1f);
            WaveParams sea = SeaState.params(level, 1f);
            for (Entity e : level.entitiesForRendering()) {
                if (e instanceof Boat boat && e.distanceToSqr(cam) <= REACH * REACH) {
                    sample(boat, t, sea, scale);
                }
            }
        }
        var it = slopes.int2ObjectEntrySet().fastIterator();
        while (it.hasNext()) {
            Slope s = it.next().getValue();
            // Copying into the previous slope before decaying lets rotation interpolate the ease
            // back to level.
            if (s.seen != tick) {
                s.pgx = s.gx;
                s.pgz = s.gz;
                s.gx -= s.gx * EASE;
                s.gz -= s.gz * EASE;
                if (s.gx * s.gx + s.gz * s.gz < 1e-8f) {
                    it.remove();
                }
            }
        }
    }

    private void sample(Boat boat, double t, WaveParams sea, float scale) {
        if (Hulls.INSTANCE.aboard(boat)) {
            return;
        }
        double x = boat.getX();
        double z = boat.getZ();
        TileStore store = WhitecapRenderer.INSTANCE.store();
        // Returning here leaves seen stale, so the boat's slope decays instead of freezing.
        float centre = WaveSurface.surfaceY(store, sea, t, x, z);
        if (Float.isNaN(centre)) {
            return;
        }
        // Render upright when the boat is well below the surface or clear above it.
        double base = WaveSurface.sampler().base();
        if (boat.getY() < base - AFLOAT || boat.getY() > (centre - WaveBuoyancy.DRAFT) + AFLOAT) {
            return;
        }
        if (Hulls.INSTANCE.holds(x, z, centre, base, true)) {
            return;
        }
        // Forward is (-sin yaw, cos yaw): yaw 0 faces +Z; the side axis is forward turned a
        // quarter, (-1, 0) at yaw 0.
        double yaw = Math.toRadians(boat.getYRot());
        double fx = -Math.sin(yaw);
        double fz = Math.cos(yaw);
        double rx = -fz;
        double rz = fx;
        // Central differences along the hull axes.
        double bow = height(store, sea, t, x + fx * HALF_LENGTH, z + fz * HALF_LENGTH, centre);
        double stern = height(store, sea, t, x - fx * HALF_LENGTH, z - fz * HALF_LENGTH, centre);
        double port = height(store, sea, t, x + rx * HALF_BEAM, z + rz * HALF_BEAM, centre);
        double starboard = height(store, sea, t, x - rx * HALF_BEAM, z - rz * HALF_BEAM, centre);
        // Height change per block along each axis; bow 64.3 and stern 63.9 give 0.4 / 1.8 ≈ 0.22.
        double along = (bow - stern) / (2 * HALF_LENGTH);
        double across = (port - starboard) / (2 * HALF_BEAM);
        // Projects the hull-frame slopes back onto world X and Z, scaled by the config strength.
        double gx = (along * fx + across * rx) * scale;
        double gz = (along * fz + across * rz) * scale;
        double g = Math.sqrt(gx * gx + gz * gz);
        // Rescales to the cap keeping direction: (0.6, 0.8) has magnitude 1.0 and becomes about
        // (0.280, 0.373).
        if (g > MAX_SLOPE) {
            gx *= MAX_SLOPE / g;
            gz *= MAX_SLOPE / g;
        }
        // A new entry starts at zero, so a boat's first sample eases in rather than snapping.
        Slope s = slopes.computeIfAbsent(boat.getId(), k -> new Slope());
        s.pgx = s.gx;
        s.pgz = s.gz;
        s.gx += (float) ((gx - s.gx) * EASE);
        s.gz += (float) ((gz - s.gz) * EASE);
        s.seen = tick;
    }

    // The centre height stands in for a sample failure, so one probe off the wave front does not
    // read as a drop-off and yank the slope to the cap.
    private static double height(TileStore store, WaveParams sea, double t, double x, double z, float centre) {
        float h = WaveSurface.surfaceY(store, sea, t, x, z);
        return Float.isNaN(h) ? centre : h;
    }
}
