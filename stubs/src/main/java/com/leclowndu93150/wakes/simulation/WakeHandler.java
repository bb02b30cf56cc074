// Stand-in for Wakes Reforged 1.21.1's wake store (not served by any registry here): the stand-in's own, for the trails it lays.
package com.leclowndu93150.wakes.simulation;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/** The bricks of one level's trails, keyed by their square and the block row of the surface they lie on. */
public class WakeHandler {
    /** A brick's side, in blocks. */
    public static final int BRICK_DIM = 4;
    /** How much of a trail fades each tick. */
    private static final float FADE = 0.02F;

    private final Map<Long, Brick> bricks = new LinkedHashMap<>();

    /** Lays a trail from {@code from} to {@code to} on a surface at height {@code surface}: every block the way crosses. */
    public void lay(Vec3 from, Vec3 to, float surface) {
        int steps = Math.max(1, Mth.ceil(from.distanceTo(to) * 2.0));
        for (int s = 0; s <= steps; s++) {
            double x = Mth.lerp((double) s / steps, from.x, to.x);
            double z = Mth.lerp((double) s / steps, from.z, to.z);
            brickAt(x, surface, z).mark(x, z);
        }
    }

    private Brick brickAt(double x, float surface, double z) {
        int bx = Math.floorDiv(Mth.floor(x), BRICK_DIM), bz = Math.floorDiv(Mth.floor(z), BRICK_DIM), row = Mth.floor(surface);
        long key = ((long) bx & 0x3FFFFF) << 42 | ((long) bz & 0x3FFFFF) << 20 | row & 0xFFFFF;
        return bricks.computeIfAbsent(key, k -> new Brick(bx * BRICK_DIM, surface, bz * BRICK_DIM, BRICK_DIM));
    }

    /** A tick: every trail fades, and bricks left without one are dropped. */
    public void tick() {
        for (Brick brick : bricks.values()) brick.fade(FADE);
        bricks.values().removeIf(brick -> !brick.hasPopulatedPixels());
    }

    public Collection<Brick> bricks() { return Collections.unmodifiableCollection(bricks.values()); }
}
