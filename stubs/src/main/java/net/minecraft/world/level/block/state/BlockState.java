// Stand-in for Minecraft 1.21.1 (not served by any registry here): only what Whitecap calls.
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class BlockState {
    private final Block block;
    private final FluidState fluid;

    public BlockState(Block block, FluidState fluid) { this.block = block; this.fluid = fluid; }

    public Block getBlock() { return block; }
    public FluidState getFluidState() { return fluid; }
    public boolean is(Block b) { return block == b; }
    public boolean is(TagKey<Block> tag) { return block.is(tag); }
    public boolean isAir() { return block == Blocks.AIR; }
    public boolean blocksMotion() { return block.isSolid(); }
    public boolean isSolid() { return block.isSolid(); }
    public boolean canOcclude() { return block.isSolid(); }
    public boolean useShapeForLightOcclusion() { return false; }
    public int getLightEmission() { return block.lightEmission(); }
    public int getLightBlock(BlockGetter level, BlockPos pos) { return block.isSolid() ? 15 : fluid.isEmpty() ? 0 : 1; }
    public boolean isCollisionShapeFullBlock(BlockGetter level, BlockPos pos) { return block.isSolid(); }
    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) { return block.isSolid() ? Shapes.block() : Shapes.empty(); }
    public VoxelShape getShape(BlockGetter level, BlockPos pos) { return getCollisionShape(level, pos); }

    @Override public String toString() { return block + (fluid.isEmpty() ? "" : "[fluid]"); }
}
