// Stand-in for Minecraft 1.21.1 (not served by any registry here): only what Whitecap calls.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ChunkEvent;

/** The client's copy of a level: chunks the server sent, entities to draw, particles, and the renderer told of changes. */
public class ClientLevel extends Level {
    /** A particle the level was asked to add. */
    public record Particle(ParticleOptions options, double x, double y, double z, double dx, double dy, double dz) {}

    private final ClientChunkCache chunks = new ClientChunkCache();
    private final WorldBorder border = new WorldBorder();
    private final LevelLightEngine light = new LevelLightEngine(this);
    private final List<Particle> particles = new ArrayList<>();

    public ClientLevel(ResourceKey<Level> dimension, BiomeLayout biomes) { super(dimension, true, biomes); }

    @Override public ClientChunkCache getChunkSource() { return chunks; }
    public LevelLightEngine getLightEngine() { return light; }
    public WorldBorder getWorldBorder() { return border; }

    /** A chunk arrives from the server; the game bus hears of it. */
    public void loadChunk(LevelChunk chunk) {
        chunks.add(chunk);
        NeoForge.EVENT_BUS.post(new ChunkEvent.Load(chunk, this, false));
    }

    public void addEntity(Entity e) { addFreshEntity(e); }
    public void removeEntity(int id, Entity.RemovalReason reason) { Entity e = getEntity(id); if (e != null) { e.remove(reason); entities.remove(e); } }
    public Iterable<Entity> entitiesForRendering() { return List.copyOf(entities); }

    public void addParticle(ParticleOptions options, double x, double y, double z, double dx, double dy, double dz) {
        particles.add(new Particle(options, x, y, z, dx, dy, dz));
    }

    /** The particles added since the last call. */
    public List<Particle> takeParticles() { List<Particle> out = List.copyOf(particles); particles.clear(); return out; }

    @Override
    public void setBlocksDirty(BlockPos pos, BlockState oldState, BlockState newState) {
        Minecraft.getInstance().levelRenderer.setBlockDirty(pos, oldState, newState);
    }

    public void setSectionDirtyWithNeighbors(int x, int y, int z) {
        Minecraft.getInstance().levelRenderer.setSectionDirtyWithNeighbors(x, y, z);
    }

    /** A day is 24000 ticks; 0.0 is noon at tick 6000. */
    public float getTimeOfDay(float partialTick) {
        double d = Mth.frac(getDayTime() / 24000.0 - 0.25);
        double e = 0.5 - Math.cos(d * Math.PI) / 2.0;
        return (float) (d * 2.0 + e) / 3.0F;
    }

    public int getMoonPhase() { return (int) (getDayTime() / 24000L % 8L + 8L) % 8; }
    public float getMoonBrightness() { return new float[] { 1.0F, 0.75F, 0.5F, 0.25F, 0.0F, 0.25F, 0.5F, 0.75F }[getMoonPhase()]; }

    /** The biome sky's blue, dimmed by night, rain and thunder. */
    public Vec3 getSkyColor(Vec3 pos, float partialTick) {
        float sun = Mth.clamp(Mth.cos(getTimeOfDay(partialTick) * ((float) Math.PI * 2F)) * 2.0F + 0.5F, 0.0F, 1.0F);
        // The same blue for every biome, and pos is unused, unlike vanilla, which blends the sky
        // colours of the biomes around pos.
        double r = 0.47 * sun, g = 0.65 * sun, b = 1.0 * sun;
        float rain = getRainLevel(partialTick);
        if (rain > 0) { double grey = (r * 0.3 + g * 0.59 + b * 0.11) * 0.6; double k = 1 - rain * 0.75; r = r * k + grey * (1 - k); g = g * k + grey * (1 - k); b = b * k + grey * (1 - k); }
        float thunder = getThunderLevel(partialTick);
        if (thunder > 0) { double grey = (r * 0.3 + g * 0.59 + b * 0.11) * 0.2; double k = 1 - thunder * 0.75; r = r * k + grey * (1 - k); g = g * k + grey * (1 - k); b = b * k + grey * (1 - k); }
        return new Vec3(r, g, b);
    }

    /** One client tick: time moves on and the entities tick. */
    public void tick() {
        tickTime();
        tickEntities();
    }

    /** The connection is closed: the level is about to be dropped. */
    public void disconnect() {}
}
