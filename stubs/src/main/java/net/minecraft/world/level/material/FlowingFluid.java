// Stand-in for Minecraft 1.21.1 (not served by any registry here): only what the example's host calls, to lay flowing water.
package net.minecraft.world.level.material;

import java.util.Set;

import net.minecraft.tags.TagKey;

/** A fluid that runs: its states below a full source, one per amount of 1 to 8 eighths of a block. */
public class FlowingFluid extends Fluid {
    private final FluidState[] flowing = new FluidState[8];

    FlowingFluid(Set<TagKey<Fluid>> tags) {
        super(tags, true);
        for (int amount = 1; amount <= 8; amount++) flowing[amount - 1] = new FluidState(this, amount, false, false);
    }

    /** The flowing state of {@code amount} (1 to 8); the stand-in's states keep no fall, as nothing here reads it. */
    public FluidState getFlowing(int amount, boolean falling) { return flowing[amount - 1]; }
}
