/*
 * Holds the user's wave settings, the limits each one must stay within, and a default set.
 * clamped() returns a copy with every field forced into its range. params() combines the settings
 * with the current rain and thunder levels into a WaveParams.
 */
package dev.galvimex.whitecap.wave;

/** Global wave settings. */
public record SeaSettings(
        float swellHeight, float surfStrength, int quality,
        float rainSwell, float thunderSwell,
        float swellPeriod, float swellDirection, float swellSpread, float crossSwell,
        float windSea, float variety,
        float surfInterval, float surfSets, float surfIrregularity) {

    public static final float SWELL_MAX     = 3.0f;
    public static final float SURF_MAX      = 2.0f;
    public static final int QUALITY_LOW     = 2;
    public static final int QUALITY_MEDIUM  = 3;
    public static final int QUALITY_HIGH    = 4;
    public static final float RAIN_SWELL_MAX    = 2.0f;
    public static final float THUNDER_SWELL_MAX = 3.0f;
    public static final float PERIOD_MIN        = 5.0f;

    public static final float PERIOD_MAX        = 16.0f;
    public static final float INTERVAL_MIN      = 4.0f;
    public static final float INTERVAL_MAX      = 18.0f;
    /**
     * Values follow the record's component order. For example, the swell period here is 10, the
     * swell direction is 25 degrees and the surf interval is 10.
     */
    public static final SeaSettings DEFAULTS = new SeaSettings(
            0.9f, 1.0f, QUALITY_MEDIUM, 1.4f, 2.0f,
            10.0f, 25.0f, 0.5f, 0.45f, 0.4f, 0.6f,
            10.0f, 0.6f, 0.5f);

    /**
     * Builds a new record rather than changing this one. Quality is limited to 2..4, and the rain
     * and thunder swell factors never drop below 1. The direction is wrapped rather than clamped,
     * so 370 becomes 10.
     */
    public SeaSettings clamped() {
        return new SeaSettings(
                clamp(swellHeight, 0.0f, SWELL_MAX),
                clamp(surfStrength, 0.0f, SURF_MAX),
                Math.max(QUALITY_LOW, Math.min(QUALITY_HIGH, quality)),
                clamp(rainSwell, 1.0f, RAIN_SWELL_MAX),
                clamp(thunderSwell, 1.0f, THUNDER_SWELL_MAX),
                clamp(swellPeriod, PERIOD_MIN, PERIOD_MAX),
                wrapDegrees(swellDirection),
                clamp(swellSpread, 0.0f, 1.0f),
                clamp(crossSwell, 0.0f, 1.0f),
                clamp(windSea, 0.0f, 1.0f),
                clamp(variety, 0.0f, 1.0f),
                clamp(surfInterval, INTERVAL_MIN, INTERVAL_MAX),
                clamp(surfSets, 0.0f, 1.0f),
                clamp(surfIrregularity, 0.0f, 1.0f));
    }

    public WaveParams params(float rainLevel, float thunderLevel, boolean flat) {
        return WaveParams.of(this, rainLevel, thunderLevel, flat);
    }

    /**
     * NaN fails the v >= lo test, so it returns lo. For example, clamp(5, 0, 3) gives 3 and
     * clamp(-1, 0, 3) gives 0.
     */
    public static float clamp(float v, float lo, float hi) {
        return v >= lo ? Math.min(v, hi) : lo;
    }

    /**
     * NaN (v != v) and both infinities give 0. Java's % keeps the sign of v, so -30 % 360 is -30,
     * and adding 360 gives 330.
     */
    public static float wrapDegrees(float v) {
        if (v != v || Float.isInfinite(v)) return 0.0f;
        float w = v % 360f;
        return w < 0f ? w + 360f : w;
    }
}
