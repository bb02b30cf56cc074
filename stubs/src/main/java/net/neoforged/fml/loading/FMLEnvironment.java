// Stand-in for NeoForge 21.1 (not served by any registry here): only what Whitecap calls.
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public final class FMLEnvironment {
    /** Which side this game is: set by the host before the mods are built. */
    public static Dist dist = Dist.CLIENT;

    private FMLEnvironment() {}
}
