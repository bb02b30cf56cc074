package dev.galvimex.whitecap.example;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BiomeTags;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * The example's world, running along x: open sea (floor at y 40, deep ocean) west of x = -16, then sand rising
 * out of the water (ocean over the shallows), dry from x = 8 (beach) to x = 24, then a little grass land. The
 * sea's surface is the level's sea level.
 */
final class World {
    static final int MIN_CHUNK_X = -8, MAX_CHUNK_X = 3, MIN_CHUNK_Z = -4, MAX_CHUNK_Z = 3;
    static final int BEACH_X = -16, DRY_X = 8, LAND_X = 24;

    private static final Holder<Biome> DEEP = biome("deep_ocean", 0x3F76E4, Set.of(BiomeTags.IS_OCEAN, BiomeTags.IS_DEEP_OCEAN));
    private static final Holder<Biome> OCEAN = biome("ocean", 0x3F76E4, Set.of(BiomeTags.IS_OCEAN));
    private static final Holder<Biome> BEACH = biome("beach", 0x3F76E4, Set.of(BiomeTags.IS_BEACH));
    private static final Holder<Biome> PLAINS = biome("plains", 0x3F76E4, Set.of());

    private World() {}

    static Holder<Biome> biome(int quartX, int quartY, int quartZ) {
        int x = quartX << 2;
        return x < BEACH_X ? DEEP : x < DRY_X ? OCEAN : x < LAND_X ? BEACH : PLAINS;
    }

    /** The ground's top block at x: deep floor, then a beach rising one block in five, then land. */
    static int ground(int x) {
        if (x < BEACH_X) return 40;
        if (x < LAND_X) return Math.min(66, 56 + (x - BEACH_X) / 4);
        return 67;
    }

    /** Fills the level's chunks; each one is handed to {@code load} as the level's own loading would. */
    static void build(Level level, java.util.function.Consumer<LevelChunk> load) {
        int water = level.getSeaLevel() - 1;
        for (int cx = MIN_CHUNK_X; cx <= MAX_CHUNK_X; cx++) for (int cz = MIN_CHUNK_Z; cz <= MAX_CHUNK_Z; cz++) {
            LevelChunk chunk = new LevelChunk(level, new ChunkPos(cx, cz));
            BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
            for (int lx = 0; lx < 16; lx++) for (int lz = 0; lz < 16; lz++) {
                int x = (cx << 4) + lx, z = (cz << 4) + lz, top = ground(x);
                for (int y = level.getMinBuildHeight(); y <= Math.max(top, water); y++) {
                    BlockState s = y == level.getMinBuildHeight() ? Blocks.BEDROCK.defaultBlockState()
                            : y > top ? Blocks.WATER.defaultBlockState()
                            : y < top - 3 ? Blocks.STONE.defaultBlockState()
                            : x >= LAND_X ? (y == top ? Blocks.GRASS_BLOCK : Blocks.DIRT).defaultBlockState()
                            : Blocks.SAND.defaultBlockState();
                    chunk.setBlockState(p.set(x, y, z), s, false);
                }
            }
            load.accept(chunk);
        }
    }

    private static Holder<Biome> biome(String name, int water, Set<net.minecraft.tags.TagKey<Biome>> tags) {
        ResourceKey<Biome> key = ResourceKey.create(Registries.BIOME, ResourceLocation.withDefaultNamespace(name));
        return new Holder.Reference<>(key, new Biome(water, 0x050533, 0.8F, true), tags);
    }
}
