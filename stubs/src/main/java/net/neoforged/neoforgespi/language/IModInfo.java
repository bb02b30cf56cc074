// Stand-in for NeoForge 21.1 (not served by any registry here): only what Whitecap calls.
package net.neoforged.neoforgespi.language;

import org.apache.maven.artifact.versioning.ArtifactVersion;
import org.apache.maven.artifact.versioning.DefaultArtifactVersion;

/**
 * NeoForge's IModInfo is an interface.
 */
public class IModInfo {
    private final String modId;
    private final ArtifactVersion version;

    public IModInfo(String modId, String version) { this.modId = modId; this.version = new DefaultArtifactVersion(version); }

    public String getModId() { return modId; }
    public ArtifactVersion getVersion() { return version; }
}
