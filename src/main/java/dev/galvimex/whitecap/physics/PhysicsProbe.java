package dev.galvimex.whitecap.physics;

/**
 * Counters for the physics and presentation tour.
 *
 * <p>Each boat and water effect counts here, and {@link #describe()} prints the whole panel.
 *
 * <p>Active only when the {@code whitecap.tourplan} property is {@code physics} (or under
 * {@code whitecap.serverprobe}); otherwise {@link #ENABLED} is false and the call sites skip
 * counting.
 */
public final class PhysicsProbe {
    /**
     * Read once when the class loads, so setting either property later changes nothing.
     */
    public static final boolean ENABLED =
            "physics".equals(System.getProperty("whitecap.tourplan", ""))
            || Boolean.getBoolean("whitecap.serverprobe");

    /** Client: a boat's water level was raised to the wave riding level. */
    public static int levelHook;

    /** Client: the float step steered a boat's vertical speed toward the waves. */
    public static int floatHook;

    /** A floating boat was pulled back down to the lift ceiling. */
    public static int clamped;
    /** Client: {@code SeatCamera} added bob this frame. */
    public static int bobbed;
    /** Client: {@code SeatCamera} tilted the roll this frame. */
    public static int tilted;
    /** Client: the camera was lifted off a floating boat's seat point. */
    public static int cameraLifted;
    /** Client, passenger view: the tracker line was drawn from the float audit's start. */
    public static int lineFixed;
    /** Passenger: a frame the old all-under test would have dropped, kept by the tracker line. */
    public static int cullKept;
    /** Client: {@code SurfSpray} emitted any particle this window. */
    public static int spray;

    // Server side, counted in the dev-server artifact the tour connects to.
    public static int serverLevelHook;
    public static int serverFloatHook;
    /** Server: a boat a client controls was given the wave riding level. */
    public static int serverStatusHook;

    /** Server: while set, the server reports flight as disallowed (DevFlightMixin); the tour sets it with the flight rule. */
    public static volatile boolean flightDisallowed;

    public static int fallHeld;
    public static int kickExempt;
    public static int plungeHeld;
    public static int leapHeld;

    private PhysicsProbe() {}

    /**
     * One line holding every counter in a fixed order. Nothing is reset here, so the values keep
     * adding up from class load.
     */
    public static String describe() {
        return "levelHook=" + levelHook + " floatHook=" + floatHook
                + " clamped=" + clamped + " bobbed=" + bobbed
                + " tilted=" + tilted + " cameraLifted=" + cameraLifted
                + " lineFixed=" + lineFixed + " cullKept=" + cullKept
                + " spray=" + spray
                + " serverLevelHook=" + serverLevelHook
                + " serverFloatHook=" + serverFloatHook
                + " serverStatusHook=" + serverStatusHook
                + " fallHeld=" + fallHeld + " kickExempt=" + kickExempt
                + " plungeHeld=" + plungeHeld + " leapHeld=" + leapHeld;
    }
}
