// Stand-in for Sodium 0.7's config API (not served by any registry here): only what Whitecap calls.
package net.caffeinemc.mods.sodium.api.config.structure;

import java.util.function.Function;

import net.caffeinemc.mods.sodium.api.config.option.ControlValueFormatter;
import net.caffeinemc.mods.sodium.api.config.option.Range;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/** A slider over a range; its value formatter gives the text it shows. */
public class IntegerOptionBuilder extends OptionBuilder<Integer> {
    private Range range;
    private ControlValueFormatter formatter = v -> Component.literal(Integer.toString(v));

    IntegerOptionBuilder(ResourceLocation id) { super(id); }

    public IntegerOptionBuilder setRange(Range range) {
        this.range = range;
        return this;
    }

    public IntegerOptionBuilder setValueFormatter(ControlValueFormatter formatter) {
        this.formatter = formatter;
        return this;
    }

    @Override
    Range range() { return required(range, "range"); }

    @Override
    Function<Integer, Component> formatter() { return formatter::format; }
}
