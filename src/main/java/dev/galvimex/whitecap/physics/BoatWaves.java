package dev.galvimex.whitecap.physics;

import dev.galvimex.whitecap.server.WaveServer;
import dev.galvimex.whitecap.wave.WaveBuoyancy;
import dev.galvimex.whitecap.wave.WaveModel;
import dev.galvimex.whitecap.wave.WaveTime;

import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Wave buoyancy for boats on both sides: the client floats the boats it controls on its own wave
 * source, the server uses the sea of {@link WaveServer}.
 */
public final class BoatWaves {
    // How far above the riding level a boat's bottom may sit and still float on the waves.
    private static final double AFLOAT_MARGIN = 0.1;

    // Depth below the base surface past which a boat counts as sunk; also the band above the
    // surface within which a boat counts as on the waves.
    private static final double SUNK = 1.0;

    // Share of the surface's change over the coming tick added to the vertical speed.
    private static final double FEED_FORWARD = 0.25;

    // How far below its floating height a falling boat may end a tick.
    private static final double PLUNGE = 0.1;

    // Caps the upward push of the plunge limit, and how far above its floating height a rising
    // boat may end a tick.
    private static final double PLUNGE_RISE = 0.1;

    /**
     * Not referenced in this class.
     */
    private static final double LEAP = 0.1;

    // Scale of the surf push along the shore gradient.
    private static final double SURF_PUSH = 0.03;

    /**
     * Not referenced in this class.
     */
    private static final double THROWN = 1.0;

    // Upward speeds above this count as thrown and are left alone.
    private static final double RIDING = 1.0;

    // Dev toggle: disables the fall hold. Read once at class load.
    private static final boolean DEV_NO_FALL_HOLD = Boolean.getBoolean("whitecap.dev.noFallHold");

    /**
     * Set once by setClientSea; while null, client-side boats get no wave physics.
     */
    @Nullable
    private static Sea client;

    private BoatWaves() {}

    /** Installs the client-side wave source. */
    public static void setClientSea(Sea sea) {
        client = sea;
    }

    @Nullable
    private static Sea sea(Boat boat, boolean simulated) {
        // Boats with their own buoyancy never get a sea, on either side.
        if (ownBuoyancy(boat)) {
            return null;
        }
        Level level = boat.level();
        if (level.isClientSide()) {
            Sea c = client;
            // On the client only boats this instance controls float, and only while the source is
            // active.
            return c != null && boat.isControlledByLocalInstance() && c.active() ? c : null;
        }
        Sea s = WaveServer.INSTANCE.boatSea(level);
        if (s == null) {
            return null;
        }
        // A boat the server controls itself floats only when the server floats boats.
        if (boat.isControlledByLocalInstance()) {
            return WaveServer.INSTANCE.floatsBoats() ? s : null;
        }
        // A boat a client controls gets the water level only; its motion hooks are left to that client.
        return simulated ? null : s;
    }

    /**
     * Matched by class-name prefix, so any subclass under that package is also skipped.
     */
    static boolean ownBuoyancy(Boat boat) {
        // Small Ships runs its own buoyancy; leave its boats alone.
        return boat.getClass().getName().startsWith("com.talhanation.smallships.");
    }

    // The wave riding level for a floating boat, or NaN to keep vanilla's water level.
    public static double waterLevel(Boat boat) {
        Sea sea = sea(boat, false);
        if (sea == null) {
            return Double.NaN;
        }
        Level level = boat.level();
        // Lets the sea prepare for this position before any sampling.
        sea.near(boat.getX(), boat.getZ());
        // A boat controlled elsewhere follows the waves without a limit; one controlled here is
        // bound by this side's limit.
        boolean driven = !boat.isControlledByLocalInstance();
        WaveBuoyancy.Limit limit = driven ? WaveBuoyancy.Limit.NONE : sea.limit();
        double riding = ridingLevel(sea, level, limit, WaveTime.tickSeconds(level), boat.getX(), boat.getZ());
        if (Double.isNaN(riding)) {
            return Double.NaN;
        }
        double minY = boat.getBoundingBox().minY;
        double base = sea.sampler().base();
        // NaN, which keeps vanilla's level, for a boat clear above the riding level or sunk more
        // than SUNK below the base.
        if (minY > riding + AFLOAT_MARGIN || minY < base - SUNK) {
            return Double.NaN;
        }
        if (PhysicsProbe.ENABLED) {
            if (level.isClientSide()) {
                PhysicsProbe.levelHook++;
            } else if (driven) {
                PhysicsProbe.serverStatusHook++;
            } else {
                PhysicsProbe.serverLevelHook++;
            }
        }
        return riding;
    }

