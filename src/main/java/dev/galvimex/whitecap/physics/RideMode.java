package dev.galvimex.whitecap.physics;

import dev.galvimex.whitecap.WhitecapConfig;
import dev.galvimex.whitecap.net.SeaPayload;
import dev.galvimex.whitecap.render.SeaState;
import dev.galvimex.whitecap.wave.WaveBuoyancy;

import net.minecraft.client.Minecraft;
import net.minecraft.server.MinecraftServer;

/**
 * How the currently connected world rides the boat: with the vanilla boat physics overridden,
 * untouched, or not at all.
 */
public enum RideMode {
    /** We own the ride: float, plunge, surface-match. */
    PHYSICS,
    /** Vanilla owns the ride; the sea merely looks the part. */
    VISUAL,
    /** Nothing at all. */
    OFF;

    /** Dev-only: disables the kick ceiling so we can sink under waves. */
    private static final boolean DEV_NO_KICK_CEILING =
            Boolean.getBoolean("whitecap.dev.noKickCeiling");

    /** Decide for the world that is loading right now. */
    public static RideMode resolve() {
        // Evaluated when a world loads. The result holds for that world even if the config changes
        // mid-session.
        return switch (WhitecapConfig.get().boatPhysics()) {
            case OFF -> OFF;
            case VISUAL -> VISUAL;
            case ALWAYS -> PHYSICS;
            // AUTO picks PHYSICS only when the other end is known to run Whitecap; otherwise it
            // rides vanilla and keeps the visuals.
            case AUTO -> peerRunsWhitecap() ? PHYSICS : VISUAL;
        };
    }

    /**
     * Which of the boat's wave-driven movements must be limited: none when the synced sea
     * carries the EXEMPT flag, otherwise falls, plus the up-kick when flight is checked.
     */
    public static WaveBuoyancy.Limit limit() {
        SeaPayload sea = SeaState.synced();
        // A null sea means nothing has been synced yet. It falls through to the local limit rather
        // than lifting all limits.
        if (sea != null && sea.has(SeaPayload.EXEMPT)) {
            return WaveBuoyancy.Limit.NONE;
        }
        return floatingChecked() ? WaveBuoyancy.Limit.FALL_AND_KICK : WaveBuoyancy.Limit.FALL;
    }

    /**
     * Whether flight is checked, and so whether the up-kick must be clamped.
     * <p>
     * Asks the running integrated server; with no integrated server it is assumed checked.
     */
    public static boolean floatingChecked() {
        // The dev property overrides the server check, so the up-kick is never clamped.
        if (DEV_NO_KICK_CEILING) return false;
        MinecraftServer host = Minecraft.getInstance().getSingleplayerServer();
        // With no integrated server, such as on a remote server, flight is treated as checked and
        // the kick is clamped.
        return host == null || !host.isFlightAllowed();
    }

    /** AUTO's judgement: is there a whitecap voice to listen to? */
    private static boolean peerRunsWhitecap() {
        // An integrated server always counts as a peer. Remotely, only a received sea sync counts.
        if (Minecraft.getInstance().hasSingleplayerServer()) return true;
        return SeaState.synced() != null;
    }
}
