// Stand-in for Minecraft 1.21.1 (not served by any registry here): only what Whitecap calls.
package net.minecraft.world.level.block;

import java.util.Set;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;

public class LiquidBlock extends Block {
    private final BlockState source;

    public LiquidBlock(Fluid fluid) {
        super(false, Set.of());
        this.source = withFluid(fluid.defaultFluidState());
    }

    @Override public BlockState defaultBlockState() { return source; }
}
