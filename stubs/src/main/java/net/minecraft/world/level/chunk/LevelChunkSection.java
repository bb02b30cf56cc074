// Stand-in for Minecraft 1.21.1 (not served by any registry here): only what Whitecap calls.
package net.minecraft.world.level.chunk;

import java.util.Arrays;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** 16×16×16 block states. */
public class LevelChunkSection {
    /**
     * Keeps all 4096 states in a plain array and counts only non-air blocks, unlike Minecraft's
     * paletted section.
     */
    private final BlockState[] states = new BlockState[4096];
    private int nonAir;

    public LevelChunkSection() { Arrays.fill(states, Blocks.AIR.defaultBlockState()); }

    private static int index(int x, int y, int z) { return (y & 15) << 8 | (z & 15) << 4 | (x & 15); }

    public BlockState getBlockState(int x, int y, int z) { return states[index(x, y, z)]; }

    public BlockState setBlockState(int x, int y, int z, BlockState state) {
        int i = index(x, y, z);
        BlockState old = states[i];
        states[i] = state;
        if (!old.isAir()) nonAir--;
        if (!state.isAir()) nonAir++;
        return old;
    }

    public boolean hasOnlyAir() { return nonAir == 0; }
}
