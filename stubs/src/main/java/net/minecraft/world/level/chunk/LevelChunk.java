// Stand-in for Minecraft 1.21.1 (not served by any registry here): only what Whitecap calls.
package net.minecraft.world.level.chunk;

import net.minecraft.core.Holder;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;

public class LevelChunk extends ChunkAccess {
    private final Level level;

    public LevelChunk(Level level, ChunkPos pos) {
        super(pos, level);
        this.level = level;
    }

    public Level getLevel() { return level; }

    /**
     * Asks the level for the biome, unlike Minecraft, where a chunk reads the biomes stored in its
     * own sections.
     */
    @Override
    public Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ) { return level.getNoiseBiome(quartX, quartY, quartZ); }
}
