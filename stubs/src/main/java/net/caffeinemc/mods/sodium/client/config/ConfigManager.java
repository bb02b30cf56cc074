// Stand-in for Sodium 0.7 (not served by any registry here): only what Whitecap's page needs to be found, built and used.
package net.caffeinemc.mods.sodium.client.config;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.caffeinemc.mods.sodium.api.config.ConfigEntryPoint;
import net.caffeinemc.mods.sodium.api.config.ConfigEntryPointForge;
import net.caffeinemc.mods.sodium.api.config.structure.ConfigBuilder;
import net.caffeinemc.mods.sodium.client.config.structure.ModOptions;
import net.neoforged.fml.ModList;

/**
 * The config entry points of the loaded mods, found and built. A mod names its entry point in its
 * META-INF/neoforge.mods.toml, under {@code [modproperties.<modId>]} as {@code "sodium:config_api_user"}; the
 * class is marked {@code @ConfigEntryPointForge("<modId>")}.
 */
public final class ConfigManager {
    private static final Pattern PROPERTIES = Pattern.compile("(?ms)^\\[modproperties\\.([a-z0-9_]+)\\]\\s*$(.*?)(?=^\\[|\\z)");
    private static final Pattern ENTRY_POINT = Pattern.compile("(?m)^\\s*\"sodium:config_api_user\"\\s*=\\s*\"([^\"]+)\"");

    private ConfigManager() {}

    /** Calls each entry point's registerConfigLate with a builder of its own; returns every mod's built options. */
    public static List<ModOptions> registerConfigsLate() {
        List<ModOptions> mods = new ArrayList<>();
        for (String toml : modsTomls()) {
            Matcher table = PROPERTIES.matcher(toml);
            while (table.find()) {
                String modId = table.group(1);
                Matcher entry = ENTRY_POINT.matcher(table.group(2));
                if (!entry.find() || !ModList.get().isLoaded(modId)) continue;
                ConfigBuilder builder = new ConfigBuilder();
                entryPoint(modId, entry.group(1)).registerConfigLate(builder);
                mods.addAll(builder.build());
            }
        }
        return mods;
    }

    private static ConfigEntryPoint entryPoint(String modId, String className) {
        try {
            Class<?> type = Class.forName(className, true, ConfigManager.class.getClassLoader());
            ConfigEntryPointForge mark = type.getAnnotation(ConfigEntryPointForge.class);
            if (mark == null || !mark.value().equals(modId))
                throw new IllegalStateException(className + " is not marked @ConfigEntryPointForge(\"" + modId + "\")");
            return (ConfigEntryPoint) type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("could not make the config entry point " + className + " of " + modId, e);
        }
    }

    /** Every mod file's metadata on the class path. */
    private static List<String> modsTomls() {
        List<String> texts = new ArrayList<>();
        try {
            Enumeration<URL> files = ConfigManager.class.getClassLoader().getResources("META-INF/neoforge.mods.toml");
            while (files.hasMoreElements()) try (InputStream in = files.nextElement().openStream()) {
                texts.add(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return texts;
    }
}
