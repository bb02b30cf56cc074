// Stand-in for Sodium 0.7's config API (not served by any registry here): only what Whitecap calls.
package net.caffeinemc.mods.sodium.api.config;

/** Runs after an option's new value went through its binding: the mod stores its settings. */
@FunctionalInterface
public interface StorageEventHandler {
    void afterSave();
}
