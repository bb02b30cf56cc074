// Stand-in for Minecraft 1.21.1 (not served by any registry here): only what Whitecap calls.
package net.minecraft.world.level.chunk;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.status.ChunkStatus;

import org.jetbrains.annotations.Nullable;

/** The level's loaded chunks. Nothing generates terrain: the host fills the chunks it loads. */
public class ChunkSource {
    protected final Long2ObjectOpenHashMap<LevelChunk> chunks = new Long2ObjectOpenHashMap<>();

    public @Nullable LevelChunk getChunkNow(int x, int z) { return chunks.get(ChunkPos.asLong(x, z)); }
    /**
     * Status and load are ignored; Minecraft loads the chunk when load is true.
     */
    public @Nullable ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean load) { return getChunkNow(x, z); }
    public boolean hasChunk(int x, int z) { return chunks.containsKey(ChunkPos.asLong(x, z)); }
    public Iterable<LevelChunk> loaded() { return chunks.values(); }

    public void add(LevelChunk chunk) { chunks.put(chunk.getPos().toLong(), chunk); }
    public @Nullable LevelChunk remove(int x, int z) { return chunks.remove(ChunkPos.asLong(x, z)); }
}
