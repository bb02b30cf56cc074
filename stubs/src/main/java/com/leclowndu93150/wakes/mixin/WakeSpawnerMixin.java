// Stand-in for Wakes Reforged 1.21.1's WakeSpawnerMixin (not served by any registry here): only what Whitecap reads and hooks.
// In Wakes it is a mixin merged into Entity: here the method it merges, onFluidSurface, is on the Entity stand-in, and
// its tick is a plain object beside one entity, ticked after it.
package com.leclowndu93150.wakes.mixin;

import com.leclowndu93150.wakes.simulation.WakeHandler;
import com.leclowndu93150.wakes.utils.WakesUtils;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public class WakeSpawnerMixin {
    private final Entity entity;
    private final WakeHandler wakes;
    @Nullable private Vec3 last;

    public WakeSpawnerMixin(Entity entity, WakeHandler wakes) {
        this.entity = entity;
        this.wakes = wakes;
    }

    /** After the entity's tick: one that moved on the water's surface lays its trail along the way, at the water's level. */
    public void tick() {
        Vec3 now = entity.position();
        if (last != null && now.distanceToSqr(last.x, now.y, last.z) > 1.0E-4 && onFluidSurface()) {
            float surface = WakesUtils.getFluidLevel(entity.level(), entity);
            if (!Float.isNaN(surface)) wakes.lay(last, now, surface);
        }
        last = now;
    }

    /** Merged into Entity in Wakes; the stand-in's entity carries it. */
    private boolean onFluidSurface() {
        return entity.onFluidSurface();
    }
}
