// Stand-in for Minecraft 1.21.1 (not served by any registry here): only what Whitecap calls.
package net.minecraft.world.level.chunk;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;

import org.jetbrains.annotations.Nullable;

/** A 16-wide column of sections; heightmaps are worked out from the blocks and kept until a block changes. */
public abstract class ChunkAccess implements BlockGetter {
    /**
     * Holds one section per vertical section of the level. Unlike Minecraft, it keeps no block
     * entities and does not update heightmaps as blocks change: any changed block drops every
     * heightmap, and the next height query rescans every column.
     */
    protected final ChunkPos chunkPos;
    protected final LevelHeightAccessor heights;
    protected final LevelChunkSection[] sections;
    private final Map<Heightmap.Types, int[]> heightmaps = new EnumMap<>(Heightmap.Types.class);

    protected ChunkAccess(ChunkPos pos, LevelHeightAccessor heights) {
        this.chunkPos = pos;
        this.heights = heights;
        this.sections = new LevelChunkSection[heights.getSectionsCount()];
        for (int i = 0; i < sections.length; i++) sections[i] = new LevelChunkSection();
    }

    public ChunkPos getPos() { return chunkPos; }
    public LevelChunkSection[] getSections() { return sections; }
    public LevelChunkSection getSection(int index) { return sections[index]; }
    @Override public int getHeight() { return heights.getHeight(); }
    @Override public int getMinBuildHeight() { return heights.getMinBuildHeight(); }

    public abstract Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ);

    @Override
    public BlockState getBlockState(BlockPos pos) {
        int y = pos.getY();
        if (isOutsideBuildHeight(y)) return net.minecraft.world.level.block.Blocks.AIR.defaultBlockState();
        return sections[getSectionIndex(y)].getBlockState(pos.getX() & 15, y & 15, pos.getZ() & 15);
    }

    @Override public FluidState getFluidState(BlockPos pos) { return getBlockState(pos).getFluidState(); }
    /**
     * Always null here, while Minecraft's chunk returns the block entity at that position.
     */
    @Override public @Nullable BlockEntity getBlockEntity(BlockPos pos) { return null; }

    public @Nullable BlockState setBlockState(BlockPos pos, BlockState state, boolean moved) {
        int y = pos.getY();
        if (isOutsideBuildHeight(y)) return null;
        BlockState old = sections[getSectionIndex(y)].setBlockState(pos.getX() & 15, y & 15, pos.getZ() & 15, state);
        if (old.equals(state)) return null;
        heightmaps.clear();
        return old;
    }

    /** The highest block the heightmap counts, in chunk-local x and z; one below the floor when there is none. */
    public int getHeight(Heightmap.Types type, int x, int z) {
        int[] map = heightmaps.computeIfAbsent(type, this::compute);
        return map[(z & 15) << 4 | (x & 15)];
    }

    private int[] compute(Heightmap.Types type) {
        int[] map = new int[256];
        for (int z = 0; z < 16; z++) for (int x = 0; x < 16; x++) {
            int h = getMinBuildHeight() - 1;
            for (int y = getMaxBuildHeight() - 1; y >= getMinBuildHeight(); y--) {
                LevelChunkSection s = sections[getSectionIndex(y)];
                if (s.hasOnlyAir()) { y = (y & ~15); continue; }
                if (type.isOpaque().test(s.getBlockState(x, y & 15, z))) { h = y; break; }
            }
            map[z << 4 | x] = h;
        }
        return map;
    }
}
