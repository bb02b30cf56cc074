package dev.galvimex.whitecap.compat.simpleclouds;

import dev.galvimex.whitecap.WhitecapCommon;
import dev.galvimex.whitecap.wave.Sky;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import net.minecraft.world.level.Level;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Reads the local weather from Simple Clouds: the rain level at the sea's
 * surface, and whether the cloud over a raining spot brings thunder.
 *
 * <p>Everything goes through method handles looked up by name on Simple
 * Clouds' API, so Whitecap is compiled against none of its types. A Simple
 * Clouds without that API fails the lookup, and the sea follows the game's
 * own weather.</p>
 */
public final class SimpleClouds implements Sky.Local {

    private static final String API = "dev.nonamecrackers2.simpleclouds.api.SimpleCloudsAPI";
    private static final String MANAGER = "dev.nonamecrackers2.simpleclouds.api.common.world.ScAPICloudManager";
    private static final String CLOUD_TYPE = "dev.nonamecrackers2.simpleclouds.api.common.cloud.ScAPICloudType";
    private static final String WEATHER_TYPE = "dev.nonamecrackers2.simpleclouds.api.common.cloud.weather.WeatherType";

    /** Block coordinates are divided by this for the cloud-type query. */
    private static final float CLOUD_SCALE = 8F;

    private final MethodHandle getApi;
    private final MethodHandle getCloudManager;
    private final MethodHandle vanillaWeather;
    private final MethodHandle getRainLevel;
    private final MethodHandle getCloudTypeAt;
    private final MethodHandle weatherType;
    private final MethodHandle includesThunder;

    /**
     * Set once a wired call could not finish: from then on this module gives
     * no answer and the sea follows the game's own weather. Reported once,
     * not once per frame.
     */
    private volatile boolean failed;

    private SimpleClouds() throws ReflectiveOperationException {
        MethodHandles.Lookup lookup = MethodHandles.publicLookup();
        ClassLoader loader = SimpleClouds.class.getClassLoader();
        // Classes are named, not initialised, so probing runs no Simple Clouds static setup; a
        // missing class throws ClassNotFoundException, which install() catches.
        Class<?> api = Class.forName(API, false, loader);
        Class<?> manager = Class.forName(MANAGER, false, loader);
        Class<?> cloudType = Class.forName(CLOUD_TYPE, false, loader);
        Class<?> weather = Class.forName(WEATHER_TYPE, false, loader);

        // Each handle is adapted to Object in place of Simple Clouds' types so invokeExact can be
        // called with the exact erased signature written at the call sites; a mismatch there would
        // throw WrongMethodTypeException.
        this.getApi = lookup.findStatic(api, "getApi", MethodType.methodType(api))
                .asType(MethodType.methodType(Object.class));
        this.getCloudManager = lookup.findVirtual(api, "getCloudManager", MethodType.methodType(manager, Level.class))
                .asType(MethodType.methodType(Object.class, Object.class, Level.class));
        this.vanillaWeather = lookup.findVirtual(manager, "shouldUseVanillaWeather", MethodType.methodType(boolean.class))
                .asType(MethodType.methodType(boolean.class, Object.class));
        this.getRainLevel = lookup.findVirtual(manager, "getRainLevel",
                        MethodType.methodType(float.class, float.class, float.class, float.class))
                .asType(MethodType.methodType(float.class, Object.class, float.class, float.class, float.class));
        this.getCloudTypeAt = lookup.findVirtual(manager, "getCloudTypeAtPosition",
                        MethodType.methodType(Pair.class, float.class, float.class))
                .asType(MethodType.methodType(Pair.class, Object.class, float.class, float.class));
        this.weatherType = lookup.findVirtual(cloudType, "weatherType", MethodType.methodType(weather))
                .asType(MethodType.methodType(Object.class, Object.class));
        this.includesThunder = lookup.findVirtual(weather, "includesThunder", MethodType.methodType(boolean.class))
                .asType(MethodType.methodType(boolean.class, Object.class));
    }

    /** Wires it to the sky when the Simple Clouds has the API Whitecap knows, and stands clear when it does not. */
    public static void install() {
        try {
            // The constructor throws before install is reached, so a partly wired module never
            // reaches the sky.
            Sky.install(new SimpleClouds());
            WhitecapCommon.LOGGER.info("[Whitecap] Simple Clouds detected: the sea follows its weather, rain under its rain clouds and a storm under its thunderheads.");
        } catch (ReflectiveOperationException | LinkageError probed) {
            WhitecapCommon.LOGGER.error("[Whitecap] this Simple Clouds does not have the API Whitecap knows (1.4); the sea follows the game's own weather, which Simple Clouds keeps clear",
                    probed);
        }
    }

    @Override
    public boolean at(Level level, double x, double z, float[] out) {
        // After one failure every frame returns at once, so the error is logged only once.
        if (failed) return false;
        Object manager;
        try {
            // getApi's result feeds getCloudManager directly; both are exact invocations matching
            // the asType signatures above.
            manager = getCloudManager.invokeExact(getApi.invokeExact(), level);
        } catch (ClassCastException | NullPointerException unloaded) {
            // No Simple Clouds manager can be read for this level: no answer,
            // but not a failure of the API.
            return false;
        } catch (Throwable t) {
            // Any other throwable from the API disables the module for good.
            return refuse(t);
        }
        // A level without a manager gives no answer, but nothing is marked failed.
        if (manager == null) return false;
        try {
            // Simple Clouds leaves this sky to vanilla's weather.
            if ((boolean) vanillaWeather.invokeExact(manager)) return false;

            // Rain is sampled at the level's sea level, the height the sea's surface sits at.
            float rain = (float) getRainLevel.invokeExact(manager, (float) x, (float) level.getSeaLevel(), (float) z);

            // Thunder is only asked where it rains, of the cloud over this spot.
            boolean storms = false;
            // The cloud lookup is skipped under dry sky; storms stays false there.
            if (rain > 0F) {
                Object type = cloudTypeAt(manager, x, z);
                if (type != null) {
                    storms = (boolean) includesThunder.invokeExact(weatherType.invokeExact(type));
                }
            }
            // Results are written only on success: out[0] holds rain, out[1] holds 1 for thunder
            // or 0; out needs at least two slots.
            out[0] = rain;
            out[1] = storms ? 1F : 0F;
            return true;
        } catch (Throwable t) {
            return refuse(t);
        }
    }

    /** Marks the module failed and reports it, once. */
    private boolean refuse(Throwable t) {
        // Not reset anywhere here, so the module stays off for the rest of the session.
        failed = true;
        WhitecapCommon.LOGGER.error("[Whitecap] Simple Clouds would not answer; the sea follows the game's own weather from here on", t);
        return false;
    }

    /** The cloud type over this block position, or {@code null}. */
    private Object cloudTypeAt(Object manager, double x, double z) throws Throwable {
        // Positions are scaled down to cloud units: block x 80 becomes 10.
        Pair<?, ?> over = (Pair<?, ?>) getCloudTypeAt.invokeExact(manager,
                (float) x / CLOUD_SCALE, (float) z / CLOUD_SCALE);
        // The pair's left value is the cloud type; a null pair means no cloud here.
        return over == null ? null : over.getLeft();
    }
}
