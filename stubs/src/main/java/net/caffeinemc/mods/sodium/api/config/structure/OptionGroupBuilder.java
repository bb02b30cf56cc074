// Stand-in for Sodium 0.7's config API (not served by any registry here): only what Whitecap calls.
package net.caffeinemc.mods.sodium.api.config.structure;

import java.util.ArrayList;
import java.util.List;

import net.caffeinemc.mods.sodium.client.config.structure.Option;
import net.caffeinemc.mods.sodium.client.config.structure.OptionGroup;

/** A group of options, shown in the order they were added. */
public class OptionGroupBuilder {
    private final List<OptionBuilder<?>> options = new ArrayList<>();

    OptionGroupBuilder() {}

    public OptionGroupBuilder addOption(OptionBuilder<?> option) {
        options.add(option);
        return this;
    }

    OptionGroup build() { return new OptionGroup(options.stream().<Option<?>>map(OptionBuilder::build).toList()); }
}
