package dev.galvimex.whitecap;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import dev.galvimex.whitecap.wave.SeaSettings;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

import net.neoforged.fml.loading.FMLPaths;

/**
 * User-editable tuning, persisted to {@code config/whitecap.json}.
 */
public class WhitecapConfig {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static WhitecapConfig instance;

    /** Master on/off. Off = pure vanilla waves. */
    public boolean enabled = true;

    /**
     * Water style. Stored as a name so the value is self-describing in the JSON
     * (configs without the field fall back to {@link #STYLE_VANILLA}); exposed as
     * an int via {@link #styleId()}.
     */
    public String style = STYLE_VANILLA;

    /** Style names. */
    public static final String STYLE_VANILLA = "vanilla";
    public static final String STYLE_CINEMATIC = "cinematic";

    /** Shader debug view (0 = normal). Transient, so it is not written to the JSON. */
    public transient int debugMode = 0;

    /** Swell height. */
    public float swellHeight = 0.9f;

    /** Swell multiplier while raining. */
    public float rainSwell = 1.4f;
    /** Swell multiplier during thunderstorms. */
    public float thunderSwell = 2.0f;

    /** Primary swell period (seconds). */
    public float swellPeriod = 10f;
    /** Swell bearing in degrees. */
    public float swellDirection = 25f;
    /** Directional spread of the primary swell. */
    public float swellSpread = 0.5f;
    /** Strength of the secondary crossing swell. */
    public float crossSwell = 0.45f;
    /** Strength of the wind chop. */
    public float windSea = 0.4f;
    /** Small-scale roughness around the swell components. */
    public float variety = 0.6f;

    /** Surf set period (seconds). */
    public float surfInterval = 10f;
    public float surfSets = 0.6f;
    public float surfIrregularity = 0.5f;
    /** Keep surf features out of non-ocean water. */
    public boolean oceanOnly = true;

    public float whitecaps = 0f;

    /** Boat-physics engagement. */
    public enum BoatPhysics { AUTO, ALWAYS, VISUAL, OFF }
    public String boatPhysics = "auto";

    /** How much the boat visibly tilts (0..1.5). */
    public float boatTilt = 1.0f;

    public boolean entityBobbing = true;
    public boolean bobOtherPlayers = false;
    public float surfPush = 0.3f;
    public boolean surfSpray = true;

    /** DRY vs VANILLA ship interiors. Stored by name, not ordinal, so the JSON
     *  does not depend on the enum's constant order. */
    public enum ShipInteriors { DRY, VANILLA }
    public String shipInteriors = "dry";

    /** Opacity of the water surface sheet — 0 = invisible, 1 = opaque. */
    public float sheetOpacity = 1.0f;

    /** Multiplier on the computed surf push (0 = off, 2 = maximum). */
    public float surfStrength = 1.0f;

    /** Foam intensity (0..1). */
    public float foamIntensity = 0.92f;

    /** Fresnel reflection blend scale. 0 = flat surface color, >1 = stronger reflection. */
    public float fresnelStrength = 1.0f;

    /** Sun-glint intensity. 0 = off, 1 = full. */
    public float sunGlint = 1.0f;

    public boolean waveLight = true;

    public boolean shoreFoam = true;

    public boolean weatherEffects = true;

    public boolean caustics = true;

    public boolean clearWater = true;

    public float waterClarity = 12f;

    /** Refraction strength. 0 = off. */
    public float refraction = 1.0f;

    /** Volume of the ocean ambient sounds. 0 = mute. */
    public float oceanSounds = 1.0f;

    public int radius = 512;

    /** Wave component count — 2 Low / 3 Medium / 4 High. */
    public static final int QUALITY_LOW = 2;
    public static final int QUALITY_MEDIUM = 3;
    public static final int QUALITY_HIGH = 4;
    public int quality = 3;

    public boolean shaderPackWaves = true;
    public boolean shaderPackFoam = true;
    public float shaderPackShading = 0.3f;
    /** Keep waves rolling beyond render distance. */
    public boolean distantWaves = true;
    /** Range of distant waves, in blocks. */
    public int distantWaveRange = 2048;

    public boolean streamCurrents = true;

