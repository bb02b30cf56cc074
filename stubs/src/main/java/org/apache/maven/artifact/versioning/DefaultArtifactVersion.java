// Stand-in for the version type NeoForge's mod metadata hands out (not on the classpath here).
package org.apache.maven.artifact.versioning;

public class DefaultArtifactVersion implements ArtifactVersion {
    private final String version;

    /**
     * Unlike Maven's, never parses the string.
     */
    public DefaultArtifactVersion(String version) { this.version = version; }

    @Override public String toString() { return version; }
}
