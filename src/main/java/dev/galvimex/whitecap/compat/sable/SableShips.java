package dev.galvimex.whitecap.compat.sable;

import dev.galvimex.whitecap.WhitecapCommon;
import dev.galvimex.whitecap.server.ServerWaveField;
import dev.galvimex.whitecap.server.WaveServer;
import dev.galvimex.whitecap.wave.SeaSettings;
import dev.galvimex.whitecap.wave.WaveParams;
import dev.galvimex.whitecap.wave.WaveTime;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.physics.mass.MassData;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.neoforge.event.ForgeSablePrePhysicsTickEvent;
import dev.ryanhcode.sable.physics.config.block_properties.PhysicsBlockPropertyHelper;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;

import it.unimi.dsi.fastutil.objects.ObjectIterator;
import it.unimi.dsi.fastutil.objects.Reference2ObjectMap;
import it.unimi.dsi.fastutil.objects.Reference2ObjectOpenHashMap;

import java.util.Arrays;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.NeoForge;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * Applies the extra lift of the waves to Sable ships, as an impulse pushed in
 * Sable's physics pre-tick. Ships are built into hulls of solid blocks, each of
 * which is lifted by how far the wave rises over it above the resting water.
 */
final class SableShips {

    // Lift per unit of block volume per metre submerged.
    static final double BUOYANCY = 10.5;

    // Substeps between sweeps that drop hulls of removed or unseen ships.
    private static final int SWEEP_EVERY = 200;

    static final SableShips INSTANCE = new SableShips();

    private final Reference2ObjectOpenHashMap<ServerSubLevel, Hull> hulls = new Reference2ObjectOpenHashMap<>();

    // Scratch, reused rather than reallocated.
    private final Vector3d com = new Vector3d();
    private final Vector3d point = new Vector3d();
    private final Vector3d force = new Vector3d();
    private final Vector3d torque = new Vector3d();

    // Totals from the last lift() that reached the water, read by the probe.
    private double sumLift, sumTorqueX, sumTorqueZ;

    // Latches on the first LinkageError so a mismatched Sable is reported once
    // and then left alone.
    private boolean failed;

    private long substeps;

    // Null unless probing is on; ships present in it have their pushes measured.
    @Nullable
    static Reference2ObjectOpenHashMap<ServerSubLevel, Probe> probes;

    /** What one ship's last push measured. */
    static final class Probe {
        double lift;
        double torqueX;
        double torqueZ;
        int blocks;
        int wet;

        long nanos;
        long maxNanos;
        long calls;
        long pushes;
    }

    private static final class Hull {
        // The plot box this was built for.
        final int minX, minY, minZ, maxX, maxY, maxZ;

        // The mass this was built against.
        final double mass;

        final double[] x, y, z;
        final double[] volume;

        final int n;

        // A block in the plot changed; the hull is rebuilt on its next use.
        boolean stale;

        // The substep this hull was last used in. Hulls left unused for a
        // whole sweep are dropped.
        long seen;

        Hull(BoundingBox3ic box, double mass, double[] x, double[] y, double[] z, double[] volume, int n) {
            this.minX = box.minX();
            this.minY = box.minY();
            this.minZ = box.minZ();
            this.maxX = box.maxX();
            this.maxY = box.maxY();
            this.maxZ = box.maxZ();
            this.mass = mass;
            this.x = x;
            this.y = y;
            this.z = z;
            this.volume = volume;
            this.n = n;
        }

        /**
         * Mass is compared exactly, so any change in the tracked mass forces a rebuild.
         */
        boolean fits(BoundingBox3ic box, double mass) {
            return !this.stale && this.mass == mass
                    && this.minX == box.minX() && this.minY == box.minY() && this.minZ == box.minZ()
                    && this.maxX == box.maxX() && this.maxY == box.maxY() && this.maxZ == box.maxZ();
        }
    }

    private SableShips() {}

    static void install() {
        NeoForge.EVENT_BUS.addListener(ForgeSablePrePhysicsTickEvent.class, INSTANCE::onPrePhysics);
        WaveServer.setBlockListener(INSTANCE::blockChanged);
    }

