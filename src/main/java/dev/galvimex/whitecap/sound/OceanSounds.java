package dev.galvimex.whitecap.sound;

import dev.galvimex.whitecap.Whitecap;
import dev.galvimex.whitecap.WhitecapConfig;
import dev.galvimex.whitecap.hull.Hulls;
import dev.galvimex.whitecap.render.SeaState;
import dev.galvimex.whitecap.render.SkyState;
import dev.galvimex.whitecap.render.Tile;
import dev.galvimex.whitecap.render.TileStore;
import dev.galvimex.whitecap.render.WaveSurface;
import dev.galvimex.whitecap.render.WhitecapRenderer;
import dev.galvimex.whitecap.wave.WaveModel;
import dev.galvimex.whitecap.wave.WaveParams;
import dev.galvimex.whitecap.wave.WaveTime;

import java.util.Arrays;
import java.util.Locale;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;

import org.jetbrains.annotations.Nullable;

/**
 * The player's point of contact with the ocean: presence and weather
 * ambience loops driven by the {@link SeaState}, plus one-shot voices
 * at sampled surface points read through the {@link WaveModel.Sampler}:
 *
 * <ul>
 * <li><b>Crash</b> ({@code ambient.surf}): where a crest sits inside the
 *     broken band window with enough {@code surfPart}, louder with
 *     stronger surf.</li>
 * <li><b>Hiss</b> ({@code ambient.wash}): within ~2 blocks of the shore,
 *     before the break window. Gated by overall presence so it stays
 *     silent at a lake edge.</li>
 * </ul>
 *
 * The one-shots only play when the sea isn't flat and surf strength is
 * above 0.
 */
public final class OceanSounds {

    public static final OceanSounds INSTANCE = new OceanSounds();

    static final SoundEvent SEA = event("ambient.sea");

    static final SoundEvent STORM = event("ambient.sea_storm");

    static final SoundEvent SURF = event("ambient.surf");

    static final SoundEvent WASH = event("ambient.wash");

    // Weak presence sampling: a few random darts within ~24 blocks,
    // 1/(1+d/8) weighted - the player's own column counts ~4x the rim.
    private static final int SURVEY_DARTS = 10;

    private static final double SURVEY_REACH = 24.0;

    // Surf darts land between SURF_NEAR and SURF_FAR blocks from the camera.
    private static final int SURF_DARTS = 8;

    private static final double SURF_NEAR = 3.0;

    private static final double SURF_FAR = 24.0;

    private static final float SEA_MAX = 0.35F;

    private static final float STORM_MAX = 0.45F;

    private static final float SURF_MAX = 0.55F;

    private static final float WASH_MAX = 0.3F;

    // Minimum surfPart for a crest to count as crashing.
    private static final float CRASHING = 0.1F;

    // Band phase window in which a crest counts as broken whitewater.
    private static final float BROKEN_START = 0.8F;

    private static final float BROKEN_END = 1.35F;

    // Hiss only within this distance of the shore.
    private static final float WASH_REACH = 2.0F;

    private final RandomSource random = RandomSource.create();

    @Nullable
    private Loop sea;

    @Nullable
    private Loop storm;

    private float presence;

    private int surfCooldown;

    // Diagnostics: the last survey's values, shown by describe().
    private float lastNear;

    private float lastCalm;

    private int washCooldown;

    // Where the last few crashes fired: nearby darts inside the memory
    // window are skipped.
    private final double[] recentX = new double[6];

    private final double[] recentZ = new double[6];

    private final int[] recentAge = new int[6];

    private OceanSounds() {
        Arrays.fill(recentAge, Integer.MAX_VALUE);
    }

    public String describe() {
        return String.format(Locale.ROOT, "presence %.2f, near %.2f, sea loop %.3f",
                presence, lastNear, lastCalm);
    }

