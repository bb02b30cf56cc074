// Stand-in for Minecraft 1.21.1 (not served by any registry here): only what Whitecap calls.
package net.minecraft.world.level.block;

import java.util.Set;

import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

/** A block: solid (a full cube that blocks motion) or not, the fluid it holds, and its tags. */
public class Block {
    private final boolean solid;
    private final Set<TagKey<Block>> tags;
    private final BlockState defaultState;

    public Block(boolean solid, Set<TagKey<Block>> tags) {
        this.solid = solid;
        this.tags = Set.copyOf(tags);
        this.defaultState = new BlockState(this, Fluids.EMPTY.defaultFluidState());
    }

    public BlockState defaultBlockState() { return defaultState; }

    /** Whether the shape covers the whole 1×1 face on that side. */
    public static boolean isFaceFull(net.minecraft.world.phys.shapes.VoxelShape shape, net.minecraft.core.Direction face) {
        double lo = face.getStepX() + face.getStepY() + face.getStepZ() > 0 ? 1 - 1.0E-7 : 0;
        net.minecraft.world.phys.shapes.VoxelShape slab = switch (face) {
            case DOWN, UP -> net.minecraft.world.phys.shapes.Shapes.box(0, lo, 0, 1, lo + 1.0E-7, 1);
            case NORTH, SOUTH -> net.minecraft.world.phys.shapes.Shapes.box(0, 0, lo, 1, 1, lo + 1.0E-7);
            default -> net.minecraft.world.phys.shapes.Shapes.box(lo, 0, 0, lo + 1.0E-7, 1, 1);
        };
        return !net.minecraft.world.phys.shapes.Shapes.joinIsNotEmpty(slab, shape, net.minecraft.world.phys.shapes.BooleanOp.ONLY_FIRST);
    }
    public boolean isSolid() { return solid; }
    public boolean is(TagKey<Block> tag) { return tags.contains(tag); }
    /**
     * Always 0 here; in Minecraft each block's properties set its emission.
     */
    public int lightEmission() { return 0; }

    /** A state of this block holding the given fluid (water-logged, or the fluid's own block). */
    public BlockState withFluid(FluidState fluid) { return new BlockState(this, fluid); }

    @Override public String toString() {
        var key = net.minecraft.core.registries.BuiltInRegistries.BLOCK.getKey(this);
        return "Block{" + (key == null ? "?" : key) + "}";
    }
}
