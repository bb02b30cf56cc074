package dev.galvimex.whitecap.compat.sable;

import dev.galvimex.whitecap.Whitecap;
import dev.galvimex.whitecap.hull.Hulls;

/// Installs Sable's ship hulls so the sea is kept out of them, if the installed Sable
/// has the expected API.
public final class SableCompat {
    private SableCompat() {}

    public static void install() {
        try {
            // A missing or changed Sable API shows up as a LinkageError once SableHulls is loaded
            // here, so the error is caught at this point.
            Hulls.INSTANCE.install(new SableHulls());
            Whitecap.LOGGER.info("[Whitecap] Sable detected: ships keep the sea out of their hulls.");
        } catch (LinkageError e) {
            // Only linkage errors are caught; any other failure from install passes to the caller.
            Whitecap.LOGGER.error("[Whitecap] this Sable does not have the API Whitecap was built against; ships are left as Sable draws them (boats are still kept dry)", e);
        }
    }
}
