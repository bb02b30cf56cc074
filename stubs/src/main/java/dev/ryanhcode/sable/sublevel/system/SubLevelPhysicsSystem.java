// Stand-in for Sable (not served by any registry here): only what Whitecap calls, written from its callers.
package dev.ryanhcode.sable.sublevel.system;

import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.physics.mass.MassData;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.neoforge.event.ForgeSablePrePhysicsTickEvent;
import dev.ryanhcode.sable.physics.config.block_properties.PhysicsBlockPropertyHelper;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.ArrayList;
import java.util.Arrays;

import it.unimi.dsi.fastutil.objects.Reference2ObjectOpenHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * Moves the ships of one server level as rigid bodies. {@link #tick()}, called once per server tick,
 * first works out each ship's solid blocks and mass again from its plot, then runs
 * {@code substeps} substeps of {@code 0.05 / substeps} seconds. Each substep posts a
 * {@link ForgeSablePrePhysicsTickEvent} on {@code NeoForge.EVENT_BUS}, then integrates every ship
 * (semi-implicit Euler): gravity at the centre of mass; on each solid block, still water's
 * buoyancy (water density 1 times gravity times the part of the block under the level's water) and
 * a drag against the block's velocity in proportion to that wet part; the velocities change by
 * these forces and torques, then the pose moves by the new velocities. There are no collisions
 * with blocks, and the gyroscopic term is left out.
 */
public final class SubLevelPhysicsSystem {
    /** Still water's mass per cubic metre, in the units of {@link PhysicsBlockPropertyHelper#DENSITY}. */
    public static final double WATER_DENSITY = 1.0D;
    /** Drag force per wet cubic metre per metre-per-second of the block's velocity. */
    public static final double WATER_DRAG = 2.0D;
    public static final int DEFAULT_SUBSTEPS = 4;

    private final ServerLevel level;
    private final ServerSubLevelContainer container;
    private final Reference2ObjectOpenHashMap<ServerSubLevel, Body> bodies = new Reference2ObjectOpenHashMap<>();
    private final Vector3d gravity = new Vector3d(0.0D, -9.81D, 0.0D);
    private int substeps = DEFAULT_SUBSTEPS;
    private boolean paused;
    private double partialPhysicsTick;

    // Scratch.
    private final Vector3d com = new Vector3d();
    private final Vector3d point = new Vector3d();
    private final Vector3d r = new Vector3d();
    private final Vector3d vel = new Vector3d();
    private final Vector3d f = new Vector3d();
    private final Vector3d force = new Vector3d();
    private final Vector3d torque = new Vector3d();
    private final Vector3d tmp = new Vector3d();
    private final Quaterniond dq = new Quaterniond();
    private final BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();

    /** A ship's rigid body and its solid blocks (centres in plot coordinates, volumes). */
    private static final class Body {
        final RigidBodyHandle handle;
        double[] x = new double[16], y = new double[16], z = new double[16], volume = new double[16], mass = new double[16];
        int n;

        void add(double bx, double by, double bz, double v, double m) {
            if (n == x.length) {
                x = Arrays.copyOf(x, n * 2);
                y = Arrays.copyOf(y, n * 2);
                z = Arrays.copyOf(z, n * 2);
                volume = Arrays.copyOf(volume, n * 2);
                mass = Arrays.copyOf(mass, n * 2);
            }
            x[n] = bx;
            y[n] = by;
            z[n] = bz;
            volume[n] = v;
            mass[n] = m;
            n++;
        }

        Body(ServerSubLevel ship) {
            this.handle = new RigidBodyHandle(ship);
        }
    }

    public SubLevelPhysicsSystem(ServerLevel level, ServerSubLevelContainer container) {
        this.level = level;
        this.container = container;
    }

    public ServerLevel getLevel() {
        return level;
    }

    /**
     * During a substep: the part of the game tick the physics will have reached when this substep
     * ends, {@code (k + 1) / substeps} for substep k; 0 between ticks. The substep being computed
     * thus starts at {@code (gameTime + 1 + partial) * 0.05 - timeStep} seconds, the physics of a
     * tick running ahead to the time the level reaches when it ticks.
     */
    public double getPartialPhysicsTick() {
        return partialPhysicsTick;
    }

    /** The ship's rigid body, made the first time it is asked for. */
    public RigidBodyHandle getPhysicsHandle(ServerSubLevel ship) {
        return body(ship).handle;
    }

    /** Whether the physics is paused ({@code /sable paused true}): ships keep their poses and velocities. */
    public boolean isPaused() {
        return paused;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    /**
     * One server tick of physics. A host calls it once per server tick, before the level's own tick
     * moves the game time on. While {@link #isPaused() paused} the ships' blocks and mass are still
     * worked out again, but no substep runs (and no {@link ForgeSablePrePhysicsTickEvent} is posted).
     */
    public void tick() {
        bodies.keySet().removeIf(ServerSubLevel::isRemoved);
        ArrayList<ServerSubLevel> ships = new ArrayList<>(container.getAllSubLevels());
        for (ServerSubLevel ship : ships) {
            refresh(ship);
        }
        if (paused) {
            return;
        }
        double dt = 0.05D / substeps;
        try {
            for (int k = 0; k < substeps; k++) {
                partialPhysicsTick = (k + 1) / (double) substeps;
                NeoForge.EVENT_BUS.post(new ForgeSablePrePhysicsTickEvent(this, dt));
                for (ServerSubLevel ship : ships) {
                    if (!ship.isRemoved()) {
                        step(ship, body(ship), dt);
                    }
                }
            }
        } finally {
            partialPhysicsTick = 0.0D;
        }
    }

    /**
     * Works a ship's solid blocks and mass out again from its plot. When the centre of mass moves,
     * the pose's rotation point follows it (the ship stays where it stands) and the linear velocity
     * becomes that of the new centre.
     */
    public void refresh(ServerSubLevel ship) {
        Body b = body(ship);
        ship.getPlot().refresh();
        BoundingBox3ic box = ship.getPlot().getBoundingBox();
        b.n = 0;
        // An empty box has min > max, so the loops run no times.
        for (int bx = box.minX(); bx <= box.maxX(); bx++) {
            for (int by = box.minY(); by <= box.maxY(); by++) {
                for (int bz = box.minZ(); bz <= box.maxZ(); bz++) {
                    BlockState st = level.getBlockState(cursor.set(bx, by, bz));
                    double v = PhysicsBlockPropertyHelper.getVolume(st);
                    if (v > 0.0D) {
                        b.add(bx + 0.5D, by + 0.5D, bz + 0.5D, v, PhysicsBlockPropertyHelper.getMass(st));
                    }
                }
            }
        }
        MassData data = MassData.ofCubes(b.x, b.y, b.z, b.mass, b.n);
        if (data.equals(ship.getMassTracker())) {
            return;
        }
        Vector3d oldCom = new Vector3d(ship.logicalPose().position());
        ship.setMassData(data);
        // v at the new centre = v + w x (new centre - old centre), both in the world.
        Vector3d shift = new Vector3d(ship.logicalPose().position()).sub(oldCom);
        Vector3d w = b.handle.getAngularVelocity();
        b.handle.getLinearVelocity().add(new Vector3d(w).cross(shift));
    }

    /** Forgets a ship's body. */
    public void remove(ServerSubLevel ship) {
        bodies.remove(ship);
    }

    private Body body(ServerSubLevel ship) {
        return bodies.computeIfAbsent(ship, Body::new);
    }

    private void step(ServerSubLevel ship, Body b, double dt) {
        MassData data = ship.getMassTracker();
        if (data == null || data.getMass() <= 0.0D || data.getCenterOfMass() == null) {
            return;
        }
        double m = data.getMass();
        Pose3d pose = ship.logicalPose();
        Vector3d v = b.handle.getLinearVelocity();
        Vector3d w = b.handle.getAngularVelocity();
        // The rotation point is the centre of mass, so the pose's position is where it stands.
        com.set(pose.position());

        force.set(gravity).mul(m);
        torque.zero();
        for (int i = 0; i < b.n; i++) {
            pose.transformPosition(point.set(b.x[i], b.y[i], b.z[i]));
            double wet = b.volume[i] * wetFraction(point.x, point.y, point.z);
            if (wet <= 0.0D) {
                continue;
            }
            r.set(point).sub(com);
            // Buoyancy against gravity, and drag against this block's velocity v + w x r.
            f.set(gravity).mul(-WATER_DENSITY * wet);
            vel.set(w).cross(r).add(v);
            f.fma(-WATER_DRAG * wet, vel);
            force.add(f);
            torque.add(tmp.set(r).cross(f));
        }

        // Velocities first (semi-implicit Euler) ...
        v.fma(dt / m, force);
        Quaterniond q = pose.orientation();
        // dw = R I^-1 R^T torque dt: the inverse inertia is on the body's axes.
        q.transformInverse(tmp.set(torque));
        data.getInverseInertiaTensor().transform(tmp);
        q.transform(tmp);
        w.fma(dt, tmp);

        // ... then the pose, by the new velocities: the centre moves by v dt, the orientation turns
        // by |w| dt about w (world axes, so the turn is put before the old orientation).
        pose.position().fma(dt, v);
        double angle = w.length() * dt;
        if (angle > 0.0D) {
            dq.fromAxisAngleRad(w.x / w.length(), w.y / w.length(), w.z / w.length(), angle);
            q.premul(dq).normalize();
        }

        ship.latestLinearVelocity.set(v);
        ship.latestAngularVelocity.set(w);
    }

    /**
     * The part of the unit block centred at (x, y, z) that lies under the level's water, counted on
     * the vertical line through its centre: the water of a block fills it from its floor up to its
     * fluid height (a full block under more water).
     */
    private double wetFraction(double x, double y, double z) {
        double bottom = y - 0.5D;
        int j0 = (int) Math.floor(bottom);
        int bx = (int) Math.floor(x), bz = (int) Math.floor(z);
        double wet = 0.0D;
        for (int j = j0; j <= j0 + 1; j++) {
            cursor.set(bx, j, bz);
            FluidState fluid = level.getFluidState(cursor);
            if (fluid.isEmpty() || !fluid.is(FluidTags.WATER)) {
                continue;
            }
            double top = j + fluid.getHeight(level, cursor);
            double lo = Math.max(bottom, j);
            double hi = Math.min(bottom + 1.0D, top);
            if (hi > lo) {
                wet += hi - lo;
            }
        }
        return Math.min(wet, 1.0D);
    }
}
