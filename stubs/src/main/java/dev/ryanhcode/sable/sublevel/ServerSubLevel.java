// Stand-in for Sable (not served by any registry here): only what Whitecap calls, written from its callers.
package dev.ryanhcode.sable.sublevel;

import dev.ryanhcode.sable.api.physics.mass.MassData;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * A ship on the server. Its mass comes from the solid blocks of its plot and is worked out again by
 * the physics system each tick; the pose's rotation point is kept at the centre of mass.
 */
public class ServerSubLevel extends SubLevel {
    /** The velocities the last physics substep ended with, on world axes (m/s and rad/s). */
    public final Vector3d latestLinearVelocity = new Vector3d();
    public final Vector3d latestAngularVelocity = new Vector3d();

    @Nullable
    private MassData mass;

    public ServerSubLevel(UUID id, ServerLevel level, LevelPlot plot) {
        super(id, level, plot);
    }

    /** The mass the physics system moves this ship with; null until it was first worked out. */
    @Nullable
    public MassData getMassTracker() {
        return mass;
    }

    /**
     * The mass of this ship's own blocks. Nothing is ever joined to a ship in this stand-in, so it is
     * the same as {@link #getMassTracker()}, or empty before that is known.
     */
    public MassData getSelfMassTracker() {
        return mass == null ? MassData.EMPTY : mass;
    }

    /**
     * Takes new mass data, moving the pose's rotation point onto the new centre of mass while
     * leaving the ship where it stands in the world.
     */
    public void setMassData(MassData data) {
        Vector3dc com = data.getCenterOfMass();
        if (com != null) {
            Vector3d world = logicalPose().transformPosition(com, new Vector3d());
            logicalPose().rotationPoint().set(com);
            logicalPose().position().set(world);
        }
        this.mass = data;
    }
}
