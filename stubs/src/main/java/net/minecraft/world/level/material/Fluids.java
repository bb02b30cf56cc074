// Stand-in for Minecraft 1.21.1 (not served by any registry here): only what Whitecap calls.
package net.minecraft.world.level.material;

import java.util.Set;

import net.minecraft.tags.FluidTags;

public final class Fluids {
    public static final Fluid EMPTY = new Fluid(Set.of(), false);
    public static final Fluid WATER = new Fluid(Set.of(FluidTags.WATER), false);
    public static final FlowingFluid FLOWING_WATER = new FlowingFluid(Set.of(FluidTags.WATER));
    /**
     * No FLOWING_LAVA here, unlike Minecraft.
     */
    public static final Fluid LAVA = new Fluid(Set.of(FluidTags.LAVA), false);

    private Fluids() {}
}