    /** Chat notices. */
    public boolean chatNotices = true;

    /** Effective swell amplitude. */
    public float swellHeight() { return SeaSettings.clamp(swellHeight, 0f, 3f); }

    /** Effective rain and thunder multipliers. */
    public float rainSwell() { return SeaSettings.clamp(rainSwell, 1f, 2f); }
    public float thunderSwell() { return SeaSettings.clamp(thunderSwell, 1f, 3f); }

    /** Effective sea parameters, clamped to safe ranges. */
    public float swellPeriod() { return SeaSettings.clamp(swellPeriod, 5f, 16f); }
    /**
     * Direction is wrapped rather than clamped, so for example 385 and 25 give the same bearing.
     */
    public float swellDirection() { return SeaSettings.wrapDegrees(swellDirection); }
    public float swellSpread() { return clamp(swellSpread, 0f, 1f); }
    public float crossSwell() { return clamp(crossSwell, 0f, 1f); }
    public float windSea() { return clamp(windSea, 0f, 1f); }
    public float variety() { return clamp(variety, 0f, 1f); }
    public float surfInterval() { return SeaSettings.clamp(surfInterval, 4f, 18f); }
    public float surfSets() { return clamp(surfSets, 0f, 1f); }
    public float surfIrregularity() { return clamp(surfIrregularity, 0f, 1f); }

    public float whitecaps() { return clamp(whitecaps, 0f, 1f); }

    public float shaderPackShading() { return clamp(shaderPackShading, 0f, 1f); }

    public float boatTilt() { return clamp(boatTilt, 0f, 1.5f); }

    public float surfPush() { return clamp(surfPush, 0f, 1f); }

    public float sheetOpacity() { return clamp(sheetOpacity, 0f, 1f); }

    public float surfStrength() { return SeaSettings.clamp(surfStrength, 0f, 2f); }

    public float foamIntensity() { return clamp(foamIntensity, 0f, 1f); }

    public float fresnelStrength() { return clamp(fresnelStrength, 0f, 1.5f); }

    public float sunGlint() { return clamp(sunGlint, 0f, 1f); }

    public float waterClarity() { return clamp(waterClarity, 3f, 40f); }

    public float refraction() { return clamp(refraction, 0f, 2f); }

    public float oceanSounds() { return clamp(oceanSounds, 0f, 1f); }

    /**
     * Values outside 96..512 are pulled in, so 1000 gives 512 and 10 gives 96.
     */
    public int radius() { return clamp(radius, 96, 512); }

    /**
     * Clamped to QUALITY_LOW..QUALITY_HIGH, so 5 gives 4 components.
     */
    public int qualityComponents() { return clamp(quality, QUALITY_LOW, QUALITY_HIGH); }

    public int distantWaveRange() { return clamp(distantWaveRange, 256, 16384); }

    /** The effective sea parameters as one value. */
    public SeaSettings sea() {
        // Every argument goes through its clamped getter, so SeaSettings never receives raw
        // out-of-range values.
        return new SeaSettings(swellHeight(), surfStrength(), qualityComponents(),
            rainSwell(), thunderSwell(), swellPeriod(), swellDirection(), swellSpread(), crossSwell(),
            windSea(), variety(), surfInterval(), surfSets(), surfIrregularity());
    }

    public boolean seaEquals(SeaSettings s) {
        // Compares the clamped effective values, not the raw fields, so an out-of-range field
        // equals its clamped SeaSettings counterpart; float equality is exact.
        return s.swellHeight() == swellHeight() && s.surfStrength() == surfStrength()
            && s.quality() == qualityComponents()
            && s.rainSwell() == rainSwell() && s.thunderSwell() == thunderSwell()
            && s.swellPeriod() == swellPeriod() && s.swellDirection() == swellDirection()
            && s.swellSpread() == swellSpread() && s.crossSwell() == crossSwell()
            && s.windSea() == windSea() && s.variety() == variety()
            && s.surfInterval() == surfInterval() && s.surfSets() == surfSets()
            && s.surfIrregularity() == surfIrregularity();
    }

    /** 0 = vanilla, 1 = cinematic. Unknown names fall back to vanilla. */
    public int styleId() { return STYLE_CINEMATIC.equalsIgnoreCase(style) ? 1 : 0; }