    private static SoundEvent event(String path) {
        return SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("whitecap", path));
    }

    @SubscribeEvent
    public void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        float master = WhitecapConfig.get().oceanSounds();
        if (level == null || mc.player == null || master <= 0.0F || Whitecap.standingDown()) {
            presence = 0.0F;
            setLoops(mc, 0.0F, 0.0F);
            return;
        }
        if (mc.isPaused()) {
            return;
        }

        Camera camera = mc.gameRenderer.getMainCamera();
        Vec3 cam = camera.getPosition();
        TileStore store = WhitecapRenderer.INSTANCE.store();
        double t = WaveTime.seconds(level, 1.0F);
        WaveParams params = SeaState.params(level, 1.0F);

        float open = 0.0F;
        float weights = 0.0F;
        float seaY = Float.NaN;
        for (int i = 0; i < SURVEY_DARTS; i++) {
            double a = random.nextDouble() * (Math.PI * 2.0);
            // Square root of a uniform draw spreads darts evenly over the disc area instead of
            // bunching them at the centre.
            double r = SURVEY_REACH * Math.sqrt(random.nextDouble());
            double x = cam.x + Math.cos(a) * r;
            double z = cam.z + Math.sin(a) * r;
            // At r = 0 the weight is 1; at the 24-block rim it is 1/(1+3) = 0.25.
            float w = 1.0F / (1.0F + (float) r / 8.0F);
            weights += w;
            float column = openSea(store, x, z);
            if (column > 0.0F) {
                open += w * column;
                // Keeps the last open-sea column's base height; stays NaN if no dart hit open sea,
                // which makes height 0 below.
                seaY = WaveSurface.baseSurfaceY(store, x, z);
            }
        }
        // Weighted open-sea share, scaled by 1.4 so a mostly open survey
        // saturates; presence eases toward it.
        float target = weights > 0.0F ? Math.min(1.0F, open / weights * 1.4F) : 0.0F;
        // Eases 3% of the gap per tick, so a jump in target takes many ticks to be heard.
        presence += (target - presence) * 0.03F;

        // Positive when the camera is above the sea surface, negative when below it.
        float height = Float.isNaN(seaY) ? 0.0F : (float) (cam.y - seaY);
        // Full at 6 blocks or less above the sea, fading to 0 by 40 blocks up.
        float near = 1.0F - smoothstep(6.0F, 40.0F, height);
        near *= 1.0F - underSea(height, camera);
        // Muffled while the camera is underwater.
        if (camera.getFluidInCamera() == FogType.WATER) {
            near *= 0.2F;
        }

        float thunder = SkyState.thunder(level, 1.0F);
        float rain = SkyState.rain(level, 1.0F);
        // A maximum displacement of 2 blocks or more counts as full swell.
        float swell = Math.min(1.0F, params.maxDisplacement() / 2.0F);
        // Thunder takes up to 60% off the calm bed, while the storm bed below rises with it.
        float calm = presence * near * (0.45F + 0.55F * swell) * (1.0F - 0.6F * thunder) * SEA_MAX * master;
        // Rain alone drives the storm bed at 35% of its strength; thunder drives it fully.
        float gale = presence * near * Math.max(thunder, rain * 0.35F) * STORM_MAX * master;
        setLoops(mc, calm, gale);
        lastNear = near;
        lastCalm = calm;

        // Spatial one-shots: crashes and wash at sampled surface points.
        if (surfCooldown > 0) {
            // Cooldowns and crash ages keep counting even when the sea is flat and no one-shot is
            // tried.
            surfCooldown--;
        }
        if (washCooldown > 0) {
            washCooldown--;
        }
        for (int k = 0; k < recentAge.length; k++) {
            // MAX_VALUE marks an empty slot and is never incremented, so it cannot overflow.
            if (recentAge[k] != Integer.MAX_VALUE) {
                recentAge[k]++;
            }
        }
        if (params.flat() || params.surfStrength() <= 0.0F) {
            return;
        }
        WaveModel.Sampler s = WaveSurface.sampler();
        // Each dart may fire a crash or, failing that, a wash, while
        // either cooldown is open.
        for (int i = 0; i < SURF_DARTS && (surfCooldown == 0 || washCooldown == 0); i++) {
            double a = random.nextDouble() * (Math.PI * 2.0);
            double r = SURF_NEAR + (SURF_FAR - SURF_NEAR) * Math.sqrt(random.nextDouble());
            double x = cam.x + Math.cos(a) * r;
            double z = cam.z + Math.sin(a) * r;
            float y = WaveSurface.surfaceY(store, params, t, x, z);
            if (Float.isNaN(y)) {
                continue;
            }
            // Read right after surfaceY, which fills the shared sampler; the sampler's values
            // belong to this dart only.
            float phase = s.bandBlocks();
            // Points covered by a hull are skipped so no surf sounds inside a boat or ship.
            if (Hulls.INSTANCE.holds(x, z, y, s.base(), false)) {
                continue;
            }
            if (surfCooldown == 0 && s.surfPart() >= CRASHING
                    && phase >= BROKEN_START && phase <= BROKEN_END
                    && !heardNear(x, z)) {
                // A surfPart of 0.1 gives 0.35 loudness before scaling; 0.29 or more reaches full.
                float vol = Mth.clamp(s.surfPart() * 3.5F, 0.35F, 1.0F) * SURF_MAX * master * near;
                play(mc, SURF, vol, 0.85F + 0.3F * random.nextFloat(), x, y, z);
                remember(x, z);
                // 4 to 8 ticks before the next crash.
                surfCooldown = 4 + random.nextInt(5);
            } else if (washCooldown == 0 && s.shoreDistance() < WASH_REACH && phase < BROKEN_START
                    && presence > 0.05F) {
                // Before the break window, close to the shore: the quiet wash.
                play(mc, WASH, WASH_MAX * master * near, 0.9F + 0.25F * random.nextFloat(), x, y, z);
                // 50 to 89 ticks: the wash is much rarer than crashes.
                washCooldown = 50 + random.nextInt(40);
            }
        }
    }

    /** How far below the sea surface the camera is, as a 0..1 weight. */
    private static float underSea(float height, Camera camera) {
        // In water the caller applies its own muffling instead.
        if (camera.getFluidInCamera() == FogType.WATER) {
            return 0.0F;
        }
        // No damping until 1 block below the surface; full at 5 blocks below, which silences the
        // beds.
        return smoothstep(1.0F, 5.0F, -height);
    }

    /**
     * Open-sea confidence of one column (0..1): deep, or carrying our
     * whitecaps. Shallow capless water - submerged bars, shelves - is 0.
     */
    private static float openSea(TileStore store, double x, double z) {
        int bx = Mth.floor(x);
        int bz = Mth.floor(z);
        // Block to chunk coordinates by shifting 4 bits.
        Tile tile = store.tile(ChunkPos.asLong(bx >> 4, bz >> 4));
        if (tile == null || tile.colSurfH == null) {
            return 0.0F;
        }
        // Column index within the 16x16 tile, row-major on z.
        int ci = (bz & 15) << 4 | (bx & 15);
        if (Float.isNaN(tile.colSurfH[ci])) {
            return 0.0F;
        }
        // Depth 3 or less gives 0, 10 or more gives 1.
        float deep = smoothstep(3.0F, 10.0F, tile.colDepth[ci]);
        // An energy of one third or more counts as fully open.
        float surf = Mth.clamp(tile.colEnergy[ci] * 3.0F, 0.0F, 1.0F);
        return Math.max(deep, surf);
    }

    /** Was there a crash nearby, both recently and close by? */
    private boolean heardNear(double x, double z) {
        for (int k = 0; k < recentAge.length; k++) {
            // Within the last 70 ticks.
            if (recentAge[k] < 70) {
                double dx = recentX[k] - x;
                double dz = recentZ[k] - z;
                // Within 12 blocks: keeps one shore from crashing in a rapid chain.
                if (dx * dx + dz * dz < 12.0 * 12.0) {
                    return true;
                }
            }
        }
        return false;
    }

    private void remember(double x, double z) {
        int oldest = 0;
        // An empty slot holds MAX_VALUE and so is picked before any used one.
        for (int k = 1; k < recentAge.length; k++) {
            if (recentAge[k] > recentAge[oldest]) {
                oldest = k;
            }
        }
        recentX[oldest] = x;
        recentZ[oldest] = z;
        recentAge[oldest] = 0;
    }

    private void play(Minecraft mc, SoundEvent ev, float volume, float pitch, double x, double y, double z) {
        // Very quiet one-shots are dropped instead of played.
        if (volume <= 0.01F) {
            return;
        }
        mc.getSoundManager().play(
                new SimpleSoundInstance(ev, SoundSource.AMBIENT, volume, pitch, random, x, y, z));
    }

    /**
     * Called with zeros when disabled, so running loops fade and stop rather than cutting off.
     */
    private void setLoops(Minecraft mc, float calm, float gale) {
        sea = steer(mc, sea, SEA, calm);
        storm = steer(mc, storm, STORM, gale);
    }

    /** Sets a loop's target, starting a new one if needed; null while there is nothing to play. */
    @Nullable
    private static Loop steer(Minecraft mc, @Nullable Loop loop, SoundEvent ev, float target) {
        // A loop the sound manager dropped or stopped is replaced, not steered.
        if (loop != null && (loop.isStopped() || !mc.getSoundManager().isActive(loop))) {
            loop = null;
        }
        if (loop == null) {
            // Does not start a loop for a near-silent target; 0.02 matches the stop threshold in
            // Loop.tick.
            if (target < 0.02F) {
                return null;
            }
            loop = new Loop(ev);
            mc.getSoundManager().play(loop);
        }
        loop.target = target;
        return loop;
    }

    private static float smoothstep(float lo, float hi, float v) {
        // Clamps before the cubic, so values outside lo..hi give exactly 0 or 1.
        float t = Mth.clamp((v - lo) / (hi - lo), 0.0F, 1.0F);
        return t * t * (3.0F - 2.0F * t);
    }

    /** A looping ambience bed: volume slopes toward its target. */
    private static final class Loop extends AbstractTickableSoundInstance {

        float target;

        Loop(SoundEvent ev) {
            super(ev, SoundSource.AMBIENT, SoundInstance.createUnseededRandom());
            looping = true;
            delay = 0;
            // Starts almost silent and fades in through tick.
            volume = 0.001F;
            // Relative with no attenuation: the bed plays at the listener, not at a world point.
            relative = true;
            attenuation = Attenuation.NONE;
        }

        @Override
        public void tick() {
            // Moves 4% of the gap per tick toward the target.
            volume += (target - volume) * 0.04F;
            // Stop once faded out with nothing left to play.
            if (target < 0.02F && volume < 0.005F) {
                stop();
            }
        }

        @Override
        public boolean canStartSilent() {
            // Lets the loop start at near-zero volume instead of being refused as silent.
            return true;
        }
    }
}
