// Stand-in for Minecraft 1.21.1's ResourceManager (not served by any registry here): only what Whitecap calls.
package net.minecraft.server.packs.resources;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

public interface ResourceManager extends ResourceProvider {
    Set<String> getNamespaces();

    /** Every pack's copy of the resource, lowest priority first. */
    List<Resource> getResourceStack(ResourceLocation location);

    enum Empty implements ResourceManager {
        INSTANCE;

        @Override public Set<String> getNamespaces() { return Set.of(); }
        @Override public Optional<Resource> getResource(ResourceLocation location) { return Optional.empty(); }
        @Override public List<Resource> getResourceStack(ResourceLocation location) { return List.of(); }
    }
}
