// Stand-in for Simple Clouds (not served by any registry here): only what Whitecap calls, written from its callers.
package dev.nonamecrackers2.simpleclouds.api;

import dev.nonamecrackers2.simpleclouds.api.common.world.ScAPICloudManager;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/**
 * Simple Clouds' API: the cloud manager of each level. The server and its clients see the same clouds over
 * a dimension (Simple Clouds keeps them in step), so a level's manager is its dimension's.
 */
public final class SimpleCloudsAPI {
    private static final SimpleCloudsAPI API = new SimpleCloudsAPI();

    private final Map<ResourceKey<Level>, ScAPICloudManager> managers = new HashMap<>();

    private SimpleCloudsAPI() {}

    public static SimpleCloudsAPI getApi() {
        return API;
    }

    /** The clouds over the level's dimension, made empty the first time. */
    public synchronized ScAPICloudManager getCloudManager(Level level) {
        return managers.computeIfAbsent(level.dimension(), d -> new ScAPICloudManager());
    }
}
