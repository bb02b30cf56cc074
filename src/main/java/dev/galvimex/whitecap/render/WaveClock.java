package dev.galvimex.whitecap.render;

import com.mojang.blaze3d.shaders.Uniform;

import dev.galvimex.whitecap.WaveConstants;
import dev.galvimex.whitecap.WhitecapConfig;
import dev.galvimex.whitecap.field.Currents;
import dev.galvimex.whitecap.wave.SeaSpectrum;
import dev.galvimex.whitecap.wave.WaveModel;
import dev.galvimex.whitecap.wave.WaveParams;
import dev.galvimex.whitecap.wave.WaveTime;

import java.util.Arrays;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.world.phys.Vec3;

/**
 * The per-frame wave, sun and weather state of the sheet, and the one place their
 * uniforms are written.
 */
public final class WaveClock {

    /** The wave model, evaluated once per frame. */
    private final WaveModel.Instant instant = new WaveModel.Instant();

    /// The sheet's waves flattened for the shader: 4 floats per system (m, n, amp, phase),
    /// the angular speeds alongside. Up to 16 systems.
    private final float[] seaWaves = new float[64];
    /**
     * One angular speed per system, at the same index as that system's four floats in seaWaves.
     */
    private final float[] seaOmega = new float[16];

    /** Travel phase of the near surface ripples, in {@code [0, 64)}. */
    private float surfTravel;
    /** Travel phase of the whitecap and streak layers, slower than the ripples. */
    private float capTravel;

    /** Direction toward the sun in the XY plane. */
    private float sunX, sunY;
    /** The horizon color the surface fades distance into. */
    private Vec3 skyColor = new Vec3(0.4, 0.6, 1.0);

    /** Sheet scalars from the active weather. */
    private float rain;
    private float thunder;
    private float moon = 1.0f;
    /** Bounded animation clock for the procedural particle streaks: {@code seconds} mod {@link #FX_PERIOD}. */
    private float fxTime;

    private double seconds;

    /** One loop of the weather effect clock, in seconds. */
    public static final double FX_PERIOD = 256.0;

    // The sea state of the last update().
    private WaveParams sea = SeaState.current();

    /** The sim clock {@link #update} drives the spectrum from. */
    public static double secondsAt(ClientLevel level, float partialTick) {
        return WaveTime.seconds(level, partialTick);
    }

    /**
     * Evaluate the wave model and weather once.
     *
     * The spectrum runs off {@link WaveTime#seconds}.
     */
    public void update(ClientLevel level, float partialTick) {
        seconds = secondsAt(level, partialTick);
        sea = SeaState.params(level, partialTick);
        instant.at(sea, seconds);
        SeaSpectrum sp = sea.spectrum();

        // Flatten this frame's systems for the shader: 4 floats per system
        // (m, n, amp, phase), plus the angular speeds.
        Arrays.fill(seaWaves, 0f);
        Arrays.fill(seaOmega, 0f);
        // Assumes sp.count is at most 16; a larger count would overrun both arrays.
        for (int i = 0; i < sp.count; i++) {
            seaWaves[i * 4]     = sp.m[i];
            seaWaves[i * 4 + 1] = sp.n[i];
            seaWaves[i * 4 + 2] = sp.amp[i];
            seaWaves[i * 4 + 3] = instant.tau[i];
            seaOmega[i]         = (float) sp.omega[i];
        }
        // The near surface ripples and the whitecap/streak layers advect at fixed speeds
        // and wrap at 64.
        surfTravel = (float) ((3.4f * seconds) % 64.0);
        capTravel  = (float) ((0.35f * seconds) % 64.0);
        // Sun direction from the time of day.
        double theta = level.getTimeOfDay(partialTick) * (Math.PI * 2.0);
        sunX = -(float) Math.sin(theta);
        sunY = (float) Math.cos(theta);
        // The partial tick is clamped to [0, 1] before the weather lookups; the wave clock above
        // takes it as given.
        float pt = Math.max(0.0f, Math.min(1.0f, partialTick));
        rain = SkyState.rain(level, pt);
        thunder = SkyState.thunder(level, pt);
        moon = level.getMoonBrightness();
        // For example, 1000 s becomes 1000 mod 256 = 232, so the shader multiplies a small number
        // and the float keeps its fraction.
        fxTime = (float) (seconds % FX_PERIOD); // modulate before the GPU `* Time` so the streaks never lose precision
    }

    /** The horizon color the sheet fades distance into. */
    public void setSkyColor(Vec3 sky) {
        skyColor = sky;
    }

    public double seconds() {
        return seconds;
    }

    /** The sea state of the last update, or the current one before any. */
    public WaveParams sea() {
        return sea;
    }

    public WaveModel.Instant instant() {
        return instant;
    }

    /** Push the per-frame sea/sky uniforms into {@code sh}. Thin adapter over the Sink form. */
    public void uploadFrameUniforms(ShaderInstance sh, float fieldRadius) {
        writeFrame(new InstanceSink(sh), fieldRadius);
    }

