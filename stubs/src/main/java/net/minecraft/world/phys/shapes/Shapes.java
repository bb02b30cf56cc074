// Stand-in for Minecraft 1.21.1 (not served by any registry here): only what Whitecap calls.
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.AABB;

/**
 * Shapes here are plain lists of boxes, and a join is tested cell by cell rather than on
 * Minecraft's voxel grids.
 */
public final class Shapes {
    private static final VoxelShape EMPTY = new VoxelShape(List.of());
    private static final VoxelShape BLOCK = new VoxelShape(List.of(new AABB(0, 0, 0, 1, 1, 1)));

    private Shapes() {}

    public interface DoubleLineConsumer {
        void consume(double x1, double y1, double z1, double x2, double y2, double z2);
    }

    public static VoxelShape empty() { return EMPTY; }
    public static VoxelShape block() { return BLOCK; }

    /**
     * An inverted box gives the empty shape here, where Minecraft throws IllegalArgumentException;
     * a flat box is empty in both.
     */
    public static VoxelShape box(double x1, double y1, double z1, double x2, double y2, double z2) {
        return x1 < x2 && y1 < y2 && z1 < z2 ? new VoxelShape(List.of(new AABB(x1, y1, z1, x2, y2, z2))) : EMPTY;
    }

    public static VoxelShape or(VoxelShape first, VoxelShape... others) {
        List<AABB> all = new ArrayList<>(first.boxes);
        for (VoxelShape s : others) all.addAll(s.boxes);
        return new VoxelShape(all);
    }

    /** Whether the op leaves any volume: sampled at the corners and centres of every box edge grid. */
    public static boolean joinIsNotEmpty(VoxelShape a, VoxelShape b, BooleanOp op) {
        List<double[]> cells = cells(a, b);
        for (double[] p : cells) {
            if (op.apply(inside(a, p), inside(b, p))) return true;
        }
        return false;
    }

    /** The centre of every cell of the grid that the boxes' faces cut space into. */
    private static List<double[]> cells(VoxelShape a, VoxelShape b) {
        java.util.TreeSet<Double> xs = new java.util.TreeSet<>(), ys = new java.util.TreeSet<>(), zs = new java.util.TreeSet<>();
        for (VoxelShape s : List.of(a, b)) for (AABB x : s.boxes) {
            xs.add(x.minX); xs.add(x.maxX); ys.add(x.minY); ys.add(x.maxY); zs.add(x.minZ); zs.add(x.maxZ);
        }
        List<double[]> out = new ArrayList<>();
        Double[] X = xs.toArray(new Double[0]), Y = ys.toArray(new Double[0]), Z = zs.toArray(new Double[0]);
        for (int i = 0; i + 1 < X.length; i++) for (int j = 0; j + 1 < Y.length; j++) for (int k = 0; k + 1 < Z.length; k++)
            out.add(new double[] { (X[i] + X[i + 1]) / 2, (Y[j] + Y[j + 1]) / 2, (Z[k] + Z[k + 1]) / 2 });
        return out;
    }

    private static boolean inside(VoxelShape s, double[] p) {
        for (AABB x : s.boxes) if (x.contains(p[0], p[1], p[2])) return true;
        return false;
    }
}
