// Stand-in for Sable (not served by any registry here): only what Whitecap calls, written from its callers.
package dev.ryanhcode.sable.companion.math;

import java.util.Locale;

import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * A pose carrying a sub-level's plot coordinates into the world:
 * {@code world = position + orientation * (scale * (local - rotationPoint))}.
 * The getters hand out the live values.
 */
public class Pose3d implements Pose3dc {
    private final Vector3d position = new Vector3d();
    private final Quaterniond orientation = new Quaterniond();
    private final Vector3d rotationPoint = new Vector3d();
    private final Vector3d scale = new Vector3d(1.0D, 1.0D, 1.0D);

    public Pose3d() {}

    public Pose3d set(Pose3dc other) {
        position.set(other.position());
        orientation.set(other.orientation());
        rotationPoint.set(other.rotationPoint());
        scale.set(other.scale());
        return this;
    }

    @Override public Vector3d position() { return position; }
    @Override public Quaterniond orientation() { return orientation; }
    @Override public Vector3d rotationPoint() { return rotationPoint; }
    @Override public Vector3d scale() { return scale; }

    @Override
    public Vector3d transformPosition(Vector3d v) {
        return transformPosition(v, v);
    }

    @Override
    public Vector3d transformPosition(Vector3dc v, Vector3d dest) {
        dest.set(v).sub(rotationPoint).mul(scale);
        orientation.transform(dest);
        return dest.add(position);
    }

    @Override
    public Vector3d transformPositionInverse(Vector3d v) {
        return transformPositionInverse(v, v);
    }

    @Override
    public Vector3d transformPositionInverse(Vector3dc v, Vector3d dest) {
        dest.set(v).sub(position);
        orientation.transformInverse(dest);
        return dest.div(scale).add(rotationPoint);
    }

    @Override
    public String toString() {
        return String.format(Locale.ROOT, "Pose3d{pos (%.3f %.3f %.3f) rot (%.4f %.4f %.4f %.4f) rp (%.3f %.3f %.3f)}",
                position.x, position.y, position.z, orientation.x, orientation.y, orientation.z, orientation.w,
                rotationPoint.x, rotationPoint.y, rotationPoint.z);
    }
}