    /**
     * True only for "cinematic" in any case; any other string counts as vanilla.
     */
    public boolean cinematic() { return styleId() == 1; }

    public void setCinematic(boolean v) { this.style = v ? STYLE_CINEMATIC : STYLE_VANILLA; }

    /**
     * Case-insensitive lookup by name; an unknown or null string falls back to AUTO instead of
     * failing.
     */
    public BoatPhysics boatPhysics() {
        for (BoatPhysics m : BoatPhysics.values())
            if (m.name().equalsIgnoreCase(boatPhysics)) return m;
        return BoatPhysics.AUTO;
    }

    public void setBoatPhysics(BoatPhysics m) {
        // Written in lower case with Locale.ROOT so the JSON matches the stored defaults whatever
        // the system locale.
        this.boatPhysics = m.name().toLowerCase(Locale.ROOT);
    }

    /**
     * Unknown or null names fall back to DRY.
     */
    public ShipInteriors shipInteriors() {
        for (ShipInteriors m : ShipInteriors.values())
            if (m.name().equalsIgnoreCase(shipInteriors)) return m;
        return ShipInteriors.DRY;
    }

    public void setShipInteriors(ShipInteriors m) {
        this.shipInteriors = m.name().toLowerCase(Locale.ROOT);
    }

    private static int clamp(int v, int lo, int hi) {
        return Math.max(lo, Math.min(hi, v));
    }

    private static float clamp(float v, float lo, float hi) {
        return Math.max(lo, Math.min(hi, v));
    }

    /** Schema version. Files with an older version are migrated on load. */
    public int configVersion;
    private static final int CONFIG_VERSION = 2;

    private static Path file() {
        return FMLPaths.CONFIGDIR.get().resolve("whitecap.json");
    }

    /**
     * Loads lazily on first use and caches the result; later calls return the same object until
     * reload().
     */
    public static WhitecapConfig get() {
        if (instance == null) {
            instance = load();
        }
        return instance;
    }

    /** Re-read config/whitecap.json. */
    public static void reload() {
        // Clearing the cached instance forces get() to read the file again.
        instance = null;
        get();
    }

    private static WhitecapConfig load() {
        Path path = file();
        try {
            if (Files.exists(path)) {
                // A file that parses to null (for example an empty file) falls through to fresh
                // defaults, which then overwrite it.
                WhitecapConfig cfg = GSON.fromJson(Files.readString(path), WhitecapConfig.class);
                if (cfg != null) {
                    // Migrate old values in memory and rewrite the file immediately.
                    if (cfg.configVersion < CONFIG_VERSION) {
                        // Replace the old defaults; values the user chose are left alone.
                        if (cfg.configVersion < 2) {
                            // Migration only swaps a value that still equals the exact old default
                            // (0.7 to 0.9, 0.3 to 0), so any value the user changed survives.
                            if (cfg.swellHeight == 0.7f) cfg.swellHeight = 0.9f;
                            if (cfg.whitecaps == 0.3f) cfg.whitecaps = 0f;
                        }
                        // The version is bumped before saving so the rewritten file is not
                        // migrated again on the next load.
                        cfg.configVersion = CONFIG_VERSION;
                        cfg.save();
                    }
                    return cfg;
                }
            }
        } catch (Exception e) {
            // Any read or parse failure is logged and replaced by defaults; the save below then
            // overwrites the unreadable file.
            Whitecap.LOGGER.warn("[Whitecap] Failed to read config, using defaults", e);
        }
        // Reached when the file is missing, parses to null or fails; defaults are written at once
        // so the file always exists afterwards.
        WhitecapConfig cfg = new WhitecapConfig();
        cfg.configVersion = CONFIG_VERSION;
        cfg.save();
        return cfg;
    }

    /**
     * Write failures are only logged, so the in-memory values stay in effect even when the file is
     * not updated.
     */
    public void save() {
        try {
            Files.writeString(file(), GSON.toJson(this));
        } catch (IOException e) {
            Whitecap.LOGGER.warn("[Whitecap] Failed to write config", e);
        }
    }
}