    // Runs after vanilla's float step: steers the vertical speed toward the wave surface and adds
    // the surf push.
    public static void afterFloat(Boat boat) {
        Sea sea = sea(boat, true);
        if (sea == null) {
            return;
        }
        Level level = boat.level();
        WaveBuoyancy.Limit limit = sea.limit();
        double t = WaveTime.tickSeconds(level);
        Vec3 v = boat.getDeltaMovement();
        double now = ridingLevel(sea, level, limit, t, boat.getX(), boat.getZ());
        if (Double.isNaN(now)) {
            return;
        }
        // Read the surf terms of this sample, then look one tick ahead along the boat's velocity.
        WaveModel.Sampler s = sea.sampler();
        double surf = s.surfPart();
        double gx = s.shoreGradX();
        double gz = s.shoreGradZ();
        // One tick is 0.05 s; the boat's position is moved one tick of velocity ahead. The
        // sampler's surf terms are read first because this call resamples.
        double next = ridingLevel(sea, level, limit, t + WaveTime.TICK, boat.getX() + v.x, boat.getZ() + v.z);
        double vy = v.y;
        // Follow part of the surface's change, then keep the boat within a band around its
        // floating height.
        if (!Double.isNaN(next)) {
            vy += FEED_FORWARD * (next - now);
        }
        // The same constant offset converts the riding level to the boat's floating y. NaN for
        // next falls back to the current level.
        double floats = (Double.isNaN(next) ? now : next) - WaveBuoyancy.DRAFT - boat.getY();
        // Downward speed may not carry the boat more than PLUNGE below its float height. The
        // upward pull of this limit is capped at PLUNGE_RISE.
        double lowest = Math.min(floats - PLUNGE, PLUNGE_RISE);
        if (vy < lowest) {
            vy = lowest;
            if (PhysicsProbe.ENABLED) {
                PhysicsProbe.plungeHeld++;
            }
        } else if (vy > 0.0 && vy <= RIDING && vy > floats + PLUNGE_RISE) {
            // Riding speeds only: a boat already thrown keeps its flight.
            vy = Math.max(0.0, floats + PLUNGE_RISE);
            if (PhysicsProbe.ENABLED) {
                PhysicsProbe.leapHeld++;
            }
        }
        // Surf pushes the boat against the shore gradient.
        double vx = v.x;
        double vz = v.z;
        double push = sea.surfPush() * SURF_PUSH * surf;
        double g2 = gx * gx + gz * gz;
        // Skips near-zero gradients, where the direction is undefined and dividing would blow up.
        if (push > 0 && g2 > 1e-6) {
            // Normalises the gradient so the push has magnitude push whatever the gradient's size.
            double inv = push / Math.sqrt(g2);
            vx -= gx * inv;
            vz -= gz * inv;
        }
        boat.setDeltaMovement(vx, vy, vz);
        if (PhysicsProbe.ENABLED) {
            if (level.isClientSide()) {
                PhysicsProbe.floatHook++;
            } else {
                PhysicsProbe.serverFloatHook++;
            }
        }
    }

    // Raises the vanilla water level to the wave riding level where that is higher; never lowers it.
    public static float waterLevelAbove(Boat boat, float vanilla) {
        double lvl = waterLevel(boat);
        if (Double.isNaN(lvl) || lvl <= vanilla) {
            return vanilla;
        }
        return (float) lvl;
    }

