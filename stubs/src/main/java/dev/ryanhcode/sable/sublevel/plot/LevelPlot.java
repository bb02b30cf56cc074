// Stand-in for Sable (not served by any registry here): only what Whitecap calls, written from its callers.
package dev.ryanhcode.sable.sublevel.plot;

import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.sublevel.SubLevel;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;

import org.jetbrains.annotations.Nullable;

/**
 * A square of chunks, {@code size} by {@code size}, where a sub-level's blocks are kept. The chunks
 * are ordinary chunks of the level (the level reads and sets their blocks as any other), made when
 * the plot is and dropped with it. Chunk positions inside the plot ("local") run from (0, 0).
 */
public class LevelPlot {
    private final Level level;
    private final int chunkX0, chunkZ0, size;
    private final LevelChunk[] chunks;
    private final BoundingBox3i box = new BoundingBox3i();
    @Nullable
    private SubLevel subLevel;

    /** Makes the plot's chunks and adds them to the level. */
    public LevelPlot(Level level, int chunkX0, int chunkZ0, int size) {
        this.level = level;
        this.chunkX0 = chunkX0;
        this.chunkZ0 = chunkZ0;
        this.size = size;
        this.chunks = new LevelChunk[size * size];
        for (int z = 0; z < size; z++) {
            for (int x = 0; x < size; x++) {
                LevelChunk c = new LevelChunk(level, new ChunkPos(chunkX0 + x, chunkZ0 + z));
                chunks[z * size + x] = c;
                level.getChunkSource().add(c);
            }
        }
    }

    @Nullable
    public SubLevel getSubLevel() {
        return subLevel;
    }

    public void setSubLevel(@Nullable SubLevel subLevel) {
        this.subLevel = subLevel;
    }

    /** The blocks of the plot that are not air, inclusive, in level coordinates; as of the last {@link #refresh()}. */
    public BoundingBox3ic getBoundingBox() {
        return box;
    }

    /** A plot chunk by its local position; null outside the plot. */
    @Nullable
    public LevelChunk getChunk(ChunkPos local) {
        if (local.x < 0 || local.z < 0 || local.x >= size || local.z >= size) {
            return null;
        }
        return chunks[local.z * size + local.x];
    }

    /** A level chunk position as a local one. */
    public ChunkPos toLocal(ChunkPos global) {
        return new ChunkPos(global.x - chunkX0, global.z - chunkZ0);
    }

    public int getMinBlockX() {
        return chunkX0 << 4;
    }

    public int getMinBlockZ() {
        return chunkZ0 << 4;
    }

    /** Blocks along each side. */
    public int getSizeBlocks() {
        return size << 4;
    }

    /** Works the bounding box out again from the blocks; sections holding only air are skipped. */
    public void refresh() {
        box.setEmpty();
        for (LevelChunk c : chunks) {
            int bx = c.getPos().getMinBlockX(), bz = c.getPos().getMinBlockZ();
            LevelChunkSection[] sections = c.getSections();
            for (int i = 0; i < sections.length; i++) {
                LevelChunkSection s = sections[i];
                if (s.hasOnlyAir()) {
                    continue;
                }
                int by = c.getSectionYFromSectionIndex(i) << 4;
                for (int y = 0; y < 16; y++) {
                    for (int z = 0; z < 16; z++) {
                        for (int x = 0; x < 16; x++) {
                            BlockState st = s.getBlockState(x, y, z);
                            if (!st.isAir()) {
                                box.include(bx + x, by + y, bz + z);
                            }
                        }
                    }
                }
            }
        }
    }

    /** Takes the plot's chunks out of the level. */
    public void release() {
        for (LevelChunk c : chunks) {
            level.getChunkSource().remove(c.getPos().x, c.getPos().z);
        }
    }
}
