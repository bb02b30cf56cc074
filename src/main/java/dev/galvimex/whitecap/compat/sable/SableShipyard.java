/*
 * Finds the live Sable ship whose world box lies nearest a point and works on it in plot
 * coordinates, given as offsets from the plot box's minimum corner. world, describe and count read
 * the ships of the client's current level, so with no client level they report no ship. setBlock
 * searches the server level's container instead. All lookups go through nearest, which ranks ships
 * by squared distance from the point to each world box.
 */
package dev.galvimex.whitecap.compat.sable;

import dev.ryanhcode.sable.api.sublevel.ClientSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

/**
 * Helpers for finding and inspecting the Sable ship nearest a point, on the
 * client and the server.
 */
public final class SableShipyard {
    private SableShipyard() {
    }

    /**
     * The world position of a point given relative to the minimum corner of the
     * nearest ship's plot box. Null when there is no ship.
     */
    @Nullable
    public static Vec3 world(Vec3 near, double rx, double ry, double rz) {
        SubLevel s = nearest(clientShips(), near);
        if (s == null) return null;
        BoundingBox3ic b = s.getPlot().getBoundingBox();
        // The offset point is in plot space; the logical pose maps it into the world, so offsets
        // 0.5, 0, 0.5 give the world position of the bottom-face centre of the corner block.
        Vector3d v = s.logicalPose().transformPosition(new Vector3d(b.minX() + rx, b.minY() + ry, b.minZ() + rz));
        return new Vec3(v.x, v.y, v.z);
    }

    /**
     * A one-line debug description of the ship nearest {@code near}: its plot
     * and world boxes, logical pose and, on the client, its render pose.
     */
    public static String describe(Vec3 near) {
        SubLevel s = nearest(clientShips(), near);
        if (s == null) return "no ship near " + near;
        BoundingBox3ic b = s.getPlot().getBoundingBox();
        BoundingBox3dc w = s.boundingBox();
        Pose3dc p = s.logicalPose();
        String render = "";
        // Only client sublevels carry a render pose; otherwise the render part stays empty.
        if (s instanceof ClientSubLevel c) {
            Pose3dc r = c.renderPose();
            // The plot's minimum corner under the render pose, for comparison with the logical
            // placement.
            Vector3d lo = r.transformPosition(new Vector3d(b.minX(), b.minY(), b.minZ()));
            render = String.format(Locale.ROOT,
                    " | render pos (%.3f %.3f %.3f) rp (%.3f %.3f %.3f) plot min at (%.3f %.3f %.3f); logical rp (%.3f %.3f %.3f)",
                    r.position().x(), r.position().y(), r.position().z(),
                    r.rotationPoint().x(), r.rotationPoint().y(), r.rotationPoint().z(),
                    lo.x, lo.y, lo.z, p.rotationPoint().x(), p.rotationPoint().y(), p.rotationPoint().z());
        }
        // A UUID string starts with eight hex digits, so the substring shows only that first
        // group.
        return String.format(Locale.ROOT,
                "ship %s plot [%d %d %d .. %d %d %d] world [%.2f %.2f %.2f .. %.2f %.2f %.2f]"
                        + " pos (%.3f %.3f %.3f) rot (%.3f %.3f %.3f %.3f)%s",
                s.getUniqueId().toString().substring(0, 8),
                b.minX(), b.minY(), b.minZ(), b.maxX(), b.maxY(), b.maxZ(),
                w.minX(), w.minY(), w.minZ(), w.maxX(), w.maxY(), w.maxZ(),
                p.position().x(), p.position().y(), p.position().z(),
                p.orientation().x(), p.orientation().y(), p.orientation().z(), p.orientation().w(), render);
    }

    /**
     * Counts every client ship, removed ones included, since nothing filters them here.
     */
    public static int count() {
        return clientShips().size();
    }

    /**
     * Flag 3 asks Minecraft to both update neighbours and send the change to clients. Returns
     * false when the level has no container or no ship is found.
     */
    public static boolean setBlock(ServerLevel level, Vec3 near, int rx, int ry, int rz, BlockState state) {
        ServerSubLevelContainer c = SubLevelContainer.getContainer(level);
        SubLevel s = c == null ? null : nearest(c.getAllSubLevels(), near);
        if (s == null) return false;
        BoundingBox3ic b = s.getPlot().getBoundingBox();
        return level.setBlock(new BlockPos(b.minX() + rx, b.minY() + ry, b.minZ() + rz), state, 3);
    }

    /**
     * Yields an empty list when there is no client level or it has no container.
     */
    private static List<? extends SubLevel> clientShips() {
        Minecraft mc = Minecraft.getInstance();
        ClientSubLevelContainer c = mc.level == null ? null : SubLevelContainer.getContainer(mc.level);
        return c == null ? List.of() : c.getAllSubLevels();
    }

    @Nullable
    private static SubLevel nearest(List<? extends SubLevel> ships, Vec3 near) {
        SubLevel best = null;
        // Starting at Double.MAX_VALUE means any ship beats it, so null comes back only when the
        // list is empty or every ship is removed.
        double bestD = Double.MAX_VALUE;
        for (SubLevel s : ships) {
            if (s.isRemoved()) continue;
            BoundingBox3dc w = s.boundingBox();
            // The gap on each axis is zero inside the box; for a box from 0 to 10 on x and near.x
            // of 13, dx is 3.
            double dx = Math.max(0.0, Math.max(w.minX() - near.x, near.x - w.maxX()));
            double dy = Math.max(0.0, Math.max(w.minY() - near.y, near.y - w.maxY()));
            double dz = Math.max(0.0, Math.max(w.minZ() - near.z, near.z - w.maxZ()));
            double d = dx * dx + dy * dy + dz * dz;
            // The strict comparison keeps the earliest ship among ties, so when the point lies
            // inside several boxes, the first in the list wins.
            if (d < bestD) {
                bestD = d;
                best = s;
            }
        }
        return best;
    }
}
