// Stand-in for Minecraft 1.21.1 (not served by any registry here): only what Whitecap calls.
package net.minecraft.world.level.biome;

/** A biome's colours and climate. */
public class Biome {
    public enum Precipitation { NONE, RAIN, SNOW }

    private final int waterColor;
    private final int waterFogColor;
    private final float temperature;
    private final boolean hasPrecipitation;

    public Biome(int waterColor, int waterFogColor, float temperature, boolean hasPrecipitation) {
        this.waterColor = waterColor; this.waterFogColor = waterFogColor; this.temperature = temperature; this.hasPrecipitation = hasPrecipitation;
    }

    public int getWaterColor() { return waterColor; }
    public int getWaterFogColor() { return waterFogColor; }
    /**
     * Ignores pos, unlike Minecraft, whose temperature at pos also drops with height.
     */
    public Precipitation getPrecipitationAt(net.minecraft.core.BlockPos pos) {
        return !hasPrecipitation ? Precipitation.NONE : temperature < 0.15F ? Precipitation.SNOW : Precipitation.RAIN;
    }
}
