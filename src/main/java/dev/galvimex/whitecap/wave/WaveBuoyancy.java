package dev.galvimex.whitecap.wave;

/** Lift limits for hulls riding the wave sheet. */
public final class WaveBuoyancy {

    public static final double HULL  = 0.5625;

    public static final double DRAFT = 0.36562500000000003;

    public static final double FLOAT_PROBE = 0.6125;

    /** Upper cap on the lift under {@link Limit#FALL_AND_KICK}. */
    public static final double KICK_HARD = 1.05;

    /** Margin taken off the kick bound. */
    private static final double RULE_MARGIN = 0.03;

    /** How far {@link #targetLift} backs off from {@link #hardLift}. */
    private static final double TARGET_GAP = 0.1;

    /** Which bounds limit the lift. */
    public enum Limit {
        /** No bound. */
        NONE,
        /** Bounded by the fall limit. */
        FALL,
        /** Bounded by the fall limit, the kick limit and {@link #KICK_HARD}. */
        FALL_AND_KICK
    }

    private WaveBuoyancy() {}

    /** {@link #hardLift} backed off by a safety gap. */
    public static double targetLift(double base, Limit limit) {
        // NONE stays infinite after the gap is subtracted.
        return hardLift(base, limit) - TARGET_GAP;
    }

    /**
     * The highest lift allowed for a hull whose base sits at {@code base}; unbounded
     * for {@link Limit#NONE}.
     */
    public static double hardLift(double base, Limit limit) {
        if (limit == Limit.NONE) return Double.POSITIVE_INFINITY;
        // Only the fraction matters, so base 3.25 and 7.25 give the same bound.
        double f = base - Math.floor(base);
        // Both bounds depend on the base's fraction within its block.
        double fall = 2.0 - f + DRAFT - 0.05;
        if (limit == Limit.FALL) return fall;
        // For f = 0.25 the kick bound is about 1.698, so KICK_HARD at 1.05 is the binding limit.
        double kick = 1.9781250000000001 - f
                - RULE_MARGIN;
        return Math.min(fall, Math.min(WaveBuoyancy.KICK_HARD, kick));
    }
}
