// Stand-in for Minecraft 1.21.1 (not served by any registry here): only what Whitecap calls.
package net.minecraft.core;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

/** A plain name-to-value registry. */
public class Registry<T> {
    private final Map<ResourceLocation, T> byKey = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> byValue = new java.util.IdentityHashMap<>();

    /**
     * A name registered twice is replaced here, where Minecraft's registry throws.
     */
    public <V extends T> V register(ResourceLocation id, V value) { byKey.put(id, value); byValue.put(value, id); return value; }
    public ResourceLocation getKey(T value) { return byValue.get(value); }
}