    /**
     * Once a LinkageError has latched this off, it never runs again for the rest of the session.
     */
    private void onPrePhysics(ForgeSablePrePhysicsTickEvent event) {
        if (this.failed) {
            return;
        }
        try {
            this.step(event.getPhysicsSystem(), event.getTimeStep());
        } catch (LinkageError e) {
            this.standDown(e);
        }
    }

    /**
     * Clearing the hulls lets the cached arrays be collected, since nothing will use them after
     * this.
     */
    private void standDown(LinkageError e) {
        this.failed = true;
        this.hulls.clear();
        WhitecapCommon.LOGGER.error("[Whitecap] this Sable does not have the API Whitecap was built against; ships float on flat water from now on", e);
    }

    private void step(SubLevelPhysicsSystem system, double dt) {
        ServerLevel level = system.getLevel();
        ServerWaveField field = WaveServer.INSTANCE.field(level);
        // Levels without a wave field, or a config that disables floating ships, get only Sable's
        // own flat-water buoyancy.
        if (field == null || !WaveServer.INSTANCE.floatsShips()) {
            return;
        }
        SeaSettings calm = WaveServer.INSTANCE.sea();
        if (calm.swellHeight() <= 0.0F && calm.surfStrength() <= 0.0F) {
            // No waves, so nothing to add to the flat water.
            return;
        }
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) {
            return;
        }
        // Counts only substeps that reach the ships. The sweep period and each hull's seen mark
        // are measured in these.
        this.substeps++;

        // Time in seconds at the start of the substep being computed.
        double seconds = (level.getGameTime() + 1L + system.getPartialPhysicsTick()) * WaveTime.TICK - dt;

        final double strength = WaveServer.INSTANCE.config().sableWaveStrength();

        for (ServerSubLevel ship : container.getAllSubLevels()) {
            if (ship.isRemoved() || ship.getMassTracker() == null) {
                continue;
            }
            Hull hull = this.hull(ship, level);
            // Empty hulls stay cached but their seen mark is never set. The sweep therefore drops
            // them, and they are rescanned afterwards.
            if (hull == null) {
                continue;
            }
            hull.seen = this.substeps;
            this.push(system, ship, hull, field, seconds, dt, strength);
        }

