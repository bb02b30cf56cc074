// Stand-in for Sodium 0.7's config API (not served by any registry here): only what Whitecap calls.
package net.caffeinemc.mods.sodium.api.config.option;

import net.minecraft.network.chat.Component;

/** The text a slider shows for a value. */
@FunctionalInterface
public interface ControlValueFormatter {
    Component format(int value);
}
