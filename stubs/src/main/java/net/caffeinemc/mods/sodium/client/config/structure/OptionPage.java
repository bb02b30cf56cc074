// Stand-in for Sodium 0.7 (not served by any registry here): only what Whitecap's page needs to be found, built and used.
package net.caffeinemc.mods.sodium.client.config.structure;

import java.util.List;

import net.minecraft.network.chat.Component;

public record OptionPage(Component name, List<OptionGroup> groups) {
}