    // Keeps a floating boat at or below the ceiling the limit allows over the base surface, and
    // drops any upward speed when it is pulled back.
    public static void clamp(Boat boat, boolean afloat) {
        // Thrown boats, those rising faster than RIDING, are not clamped.
        if (!afloat || boat.getDeltaMovement().y > RIDING) {
            return;
        }
        Sea sea = sea(boat, true);
        if (sea == null) {
            return;
        }
        // Without a limit there is no ceiling.
        WaveBuoyancy.Limit limit = sea.limit();
        if (limit == WaveBuoyancy.Limit.NONE) {
            return;
        }
        float base = sea.baseSurfaceY(boat.level(), boat.getX(), boat.getZ());
        if (Float.isNaN(base)) {
            return;
        }
        // Ceiling is the floating height over the base plus the hard lift the limit allows.
        double ceiling = base - WaveBuoyancy.DRAFT + WaveBuoyancy.hardLift(base, limit);
        if (boat.getY() <= ceiling) {
            return;
        }
        boat.setPos(boat.getX(), ceiling, boat.getZ());
        Vec3 v = boat.getDeltaMovement();
        // Only upward speed is cut, so a falling boat keeps falling.
        if (v.y > 0) {
            boat.setDeltaMovement(v.x, 0, v.z);
        }
        if (PhysicsProbe.ENABLED) {
            PhysicsProbe.clamped++;
        }
    }

    /**
     * Whether a boat's bottom is within a block above the wave surface, for a sea whose fall
     * exemption applies to it.
     */
    public static boolean onTheWaves(Boat boat) {
        Sea sea = exemptingSea(boat);
        if (sea == null) {
            return false;
        }
        Level level = boat.level();
        float wave = sea.surfaceY(level, WaveTime.tickSeconds(level), boat.getX(), boat.getZ());
        return !Float.isNaN(wave) && boat.getBoundingBox().minY <= wave + SUNK;
    }

    /**
     * Whether a boat's fall is held: its bottom is within the sea's maximum lift plus a block above
     * the base surface. Off under DEV_NO_FALL_HOLD.
     */
    public static boolean holdsFall(Boat boat) {
        if (DEV_NO_FALL_HOLD) {
            return false;
        }
        Sea sea = exemptingSea(boat);
        if (sea == null) {
            return false;
        }
        float base = sea.baseSurfaceY(boat.level(), boat.getX(), boat.getZ());
        boolean held = !Float.isNaN(base)
                && boat.getBoundingBox().minY <= base + sea.maxLift(boat.getX(), boat.getZ()) + SUNK;
        if (held && PhysicsProbe.ENABLED) {
            PhysicsProbe.fallHeld++;
        }
        return held;
    }

    /**
     * The sea whose fall exemption applies to {@code boat}: the client's own wave source when it is
     * active without a limit, or the server's sea when the server exempts boats. Unlike
     * {@link #sea}, neither the controller nor {@link #ownBuoyancy} is checked.
     */
    @Nullable
    private static Sea exemptingSea(Boat boat) {
        Level level = boat.level();
        if (level.isClientSide()) {
            Sea c = client;
            return c != null && c.active() && c.limit() == WaveBuoyancy.Limit.NONE ? c : null;
        }
        // The server exempts using its boat sea, which may still be null.
        return WaveServer.INSTANCE.exempts() ? WaveServer.INSTANCE.boatSea(level) : null;
    }

    static double ridingLevel(Sea sea, Level level, WaveBuoyancy.Limit limit, double seconds, double x, double z) {
        float wave = sea.surfaceY(level, seconds, x, z);
        if (Float.isNaN(wave)) {
            return Double.NaN;
        }
        double base = sea.sampler().base();
        // Lift is capped by the limit's target and floored at zero, so the level never drops below
        // base.
        double lift = Math.min(wave - base, WaveBuoyancy.targetLift(base, limit));
        return base + Math.max(0.0, lift);
    }

    /**
     * A source of waves for boat physics, one per side.
     */
    public interface Sea {
        boolean active();

        float surfaceY(Level level, double seconds, double x, double z);

        WaveModel.Sampler sampler();

        float baseSurfaceY(Level level, double x, double z);

        float maxLift(double x, double z);

        /** The lift limit this side applies to boats it controls. */
        WaveBuoyancy.Limit limit();

        /** Strength of the surf push on boats. */
        double surfPush();

        /** Called with the boat's position before its water level is sampled. */
        void near(double x, double z);
    }
}
