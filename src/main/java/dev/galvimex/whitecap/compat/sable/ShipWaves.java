package dev.galvimex.whitecap.compat.sable;

import dev.galvimex.whitecap.WhitecapCommon;
import dev.galvimex.whitecap.server.WaveServer;

/**
 * Entry point for the Sable integration.
 */
public final class ShipWaves {
    private ShipWaves() {}

    /**
     * Hook the ships into the wave field. If the installed Sable does not provide the expected API,
     * the resulting {@code LinkageError} is logged and ships are left on flat water.
     */
    public static void install() {
        try {
            SableShips.install();
            // Runs only after the hook has installed successfully, so the wave server is told
            // about ships only when they are actually hooked in.
            WaveServer.INSTANCE.shipsInstalled();
            WhitecapCommon.LOGGER.info("[Whitecap] Sable detected: ships heave, pitch and roll with the swell.");
        } catch (final LinkageError e) {
            WhitecapCommon.LOGGER.error("[Whitecap] this Sable does not have the API Whitecap was built against; "
                    + "ships float on flat water", e);
        }
    }
}
