/*
 * Turns SeaSettings into a fixed list of up to MAX wave components in three systems: main swell
 * (0), cross swell (1) and wind chop (2). Each component is snapped to integer mode numbers m and
 * n over a patch WaveConstants.SPEC_PERIOD long. The constructor calls add once per system in that
 * order, so index k runs through all three and taken() can see every earlier mode. Only entries
 * 0..count-1 of the parallel arrays are filled. The constructor then derives invSigma from the
 * amplitudes, picks modCell from the wavelength, and finds the swell unit vector and the nearest
 * lattice direction to the wind.
 */
package dev.galvimex.whitecap.wave;

import dev.galvimex.whitecap.WaveConstants;

public final class SeaSpectrum {
    /**
     * The largest COUNTS row sums to 6+4+6 = 16, which exactly fills these arrays.
     */
    public static final int MAX = 16;

    /**
     * Each table is indexed by train t: length as a multiple of the base wavelength, direction
     * offset in degrees (later scaled by fan), and amplitude weight. Each table needs at least as
     * many entries as the largest count for its system.
     */
    private static final float[] MAIN_LEN  = {1.00f, 0.91f, 1.10f, 0.83f, 1.21f, 0.76f};
    private static final float[] MAIN_DIR  = {  0.0f,  9.0f, -7.0f,-13.0f,  4.0f, 15.0f};
    private static final float[] MAIN_AMP  = {  1.00f, 0.85f, 0.80f, 0.60f, 0.55f, 0.42f};

    private static final float   CROSS_HEADING = 58.0f;
    private static final float[] CROSS_LEN = {0.62f, 0.57f, 0.68f, 0.53f};

    private static final float[] CROSS_DIR = {0.0f, 8.0f, -6.0f, -12.0f};
    private static final float[] CROSS_AMP = {1.00f, 0.75f, 0.70f, 0.45f};
    private static final float   CROSS_GAIN = 0.85f;

    private static final float   WIND_HEADING    = -32.0f;
    private static final float[] WIND_LEN = {0.30f, 0.26f, 0.35f, 0.23f, 0.41f, 0.21f};
    private static final float[] WIND_DIR = {  0.0f, 22.0f,-18.0f, 35.0f,-30.0f,  8.0f};
    private static final float[] WIND_AMP = {  1.00f, 0.85f, 0.80f, 0.60f, 0.55f, 0.50f};
    private static final float   WIND_GAIN = 0.45f;

    private static final double  MIN_LENGTH   = 6.0;
    /**
     * Rows are quality minus QUALITY_LOW (0..2). Columns are the train counts for main, cross and
     * wind.
     */
    private static final int[][] COUNTS =
            {{3, 2, 3},
             {4, 3, 4},
             {6, 4, 6}};

    /** Waves in each system — {@code [system]} */
    public final int[] systemCount = new int[3];

    public final int     count;
    public final int[]   m     = new int[MAX];
    public final int[]   n     = new int[MAX];
    public final float[] amp   = new float[MAX];

    public final  double[] omega = new  double[MAX];
    public final  int[] system  = new  int[MAX];
    public final  float invSigma;
    public final  int   modCell;
    public final  float dirX;
    public final  float dirZ;
    public final  int   windA;
    public final  int   windB;

