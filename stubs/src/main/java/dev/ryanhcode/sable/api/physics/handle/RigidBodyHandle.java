// Stand-in for Sable (not served by any registry here): only what Whitecap calls, written from its callers.
package dev.ryanhcode.sable.api.physics.handle;

import dev.ryanhcode.sable.api.physics.mass.MassData;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * A ship's rigid body in the physics system: its linear velocity (of the centre of mass) and its
 * angular velocity, both on world axes. Its position and orientation are the ship's logical pose;
 * the physics system moves them by these velocities each substep.
 */
public final class RigidBodyHandle {
    private final ServerSubLevel subLevel;
    private final Vector3d linearVelocity = new Vector3d();
    private final Vector3d angularVelocity = new Vector3d();

    // Scratch.
    private final Vector3d tmp = new Vector3d();

    public RigidBodyHandle(ServerSubLevel subLevel) {
        this.subLevel = subLevel;
    }

    /** World axes, metres per second; the live vector. */
    public Vector3d getLinearVelocity() {
        return linearVelocity;
    }

    /** World axes, radians per second; the live vector. */
    public Vector3d getAngularVelocity() {
        return angularVelocity;
    }

    /**
     * Applies an impulse at the centre of mass and an angular impulse, both given on the body's own
     * axes (the orientation of its pose): the velocities change at once by {@code linear / mass}
     * and {@code I^-1 angular}. This stand-in never puts bodies to sleep, so {@code wakeUp} changes
     * nothing. A body without mass is left alone.
     */
    public void applyLinearAndAngularImpulse(Vector3dc linear, Vector3dc angular, boolean wakeUp) {
        MassData mass = subLevel.getMassTracker();
        if (mass == null || mass.getMass() <= 0.0D) {
            return;
        }
        Quaterniondc q = subLevel.logicalPose().orientation();
        // Linear: body axes to world, then divide by the mass.
        q.transform(tmp.set(linear)).div(mass.getMass());
        linearVelocity.add(tmp);
        // Angular: the inverse inertia tensor is on body axes, so apply it there, then turn to world.
        mass.getInverseInertiaTensor().transform(tmp.set(angular));
        q.transform(tmp);
        angularVelocity.add(tmp);
    }
}
