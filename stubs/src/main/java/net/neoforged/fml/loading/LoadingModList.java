// Stand-in for NeoForge 21.1 (not served by any registry here): only what Whitecap calls.
package net.neoforged.fml.loading;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import net.neoforged.fml.loading.moddiscovery.ModFileInfo;

import org.jetbrains.annotations.Nullable;

/** The mod files found before any mod loads; mixin plugins read it. The host adds each file with its root. */
public final class LoadingModList {
    private static final LoadingModList INSTANCE = new LoadingModList();
    private final Map<String, ModFileInfo> files = new LinkedHashMap<>();

    private LoadingModList() {}

    public static LoadingModList get() { return INSTANCE; }

    /** A mod file: its id, version and the folder or jar its resources are read from. */
    public ModFileInfo add(String modId, String version, Path root) {
        ModFileInfo info = new ModFileInfo(modId, version, root);
        files.put(modId, info);
        return info;
    }

    public @Nullable ModFileInfo getModFileById(String modId) { return files.get(modId); }
}
