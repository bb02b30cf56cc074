package dev.galvimex.whitecap.wave;

import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * The shared sky hook: an optional local source of rain and thunder levels, installed
 * at runtime. Every access is null-safe, so where none is installed it reports nothing.
 */
public final class Sky {

    /** The largest change {@link #approach} makes per call. */
    public static final float STEP = 0.01f;

    /**
     * The local sky for the column at ({@code x}, {@code z}): writes rain into
     * {@code out[0]} and thunder into {@code out[1]}, or returns false.
     */
    public interface Local {
        boolean at(Level level, double x, double z, float[] out);
    }
    @Nullable
    private static volatile Local local;

    private Sky() {}

    /** Install the local sky. */
    public static void install(Local sky) {
        local = sky;
    }

    /** Reads the installed local sky, or returns false when none is installed. */
    public static boolean local(Level level, double x, double z, float[] out) {
        // Read once into a local so a concurrent install cannot change it between the null check
        // and the call.
        Local l = local;
        return l != null && l.at(level, x, z, out);
    }

    /** Steps {@code from} toward {@code to} by at most {@link #STEP}. */
    public static float approach(float from, float to) {
        float d = to - from;
        // Within STEP the target is returned exactly, so repeated calls land on it; at 0.01 per
        // call a full 0 to 1 swing takes 100 calls.
        return d >  STEP ? from + STEP : d < -STEP ? from - STEP : to;
    }

    /** The rain level, clamped to [0, 1]. */
    public static float rain(float[] sky) {
        float r = sky[0];
        // NaN and negatives give 0.
        return r > 0 ? Math.min(r, 1) : 0;
    }

    /** 1 when the thunder level is above one half, else 0. */
    public static float storm(float[] sky) {
        // Exactly 0.5 counts as no storm.
        return sky[1] > 0.5f ? 1 : 0;
    }
}
