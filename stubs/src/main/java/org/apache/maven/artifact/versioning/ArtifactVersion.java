// Stand-in for the version type NeoForge's mod metadata hands out (not on the classpath here).
package org.apache.maven.artifact.versioning;

/**
 * Unlike Maven's, not Comparable.
 */
public interface ArtifactVersion {
    String toString();
}
