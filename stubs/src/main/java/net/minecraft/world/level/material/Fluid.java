// Stand-in for Minecraft 1.21.1 (not served by any registry here): only what Whitecap calls.
package net.minecraft.world.level.material;

import java.util.Set;

import net.minecraft.tags.TagKey;

public class Fluid {
    private final Set<TagKey<Fluid>> tags;
    private final FluidState source;

    Fluid(Set<TagKey<Fluid>> tags, boolean flowing) {
        this.tags = tags;
        this.source = new FluidState(this, 8, !flowing && !tags.isEmpty(), false);
    }

    public FluidState defaultFluidState() { return source; }
    public boolean is(TagKey<Fluid> tag) { return tags.contains(tag); }
    /**
     * Equal tag sets count as the same fluid, so water and flowing water match, as they do in
     * Minecraft.
     */
    public boolean isSame(Fluid other) { return other == this || (!tags.isEmpty() && tags.equals(other.tags)); }
}
