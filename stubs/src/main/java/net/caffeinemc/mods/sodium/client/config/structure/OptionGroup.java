// Stand-in for Sodium 0.7 (not served by any registry here): only what Whitecap's page needs to be found, built and used.
package net.caffeinemc.mods.sodium.client.config.structure;

import java.util.List;

public record OptionGroup(List<Option<?>> options) {
}
