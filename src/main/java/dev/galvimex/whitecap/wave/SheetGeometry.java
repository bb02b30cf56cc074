package dev.galvimex.whitecap.wave;

/**
 * Shared maths of the water sheet: blends the columns around each lattice corner
 * and computes the corner's lift above its base. Corner slots:
 *
 * <pre>  slot 0  D
 *        slot 1  depth
 *        slot 2  amp
 *        slot 3  energy
 *        slot 4  clearance</pre>
 */
public final class SheetGeometry {

    public static final int D = 0, DEPTH = 1, AMP = 2, ENERGY = 3, CLEARANCE = 4, SIZE = 5;

    private static final float CLEAR_SKY = 127.0f;

    private SheetGeometry() {}

    /** Y of the block holding a surface at this height. */
    public static int surfaceY(float surfaceHeight) {
        // ceil - 1 puts a surface at exactly 5.0 in block 4 and at 5.01 in block 5.
        return (int) Math.ceil(surfaceHeight) - 1;
    }

    /**
     * Averages the up to four columns around lattice corner ({@code cx}, {@code cz})
     * whose surface sits at {@code surfaceY}; clearance takes their minimum.
     *
     * @return false when no column qualifies
     */
    public static boolean corner(WaveColumns cols, int cx, int cz, int surfaceY, float[] col, float[] out) {
        float sD = 0, sDepth = 0, sEnergy = 0, sAmp = 0, clear = CLEAR_SKY;
        int n = 0;
        for (int v = 0; v < 2; v++)
            for (int u = 0; u < 2; u++) {
                // Only columns whose surface lands in the same block layer are blended, so
                // neighbours at other heights never pull the corner.
                if (!cols.column(cx - 1 + u, cz - 1 + v, col) || surfaceY(col[WaveColumns.BASE]) != surfaceY) continue;
                sD += col[WaveColumns.D]; sDepth += col[WaveColumns.DEPTH]; sEnergy += col[WaveColumns.ENERGY]; sAmp += col[WaveColumns.AMP];
                clear = Math.min(clear, col[WaveColumns.CLEARANCE]);
                n++;
            }
        if (n == 0) return false;
        float inv = 1f / n;
        out[D] = sD * inv;   out[DEPTH] = sDepth * inv;
        // Snap amp to 1/4096 steps and energy to 1/255 steps.
        out[AMP] = Math.round(sAmp * inv * 4096.0f) * (1f / 4096.0f);
        out[ENERGY] = Math.round(sEnergy * inv * 255.0f) / 255.0f;
        // Clearance is the minimum, so the tightest column limits the lift.
        out[CLEARANCE] = clear;
        return true;
    }

    /**
     * Vertical displacement of one lattice point, faded out by {@link WaveModel#fieldFade}
     * and limited by the clearance above it; zero on a flat sea.
     */
    public static float displacement(WaveParams p, WaveModel.Instant t, int x, int z, float[] c, float dist2D, float fieldRadius, WaveModel.Corner scratch) {
        if (p.flat()) return 0;
        float fieldFade = WaveModel.fieldFade(dist2D, fieldRadius);
        float room = WaveModel.coverRoom(c[CLEARANCE], p.maxDisplacement());
        scratch.eval(p, t, x, z, c[D], c[DEPTH], c[AMP], c[ENERGY]);
        float share = fieldFade * room;
        // Swell and surf share the same fade and room factor.
        return share * scratch.swell + share * scratch.surf;
    }

    /** The sheet's gap above the surface, growing with distance. */
    public static float epsilon(float dist) {
        // At 0 blocks the gap is 0.015; at 100 blocks it is 0.061.
        return 0.015f + 0.00046f * dist;
    }

    /**
     * The lifted level of one lattice point above its base, as seen from the camera,
     * or NaN when no column around it qualifies.
     */
    public static float lift(WaveColumns cols, WaveParams p, WaveModel.Instant t, int cx, int cz, int surfaceY,
                             float base, double camX, double camY, double camZ,
                             float fieldRadius, float[] col, float[] corner, WaveModel.Corner scratch) {
        if (!corner(cols, cx, cz, surfaceY, col, corner)) return Float.NaN;
        // Horizontal distance drives the field fade; full 3D distance, using the base height,
        // drives the gap.
        double px = cx - camX, py = base - camY, pz = cz - camZ;
        float dist2D = (float) Math.sqrt(px * px + pz * pz);
        float dist3D = (float) Math.sqrt(px * px + py * py + pz * pz);
        return epsilon(dist3D) + displacement(p, t, cx, cz, corner, dist2D, fieldRadius, scratch);
    }
}
