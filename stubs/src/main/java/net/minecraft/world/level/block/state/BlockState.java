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

/**
 * One block with its fluid and property values, whose shape and light come only from the block's
 * solid flag: a solid block is always a full cube and any other block has no collision shape,
 * whereas in Minecraft each block supplies its own shapes.
 */
public final class BlockState extends BlockBehaviour.BlockStateBase {
    private final Block block;
    private final FluidState fluid;
    private final java.util.Map<net.minecraft.world.level.block.state.properties.Property<?>, Comparable<?>> values;

    public BlockState(Block block, FluidState fluid) { this(block, fluid, java.util.Map.of()); }

    private BlockState(Block block, FluidState fluid, java.util.Map<net.minecraft.world.level.block.state.properties.Property<?>, Comparable<?>> values) {
        this.block = block; this.fluid = fluid; this.values = values;
    }

    public <T extends Comparable<T>> BlockState setValue(net.minecraft.world.level.block.state.properties.Property<T> property, T value) {
        var next = new java.util.HashMap<>(values);
        next.put(property, value);
        return new BlockState(block, fluid, java.util.Map.copyOf(next));
    }

    @Override public boolean equals(Object o) { return o instanceof BlockState b && b.block == block && b.fluid == fluid && b.values.equals(values); }
    @Override public int hashCode() { return System.identityHashCode(block) * 31 + values.hashCode(); }

    public Block getBlock() { return block; }
    public FluidState getFluidState() { return fluid; }
    public boolean is(TagKey<Block> tag) { return block.is(tag); }
    @Override public boolean isAir() { return block == Blocks.AIR; }
    public boolean blocksMotion() { return block.isSolid(); }
    public boolean isSolid() { return block.isSolid(); }
    public boolean canOcclude() { return block.isSolid(); }
    /**
     * Always false here, while in Minecraft some blocks, such as stairs, return true.
     */
    public boolean useShapeForLightOcclusion() { return false; }
    public int getLightEmission() { return block.lightEmission(); }
    public int getLightBlock(BlockGetter level, BlockPos pos) { return block.isSolid() ? 15 : fluid.isEmpty() ? 0 : 1; }
    public boolean isCollisionShapeFullBlock(BlockGetter level, BlockPos pos) { return block.isSolid(); }
    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) { return block.isSolid() ? Shapes.block() : Shapes.empty(); }
    public VoxelShape getShape(BlockGetter level, BlockPos pos) { return getCollisionShape(level, pos); }
    public VoxelShape getShape(BlockGetter level, BlockPos pos, net.minecraft.world.phys.shapes.CollisionContext context) { return getShape(level, pos); }

    @Override public String toString() { return block + (fluid.isEmpty() ? "" : "[fluid]"); }
}
