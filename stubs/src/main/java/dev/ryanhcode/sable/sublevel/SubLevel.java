// Stand-in for Sable (not served by any registry here): only what Whitecap calls, written from its callers.
package dev.ryanhcode.sable.sublevel;

import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;

import java.util.UUID;

import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

/**
 * A sub-level (a ship): blocks kept in a plot of the level, far from everything, and shown in the
 * world through a pose.
 */
public abstract class SubLevel {
    private final UUID id;
    private final LevelPlot plot;
    private final Pose3d logicalPose = new Pose3d();
    @Nullable
    private String name;
    private boolean removed;

    protected SubLevel(UUID id, Level level, LevelPlot plot) {
        this.id = id;
        this.plot = plot;
    }

    public UUID getUniqueId() {
        return id;
    }

    public LevelPlot getPlot() {
        return plot;
    }

    /** Where the plot's blocks stand in the world now; the live pose. */
    public Pose3d logicalPose() {
        return logicalPose;
    }

    @Nullable
    public String getName() {
        return name;
    }

    public void setName(@Nullable String name) {
        this.name = name;
    }

    public boolean isRemoved() {
        return removed;
    }

    /** Called by the container that drops it. */
    public void markRemoved() {
        this.removed = true;
    }

    /**
     * The world box around the plot's blocks as the logical pose places them: the eight corners of
     * the plot box (block faces, so max + 1) carried into the world. Around the pose's position
     * when the plot is empty.
     */
    public BoundingBox3dc boundingBox() {
        BoundingBox3ic b = plot.getBoundingBox();
        Vector3d p = logicalPose.position();
        if (b.minX() > b.maxX()) {
            return new BoundingBox3d(p.x, p.y, p.z, p.x, p.y, p.z);
        }
        double minX = Double.POSITIVE_INFINITY, minY = Double.POSITIVE_INFINITY, minZ = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY, maxY = Double.NEGATIVE_INFINITY, maxZ = Double.NEGATIVE_INFINITY;
        Vector3d c = new Vector3d();
        for (int i = 0; i < 8; i++) {
            c.set((i & 1) == 0 ? b.minX() : b.maxX() + 1.0D,
                    (i & 2) == 0 ? b.minY() : b.maxY() + 1.0D,
                    (i & 4) == 0 ? b.minZ() : b.maxZ() + 1.0D);
            logicalPose.transformPosition(c);
            minX = Math.min(minX, c.x);
            minY = Math.min(minY, c.y);
            minZ = Math.min(minZ, c.z);
            maxX = Math.max(maxX, c.x);
            maxY = Math.max(maxY, c.y);
            maxZ = Math.max(maxZ, c.z);
        }
        return new BoundingBox3d(minX, minY, minZ, maxX, maxY, maxZ);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" + id.toString().substring(0, 8) + (name == null ? "" : " '" + name + "'")
                + (removed ? " removed" : "") + "}";
    }
}
