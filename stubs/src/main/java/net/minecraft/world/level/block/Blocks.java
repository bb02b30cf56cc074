// Stand-in for Minecraft 1.21.1 (not served by any registry here): only what Whitecap calls.
package net.minecraft.world.level.block;

import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.material.Fluids;

public final class Blocks {
    public static final Block AIR = register("air", new Block(false, Set.of()));
    public static final Block STONE = register("stone", new Block(true, Set.of(BlockTags.OVERWORLD_CARVER_REPLACEABLES)));
    public static final Block DIRT = register("dirt", new Block(true, Set.of(BlockTags.OVERWORLD_CARVER_REPLACEABLES)));
    public static final Block GRASS_BLOCK = register("grass_block", new Block(true, Set.of(BlockTags.OVERWORLD_CARVER_REPLACEABLES)));
    public static final Block SAND = register("sand", new Block(true, Set.of(BlockTags.SAND, BlockTags.OVERWORLD_CARVER_REPLACEABLES)));
    public static final Block OAK_PLANKS = register("oak_planks", new Block(true, Set.of()));
    public static final Block OAK_LEAVES = register("oak_leaves", new LeavesBlock());
    /**
     * Soul sand counts here as a full solid cube, unlike the game's soul sand, whose collision box
     * is shorter than a full block.
     */
    public static final Block SOUL_SAND = register("soul_sand", new Block(true, Set.of()));
    public static final Block BEDROCK = register("bedrock", new Block(true, Set.of()));
    public static final LiquidBlock WATER = register("water", new LiquidBlock(Fluids.WATER));

    private Blocks() {}

    private static <B extends Block> B register(String name, B block) {
        return BuiltInRegistries.BLOCK.register(ResourceLocation.withDefaultNamespace(name), block);
    }
}
