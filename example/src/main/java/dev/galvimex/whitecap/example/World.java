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
import net.minecraft.world.level.material.Fluids;

/**
 * The example's world, running along x: open sea (floor at y 40, deep ocean) west of x = -16, then sand rising
 * out of the water (ocean over the shallows), dry from x = 8 (beach) to x = 24, then a little grass land. The
 * sea's surface is the level's sea level. A stream comes down the dry beach into the sea at z = -41 and -40.
 */
final class World {
    /**
     * Chunks -8 to 3 along x and -4 to 3 along z: blocks -128 to 63 and -64 to 63, which hold the
     * stream's rows z -42 to -39.
     */
    static final int MIN_CHUNK_X = -8, MAX_CHUNK_X = 3, MIN_CHUNK_Z = -4, MAX_CHUNK_Z = 3;
    static final int BEACH_X = -16, DRY_X = 8, LAND_X = 24;
    /** The stream's two rows, z = STREAM_Z - 1 and STREAM_Z, and its mouth at the sea's edge. */
    static final int STREAM_Z = -40, MOUTH_X = DRY_X;

    private static final Holder<Biome> DEEP = biome("deep_ocean", 0x3F76E4, Set.of(BiomeTags.IS_OCEAN, BiomeTags.IS_DEEP_OCEAN));
    private static final Holder<Biome> OCEAN = biome("ocean", 0x3F76E4, Set.of(BiomeTags.IS_OCEAN));
    private static final Holder<Biome> BEACH = biome("beach", 0x3F76E4, Set.of(BiomeTags.IS_BEACH));
    private static final Holder<Biome> PLAINS = biome("plains", 0x3F76E4, Set.of());

    private World() {}

    static Holder<Biome> biome(int quartX, int quartY, int quartZ) {
        // A quart is 4 blocks, and the zone is picked by its western block: quartX -4 is x -16,
        // which is ocean, not deep ocean.
        int x = quartX << 2;
        return x < BEACH_X ? DEEP : x < DRY_X ? OCEAN : x < LAND_X ? BEACH : PLAINS;
    }

    /** The ground's top block at x: deep floor, then a beach rising one block in five, then land. */
    static int ground(int x) {
        if (x < BEACH_X) return 40;
        // One block higher every 4 x, by integer division of a non-negative offset: x -16 gives
        // 56, x 8 gives 62, x 23 gives 65.
        if (x < LAND_X) return Math.min(66, 56 + (x - BEACH_X) / 4);
        return 67;
    }

    /** Fills the level's chunks; each one is handed to {@code load} as the level's own loading would. */
    static void build(Level level, java.util.function.Consumer<LevelChunk> load) {
        // The top water block, one below the level's sea level.
        int water = level.getSeaLevel() - 1;
        for (int cx = MIN_CHUNK_X; cx <= MAX_CHUNK_X; cx++) for (int cz = MIN_CHUNK_Z; cz <= MAX_CHUNK_Z; cz++) {
            LevelChunk chunk = new LevelChunk(level, new ChunkPos(cx, cz));
            BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
            for (int lx = 0; lx < 16; lx++) for (int lz = 0; lz < 16; lz++) {
                int x = (cx << 4) + lx, z = (cz << 4) + lz, top = ground(x);
                // Up to the higher of ground and water: over the sea the column fills with water;
                // on land it stops at the ground.
                for (int y = level.getMinBuildHeight(); y <= Math.max(top, water); y++) {
                    // Bedrock at the bottom, stone below the top four blocks, and those four are
                    // sand, or dirt under grass on land.
                    BlockState s = y == level.getMinBuildHeight() ? Blocks.BEDROCK.defaultBlockState()
                            : y > top ? Blocks.WATER.defaultBlockState()
                            : y < top - 3 ? Blocks.STONE.defaultBlockState()
                            : x >= LAND_X ? (y == top ? Blocks.GRASS_BLOCK : Blocks.DIRT).defaultBlockState()
                            : Blocks.SAND.defaultBlockState();
                    chunk.setBlockState(p.set(x, y, z), s, false);
                }
            }
            // The stream is cut into its one chunk before load, so the loaded chunk already holds
            // it; MOUTH_X >> 4 is 0 and STREAM_Z >> 4 is -3.
            if (cx == MOUTH_X >> 4 && cz == STREAM_Z >> 4) stream(chunk, p);
            load.accept(chunk);
        }
    }

    /**
     * The stream, between sand banks, from x 15 down to its mouth at x 8, where it falls into the sea. It comes down in
     * four steps, each a block lower than the one above: on each a source, and at its lip, downstream, flowing water an
     * eighth lower, which the source runs west toward.
     */
    private static void stream(LevelChunk chunk, BlockPos.MutableBlockPos p) {
        // x 8 to 15 and z -42 to -39: sand banks at z -42 and -39 around the water rows -41 and
        // -40.
        for (int x = MOUTH_X; x < MOUTH_X + 8; x++) for (int z = STREAM_Z - 2; z <= STREAM_Z + 1; z++) {
            // Water surface per pair of x: x 8 and 9 at 63, 10 and 11 at 64, up to 66 at x 14 and
            // 15.
            int water = 63 + (x - MOUTH_X) / 2;
            // The lip is the even offset, the west cell of each pair: x 8, 10, 12 and 14.
            boolean bank = z == STREAM_Z - 2 || z == STREAM_Z + 1, lip = (x - MOUTH_X) % 2 == 0;
            // Sand raises the bed to just under the step's water; at x 8 the ground is 62, so
            // nothing is added there.
            for (int y = ground(x) + 1; y < water; y++) chunk.setBlockState(p.set(x, y, z), Blocks.SAND.defaultBlockState(), false);
            chunk.setBlockState(p.set(x, water, z), bank ? Blocks.SAND.defaultBlockState()
                    : lip ? Fluids.FLOWING_WATER.getFlowing(7, false).createLegacyBlock() : Blocks.WATER.defaultBlockState(), false);
        }
    }

    private static Holder<Biome> biome(String name, int water, Set<net.minecraft.tags.TagKey<Biome>> tags) {
        ResourceKey<Biome> key = ResourceKey.create(Registries.BIOME, ResourceLocation.withDefaultNamespace(name));
        return new Holder.Reference<>(key, new Biome(water, 0x050533, 0.8F, true), tags);
    }
}