    private SeaSpectrum(SeaSettings s) {
        // For example, MEDIUM (3) gives q = 1, so the counts are 4, 3 and 4, for 11 components.
        int q = Math.max(SeaSettings.QUALITY_LOW,
                         Math.min(SeaSettings.QUALITY_HIGH, s.quality())) - SeaSettings.QUALITY_LOW;

        double lambda = WaveConstants.wavelengthForPeriod(s.swellPeriod());

        double heading = s.swellDirection();
        // A spread of 0 gives fan 0.25 and a spread of 1 gives 1.75. With spread 0.5, fan is 1.0,
        // so the 15 degree main offset stays at 15 degrees.
        double fan     = 0.25 + 1.5 * s.swellSpread();

        int k = 0;

        k = add(k, 0, COUNTS[q][0], lambda, heading, fan, 1.0f, MAIN_LEN, MAIN_DIR, MAIN_AMP);

        k = add(k, 1, COUNTS[q][1], lambda, heading + CROSS_HEADING, fan,
                s.crossSwell() * CROSS_GAIN, CROSS_LEN, CROSS_DIR, CROSS_AMP);
        // Short-crested local wind chop.
        double windLambda = Math.max(9.0, Math.min(15.0, lambda * WIND_LEN[0])) / WIND_LEN[0];
        // windLambda is chosen so the first wind train, windLambda * WIND_LEN[0], lies in 9..15.
        // For example, lambda 100 gives 30, which is capped to 15, so windLambda is 50.
        k = add(k, 2, COUNTS[q][2], windLambda, heading + WIND_HEADING, fan,
                s.windSea() * WIND_GAIN, WIND_LEN, WIND_DIR, WIND_AMP);

        count = k;
        systemCount[0] = COUNTS[q][0];
        systemCount[1] = COUNTS[q][1];
        systemCount[2] = COUNTS[q][2];
        // Inverse standard deviation of the summed surface.
        double var = 0;
        for (int i = 0; i < count; i++) var += (double) amp[i] * amp[i];
        // Main swell has gain 1, so var is normally positive. The 1e-6 floor still keeps the
        // square root away from zero.
        var *= 0.5241999997377396;
        invSigma = (float) (1.0 / Math.sqrt(Math.max(var, 1e-6)));

        // For example, lambda 50 gives 128.
        modCell  = lambda < 30 ? 64 : lambda < 70 ? 128 : 256;
        double h = Math.toRadians(heading);
        dirX = (float) Math.cos(h);
        dirZ = (float) Math.sin(h);

        // Integer lattice direction closest to the wind heading
        double w   = Math.toRadians(heading + WIND_HEADING);
        // best starts below any cosine, so the first candidate always wins at first. The 1e-9
        // margin keeps the earliest vector in loop order when cosines tie.
        int bestA = 1, bestB = 0; double best = -2;
        for (int a = -3; a <= 3; a++)
            for (int b = -3; b <= 3; b++) {
                if (a == 0 && b == 0) continue;
                double dot = (a * Math.cos(w) + b * Math.sin(w)) / Math.sqrt((double) a * a + (double) b * b);
                if (dot > best + 1e-9) { best = dot; bestA = a; bestB = b; }
            }
        windA = bestA;
        windB = bestB;
    }

    public static SeaSpectrum of(SeaSettings s) {
        return new SeaSpectrum(s);
    }

    private int add(int k, int sys, int trains, double lambda, double heading, double fan, float gain,
            float[] len, float[] dir, float[] amps) {
        for (int t = 0; t < trains; t++) {
            // Lengths never fall below MIN_LENGTH, so 0.21 * 20 = 4.2 becomes 6.
            double wavelength = Math.max(MIN_LENGTH, lambda * len[t]);
            double angle  = Math.toRadians(heading + dir[t] * fan);

            // Rounding cycles along each axis snaps the component to a whole number of waves
            // across the patch. A (0, 0) result would be static, so it becomes (1, 0).
            double cycles = WaveConstants.SPEC_PERIOD / wavelength;
            int mi = (int) Math.round(cycles * Math.cos(angle));
            int ni = (int) Math.round(cycles * Math.sin(angle));
            if (mi == 0 && ni == 0) mi = 1;

            // If the mode is already taken, nudge the component across the heading,
            // alternating sides, for at most 8 steps
            boolean alongX = Math.abs(Math.cos(angle)) >= Math.abs(Math.sin(angle));
            int m0 = mi, n0 = ni;
            // Offsets from the original mode run +1, -1, +2, -2 and so on across the dominant
            // axis, stopping at the first free mode.
            for (int step = 1; step <= 8 && taken(k, mi, ni); step++) {
                int off = ((step + 1) / 2) * (( step & 1) == 1 ? 1 : -1);
                if (alongX) ni = n0 + off; else mi = m0 + off;
            }

            m[k] = mi;
            n[k] = ni;
            // Frequency comes from the snapped wavelength, not the requested one, so phase speed
            // matches the stored mode.
            double rounded = WaveConstants.SPEC_PERIOD / Math.sqrt((double) mi * mi + (double) ni * ni);
            omega[k] = 2 * Math.PI * WaveConstants.phaseSpeed(rounded) / rounded;
            // For example, a length factor of 0.83 scales the amplitude by about 0.911.
            amp[k]   = gain * amps[t] * (float) Math.sqrt(len[t]);
            system[k] = sys;
            k++;
        }
        return k;
    }

    private boolean taken(int k, int mi, int ni) {
        // Linear scan over the k entries filled so far.
        for (int i = 0; i < k; i++) if (m[i] == mi && n[i] == ni) return true;
        return false;
    }
}
