// Stand-in for Sable (not served by any registry here): only what Whitecap calls, written from its callers.
package dev.ryanhcode.sable.companion.math;

import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * A read-only pose carrying a sub-level's plot coordinates into the world:
 * {@code world = position + orientation * (scale * (local - rotationPoint))}.
 * So {@code position} is where the rotation point lies in the world.
 */
public interface Pose3dc {
    Vector3dc position();
    Quaterniondc orientation();
    Vector3dc rotationPoint();
    Vector3dc scale();

    /** Plot to world, in place; returns {@code v}. */
    Vector3d transformPosition(Vector3d v);

    /** Plot to world, into {@code dest}; returns {@code dest}. */
    Vector3d transformPosition(Vector3dc v, Vector3d dest);

    /** World to plot, in place; returns {@code v}. */
    Vector3d transformPositionInverse(Vector3d v);

    /** World to plot, into {@code dest}; returns {@code dest}. */
    Vector3d transformPositionInverse(Vector3dc v, Vector3d dest);
}
