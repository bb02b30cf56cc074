package dev.galvimex.whitecap.render;

import dev.galvimex.whitecap.WhitecapConfig;
import dev.galvimex.whitecap.field.ShoreSolver;
import dev.galvimex.whitecap.net.SeaPayload;
import dev.galvimex.whitecap.wave.SeaSettings;
import dev.galvimex.whitecap.wave.WaveParams;

import net.minecraft.client.Minecraft;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * Resolves the sea's drawing dials for rendering from one of two sources:
 *
 * <ul>
 *   <li><b>Server sea</b> — the {@link SeaPayload} a remote server sent, used when the
 *       client is not hosting the world itself (see {@link #serverSea}).</li>
 *   <li><b>Client config</b> — the local dials otherwise.</li>
 * </ul>
 *
 * <p>The debug mode can force a <em>flat</em> sea. The resolved {@link WaveParams} is cached
 * and only rebuilt when rain, thunder, the settings instance or the flat flag change.
 */
public final class SeaState {
    private SeaState() {}

    /**
     * Built eagerly with calm weather so current() never returns null before the first params()
     * call.
     */
    private static WaveParams current = fromConfig(0.0f, 0.0f);
    /**
     * NaN never equals any float, so the first params() call always rebuilds the cached params.
     */
    private static float keyRain = Float.NaN;
    private static float keyThunder;
    private static SeaSettings keySea;
    private static boolean keyFlat;

    /** The sea a server sent, or {@code null} (client's own dials). */
    private static @Nullable SeaPayload synced;

    private static @Nullable SeaSettings configSea;

    /** {@link #solveSettings}' cached result, kept as the same instance while unchanged. */
    private static ShoreSolver.@Nullable Settings solve;

    /** Records the sea a server sent. */
    public static void onServerSea(SeaPayload sea) { synced = sea; }

    /** Sea authority reverts to the client's own dials. */
    public static void onDisconnect() { synced = null; }

    /** The sea a server sent, or {@code null}. */
    public static @Nullable SeaPayload synced() { return synced; }

    /**
     * Whether a server-sent sea is in force: one has been received and the client is not
     * running the server itself ({@code Minecraft.getInstance().isLocalServer()}).
     */
    public static boolean serverSea() { return synced != null && !Minecraft.getInstance().isLocalServer(); }

    /**
     * The live dial params for the current frame. Reads {@link #settings} (the server sea
     * or the client's own) — further overridden to <i>flat</i> when a debug mode is engaged.
     *
     * @param partialTick fractional tick for smooth weather transitions
     */
    public static WaveParams params(@Nullable Level level, float partialTick) {
        float rain = 0.0f;
        float thunder = 0.0f;
        if (level != null) {
            // Clamped to 0..1 before sampling weather; with no level the sea stays at zero rain
            // and thunder.
            partialTick = Math.max(0.0f, Math.min(1.0f, partialTick));
            rain = SkyState.rain(level, partialTick);
            thunder = SkyState.thunder(level, partialTick);
        }
        WhitecapConfig cfg = WhitecapConfig.get();
        SeaSettings sea = settings(cfg);
        boolean flat = flat(cfg);
        // The settings instance is compared by identity, so a fresh SeaSettings object forces a
        // rebuild even when its values are equal.
        if (rain != keyRain || thunder != keyThunder || sea != keySea || flat != keyFlat) {
            current = sea.params(rain, thunder, flat);
            keyRain = rain;
            keyThunder = thunder;
            keySea = sea;
            keyFlat = flat;
        }
        return current;
    }

    /** The drawing dials in force — the server's or the client config's. */
    public static SeaSettings settings(WhitecapConfig cfg) {
        // serverSea() has just checked that synced is non-null.
        if (serverSea()) return synced.sea();
        SeaSettings c = configSea;
        // The config's sea is re-fetched only when it stops matching the cached copy, so the
        // instance stays stable and params() keeps its cache.
        if (c == null || !cfg.seaEquals(c)) configSea = c = cfg.sea();
        return c;
    }

    /**
     * The shore solver settings: the swell heading of the sea in force, and whether shores
     * are limited to oceans — taken from the server sea's flags when one is in force,
     * otherwise from the client config.
     *
     * <p>The returned instance is cached and stays the same object until the values change.
     */
    public static ShoreSolver.Settings solveSettings() {
        WhitecapConfig cfg = WhitecapConfig.get();
        float heading = settings(cfg).swellDirection();
        // A server sea limits shores to oceans unless its INLAND flag is set; the client reads its own
        // oceanOnly setting.
        boolean oceanOnly = serverSea() ? !synced.has(SeaPayload.INLAND) : cfg.oceanOnly;
        ShoreSolver.Settings want = ShoreSolver.Settings.of(heading, oceanOnly);
        // Re-point only on an actual change, so unchanged calls return the same instance.
        if (!want.equals(solve)) solve = want;
        return solve;
    }

    /**
     * The params from the most recent params() call, or the calm start-up params if none was made.
     */
    public static WaveParams current() { return current; }

    /** Worst-case crest displacement of the {@linkplain #current current} sea. */
    public static float maxDisplacement() { return current.maxDisplacement(); }

    /**
     * Used only for the static initial value, before any level or server sea exists.
     */
    private static WaveParams fromConfig(float rain, float thunder) {
        WhitecapConfig cfg = WhitecapConfig.get();
        return cfg.sea().params(rain, thunder, flat(cfg));
    }

    /** Every debug mode except 0 and 4 draws a flat sea. */
    private static boolean flat(WhitecapConfig cfg) {
        return cfg.debugMode != 0 && cfg.debugMode != 4;
    }
}
