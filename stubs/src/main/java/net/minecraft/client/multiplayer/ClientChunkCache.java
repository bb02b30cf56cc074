// Stand-in for Minecraft 1.21.1 (not served by any registry here): only what Whitecap calls.
package net.minecraft.client.multiplayer;

import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;

import org.jetbrains.annotations.Nullable;

public class ClientChunkCache extends ChunkSource {
    @Override
    public @Nullable LevelChunk getChunk(int x, int z, ChunkStatus status, boolean load) { return getChunkNow(x, z); }
}
