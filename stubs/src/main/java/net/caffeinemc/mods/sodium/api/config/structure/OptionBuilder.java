// Stand-in for Sodium 0.7's config API (not served by any registry here): only what Whitecap calls.
package net.caffeinemc.mods.sodium.api.config.structure;

import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.caffeinemc.mods.sodium.api.config.StorageEventHandler;
import net.caffeinemc.mods.sodium.api.config.option.Range;
import net.caffeinemc.mods.sodium.client.config.structure.Option;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/** What every option has: id, name, tooltip, binding (setter, getter), storage handler and default value. */
public abstract class OptionBuilder<V> {
    private final ResourceLocation id;
    private Component name;
    private Component tooltip;
    private Consumer<V> setter;
    private Supplier<V> getter;
    private StorageEventHandler storage;
    private V defaultValue;

    OptionBuilder(ResourceLocation id) { this.id = id; }

    public OptionBuilder<V> setName(Component name) {
        this.name = name;
        return this;
    }

    public OptionBuilder<V> setTooltip(Component tooltip) {
        this.tooltip = tooltip;
        return this;
    }

    public OptionBuilder<V> setBinding(Consumer<V> setter, Supplier<V> getter) {
        this.setter = setter;
        this.getter = getter;
        return this;
    }

    public OptionBuilder<V> setStorageHandler(StorageEventHandler storage) {
        this.storage = storage;
        return this;
    }

    public OptionBuilder<V> setDefaultValue(V defaultValue) {
        this.defaultValue = defaultValue;
        return this;
    }

    /** The slider's range, for the kinds that have one. */
    Range range() { return null; }

    /** The text the control shows for a value. */
    abstract Function<V, Component> formatter();

    Option<V> build() {
        return new Option<>(id, required(name, "name"), required(tooltip, "tooltip"), required(setter, "binding"),
                required(getter, "binding"), required(storage, "storage handler"), required(defaultValue, "default value"),
                range(), formatter());
    }

    <T> T required(T value, String what) { return Objects.requireNonNull(value, () -> "option " + id + " has no " + what); }
}
