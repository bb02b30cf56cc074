// Stand-in for Minecraft 1.21.1's ResourceManager (not served by any registry here): only what Whitecap calls.
package net.minecraft.server.packs.resources;

import java.util.List;

import net.minecraft.resources.ResourceLocation;

public interface ResourceManager extends ResourceProvider {
    /** Every pack's copy of the resource, lowest priority first. */
    List<Resource> getResourceStack(ResourceLocation location);
}
