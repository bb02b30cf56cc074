// Stand-in for Sodium 0.7's config API (not served by any registry here): only what Whitecap calls.
package net.caffeinemc.mods.sodium.api.config.structure;

import java.util.function.Function;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/** A checkbox: shown On or Off. */
public class BooleanOptionBuilder extends OptionBuilder<Boolean> {
    BooleanOptionBuilder(ResourceLocation id) { super(id); }

    @Override
    Function<Boolean, Component> formatter() { return v -> Component.literal(v ? "On" : "Off"); }
}
