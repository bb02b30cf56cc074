// Stand-in for Sodium 0.7 (not served by any registry here): only what Whitecap's page needs to be found, built and used.
package net.caffeinemc.mods.sodium.client.config.structure;

import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.caffeinemc.mods.sodium.api.config.StorageEventHandler;
import net.caffeinemc.mods.sodium.api.config.option.Range;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/** A built option: the control reads its value through the binding and applies a new one through it. */
public final class Option<V> {
    private final ResourceLocation id;
    private final Component name;
    private final Consumer<V> setter;
    private final Supplier<V> getter;
    private final StorageEventHandler storage;
    private final V defaultValue;
    private final @Nullable Range range;
    private final Function<V, Component> formatter;

    /**
     * The tooltip is dropped in this stub, unlike Sodium, which shows it on hover.
     */
    public Option(ResourceLocation id, Component name, Component tooltip, Consumer<V> setter, Supplier<V> getter,
                  StorageEventHandler storage, V defaultValue, @Nullable Range range, Function<V, Component> formatter) {
        this.id = id;
        this.name = name;
        this.setter = setter;
        this.getter = getter;
        this.storage = storage;
        this.defaultValue = defaultValue;
        this.range = range;
        this.formatter = formatter;
    }

    public ResourceLocation id() { return id; }
    public Component name() { return name; }
    public V defaultValue() { return defaultValue; }
    /** A slider's range; null for the other kinds. */
    public @Nullable Range range() { return range; }

    public V getValue() { return getter.get(); }

    /** The text the control shows for its current value. */
    public Component formatValue() { return formatter.apply(getValue()); }

    /** Applying a changed value: the binding's setter, then the option's storage handler. */
    public void setValue(V value) {
        setter.accept(value);
        storage.afterSave();
    }
}
