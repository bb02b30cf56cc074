package dev.galvimex.whitecap.physics;

import dev.galvimex.whitecap.Whitecap;
import dev.galvimex.whitecap.WhitecapConfig;
import dev.galvimex.whitecap.hull.Hulls;
import dev.galvimex.whitecap.render.SeaState;
import dev.galvimex.whitecap.render.TileStore;
import dev.galvimex.whitecap.render.WaveSurface;
import dev.galvimex.whitecap.render.WhitecapRenderer;
import dev.galvimex.whitecap.wave.WaveModel;
import dev.galvimex.whitecap.wave.WaveParams;
import dev.galvimex.whitecap.wave.WaveTime;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * Spray where breakers meet things, plus bow spray for the boat's speed. All splash
 * particles, capped by a per-tick budget.
 *
 * <p>Three spawners: wall spray where a breaker strikes a solid block, crest spray on breaking
 * crests around the camera, and bow spray ahead of the boat the local player controls.
 */
public final class SurfSpray {
    /** Waterline samples a tick. */
    private static final int DARTS = 48;
    /** Nearest sample distance from the camera. */
    private static final double NEAR = 3.0;
    /** Farthest sample distance from the camera. */
    private static final double FAR = 28.0;
    /** Spray comes with energy; small hops splash by themselves. */
    private static final float BREAKING = 0.12F;
    /** Phase band of the crest that throws spray. */
    private static final float CREST_START = 0.9F;
    private static final float CREST_END = 1.6F;
    /** Total particles per tick across all spawners. */
    private static final int BUDGET = 24;

    /** How far ahead of the boat the bow's water is sampled. */
    private static final double BOW = 1.0;

    /** Shore distance within which a breaker may strike a wall. */
    private static final float WALL_REACH = 1.6F;

    /** Phase beyond which a breaker no longer strikes a wall. */
    private static final float IMPACT_END = 1.45F;

    /** Minimum surf share for wall spray. */
    private static final float SLAMMING = 0.08F;

    /**
     * One random source for all three spawners, used on the client tick thread.
     */
    private final RandomSource random = RandomSource.create();

    /** Steeper, stroppier water coughs more spray. */
    @SubscribeEvent
    public void onClientTick(ClientTickEvent.Post event) {
        var mc = Minecraft.getInstance();
        var level = mc.level;
        if (level == null || mc.player == null || mc.isPaused()) return;
        // Both the config switch and the stand-down state are checked every tick, so toggling
        // either takes effect on the next tick.
        if (!WhitecapConfig.get().surfSpray || Whitecap.standingDown()) return;

        double t = WaveTime.seconds(level, 1.0F);
        WaveParams sea = SeaState.params(level, 1.0F);
        // Flat or surf-free water ends the tick before any sampling, so bow spray stops too.
        if (sea.flat() || sea.surfStrength() <= 0.0F) return;
        var store = WhitecapRenderer.INSTANCE.store();

        int budget = BUDGET;
        // Bow spray draws on the budget first, so it wins over wall and crest spray when the 24
        // particles run short.
        budget -= bow(level, store, sea, t, budget);

        var cam = mc.gameRenderer.getMainCamera().getPosition();
        var s = WaveSurface.sampler();
        // Stops once the budget is spent, even if fewer than 48 darts have been thrown.
        for (int i = 0; i < DARTS && budget > 0; i++) {
            double a = random.nextDouble() * Math.PI * 2.0;
            // The square root spreads samples evenly over the ring's area rather than crowding the
            // camera. For example, a draw of 0.25 gives 3 + 25 * 0.5 = 15.5 blocks.
            double r = NEAR + (FAR - NEAR) * Math.sqrt(random.nextDouble());
            double x = cam.x + Math.cos(a) * r;
            double z = cam.z + Math.sin(a) * r;

            // Fills the shared sampler for this point. Everything read from s below describes (x,
            // z), so s must be read only after this call.
            float y = WaveSurface.surfaceY(store, sea, t, x, z);
            if (Float.isNaN(y)) continue;

            float phase = s.bandBlocks();
            // The wall test comes before the BREAKING check, so surf between 0.08 and 0.12 can
            // still slam a wall but never throws crest spray.
            if (s.shoreDistance() < WALL_REACH && phase < IMPACT_END
                    && s.surfPart() >= SLAMMING) {
                budget -= wall(level, x, z, y, s, budget);
                continue;
            }
            if (s.surfPart() < BREAKING) continue;

            // Only the crest throws spray; the trough behind it is smooth.
            if (phase < CREST_START || phase > CREST_END) continue;

            // No spray where a hull holds the water out.
            if (Hulls.INSTANCE.holds(x, z, y, s.base(), false)) continue;

            // Up the slope and a little sideways, so it reads as flung off the face
            // rather than fired upward.
            double gx = s.shoreGradX();
            double gz = s.shoreGradZ();
            double g = Math.sqrt(gx * gx + gz * gz);
            // On a flat shore gradient there is no up-slope direction, so particles only get their
            // jitter drift.
            double ux = g > 1.0e-3 ? -gx / g : 0.0;
            double uz = g > 1.0e-3 ? -gz / g : 0.0;

            // Particle count grows with surf. For example, surfPart 0.5 gives 1 + 2 = 3 particles,
            // clipped to what the budget has left.
            int n = Math.min(budget, 1 + (int) (s.surfPart() * 4.0F));
            for (int k = 0; k < n; k++) {
                double jx = (random.nextDouble() - 0.5) * 0.8;
                double jz = (random.nextDouble() - 0.5) * 0.8;
                level.addParticle(ParticleTypes.SPLASH,
                        x + jx, y + 0.05, z + jz,
                        ux * 0.12 + jx * 0.1, 0.0, uz * 0.12 + jz * 0.1);
            }
            budget -= n;
            if (PhysicsProbe.ENABLED) PhysicsProbe.spray += n;
        }
    }