    /**
     * Write every per-frame wave/sea/sky uniform the sheet shaders declare.
     */
    public void writeFrame(Sink sh, float fieldRadius) {
        WhitecapConfig cfg = WhitecapConfig.get();
        SeaSpectrum sp = sea.spectrum();
        // The wave field:
        sh.setArray("SeaWaves", seaWaves);
        sh.setArray("SeaOmega", seaOmega);
        // The three per-band system counts and the inverse sigma share one vec4.
        sh.set4("SeaInfo", sp.systemCount[0], sp.systemCount[1], sp.systemCount[2], sp.invSigma);
        // Region: .xy = drift, .z = variety, .w = surf clock.
        sh.set4("SeaRegion", instant.driftX, instant.driftZ, sea.variety(), instant.surfClock);
        sh.set4("SeaMod", sp.modCell, 0.0f, 0.0f, 0.0f);
        sh.set4("SeaSurf", sea.surfSpacing(), 0.55f * sea.surfIrregularity(), sea.surfSets(), sea.surfIrregularity());
        sh.set4("SeaLook", cfg.whitecaps(), sp.windA, sp.windB, capTravel);
        sh.set1("SurfTravel", surfTravel);

        sh.set3("SunDir", sunX, sunY, 0.0f);
        sh.set3("SkyColor", (float) skyColor.x, (float) skyColor.y, (float) skyColor.z);
        sh.set4("Tuning", sea.swellHeight(), cfg.sheetOpacity(), cfg.foamIntensity(), fieldRadius);
        sh.set4("Tuning2", sea.surfStrength(), cfg.fresnelStrength(),
                cfg.sunGlint(), sea.maxDisplacement());
        sh.setInt("Style", cfg.styleId());
        sh.setInt("DebugMode", cfg.debugMode);
        // Weather / sky scalars + animation clock.
        sh.set4("Weather", rain, thunder, moon, fxTime);
        // Effect toggles (1 = on): wave lighting, shore foam, weather effects, caustics.
        sh.set4("Effects", cfg.waveLight ? 1f : 0f, cfg.shoreFoam ? 1f : 0f,
                cfg.weatherEffects ? 1f : 0f, cfg.caustics ? 1f : 0f);
        // Water clarity and refraction.
        sh.set4("WaterParams", cfg.waterClarity(), cfg.refraction(), 0.0f, 0.0f);
        // The active block-water sprite as U0,V0,U1,V1.
        float[] uv = WhitecapRenderTypes.waterSpriteUV();
        sh.set4("WaterSpriteUV", uv[0], uv[1], uv[2], uv[3]);
        sh.setInt("SpriteScale", WhitecapRenderTypes.waterSpriteScale());
        // The flowing sprite is written only while currents are active.
        if (Currents.ACTIVE) {
            float[] flow = WhitecapRenderTypes.waterFlowUV();
            sh.set4("FlowSpriteUV", flow[0], flow[1], flow[2], flow[3]);
        }
    }

    /**
     * Where the wave uniforms go.
     */
    public interface Sink {
        void set1(String name, float x);
        void set3(String name, float x, float y, float z);
        void set4(String name, float x, float y, float z, float w);
        void setArray(String name, float[] values);
        /** An integer uniform. */
        void setInt(String name, int value);
    }

    /** The live-shader receiver: each call is a uniform lookup, skipped if the shader lacks it. */
    private record InstanceSink(ShaderInstance sh) implements Sink {
        public void set1(String n, float x) {
            Uniform u = sh.getUniform(n);
            if (u != null) u.set(x);
        }
        public void set3(String n, float x, float y, float z) {
            Uniform u = sh.getUniform(n);
            if (u != null) u.set(x, y, z);
        }
        public void set4(String n, float x, float y, float z, float w) {
            Uniform u = sh.getUniform(n);
            if (u != null) u.set(x, y, z, w);
        }
        public void setArray(String n, float[] v) {
            Uniform u = sh.getUniform(n);
            if (u != null) u.set(v);
        }
        public void setInt(String n, int v) {
            Uniform u = sh.getUniform(n);
            if (u != null) u.set(v);
        }
    }

    /** Wraps a block anchor into the sea periods (1024 and 16384) and the foam period (64). */
    public static void bakeOrigins(float[] seaOut, int ax, int az, float[] foamOut) {
        // floorMod keeps negative anchors in range; for example, -1 mod 1024 gives 1023 where %
        // would give -1.
        seaOut[0] = Math.floorMod(ax, WaveConstants.SPEC_PERIOD);
        seaOut[1] = Math.floorMod(az, WaveConstants.SPEC_PERIOD);
        seaOut[2] = Math.floorMod(ax, WaveConstants.REGION_PERIOD);
        seaOut[3] = Math.floorMod(az, WaveConstants.REGION_PERIOD);
        foamOut[0] = Math.floorMod(ax, 64);
        foamOut[1] = Math.floorMod(az, 64);
    }
}
