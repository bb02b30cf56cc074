package dev.galvimex.whitecap.compat.wakes;

import dev.galvimex.whitecap.physics.BoatWaves;
import dev.galvimex.whitecap.render.WaveSurface;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.vehicle.Boat;

/**
 * The water height Wakes lays a boat's trail at, when the boat rides
 * Whitecap's waves.
 */
public final class WakeSpawning {

    private WakeSpawning() {
    }

    /**
     * The sheet's base height under a boat Whitecap has a water level for,
     * or {@code NaN} to leave Wakes its own plane.
     */
    public static float planeUnder(Entity entity) {
        // Only boats with a Whitecap water level get the sheet's base; every other entity keeps
        // Wakes' plane.
        if (entity instanceof Boat boat && !Double.isNaN(BoatWaves.waterLevel(boat))) {
            return WaveSurface.sampler().base();
        }
        return Float.NaN;
    }
}
