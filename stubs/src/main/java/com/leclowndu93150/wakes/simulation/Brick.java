// Stand-in for Wakes Reforged 1.21.1's Brick (not served by any registry here): only what Whitecap reads, and what the stand-in's trails need.
package com.leclowndu93150.wakes.simulation;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/** A square of the water surface, {@code dim} blocks on a side, holding how strong the trail is over each of its blocks. */
public class Brick {
    /** The brick's corner of least x and z, at the height of the surface its trails were laid on. */
    public final Vec3 pos;
    /** Its side, in blocks. */
    public final int dim;
    private final float[] trail;

    public Brick(int x, float y, int z, int dim) {
        this.pos = new Vec3(x, y, z);
        this.dim = dim;
        this.trail = new float[dim * dim];
    }

    /** A trail passes over the block at (x, z), which lies in this brick. */
    void mark(double x, double z) {
        int i = Mth.clamp(Mth.floor(x - pos.x), 0, dim - 1);
        int j = Mth.clamp(Mth.floor(z - pos.z), 0, dim - 1);
        trail[j * dim + i] = 1.0F;
    }

    /** The trail fades by this much a tick. */
    void fade(float by) {
        for (int k = 0; k < trail.length; k++) trail[k] = Math.max(0.0F, trail[k] - by);
    }

    /** The trail's strength over block (i, j) of the brick, 0 to 1. */
    public float trail(int i, int j) { return trail[j * dim + i]; }

    /** Whether any block of the brick still shows a trail. */
    public boolean hasPopulatedPixels() {
        for (float t : trail) if (t > 0.0F) return true;
        return false;
    }
}
