package dev.galvimex.whitecap.render;

import dev.galvimex.whitecap.server.WaveServer;
import dev.galvimex.whitecap.wave.Sky;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * The weather the <em>player stands in</em> — {@link Sky} sampled locally where available,
 * Minecraft's own {@code getRainLevel}-family answer otherwise. Successive samples are
 * relaxed with {@link Sky#approach} so the weather changes gradually.
 */
public final class SkyState {
    private SkyState() {}

    /** Reused sample buffer filled by {@link Sky#local}. */
    private static final float[] SKY = new float[2];

    /** The dimension the locals below describe, or {@code null}: nothing sampled. */
    private static @Nullable ResourceKey<Level> ruled;
    private static float rain;
    private static float storm;

    /** The column the locals were sampled at. */
    private static double viewerX;
    private static double viewerZ;

    /**
     * Sample the local weather and fold it toward the previous answer. A dimension change
     * restarts the relax at the new sample.
     */
    public static void tick(ClientLevel level, Vec3 viewer) {
        // With no local sample the dimension is forgotten, so rain and thunder fall back to the
        // level's own values.
        if (!Sky.local(level, viewer.x, viewer.z, SKY)) {
            ruled = null;
            return;
        }
        viewerX = viewer.x;
        viewerZ = viewer.z;
        ResourceKey<Level> dimension = level.dimension();
        // On the first sample or after a dimension change, the new values are taken as they are,
        // not relaxed from the old ones.
        boolean arriving = !dimension.equals(ruled);
        rain = arriving ? Sky.rain(SKY) : Sky.approach(rain, Sky.rain(SKY));
        storm = arriving ? Sky.storm(SKY) : Sky.approach(storm, Sky.storm(SKY));
        ruled = dimension;
    }

    /** Forget the ruled dimension: the next tick starts from a fresh sample. */
    public static void reset() { ruled = null; }

    /** Whether the local sample describes this level's dimension. */
    public static boolean local(@Nullable Level level) {
        return level != null && level.dimension().equals(ruled);
    }

    /** The rain the player stands in — or the level's own. */
    public static float rain(Level level, float partialTick) {
        return local(level) ? rain : level.getRainLevel(partialTick);
    }

    /** The thunder the player stands in — {@code storm × rain} — or the level's own. */
    public static float thunder(Level level, float partialTick) {
        // Storm is stored on its own and scaled by rain here, so thunder can never be above rain.
        return local(level) ? storm * rain : level.getThunderLevel(partialTick);
    }

    /** The local sample as a {@link WaveServer.HostSky}, or {@code null} when nothing is sampled. */
    public static WaveServer.@Nullable HostSky host() {
        // Read once, so the null check and the record use the same value.
        ResourceKey<Level> dimension = ruled;
        return dimension == null
                ? null
                : new WaveServer.HostSky(dimension, viewerX, viewerZ, rain, storm * rain);
    }
}
