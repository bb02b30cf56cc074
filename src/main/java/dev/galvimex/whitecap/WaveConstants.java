package dev.galvimex.whitecap;

/**
 * Model constants shared by every component that must compute the same swell.
 */
public final class WaveConstants {
    private WaveConstants() {}

    public static final double TAU = Math.PI * 2.0;

    public static final int SPEC_PERIOD = 1024;
    public static final int REGION_CELL = 512;
    public static final int REGION_PERIOD = 16384;
    public static final int REGION_CELLS = 32;

    public static final float SWELL_SPAN = 2.4f;
    /**
     * SWELL_SPAN / 4, so 0.6 with the span at 2.4.
     */
    public static final float SWELL_KNEE = SWELL_SPAN / 4f;
    public static final float STOKES = 0.22f;

    public static final float SURF_C = 3.4f;
    public static final int   SURF_BANDS = 256;
    public static final int   SET_LENGTH = 8;
    public static final float DMAX = 25f;
    public static final int   DMAX_I = 125;
    public static final float DMIN = -8f;
    public static final float SURF_BORE = 0.30f;

    public static final float FOAM_PERIOD = 64f;

    // -- Statistical capping ---------------------------------------------------
    public static final float CAP_DRIFT = 0.35f;
    public static final float COVER_MARGIN = 0.10f;

    /** Linear-wave phase speed, scaled: 0.55·sqrt(g·lambda / 2pi). */
    public static double phaseSpeed(double lambda) {
        return 0.55 * Math.sqrt(9.8 * lambda / TAU);
    }

    /** Wavelength that {@link #phaseSpeed} covers in exactly {@code period}. */
    public static double wavelengthForPeriod(double period) {
        double k = 0.55 * Math.sqrt(9.8 / TAU);
        // Inverts phaseSpeed: with c = k·sqrt(lambda), covering lambda in time T needs lambda =
        // (k·T)². For T = 10, k is about 0.687, giving roughly 47.2.
        return k * period * (k * period);
    }
}
