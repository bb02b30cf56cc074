// Stand-in for Wakes Reforged 1.21.1's WakeSpawnerMixin (not served by any registry here): only what Whitecap reads and hooks.
// In Wakes it is merged into Entity; nothing weaves here, so it is a plain object beside one entity, ticked after it by
// the host. The tick asks its two questions through surfaced() and fluidLevel(), where a host may weave other mods' hooks.
package com.leclowndu93150.wakes.mixin;

import com.leclowndu93150.wakes.simulation.WakeHandler;
import com.leclowndu93150.wakes.utils.WakesUtils;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public class WakeSpawnerMixin {
    protected final Entity entity;
    private final WakeHandler wakes;
    @Nullable private Vec3 last;

    public WakeSpawnerMixin(Entity entity, WakeHandler wakes) {
        this.entity = entity;
        this.wakes = wakes;
    }

    /** After the entity's tick: one that moved on the water's surface lays its trail along the way, at the water's level. */
    public void tick() {
        Vec3 now = entity.position();
        if (last != null && now.distanceToSqr(last.x, now.y, last.z) > 1.0E-4 && surfaced()) {
            float surface = fluidLevel();
            if (!Float.isNaN(surface)) wakes.lay(last, now, surface);
        }
        last = now;
    }

    /** What the tick asks first: {@link #onFluidSurface}. */
    protected boolean surfaced() { return onFluidSurface(); }

    /** What the tick asks next: {@link WakesUtils#getFluidLevel}. */
    protected float fluidLevel() { return WakesUtils.getFluidLevel(entity.level(), entity); }

    /** Whether the entity's bottom lies in a water block with no water over it, at or under that water's top. */
    private boolean onFluidSurface() {
        Level level = entity.level();
        AABB box = entity.getBoundingBox();
        BlockPos feet = BlockPos.containing(entity.getX(), box.minY, entity.getZ());
        FluidState water = level.getFluidState(feet);
        return water.is(FluidTags.WATER) && !level.getFluidState(feet.above()).is(FluidTags.WATER)
                && box.minY <= feet.getY() + water.getHeight(level, feet);
    }
}
