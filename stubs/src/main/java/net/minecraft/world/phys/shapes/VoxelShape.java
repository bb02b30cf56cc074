// Stand-in for Minecraft 1.21.1 (not served by any registry here): only what Whitecap calls.
package net.minecraft.world.phys.shapes;

import java.util.List;

import net.minecraft.world.phys.AABB;

/** A shape as a union of boxes, in block-local coordinates. */
public class VoxelShape {
    final List<AABB> boxes;

    VoxelShape(List<AABB> boxes) { this.boxes = List.copyOf(boxes); }

    public boolean isEmpty() { return boxes.isEmpty(); }

    /** The twelve edges of every box. */
    public void forAllEdges(Shapes.DoubleLineConsumer action) {
        // Overlapping boxes yield all their edges, inner ones too; Minecraft gives only the merged
        // outline's.
        for (AABB b : boxes) {
            double[] xs = { b.minX, b.maxX }, ys = { b.minY, b.maxY }, zs = { b.minZ, b.maxZ };
            for (double y : ys) for (double z : zs) action.consume(b.minX, y, z, b.maxX, y, z);
            for (double x : xs) for (double z : zs) action.consume(x, b.minY, z, x, b.maxY, z);
            for (double x : xs) for (double y : ys) action.consume(x, y, b.minZ, x, y, b.maxZ);
        }
    }
}
