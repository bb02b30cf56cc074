// Stand-in for Sodium 0.7's config API (not served by any registry here): only what Whitecap calls.
package net.caffeinemc.mods.sodium.api.config.option;

/** A slider's values: min to max in steps of step. */
public record Range(int min, int max, int step) {
}