    /**
     * Spray thrown up where the swell meets a solid block just up the slope. Returns the
     * number of particles spawned.
     */
    private int wall(ClientLevel level, double x, double z, float y,
                     WaveModel.Sampler s, int budget) {
        double gx = s.shoreGradX();
        double gz = s.shoreGradZ();
        double g = Math.sqrt(gx * gx + gz * gz);
        if (g < 1.0e-3) return 0;
        // Up the slope: the direction the swell is being driven.
        double ux = -gx / g;
        double uz = -gz / g;

        int wy = (int) Math.floor(s.base());
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        boolean wall = false;
        // Probes at 0.6, 1.1, 1.6 and 2.1 blocks up the slope, one block above the water's base
        // level. The first solid block found ends the search.
        for (double step = 0.6; step <= 2.2f && !wall; step += 0.5) {
            m.set(Mth.floor(x + ux * step), wy + 1, Mth.floor(z + uz * step));
            wall = level.getBlockState(m).blocksMotion();
        }
        if (!wall) return 0;
        // No slam spray where a hull holds the water out.
        if (Hulls.INSTANCE.holds(x, z, y, s.base(), false)) return 0;

        // At least 2 particles. For example, surfPart 0.3 gives 2 + 3 = 5, still clipped to the
        // budget.
        int n = Math.min(budget, 2 + (int) (s.surfPart() * 10.0F));
        for (int k = 0; k < n; k++) {
            double jx = (random.nextDouble() - 0.5) * 0.9;
            double jz = (random.nextDouble() - 0.5) * 0.9;
            // Thrown up the face harder when it breaks harder.
            double up = 0.18 + random.nextDouble() * (0.12 + s.surfPart() * 0.5);
            level.addParticle(ParticleTypes.SPLASH, x + jx, y + 0.1, z + jz,
                    -ux * 0.05 + jx * 0.06, up, -uz * 0.05 + jz * 0.06);
        }
        // The occasional cloud puff is not counted against the budget or the probe.
        if (random.nextFloat() < 0.35F) {
            level.addParticle(ParticleTypes.CLOUD, x, y + 0.3, z, -ux * 0.02, 0.04, -uz * 0.02);
        }
        if (PhysicsProbe.ENABLED) PhysicsProbe.spray += n;
        return n;
    }

    /**
     * Bow spray.
     *
     * <p>Samples the water just ahead of the boat the local player controls. The boat's velocity
     * along the surface's slope, plus a base closing speed, is how fast the bow meets the face
     * ahead; the faster it closes on breaking water, the more spray is thrown to both sides.
     */
    private int bow(ClientLevel level, TileStore store, WaveParams sea, double t, int budget) {
        var mc = Minecraft.getInstance();
        if (!(mc.player.getVehicle() instanceof Boat boat) || !boat.isControlledByLocalInstance())
            return 0;
        double yaw = Math.toRadians(boat.getYRot());
        // Unit forward vector for the boat's yaw; a yaw of 0 points along +z.
        double fx = -Math.sin(yaw);
        double fz = Math.cos(yaw);
        double x = boat.getX() + fx * BOW;
        double z = boat.getZ() + fz * BOW;
        float y = WaveSurface.surfaceY(store, sea, t, x, z);
        if (Float.isNaN(y)) return 0;

        var s = WaveSurface.sampler();

        // Only water ahead of the crest band throws bow spray.
        float phase = s.bandBlocks();
        if (phase > CREST_START) return 0;

        if (s.surfPart() < 0.06F) return 0; // chop does not throw spray

        // Slope of the surface.
        double gx = s.shoreGradX();
        double gz = s.shoreGradZ();
        double g = Math.sqrt(gx * gx + gz * gz);
        if (g < 1.0e-3) return 0;

        // The boat's own speed along the slope adds to the bow wave thrown up ahead.
        Vec3 v = boat.getDeltaMovement();
        // The 0.17 base means a stationary boat on a breaking slope still throws spray. Velocity
        // along the gradient adds to that base or subtracts from it.
        double closing = 0.17F + (v.x * gx + v.z * gz) / g;
        if (closing <= 0.05) return 0;

        // For example, closing 0.17 with surfPart 0.5 gives (int) 3.4 = 3 particles.
        int n = Math.min(budget, (int) (closing * s.surfPart() * 40.0));
        for (int k = 0; k < n; k++) {
            double side = random.nextBoolean() ? 1.0 : -1.0;
            double sx = -fz * side;
            double sz = fx * side;
            level.addParticle(ParticleTypes.SPLASH,
                    x + sx * 0.4 * random.nextDouble(), y + 0.1,
                    z + sz * 0.4 * random.nextDouble(),
                    sx * 0.15 + v.x, 0.0, sz * 0.15 + v.z);
        }
        if (PhysicsProbe.ENABLED) PhysicsProbe.spray += n;
        return n;
    }
}
