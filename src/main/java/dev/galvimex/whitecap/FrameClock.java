package dev.galvimex.whitecap;

/** The frame's place in its tick, and a count of the frames begun. */
public final class FrameClock {

    private static float partialTick;
    private static long frames;

    private FrameClock() {}

    public static float partialTick() {
        return partialTick;
    }

    public static long frames() {
        return frames;
    }

    /** Recorded at the head of the RENDER tick, before anything renders. */
    public static void begin(float framePartialTick) {
        // Set before the count moves, so a reader that sees the new frame count also sees this
        // frame's partial tick.
        partialTick = framePartialTick;
        // Counts every render tick begun, from zero at load; a long will not wrap in any real
        // session.
        frames++;
    }
}
