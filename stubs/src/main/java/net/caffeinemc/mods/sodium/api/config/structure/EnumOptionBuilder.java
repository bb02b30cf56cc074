// Stand-in for Sodium 0.7's config API (not served by any registry here): only what Whitecap calls.
package net.caffeinemc.mods.sodium.api.config.structure;

import java.util.function.Function;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/** A button cycling through an enum's constants; the element name provider gives each one's text. */
public class EnumOptionBuilder<E extends Enum<E>> extends OptionBuilder<E> {
    private Function<E, Component> elementNames = v -> Component.literal(v.name());

    EnumOptionBuilder(ResourceLocation id) { super(id); }

    public EnumOptionBuilder<E> setElementNameProvider(Function<E, Component> elementNames) {
        this.elementNames = elementNames;
        return this;
    }

    @Override
    Function<E, Component> formatter() { return elementNames; }
}
