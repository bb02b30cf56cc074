// Stand-in for Sodium 0.7's config API (not served by any registry here): only what Whitecap calls.
package net.caffeinemc.mods.sodium.api.config.structure;

import java.util.ArrayList;
import java.util.List;

import net.caffeinemc.mods.sodium.client.config.structure.ModOptions;
import net.minecraft.resources.ResourceLocation;

/** One mod's entry in the video settings: its name, version, icon and pages. */
public class ModOptionsBuilder {
    private final String id;
    private final String name;
    private final String version;
    private ResourceLocation icon;
    private final List<OptionPageBuilder> pages = new ArrayList<>();

    ModOptionsBuilder(String id, String name, String version) {
        this.id = id;
        this.name = name;
        this.version = version;
    }

    public ModOptionsBuilder setIcon(ResourceLocation icon) {
        this.icon = icon;
        return this;
    }

    public ModOptionsBuilder addPage(OptionPageBuilder page) {
        pages.add(page);
        return this;
    }

    ModOptions build() {
        return new ModOptions(id, name, version, icon, pages.stream().map(OptionPageBuilder::build).toList());
    }
}
