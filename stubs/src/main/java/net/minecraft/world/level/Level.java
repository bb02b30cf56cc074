// Stand-in for Minecraft 1.21.1 (not served by any registry here): only what Whitecap calls.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

/** A level: loaded chunks, the biomes the host lays out, weather, time and entities. */
public abstract class Level implements LevelAccessor {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("the_nether"));

    /** Where the biomes lie, in quart (4-block) coordinates. */
    public interface BiomeLayout {
        Holder<Biome> at(int quartX, int quartY, int quartZ);
    }

    private final ResourceKey<Level> dimension;
    private final boolean clientSide;
    private final BiomeLayout biomes;
    public final RandomSource random = RandomSource.create();
    protected final List<Entity> entities = new ArrayList<>();
    protected long gameTime;
    protected long dayTime;
    protected float rainLevel, oRainLevel, thunderLevel, oThunderLevel;

    protected Level(ResourceKey<Level> dimension, boolean clientSide, BiomeLayout biomes) {
        this.dimension = dimension;
        this.clientSide = clientSide;
        this.biomes = biomes;
    }

    public abstract ChunkSource getChunkSource();

    public ResourceKey<Level> dimension() { return dimension; }
    @Override public boolean isClientSide() { return clientSide; }
    /**
     * Height and floor are fixed for every dimension here; the game's level takes them from its
     * dimension type.
     */
    @Override public int getHeight() { return 384; }
    @Override public int getMinBuildHeight() { return -64; }
    public int getSeaLevel() { return 63; }
    public long getGameTime() { return gameTime; }
    public long getDayTime() { return dayTime; }
    public void setDayTime(long time) { dayTime = time; }

    public float getRainLevel(float partialTick) { return oRainLevel + (rainLevel - oRainLevel) * partialTick; }
    public float getThunderLevel(float partialTick) { return (oThunderLevel + (thunderLevel - oThunderLevel) * partialTick) * getRainLevel(partialTick); }
    public void setRainLevel(float level) { rainLevel = oRainLevel = Math.max(0, Math.min(1, level)); }
    public void setThunderLevel(float level) { thunderLevel = oThunderLevel = Math.max(0, Math.min(1, level)); }

    /** Where this level's biomes lie (a client's copy of the level gets them from its server). */
    public BiomeLayout biomeLayout() { return biomes; }
    public Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ) { return biomes.at(quartX, quartY, quartZ); }
    public Holder<Biome> getBiome(BlockPos pos) { return getNoiseBiome(pos.getX() >> 2, pos.getY() >> 2, pos.getZ() >> 2); }

    public @Nullable LevelChunk getChunk(int x, int z) { return getChunkSource().getChunkNow(x, z); }
    public @Nullable LevelChunk getChunkAt(BlockPos pos) { return getChunk(pos.getX() >> 4, pos.getZ() >> 4); }
    public boolean hasChunk(int x, int z) { return getChunkSource().hasChunk(x, z); }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        LevelChunk c = getChunkAt(pos);
        return c == null ? Blocks.AIR.defaultBlockState() : c.getBlockState(pos);
    }

    @Override public FluidState getFluidState(BlockPos pos) { return getBlockState(pos).getFluidState(); }
    /**
     * There are never block entities here, unlike the game's level, which returns the one stored
     * in the chunk.
     */
    @Override public @Nullable BlockEntity getBlockEntity(BlockPos pos) { return null; }

    /** Sets a block; {@link #setBlocksDirty} is told of the change, as the game's renderer and listeners are. */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        LevelChunk c = getChunkAt(pos);
        if (c == null) return false;
        BlockState old = c.setBlockState(pos, state, false);
        if (old == null) return false;
        setBlocksDirty(pos, old, state);
        return true;
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) { return setBlock(pos, state, 3); }

    /** Called after a block changed. */
    public void setBlocksDirty(BlockPos pos, BlockState oldState, BlockState newState) {}

    /** One above the highest block the heightmap of the chunk holding (x, z) counts; the floor where nothing is loaded. */
    public int getHeight(Heightmap.Types type, int x, int z) {
        LevelChunk c = getChunk(x >> 4, z >> 4);
        return c == null ? getMinBuildHeight() : c.getHeight(type, x & 15, z & 15) + 1;
    }

    /** Sky light falls from the top and loses one level per block of water and all of it in a solid block; block light is 0. */
    public int getBrightness(LightLayer layer, BlockPos pos) {
        if (layer == LightLayer.BLOCK) return 0;
        int light = 15;
        int top = getHeight(Heightmap.Types.WORLD_SURFACE, pos.getX(), pos.getZ());
        for (int y = top - 1; y >= pos.getY() && light > 0; y--) {
            light -= getBlockState(new BlockPos(pos.getX(), y, pos.getZ())).getLightBlock(this, pos);
        }
        return Math.max(light, 0);
    }

    public java.util.stream.Stream<net.minecraft.world.level.block.state.BlockState> getBlockStates(net.minecraft.world.phys.AABB box) {
        java.util.List<net.minecraft.world.level.block.state.BlockState> out = new ArrayList<>();
        for (int x = net.minecraft.util.Mth.floor(box.minX); x <= net.minecraft.util.Mth.floor(box.maxX); x++)
            for (int y = net.minecraft.util.Mth.floor(box.minY); y <= net.minecraft.util.Mth.floor(box.maxY); y++)
                for (int z = net.minecraft.util.Mth.floor(box.minZ); z <= net.minecraft.util.Mth.floor(box.maxZ); z++)
                    out.add(getBlockState(new BlockPos(x, y, z)));
        return out.stream();
    }

    // ---- entities ----

    public boolean addFreshEntity(Entity e) {
        if (!entities.contains(e)) entities.add(e);
        return true;
    }

    public Iterable<Entity> getAllEntities() { return new ArrayList<>(entities); }
    public List<Entity> entityList() { return entities; }
    public @Nullable Entity getEntity(int id) { for (Entity e : entities) if (e.getId() == id) return e; return null; }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : entities) if (type.isInstance(e) && !e.isRemoved() && e.getBoundingBox().intersects(box) && filter.test(type.cast(e))) out.add(type.cast(e));
        return out;
    }

    /** One game tick: time moves on, and every entity not riding another ticks, its passengers after it. */
    public void tickTime() { gameTime++; dayTime++; }

    public void tickEntities() {
        for (Entity e : new ArrayList<>(entities)) {
            if (e.isRemoved() || e.isPassenger()) continue;
            e.tickCount++;
            e.tick();
            // Only direct passengers tick here; the game also ticks the riders of riders.
            for (Entity p : e.getPassengers()) { p.tickCount++; p.rideTick(); }
        }
        entities.removeIf(Entity::isRemoved);
    }
}
