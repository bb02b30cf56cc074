// Stand-in for NeoForge 21.1 (not served by any registry here): only what Whitecap calls.
package net.neoforged.fml.loading.moddiscovery;

import java.nio.file.Path;
import java.util.List;

import net.neoforged.neoforgespi.language.IModInfo;

public class ModFileInfo {
    private final List<IModInfo> mods;
    private final ModFile file;

    public ModFileInfo(String modId, String version, Path root) {
        this.mods = List.of(new IModInfo(modId, version));
        this.file = new ModFile(root);
    }

    public List<IModInfo> getMods() { return mods; }
    public ModFile getFile() { return file; }
}
