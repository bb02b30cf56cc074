// Stand-in for Minecraft 1.21.1 (not served by any registry here): only what Whitecap calls.
package net.minecraft.world.level.material;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public final class FluidState {
    private final Fluid type;
    private final int amount;
    private final boolean source;

    FluidState(Fluid type, int amount, boolean source, boolean falling) {
        this.type = type; this.amount = amount; this.source = source;
    }

    public Fluid getType() { return type; }
    public boolean isEmpty() { return type == Fluids.EMPTY; }
    public boolean isSource() { return source; }
    public boolean is(TagKey<Fluid> tag) { return type.is(tag); }
    public int getAmount() { return isEmpty() ? 0 : source ? 8 : amount; }
    public float getOwnHeight() { return getAmount() / 9.0F; }

    /** A full block when the same fluid lies above; otherwise its own height. */
    public float getHeight(BlockGetter level, BlockPos pos) {
        return type.isSame(level.getFluidState(pos.above()).getType()) ? 1.0F : getOwnHeight();
    }

    /** Down the slope of the fluid's surface towards lower neighbours of the same fluid. */
    public Vec3 getFlow(BlockGetter level, BlockPos pos) {
        // Only same-fluid side neighbours count here; Minecraft also pulls towards open sides and
        // downwards for falling fluid.
        if (isEmpty()) return Vec3.ZERO;
        float own = getOwnHeight();
        double dx = 0, dz = 0;
        int[][] sides = { { 1, 0 }, { -1, 0 }, { 0, 1 }, { 0, -1 } };
        for (int[] s : sides) {
            FluidState n = level.getFluidState(pos.offset(s[0], 0, s[1]));
            if (!type.isSame(n.getType())) continue;
            float d = own - n.getOwnHeight();
            dx += s[0] * d; dz += s[1] * d;
        }
        return new Vec3(dx, 0, dz).normalize();
    }

    /** The block this state stands as in the world: water's own block holding it (the only fluid with a block here), else air. */
    public BlockState createLegacyBlock() { return type.isSame(Fluids.WATER) ? Blocks.WATER.withFluid(this) : Blocks.AIR.defaultBlockState(); }

}
