// Stand-in for Sable (not served by any registry here): only what Whitecap calls, written from its callers.
package dev.ryanhcode.sable.api.physics.mass;

import java.util.Objects;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3d;
import org.joml.Matrix3dc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * A sub-level's mass, its centre of mass and its inertia tensor about that centre, in plot
 * coordinates. Immutable: a change of blocks makes a new one.
 */
public final class MassData {
    /** Nothing: no mass, no centre. */
    public static final MassData EMPTY = new MassData(0.0D, null, new Matrix3d().zero());

    private final double mass;
    @Nullable
    private final Vector3dc centerOfMass;
    private final Matrix3dc inertia;
    private final Matrix3dc inverseInertia;

    public MassData(double mass, @Nullable Vector3dc centerOfMass, Matrix3dc inertia) {
        this.mass = mass;
        this.centerOfMass = centerOfMass == null ? null : new Vector3d(centerOfMass);
        this.inertia = new Matrix3d(inertia);
        this.inverseInertia = mass > 0.0D ? new Matrix3d(inertia).invert() : new Matrix3d().zero();
    }

    /**
     * The mass data of point blocks at the given centres with the given masses, each a uniform
     * unit cube (its own inertia m/6 about each axis).
     */
    public static MassData ofCubes(double[] x, double[] y, double[] z, double[] m, int n) {
        double total = 0.0D, cx = 0.0D, cy = 0.0D, cz = 0.0D;
        for (int i = 0; i < n; i++) {
            total += m[i];
            cx += x[i] * m[i];
            cy += y[i] * m[i];
            cz += z[i] * m[i];
        }
        if (total <= 0.0D) {
            return EMPTY;
        }
        cx /= total;
        cy /= total;
        cz /= total;
        double ixx = 0, iyy = 0, izz = 0, ixy = 0, ixz = 0, iyz = 0;
        for (int i = 0; i < n; i++) {
            double rx = x[i] - cx, ry = y[i] - cy, rz = z[i] - cz, mi = m[i];
            double own = mi / 6.0D;
            ixx += mi * (ry * ry + rz * rz) + own;
            iyy += mi * (rx * rx + rz * rz) + own;
            izz += mi * (rx * rx + ry * ry) + own;
            ixy -= mi * rx * ry;
            ixz -= mi * rx * rz;
            iyz -= mi * ry * rz;
        }
        // JOML's constructor takes the columns in order; the tensor is symmetric.
        Matrix3d inertia = new Matrix3d(ixx, ixy, ixz, ixy, iyy, iyz, ixz, iyz, izz);
        return new MassData(total, new Vector3d(cx, cy, cz), inertia);
    }

    public double getMass() {
        return mass;
    }

    /** Null when there is no mass. */
    @Nullable
    public Vector3dc getCenterOfMass() {
        return centerOfMass;
    }

    public Matrix3dc getInverseInertiaTensor() {
        return inverseInertia;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MassData d && d.mass == mass && Objects.equals(d.centerOfMass, centerOfMass)
                && d.inertia.equals(inertia);
    }

    @Override
    public int hashCode() {
        return Objects.hash(mass, centerOfMass, inertia);
    }

    @Override
    public String toString() {
        return "MassData{mass=" + mass + ", com=" + centerOfMass + "}";
    }
}
