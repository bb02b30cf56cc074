// Stand-in for Simple Clouds (not served by any registry here): only what Whitecap calls, written from its callers.
package dev.nonamecrackers2.simpleclouds.api.common.world;

import dev.nonamecrackers2.simpleclouds.api.common.cloud.ScAPICloudType;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;
import org.jetbrains.annotations.Nullable;

/**
 * The clouds over one dimension, and the weather they make on the ground. A cloud is a round patch of one
 * type, centred at a block position, with its base at a height: its density is 1 over its centre and falls
 * as the square of the distance to 0 at its edge. Rain falls below the base of clouds whose weather rains.
 * The cloud field is laid out in cloud units of {@link #CLOUD_SCALE} blocks.
 */
public final class ScAPICloudManager {
    /** Blocks per cloud unit. */
    public static final float CLOUD_SCALE = 8.0F;

    /** A placed cloud; block coordinates. */
    public record Cloud(ScAPICloudType type, float x, float z, float radius, float base) {
        /** The density at block (x, z): 1 over the centre, 0 at and beyond the edge. */
        float density(float atX, float atZ) {
            float dx = atX - x, dz = atZ - z;
            float d2 = (dx * dx + dz * dz) / (radius * radius);
            return d2 >= 1.0F ? 0.0F : 1.0F - d2;
        }
    }

    private final List<Cloud> clouds = new ArrayList<>();
    private boolean vanillaWeather;

    /** Whether this dimension's weather is left to vanilla (Simple Clouds' vanilla weather mode). */
    public boolean shouldUseVanillaWeather() {
        return vanillaWeather;
    }

    public void setUseVanillaWeather(boolean vanillaWeather) {
        this.vanillaWeather = vanillaWeather;
    }

    /** Places a cloud of the type centred over block (x, z), {@code radius} blocks wide, its base at {@code base}. */
    public synchronized Cloud addCloud(ScAPICloudType type, float x, float z, float radius, float base) {
        if (!(radius > 0.0F)) {
            throw new IllegalArgumentException("radius " + radius);
        }
        Cloud cloud = new Cloud(type, x, z, radius, base);
        clouds.add(cloud);
        return cloud;
    }

    public synchronized boolean removeCloud(Cloud cloud) {
        return clouds.remove(cloud);
    }

    /**
     * The rain at block position (x, y, z), 0 to 1: the density of the densest raining cloud over it whose
     * base is above y.
     */
    public synchronized float getRainLevel(float x, float y, float z) {
        float rain = 0.0F;
        for (Cloud c : clouds) {
            if (c.type().weatherType().includesRain() && y < c.base()) {
                rain = Math.max(rain, c.density(x, z));
            }
        }
        return rain;
    }

    /**
     * The densest cloud at cloud position (x, z) (block position / {@link #CLOUD_SCALE}), with its density
     * there; null where no cloud is.
     */
    @Nullable
    public synchronized Pair<ScAPICloudType, Float> getCloudTypeAtPosition(float x, float z) {
        Cloud best = null;
        float most = 0.0F;
        for (Cloud c : clouds) {
            float d = c.density(x * CLOUD_SCALE, z * CLOUD_SCALE);
            if (d > most) {
                most = d;
                best = c;
            }
        }
        return best == null ? null : Pair.of(best.type(), most);
    }
}
