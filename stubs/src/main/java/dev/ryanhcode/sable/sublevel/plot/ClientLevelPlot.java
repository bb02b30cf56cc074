// Stand-in for Sable (not served by any registry here): only what Whitecap calls, written from its callers.
package dev.ryanhcode.sable.sublevel.plot;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;

/**
 * The client's copy of a ship's plot: the same chunk positions as the server's plot, as chunks of the
 * client level (so the client reads them as any other chunk), filled from the server's plot by
 * {@link #copyFrom}.
 */
public class ClientLevelPlot extends LevelPlot {
    private final ClientLevel level;

    /** Makes the plot's chunks, all air, and adds them to the client level. */
    public ClientLevelPlot(ClientLevel level, int chunkX0, int chunkZ0, int size) {
        super(level, chunkX0, chunkZ0, size);
        this.level = level;
    }

    /**
     * Makes this plot's blocks those of {@code source} (a plot of the same place and size), then works
     * the bounding box out again if anything changed. With {@code quietly} the blocks are written into
     * the chunks directly, as a chunk arriving whole would be (nobody hears of them); otherwise each
     * changed block goes through {@code level.setBlock}, as a block update from the server does, so the
     * level's renderer and listeners hear of it. Sections that are all air on both sides are skipped.
     *
     * @return the number of blocks that changed
     */
    public int copyFrom(LevelPlot source, boolean quietly) {
        if (source.getMinBlockX() != getMinBlockX() || source.getMinBlockZ() != getMinBlockZ()
                || source.getSizeBlocks() != getSizeBlocks()) {
            throw new IllegalArgumentException("plots of different places cannot be copied");
        }
        int size = getSizeBlocks() >> 4;
        int changed = 0;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int lz = 0; lz < size; lz++) {
            for (int lx = 0; lx < size; lx++) {
                ChunkPos local = new ChunkPos(lx, lz);
                LevelChunk from = source.getChunk(local);
                LevelChunk to = getChunk(local);
                if (from == null || to == null) {
                    continue;
                }
                int bx = to.getPos().getMinBlockX(), bz = to.getPos().getMinBlockZ();
                LevelChunkSection[] a = from.getSections();
                LevelChunkSection[] b = to.getSections();
                for (int i = 0; i < a.length && i < b.length; i++) {
                    if (a[i].hasOnlyAir() && b[i].hasOnlyAir()) {
                        continue;
                    }
                    int by = to.getSectionYFromSectionIndex(i) << 4;
                    for (int y = 0; y < 16; y++) {
                        for (int z = 0; z < 16; z++) {
                            for (int x = 0; x < 16; x++) {
                                BlockState want = a[i].getBlockState(x, y, z);
                                BlockState have = b[i].getBlockState(x, y, z);
                                if (want == have || want.equals(have)) {
                                    continue;
                                }
                                pos.set(bx + x, by + y, bz + z);
                                if (quietly) {
                                    to.setBlockState(pos, want, false);
                                } else {
                                    level.setBlock(pos, want, 3);
                                }
                                changed++;
                            }
                        }
                    }
                }
            }
        }
        if (changed > 0) {
            refresh();
        }
        return changed;
    }
}
