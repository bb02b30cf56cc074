// Stand-in for Minecraft 1.21.1's BiomeColors (not served by any registry here): only what Whitecap calls.
// The water colour averaged over the biomes around a block, over vanilla's default blend (5x5 columns).
package net.minecraft.client.renderer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public final class BiomeColors {
    /**
     * A fixed radius; vanilla follows the biome blend option.
     */
    private static final int BLEND_RADIUS = 2;

    private BiomeColors() {}

    public static int getAverageWaterColor(Level level, BlockPos pos) {
        int r = 0, g = 0, b = 0, n = 0;
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int dz = -BLEND_RADIUS; dz <= BLEND_RADIUS; dz++)
            for (int dx = -BLEND_RADIUS; dx <= BLEND_RADIUS; dx++) {
                int c = level.getBiome(cursor.set(pos.getX() + dx, pos.getY(), pos.getZ() + dz)).value().getWaterColor();
                r += c >> 16 & 0xFF;
                g += c >> 8 & 0xFF;
                b += c & 0xFF;
                n++;
            }
        return (r / n & 0xFF) << 16 | (g / n & 0xFF) << 8 | b / n & 0xFF;
    }
}
