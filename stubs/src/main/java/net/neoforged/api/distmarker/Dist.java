// Stand-in for NeoForge 21.1 (not served by any registry here): only what Whitecap calls.
package net.neoforged.api.distmarker;

public enum Dist {
    CLIENT, DEDICATED_SERVER;

    public boolean isClient() { return this == CLIENT; }
}
