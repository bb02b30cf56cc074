// Stand-in for Minecraft 1.21.1 (not served by any registry here): only what Whitecap calls.
package net.minecraft.locale;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/** en_us: {@code assets/<namespace>/lang/en_us.json} of the game and of every loaded mod, read once. */
public class Language {
    private static Language instance;
    private final Map<String, String> entries = new HashMap<>();

    public static synchronized Language getInstance() {
        if (instance == null) instance = load();
        return instance;
    }

    private static Language load() {
        Language lang = new Language();
        java.util.Set<String> spaces = new java.util.LinkedHashSet<>();
        spaces.add("minecraft");
        net.neoforged.fml.ModList.get().forEach(c -> spaces.add(c.getModId()));
        try {
            for (String ns : spaces) {
                Enumeration<java.net.URL> files = Language.class.getClassLoader().getResources("assets/" + ns + "/lang/en_us.json");
                while (files.hasMoreElements()) try (InputStream in = files.nextElement().openStream()) { lang.read(in); }
            }
        } catch (java.io.IOException e) {
            // Here a file that cannot be read stops the whole load with an exception, while the
            // game logs the failure and goes on.
            throw new IllegalStateException("could not read the language files", e);
        }
        return lang;
    }

    private void read(InputStream in) {
        JsonObject o = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        for (var e : o.entrySet()) entries.put(e.getKey(), e.getValue().getAsString());
    }

    public String getOrDefault(String key) { return entries.getOrDefault(key, key); }
}
