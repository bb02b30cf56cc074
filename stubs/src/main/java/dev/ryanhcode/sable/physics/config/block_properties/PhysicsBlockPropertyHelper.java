// Stand-in for Sable (not served by any registry here): only what Whitecap calls, written from its callers.
package dev.ryanhcode.sable.physics.config.block_properties;

import net.minecraft.world.level.block.state.BlockState;

/**
 * A block's physical properties. Every solid block of the stand-in Minecraft is a full cube, so it
 * has a volume of one cubic metre; anything else (air, fluids, plants) has none. One density serves
 * every block.
 */
public final class PhysicsBlockPropertyHelper {
    /** Mass per cubic metre of a block, in the units where still water weighs 1 per cubic metre. */
    public static final double DENSITY = 0.5D;

    private PhysicsBlockPropertyHelper() {}

    /** The volume the block fills, in cubic metres. */
    public static double getVolume(BlockState state) {
        return !state.isAir() && state.isSolid() ? 1.0D : 0.0D;
    }

    /** The block's mass: its volume times {@link #DENSITY}. */
    public static double getMass(BlockState state) {
        return getVolume(state) * DENSITY;
    }
}
