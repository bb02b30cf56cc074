// Stand-in for Sable (not served by any registry here): only what Whitecap calls, written from its callers.
package dev.ryanhcode.sable.companion;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

/** Questions about sub-levels that work the same on the server and the client. */
public final class SableCompanion {
    public static final SableCompanion INSTANCE = new SableCompanion();

    /** How far above a ship's top blocks an entity's feet may be and still count as aboard. */
    private static final double ABOVE = 0.5D;

    private SableCompanion() {}

    /**
     * The sub-level an entity is on: the one its vehicle (or the vehicle's vehicle, and so on) is on,
     * else its own. An entity is on a sub-level when it stands inside that sub-level's plot (in the
     * plotyard), or when its feet, carried into the plot by the ship's logical pose, lie within the
     * plot's block box or less than half a block above its top. Null when it is on none, or when its
     * level has no container.
     */
    @Nullable
    public SubLevel getTrackingOrVehicleSubLevel(Entity entity) {
        for (Entity e = entity.getVehicle(); e != null; e = e.getVehicle()) {
            SubLevel s = tracking(e);
            if (s != null) {
                return s;
            }
        }
        return tracking(entity);
    }

    @Nullable
    private static SubLevel tracking(Entity entity) {
        SubLevelContainer container = SubLevelContainer.getContainer(entity.level());
        if (container == null) {
            return null;
        }
        double x = entity.getX(), y = entity.getY(), z = entity.getZ();
        BlockPos feet = BlockPos.containing(x, y, z);
        if (container.inBounds(feet)) {
            LevelPlot plot = container.getPlot(feet.getX() >> 4, feet.getZ() >> 4);
            SubLevel s = plot == null ? null : plot.getSubLevel();
            if (s != null && !s.isRemoved()) {
                return s;
            }
        }
        Vector3d local = new Vector3d();
        for (SubLevel s : container.getAllSubLevels()) {
            if (s.isRemoved()) {
                continue;
            }
            BoundingBox3dc w = s.boundingBox();
            // The world box grown by ABOVE holds every point the local test below can accept.
            if (x < w.minX() - ABOVE || x > w.maxX() + ABOVE || z < w.minZ() - ABOVE || z > w.maxZ() + ABOVE
                    || y < w.minY() - ABOVE || y > w.maxY() + ABOVE) {
                continue;
            }
            BoundingBox3ic b = s.getPlot().getBoundingBox();
            s.logicalPose().transformPositionInverse(local.set(x, y, z));
            if (local.x >= b.minX() && local.x <= b.maxX() + 1.0D
                    && local.z >= b.minZ() && local.z <= b.maxZ() + 1.0D
                    && local.y >= b.minY() && local.y <= b.maxY() + 1.0D + ABOVE) {
                return s;
            }
        }
        return null;
    }
}
