// Stand-in for Sodium 0.7's config API (not served by any registry here): only what Whitecap calls.
package net.caffeinemc.mods.sodium.api.config.structure;

import java.util.ArrayList;
import java.util.List;

import net.caffeinemc.mods.sodium.client.config.structure.ModOptions;
import net.minecraft.resources.ResourceLocation;

/** Handed to an entry point: it makes the builders, and keeps each mod's options registered with it. */
public class ConfigBuilder {
    private final List<ModOptionsBuilder> mods = new ArrayList<>();

    public ModOptionsBuilder registerModOptions(String id, String name, String version) {
        ModOptionsBuilder mod = new ModOptionsBuilder(id, name, version);
        mods.add(mod);
        return mod;
    }

    public OptionGroupBuilder createOptionGroup() { return new OptionGroupBuilder(); }

    public OptionPageBuilder createOptionPage() { return new OptionPageBuilder(); }

    public BooleanOptionBuilder createBooleanOption(ResourceLocation id) { return new BooleanOptionBuilder(id); }

    public IntegerOptionBuilder createIntegerOption(ResourceLocation id) { return new IntegerOptionBuilder(id); }

    public <E extends Enum<E>> EnumOptionBuilder<E> createEnumOption(ResourceLocation id, Class<E> type) {
        // The class is ignored in this stub; Sodium uses it to list the constants.
        return new EnumOptionBuilder<>(id);
    }

    /** Sodium's side: every mod registered here, built into pages, groups and options. */
    public List<ModOptions> build() { return mods.stream().map(ModOptionsBuilder::build).toList(); }
}
