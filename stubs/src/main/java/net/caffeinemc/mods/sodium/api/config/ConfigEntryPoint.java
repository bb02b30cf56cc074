// Stand-in for Sodium 0.7's config API (not served by any registry here): only what Whitecap calls.
package net.caffeinemc.mods.sodium.api.config;

import net.caffeinemc.mods.sodium.api.config.structure.ConfigBuilder;

/** A mod's config entry point: Sodium hands it a builder once the mods are built. */
public interface ConfigEntryPoint {
    void registerConfigLate(ConfigBuilder builder);
}
