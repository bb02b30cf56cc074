/*
 * Records each boat or raft model drawn during a frame and turns those records into hull entries
 * for the water. frameStart resets the count, capture then stores the pose, shape and entity id of
 * each drawn boat into a pool of reused records, and collect asks the sink for one hull per
 * record. For each hull, collect builds the transform from absolute world coordinates into the
 * shape's mask grid, together with world-space x/z bounds and the squared distance from the
 * camera.
 */
package dev.galvimex.whitecap.hull;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.model.BoatModel;
import net.minecraft.client.model.ChestBoatModel;
import net.minecraft.client.model.ChestRaftModel;
import net.minecraft.client.model.RaftModel;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4d;
import org.joml.Matrix4f;
import org.joml.Vector3d;

// Captures the boats and rafts drawn each frame and turns them into hulls for the water.
public final class BoatHulls {

    // Footprint mask size in model px: texel x − 16 and z − 10 give the model px.
    static final int COLS = 32;
    /**
     * With COLS this covers model px −16..16 along x and −10..10 along z.
     */
    static final int ROWS = 20;

    public enum Shape {
        BOAT(6.0, 9.0),
        RAFT(5.9, 8.0);

        // Model px.
        public final double keel;
        public final double height;
        /**
         * Model units are 16 px: x = ±1 maps to grid 0..32 and z = ±0.625 to 0..20, while y =
         * keel/16 lands on layer 0 and y = (keel − height)/16 on layer COLS.
         */
        final Matrix4d gridFromModel;
        HullMask mask;

        Shape(double keel, double height) {
            this.keel = keel;
            this.height = height;
            // model px → mask grid; the hull's height spans COLS layers
            double layersPerPixel = COLS / height;
            this.gridFromModel = new Matrix4d()
                    .translation(COLS * 0.5, keel * layersPerPixel, ROWS * 0.5)
                    .scale(COLS * 0.5, -COLS * 0.5 * layersPerPixel, COLS * 0.5);
        }

        // Whether the footprint covers a model-px point; the boat narrows at both ends.
        public boolean covers(double px, double pz) {
            // Outside the 32×20 px rectangle.
            if (px < -16.0 || px >= 16.0 || pz < -10.0 || pz >= 10.0) return false;
            // A raft is square-ended: x from −14 to 14 at any z.
            if (this == RAFT) return px >= -14.0 && px < 14.0;
            if (px >= -14.0 && px < 14.0) return true;
            // Boat ends: at the +x end z must be within −8..8, at the −x end within −9..9, so (15,
            // 8.5) is out and (−15, 8.5) is in.
            return px >= 14.0 ? pz >= -8.0 && pz < 8.0 : pz >= -9.0 && pz < 9.0;
        }

        /**
         * Each texel is tested at its centre and set to −1, all bits, when covered; texel (0, 0)
         * samples (−15.5, −9.5), which a boat leaves empty.
         */
        int[] words() {
            int[] w = new int[COLS * ROWS];
            for (int z = 0; z < ROWS; z++)
                for (int x = 0; x < COLS; x++)
                    if (covers(x - 16.0 + 0.5, z - 10.0 + 0.5)) w[z * COLS + x] = -1;
            return w;
        }
    }

    /**
     * Pooled record, reused from frame to frame rather than reallocated.
     */
    public static final class Drawn {
        public final Matrix4f pose = new Matrix4f();
        public Shape shape;
        public int id;
    }

    private final List<Drawn> drawn = new ArrayList<>();
    private int count;
    private final Matrix4d scratch = new Matrix4d();
    private final Vector3d corner = new Vector3d();

    /**
     * The caller's pose is copied into the record, so later changes to that matrix do not reach
     * it.
     */
    void capture(Boat boat, Object model, Matrix4f pose) {
        Shape shape = shapeOf(model);
        // boats under water cut no hull
        if (shape == null || boat.isUnderWater()) return;
        // The pool grows only when every existing record is in use this frame.
        if (count == drawn.size()) drawn.add(new Drawn());
        Drawn d = drawn.get(count++);
        d.pose.set(pose);
        d.shape = shape;
        d.id = boat.getId();
    }

    /**
     * Exact class match, so a subclass of these models yields null and is skipped.
     */
    private static @Nullable Shape shapeOf(Object model) {
        Class<?> c = model.getClass();
        return (c == BoatModel.class || c == ChestBoatModel.class) ? Shape.BOAT
                : (c == RaftModel.class || c == ChestRaftModel.class) ? Shape.RAFT : null;
    }

    void frameStart() { count = 0; }

    int drawnThisFrame() { return count; }

    // This frame's captured boats.
    public List<Drawn> drawn() { return drawn.subList(0, count); }

    /**
     * Call after this frame's captures; the sink may return null, and that boat then gets no hull.
     */
    void collect(Vec3 cam, Hulls hulls, Hulls.Sink sink) {
        for (int i = 0; i < count; i++) {
            Drawn d = drawn.get(i);
            HullMask mask = hulls.shapeMask(d.shape);
            Hull h = mask != null ? sink.add(d.shape == Shape.RAFT ? Hull.Kind.RAFT : Hull.Kind.BOAT, mask) : null;
            if (h == null) continue;
            // The composite is gridFromModel · pose⁻¹ · translate(−cam); the pose is
            // camera-relative, so the final translation makes the matrix accept absolute world
            // positions.
            scratch.set(d.pose).invert();                // camera-relative → model
            d.shape.gridFromModel.mul(scratch, h.gridFromWorld);   // → grid
            h.gridFromWorld.translate(-cam.x, -cam.y, -cam.z);     // takes absolute world coordinates
            h.minZ = h.minX = Double.POSITIVE_INFINITY;
            h.maxZ = h.maxX = Double.NEGATIVE_INFINITY;
            // The eight corners of the hull box: x ±1, z ±0.625, and y from the keel down by the
            // hull height, in model units.
            for (int c = 0; c < 8; c++) {
                corner.set((c & 1) == 0 ? -1.0 : 1.0, ((c & 2) == 0 ? -d.shape.height + d.shape.keel : d.shape.keel) / 16.0, (c & 4) == 0 ? -0.625 : 0.625);
                scratch.set(d.pose).transformPosition(corner);   // world, camera-relative
                // world-space footprint bounds
                h.minX = Math.min(h.minX, corner.x + cam.x); h.maxX = Math.max(h.maxX, corner.x + cam.x);
                h.minZ = Math.min(h.minZ, corner.z + cam.z); h.maxZ = Math.max(h.maxZ, corner.z + cam.z);
            }
            // The pose's translation column is the model origin relative to the camera, so its
            // squared length is the squared camera distance.
            double ox = d.pose.m30(), oy = d.pose.m31(), oz = d.pose.m32();
            h.dist2 = ox * ox + oy * oy + oz * oz;
            h.dryLid = true;
            h.owner = d.id;
        }
    }
}
