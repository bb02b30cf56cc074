// Stand-in for NeoForge 21.1's IClientFluidTypeExtensions (not served by any registry here): only what Whitecap
// calls. Water and lava answer with vanilla's sprite names; other fluids with none.
package net.neoforged.neoforge.client.extensions.common;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;

import org.jetbrains.annotations.Nullable;

public interface IClientFluidTypeExtensions {
    IClientFluidTypeExtensions DEFAULT = new IClientFluidTypeExtensions() {};

    IClientFluidTypeExtensions WATER = new IClientFluidTypeExtensions() {
        @Override public ResourceLocation getStillTexture() { return ResourceLocation.withDefaultNamespace("block/water_still"); }
        @Override public ResourceLocation getFlowingTexture() { return ResourceLocation.withDefaultNamespace("block/water_flow"); }
    };

    IClientFluidTypeExtensions LAVA = new IClientFluidTypeExtensions() {
        @Override public ResourceLocation getStillTexture() { return ResourceLocation.withDefaultNamespace("block/lava_still"); }
        @Override public ResourceLocation getFlowingTexture() { return ResourceLocation.withDefaultNamespace("block/lava_flow"); }
    };

    /**
     * NeoForge looks extensions up by the fluid's FluidType, which mods register; this stub checks
     * only the fluids below and gives DEFAULT, with null textures, for any other.
     */
    static IClientFluidTypeExtensions of(Fluid fluid) {
        if (fluid == Fluids.WATER || fluid == Fluids.FLOWING_WATER) return WATER;
        if (fluid == Fluids.LAVA) return LAVA;
        return DEFAULT;
    }

    @Nullable default ResourceLocation getStillTexture() { return null; }

    @Nullable default ResourceLocation getFlowingTexture() { return null; }
}
