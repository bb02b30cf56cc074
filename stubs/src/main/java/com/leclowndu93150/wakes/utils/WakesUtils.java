// Stand-in for Wakes Reforged 1.21.1's WakesUtils (not served by any registry here): only what Whitecap reads and hooks.
package com.leclowndu93150.wakes.utils;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.FluidState;

public final class WakesUtils {
    private WakesUtils() {}

    /**
     * The top of the water the entity's feet are in, or the block under them: the first water block from the feet
     * down one, followed up while water goes on; NaN where there is none.
     */
    public static float getFluidLevel(Level level, Entity entity) {
        BlockPos.MutableBlockPos pos = BlockPos.containing(entity.getX(), entity.getBoundingBox().minY, entity.getZ()).mutable();
        if (!level.getFluidState(pos).is(FluidTags.WATER)) pos.move(0, -1, 0);
        if (!level.getFluidState(pos).is(FluidTags.WATER)) return Float.NaN;
        while (level.getFluidState(pos.above()).is(FluidTags.WATER)) pos.move(0, 1, 0);
        FluidState top = level.getFluidState(pos);
        return pos.getY() + top.getHeight(level, pos);
    }
}
