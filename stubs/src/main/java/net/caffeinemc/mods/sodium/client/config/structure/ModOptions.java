// Stand-in for Sodium 0.7 (not served by any registry here): only what Whitecap's page needs to be found, built and used.
package net.caffeinemc.mods.sodium.client.config.structure;

import java.util.List;

import net.minecraft.resources.ResourceLocation;

/** A mod's built entry in the video settings. */
public record ModOptions(String id, String name, String version, ResourceLocation icon, List<OptionPage> pages) {
    /** The option with this id on any of the pages. */
    @SuppressWarnings("unchecked")
    public <V> Option<V> option(ResourceLocation optionId) {
        for (OptionPage page : pages)
            for (OptionGroup group : page.groups())
                for (Option<?> option : group.options())
                    if (option.id().equals(optionId)) return (Option<V>) option;
        throw new IllegalArgumentException("no option " + optionId + " in " + id);
    }
}
