// Stand-in for NeoForge 21.1 (not served by any registry here): only what Whitecap calls.
package net.neoforged.neoforge.event.level;

import net.minecraft.world.level.chunk.ChunkAccess;

public abstract class ChunkEvent extends LevelEvent {
    private final ChunkAccess chunk;

    protected ChunkEvent(ChunkAccess chunk, net.minecraft.world.level.LevelAccessor level) { super(level); this.chunk = chunk; }

    public ChunkAccess getChunk() { return chunk; }

    public static class Load extends ChunkEvent {
        /**
         * newChunk is ignored in this stub, unlike NeoForge, which keeps it for isNewChunk().
         */
        public Load(ChunkAccess chunk, net.minecraft.world.level.LevelAccessor level, boolean newChunk) { super(chunk, level); }
    }

    public static class Unload extends ChunkEvent {
        public Unload(ChunkAccess chunk, net.minecraft.world.level.LevelAccessor level) { super(chunk, level); }
    }
}
