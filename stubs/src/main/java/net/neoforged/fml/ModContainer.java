// Stand-in for NeoForge 21.1 (not served by any registry here): only what Whitecap calls.
package net.neoforged.fml;

import net.neoforged.neoforgespi.language.IModInfo;

public class ModContainer {
    private final IModInfo info;

    public ModContainer(String modId, String version) { this.info = new IModInfo(modId, version); }

    public String getModId() { return info.getModId(); }
    public IModInfo getModInfo() { return info; }
}
