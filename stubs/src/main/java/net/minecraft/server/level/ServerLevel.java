// Stand-in for Minecraft 1.21.1 (not served by any registry here): only what Whitecap calls.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ChunkEvent;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final ServerChunkCache chunks = new ServerChunkCache();

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, BiomeLayout biomes) {
        super(dimension, false, biomes);
        this.server = server;
    }

    @Override public ServerChunkCache getChunkSource() { return chunks; }

    /** A chunk comes into the level; once the server runs, the game bus hears of it. */
    public void loadChunk(LevelChunk chunk) {
        chunks.add(chunk);
        if (server.isRunning()) NeoForge.EVENT_BUS.post(new ChunkEvent.Load(chunk, this, false));
    }

    private BlockPos spawn = BlockPos.ZERO;

    public BlockPos getSharedSpawnPos() { return spawn; }

    /** Sets the weather: clear for a while, or raining (and thundering) for a while. */
    public void setWeatherParameters(int clearTime, int weatherTime, boolean raining, boolean thundering) {
        // clearTime and weatherTime are ignored here, while Minecraft keeps both as durations in
        // the level data.
        setRainLevel(raining ? 1 : 0);
        setThunderLevel(thundering ? 1 : 0);
    }

    /** One tick: time, then the entities. */
    public void tick() {
        tickTime();
        tickEntities();
    }
}