        if (this.substeps % SWEEP_EVERY == 0) {
            ObjectIterator<Reference2ObjectMap.Entry<ServerSubLevel, Hull>> it = this.hulls.reference2ObjectEntrySet().fastIterator();
            while (it.hasNext()) {
                var e = it.next();
                // A hull is dropped once more than SWEEP_EVERY substeps have passed since it was
                // last used, or when its ship is removed.
                if (e.getKey().isRemoved() || this.substeps - e.getValue().seen > SWEEP_EVERY) {
                    it.remove();
                }
            }
        }
    }

    private void push(SubLevelPhysicsSystem system, ServerSubLevel ship, Hull hull, ServerWaveField field,
            double seconds, double dt, double strength) {
        Probe probe = probes == null ? null : probes.get(ship);
        long t0 = probe != null ? System.nanoTime() : 0L;
        int wet = this.lift(system, ship, hull, field, seconds, dt, strength);
        if (probe != null) {
            long ns = System.nanoTime() - t0;
            // The sums are left over from an earlier call when lift returns early, so a dry push
            // records zero.
            probe.lift = wet > 0 ? this.sumLift : 0.0D;
            probe.torqueX = wet > 0 ? this.sumTorqueX : 0.0D;
            probe.torqueZ = wet > 0 ? this.sumTorqueZ : 0.0D;
            probe.blocks = hull.n;
            probe.wet = wet;
            if (wet > 0) {
                probe.pushes++;
            }
            probe.nanos += ns;
            probe.maxNanos = Math.max(probe.maxNanos, ns);
            probe.calls++;
        }
    }

    private int lift(SubLevelPhysicsSystem system, ServerSubLevel ship, Hull hull, ServerWaveField field,
            double seconds, double dt, double strength) {
        MassData mass = ship.getMassTracker();
        Vector3dc centre = mass.getCenterOfMass();
        if (centre == null) {
            return 0;
        }

        // The wave parameters at the middle of the ship's world box.
        BoundingBox3dc box = ship.boundingBox();
        double midX = (box.minX() + box.maxX()) * 0.5D;
        double midZ = (box.minZ() + box.maxZ()) * 0.5D;
        WaveParams sea = field.params(midX, midZ);
        // band is taken as the highest the wave can rise above the resting level anywhere on this
        // ship.
        float band = sea.maxDisplacement();

        // Prepare the field around the ship, then find the highest resting
        // water level under its box.
        int ring = (int) Math.ceil(Math.max(box.maxX() - box.minX(), box.maxZ() - box.minZ()) / 32.0D) + 1;
        // The prefetch ring grows with the ship's widest side. For example, a 40-block-wide box
        // gives ceil(40 / 32) + 1 = 3.
        field.prefetch(midX, midZ, ring);
        float base = highestBase(field, box, midX, midZ);
        if (Float.isNaN(base)) {
            // No water under the box.
            return 0;
        }
        // floor(base) + 1 is the top of the water block the rest level lies in. Adding band gives
        // the highest a wave can reach there.
        if (Math.floor(base) + 1.0D + band < box.minY() || Math.floor(base) > box.maxY()) {
            // Above the highest wave, or wholly below the water level.
            return 0;
        }

        Pose3d pose = ship.logicalPose();
        pose.transformPosition(centre, this.com);

        double lift = 0.0D;
        double tx = 0.0D;
        double tz = 0.0D;
        int wet = 0;

        for (int i = 0; i < hull.n; i++) {
            pose.transformPosition(this.point.set(hull.x[i], hull.y[i], hull.z[i]));

            // A block reaches half a metre below its own centre.
            double bottom = this.point.y - 0.5D;

            // The resting water level here; NaN where there is no water.
            float flat = field.baseSurfaceY(this.point.x, this.point.z);
            // rest rounds flat up to its block top, and the small offset keeps an exact integer
            // level in its own block. flat 62.9 gives 63, and flat 63.0 also gives 63, not 64.
            if (Float.isNaN(flat)) {
                continue;
            }
            // The top of the water block that level lies in.
            double rest = Math.floor(flat - 1.0E-3D) + 1.0D;

            // A block wholly above the highest wave gets nothing, and one wholly
            // below the resting level gets no more from the waves.
            if (bottom >= rest + band || bottom + 1.0D <= rest) {
                continue;
            }

            float level = field.surfaceY(sea, seconds, this.point.x, this.point.z);
            if (Float.isNaN(level)) {
                continue;
            }
            // d is how far the wave stands above the resting level. It is laid on top of rest, so
            // a block partly under still water is only lifted for the part the wave adds.
            double d = level - flat;
            if (d <= 0.0D) {
                continue;
            }
            double under = rest + d;

            // Metres of this block under the wave, clamped to the block, less
            // what already sits under the resting level.
            double submerged = clamp01(under - bottom) - clamp01(rest - bottom);
            // For bottom 62.5, rest 63 and d 0.3, under is 63.3, so submerged is clamp01(0.8) -
            // clamp01(0.5) = 0.3.
            if (submerged <= 0.0D) {
                continue;
            }

            // strength is the configured wave-strength factor and scales every block's lift alike.
            double f = BUOYANCY * hull.volume[i] * submerged * strength;
            lift += f;

            // The offset of this block from the centre of mass, crossed with
            // the upward force, gives the torque that rolls and pitches the ship.
            tx -= (this.point.z - this.com.z) * f;
            // The cross product of the offset r and the force (0, f, 0) is (-rz·f, 0, rx·f). Its y
            // part is always zero, so no yaw is produced.
            tz += (this.point.x - this.com.x) * f;

            wet++;
        }

        if (wet > 0) {
            // Force times dt gives an impulse. Both vectors are turned from world axes into the
            // ship's orientation frame before being applied.
            pose.orientation().transformInverse(this.force.set(0.0D, lift * dt, 0.0D));
            pose.orientation().transformInverse(this.torque.set(tx * dt, 0.0D, tz * dt));
            RigidBodyHandle handle = system.getPhysicsHandle(ship);
            handle.applyLinearAndAngularImpulse(this.force, this.torque, true);
        }

        // These are stored even when nothing got wet. push reads them only when wet > 0.
        this.sumLift = lift;
        this.sumTorqueX = tx;
        this.sumTorqueZ = tz;

        return wet;
    }

    /**
     * The highest level the sea rests at under the box, sampled at the four
     * corners and the centre. NaN when none of them is over water.
     */
    private static float highestBase(ServerWaveField field, BoundingBox3dc box, double midX, double midZ) {
        float best = field.baseSurfaceY(midX, midZ);
        double[] xs = {box.minX(), box.maxX()};
        double[] zs = {box.minZ(), box.maxZ()};
        for (double x : xs) {
            for (double z : zs) {
                float b = field.baseSurfaceY(x, z);
                if (!Float.isNaN(b) && (Float.isNaN(best) || b > best)) {
                    best = b;
                }
            }
        }
        return best;
    }

    // Marks the hull of the ship whose plot holds pos as stale, so it is
    // rebuilt on its next use.
    private void blockChanged(ServerLevel level, BlockPos pos) {
        // With no cached hull there is nothing to mark, so the container lookup is skipped.
        if (this.failed || this.hulls.isEmpty()) {
            return;
        }
        try {
            SubLevelContainer container = SubLevelContainer.getContainer(level);
            if (container == null || !container.inBounds(pos)) {
                return;
            }
            LevelPlot plot = container.getPlot(new ChunkPos(pos));
            if (plot != null && plot.getSubLevel() instanceof ServerSubLevel ship) {
                Hull hull = this.hulls.get(ship);
                if (hull != null) {
                    hull.stale = true;
                }
            }
        } catch (LinkageError e) {
            this.standDown(e);
        }
    }

    /**
     * The solid blocks inside a ship's plot, with their volumes. Cached until
     * the plot box or the mass changes or a block in the plot does; null when
     * the plot holds no solid block.
     */
    @Nullable
    private Hull hull(ServerSubLevel ship, ServerLevel level) {
        LevelPlot plot = ship.getPlot();
        BoundingBox3ic box = plot.getBoundingBox();
        double mass = ship.getSelfMassTracker().getMass();

        Hull h = this.hulls.get(ship);
        if (h != null && h.fits(box, mass)) {
            // An empty hull is kept in the cache, so a plot with no solid block is not rescanned
            // on every substep.
            return h.n == 0 ? null : h;
        }

        // Initial capacity; the arrays grow if the plot holds more.
        int cap = Math.max(16, Math.min(box.volume(), 65_536));
        // The starting capacity is the plot volume held between 16 and 65,536. For example, a
        // 10×10×10 plot starts at 1000. When full, the arrays double.
        double[] x = new double[cap];
        double[] y = new double[cap];
        double[] z = new double[cap];
        double[] v = new double[cap];
        int n = 0;

        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        // The plot bounds are inclusive at both ends.
        for (int bx = box.minX(); bx <= box.maxX(); bx++) {
            for (int by = box.minY(); by <= box.maxY(); by++) {
                for (int bz = box.minZ(); bz <= box.maxZ(); bz++) {
                    // The same mutable position is reused for the collision-shape query, which
                    // needs the matching position.
                    BlockState st = level.getBlockState(m.set(bx, by, bz));
                    // Only blocks with a collision shape count toward the hull.
                    if (st.isAir() || st.getCollisionShape(level, m).isEmpty()) {
                        continue;
                    }
                    if (n == x.length) {
                        x = Arrays.copyOf(x, n * 2);
                        y = Arrays.copyOf(y, n * 2);
                        z = Arrays.copyOf(z, n * 2);
                        v = Arrays.copyOf(v, n * 2);
                    }
                    // The centre of the block.
                    x[n] = bx + 0.5D;
                    y[n] = by + 0.5D;
                    z[n] = bz + 0.5D;
                    v[n] = PhysicsBlockPropertyHelper.getVolume(st);
                    n++;
                }
            }
        }

        h = new Hull(box, mass, x, y, z, v, n);
        this.hulls.put(ship, h);
        return n == 0 ? null : h;
    }

    /**
     * The result is held in [0, 1]: 1.4 gives 1, and -0.2 gives 0.
     */
    private static double clamp01(double v) {
        return v < 0.0D ? 0.0D : Math.min(v, 1.0D);
    }
}
