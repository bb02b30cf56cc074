/*
 * Holds the server's sea and boat settings, read once from whitecap-server.json in the loader's
 * config directory and written as pretty-printed JSON through Gson. The public fields take raw
 * JSON values, with wave defaults copied from SeaSettings.DEFAULTS. Callers should read them
 * through sea(), surfPush() and sableWaveStrength(), which clamp them into range. load() returns
 * the parsed file, or defaults when the file is absent, unreadable or parses to null.
 */
package dev.galvimex.whitecap.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import dev.galvimex.whitecap.WhitecapCommon;
import dev.galvimex.whitecap.wave.SeaSettings;

import java.nio.file.Files;
import java.nio.file.Path;

import net.neoforged.fml.loading.FMLPaths;

public final class WhitecapServerConfig {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    public boolean enabled = true;

    public float swellHeight = SeaSettings.DEFAULTS.swellHeight();

    public float surfStrength = SeaSettings.DEFAULTS.surfStrength();

    public int quality = SeaSettings.DEFAULTS.quality();

    public float rainSwell = SeaSettings.DEFAULTS.rainSwell();

    public float thunderSwell = SeaSettings.DEFAULTS.thunderSwell();

    public float swellPeriod = SeaSettings.DEFAULTS.swellPeriod();

    public float swellDirection = SeaSettings.DEFAULTS.swellDirection();

    public float swellSpread = SeaSettings.DEFAULTS.swellSpread();

    public float crossSwell = SeaSettings.DEFAULTS.crossSwell();

    public float windSea = SeaSettings.DEFAULTS.windSea();

    public float variety = SeaSettings.DEFAULTS.variety();

    public float surfInterval = SeaSettings.DEFAULTS.surfInterval();

    public float surfSets = SeaSettings.DEFAULTS.surfSets();

    public float surfIrregularity = SeaSettings.DEFAULTS.surfIrregularity();

    public boolean oceanOnly = true;

    public boolean exemptWaveBoats = true;

    public boolean serverBoats = true;

    public float surfPush = 0.3F;

    public boolean sableShips = true;

    public float sableWaveStrength = 1.0F;

    /**
     * Passes the fourteen wave fields in the SeaSettings constructor order and returns the result
     * of clamped(), so the wave code sees range-limited values whatever the JSON held.
     */
    public SeaSettings sea() {
        return new SeaSettings(
                swellHeight, surfStrength, quality, rainSwell, thunderSwell,
                swellPeriod, swellDirection, swellSpread, crossSwell, windSea,
                variety, surfInterval, surfSets, surfIrregularity).clamped();
    }

    /**
     * A file value of 1.5 reads back as 1.0, while the field itself still holds 1.5.
     */
    public float surfPush() {
        return SeaSettings.clamp(surfPush, 0.0F, 1.0F);
    }

    /**
     * Clamped to 0..2, so a negative strength in the file reads as 0.
     */
    public float sableWaveStrength() {
        return SeaSettings.clamp(sableWaveStrength, 0.0F, 2.0F);
    }

    private static Path file() {
        return FMLPaths.CONFIGDIR.get().resolve("whitecap-server.json");
    }

    /**
     * A read or parse failure returns defaults without writing, leaving the broken file in place.
     * A missing file, or an empty one that Gson parses to null, falls through and is overwritten
     * with defaults.
     */
    public static WhitecapServerConfig load() {
        Path path = file();
        try {
            if (Files.exists(path)) {
                WhitecapServerConfig cfg = GSON.fromJson(Files.readString(path), WhitecapServerConfig.class);
                if (cfg != null) {
                    return cfg;
                }
            }
        } catch (Exception e) {
            WhitecapCommon.LOGGER.warn("[Whitecap] Failed to read {}, using defaults", path, e);
            return new WhitecapServerConfig();
        }
        WhitecapServerConfig cfg = new WhitecapServerConfig();
        try {
            // A failed write is only logged, and the defaults are still returned.
            Files.writeString(path, GSON.toJson(cfg));
        } catch (Exception e) {
            WhitecapCommon.LOGGER.warn("[Whitecap] Failed to write {}", path, e);
        }
        return cfg;
    }
}
