// Stand-in for NeoForge 21.1 (not served by any registry here): only what Whitecap calls.
package net.neoforged.fml;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

/** The loaded mods, as the host lists them. */
public final class ModList {
    private static final ModList INSTANCE = new ModList();
    private final Map<String, ModContainer> mods = new LinkedHashMap<>();

    public static ModList get() { return INSTANCE; }

    /** The host lists a mod as loaded. */
    public ModContainer add(String modId, String version) {
        ModContainer c = new ModContainer(modId, version);
        mods.put(modId, c);
        return c;
    }

    public void forEach(java.util.function.Consumer<ModContainer> action) { mods.values().forEach(action); }

    public boolean isLoaded(String modId) { return mods.containsKey(modId); }

    public Optional<? extends ModContainer> getModContainerById(String modId) { return Optional.ofNullable(mods.get(modId)); }
}
