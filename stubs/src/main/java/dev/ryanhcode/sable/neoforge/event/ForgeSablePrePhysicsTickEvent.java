// Stand-in for Sable (not served by any registry here): only what Whitecap calls, written from its callers.
package dev.ryanhcode.sable.neoforge.event;

import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;

import net.neoforged.bus.api.Event;

/**
 * Posted on the game bus ({@code NeoForge.EVENT_BUS}) before each physics substep, once per
 * substep. Impulses applied through {@link SubLevelPhysicsSystem#getPhysicsHandle} now act on that
 * substep.
 */
public class ForgeSablePrePhysicsTickEvent extends Event {
    private final SubLevelPhysicsSystem physicsSystem;
    private final double timeStep;

    public ForgeSablePrePhysicsTickEvent(SubLevelPhysicsSystem physicsSystem, double timeStep) {
        this.physicsSystem = physicsSystem;
        this.timeStep = timeStep;
    }

    public SubLevelPhysicsSystem getPhysicsSystem() {
        return physicsSystem;
    }

    /** The length of the substep about to run, in seconds. */
    public double getTimeStep() {
        return timeStep;
    }
}
