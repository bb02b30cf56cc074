package dev.galvimex.whitecap.hull;

import org.joml.Matrix4d;
import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Vector3dc;

// One hull: the transform from world to its mask grid, and the mask itself.
public final class Hull {

    public enum Kind { BOAT, RAFT, SHIP }

    public final Matrix4d gridFromWorld = new Matrix4d();
    public HullMask mask;
    // World-space footprint bounds.
    public double minX, minZ, maxX, maxZ;
    public double dist2;         // squared distance from the camera
    public boolean dryLid;
    public Kind kind;
    public long owner;           // the entity id on BOAT/RAFT records

    /**
     * Builds world → grid as: move to the pose origin, undo the rotation, undo the scale, then
     * shift by the rotation point less the (ox, oy, oz) offset.
     */
    public void gridFromPose(Vector3dc position, Quaterniondc orientation, Vector3dc scale, Vector3dc rotationPoint, double ox, double oy, double oz, Quaterniond scratch) {
        gridFromWorld
                .translation(rotationPoint.x() - ox, rotationPoint.y() - oy, rotationPoint.z() - oz)
                .scale(1.0/scale.x(), 1.0/scale.y(), 1.0/scale.z())
                .rotate(scratch.set(orientation).normalize().conjugate())
                .translate(-position.x(), -position.y(), -position.z());
    }

    // World point → mask grid, then tested against the mask.
    public boolean holds(double x, double y, double z, double lift) {
        Matrix4d m = gridFromWorld;
        double qx = m.m00()*x + m.m10()*y + m.m20()*z + m.m30();
        double qy = m.m01()*x + m.m11()*y + m.m21()*z + m.m31();
        double qz = m.m02()*x + m.m12()*y + m.m22()*z + m.m32();
        // Passes the grid step for one world unit in y, used with lift; only SHIP hulls are tested
        // with the last flag false.
        return HullMasks.holds(mask.words, mask.cols, mask.rows, qx, qy, qz, m.m10(), m.m11(), m.m12(), lift, kind != Kind.SHIP);
    }
}
