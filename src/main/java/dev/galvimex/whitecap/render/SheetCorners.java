package dev.galvimex.whitecap.render;

import dev.galvimex.whitecap.Whitecap;
import dev.galvimex.whitecap.wave.SheetGeometry;
import dev.galvimex.whitecap.wave.WaveModel;
import dev.galvimex.whitecap.wave.WaveParams;

import net.minecraft.world.phys.Vec3;

/**
 * Resolves a foam-sheet corner's lift against the drawn wave sea, using the camera and sea
 * state cached by {@link #begin}.
 */
public final class SheetCorners {
    /** Column lookup shared by all lifts between two {@link #begin} calls. */
    private static final WaveSurface.TileColumns COLUMNS = new WaveSurface.TileColumns();

    /**
     * Scratch buffers reused on every lift, so lifts must stay on one thread and must not overlap.
     */
    private static final float[] COL = new float[6];
    private static final float[] CORNER = new float[5];
    private static final WaveModel.Corner SCRATCH = new WaveModel.Corner();
    private static final WaveModel.Instant INSTANT = new WaveModel.Instant();

    /** Per-build camera + instant state {@link #begin} caches for {@link #lift}. */
    private static WaveParams sea;
    private static WaveModel.Instant instant;
    private static float radius;
    private static double camX;
    private static double camY;
    private static double camZ;

    private SheetCorners() {}

    /** Cache the camera/instant/radius state and reset the column lookup; false while standing down. */
    public static boolean begin(Vec3 cam) {
        // When false, the cached state keeps whatever the previous begin left, and lift must not
        // be called.
        if (Whitecap.standingDown()) return false;
        WhitecapRenderer renderer = WhitecapRenderer.INSTANCE;
        WaveClock clock = renderer.clock();
        COLUMNS.store = renderer.store();
        // Resets the column lookup's cached key so no stale column from an earlier build is
        // reused.
        COLUMNS.lastKey = Long.MIN_VALUE;
        sea = clock.sea();
        instant = INSTANT.at(sea, clock.seconds());
        radius = renderer.store().effectiveRadius();
        camX = cam.x;
        camY = cam.y;
        camZ = cam.z;
        return true;
    }

    /** The drawn sea's lift at an integer column corner. */
    public static float lift(int cx, int cz, int surfaceY, float base) {
        return SheetGeometry.lift(COLUMNS, sea, instant, cx, cz,
                surfaceY, base, camX, camY, camZ, radius, COL, CORNER, SCRATCH);
    }

    /** Triangle-consistent sea height at a fractional foam-space XZ position. */
    public static float liftAt(double x, double z, int surfaceY, float base) {
        // Floor rather than a cast, so negative coordinates fall into the cell on their lower
        // side.
        int ix = (int)Math.floor(x);
        int iz = (int)Math.floor(z);
        float l00 = lift(ix, iz, surfaceY, base);
        float l01 = lift(ix, iz + 1, surfaceY, base);
        float l11 = lift(ix + 1, iz + 1, surfaceY, base);
        float l10 = lift(ix + 1, iz, surfaceY, base);
        double fx = x - ix;
        double fz = z - iz;
        // The diagonal from (ix,iz) to (ix+1,iz+1) splits the cell; each half blends its three
        // corners. At fx=0.25 and fz=0.75 the weights are 0.25, 0.5 and 0.25 on l00, l01 and l11.
        return (float)(fz >= fx
                               ? l00 * (1.0 - fz) + l01 * (fz - fx) + l11 * fx
                               : l00 * (1.0 - fx) + l10 * (fx - fz) + l11 * fz);
    }

    /** Per-vertex depth bias relative to the current camera state. */
    public static float epsilon(double x, double y, double z) {
        double dx = x - camX;
        double dy = y - camY;
        double dz = z - camZ;
        // The bias depends only on the straight-line distance from the camera.
        return SheetGeometry.epsilon((float)Math.sqrt(dx * dx + dy * dy + dz * dz));
    }

    /** Straight-line distance from the current camera state. */
    public static float distance(double x, double y, double z) {
        double dx = x - camX;
        double dy = y - camY;
        double dz = z - camZ;
        return (float)Math.sqrt(dx * dx + dy * dy + dz * dz);
    }
}
