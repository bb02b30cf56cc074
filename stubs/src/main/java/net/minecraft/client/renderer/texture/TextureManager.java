// Stand-in for Minecraft 1.21.1's TextureManager (not served by any registry here): only what Whitecap calls.
// Textures by location: one asked for and not registered is loaded as a SimpleTexture from the resource manager
// (a missing or broken file logs a warning and stands in as the missing texture, as in Minecraft).
package net.minecraft.client.renderer.texture;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TextureManager implements AutoCloseable {
    private static final Logger LOGGER = LoggerFactory.getLogger("TextureManager");

    private final Map<ResourceLocation, AbstractTexture> byPath = new HashMap<>();
    private final Map<String, Integer> prefixRegister = new HashMap<>();
    private final ResourceManager resourceManager;

    public TextureManager(ResourceManager resourceManager) { this.resourceManager = resourceManager; }

    public void register(ResourceLocation path, AbstractTexture texture) {
        texture = loadTexture(path, texture);
        AbstractTexture old = byPath.put(path, texture);
        // Unlike Minecraft, which spares the shared missing texture, any replaced texture is
        // closed here.
        if (old != null && old != texture) old.close();
    }

    /** Registers a dynamic texture under a fresh minecraft:dynamic/<name>_<n> location. */
    public ResourceLocation register(String name, DynamicTexture texture) {
        int n = prefixRegister.merge(name, 1, Integer::sum);
        ResourceLocation location = ResourceLocation.withDefaultNamespace(String.format("dynamic/%s_%d", name, n));
        register(location, texture);
        return location;
    }

    private AbstractTexture loadTexture(ResourceLocation path, AbstractTexture texture) {
        try {
            texture.load(resourceManager);
            return texture;
        } catch (IOException e) {
            LOGGER.warn("Failed to load texture: {}", path, e);
            return MissingTextureAtlasSprite.getTexture();
        }
    }

    public AbstractTexture getTexture(ResourceLocation path) {
        AbstractTexture texture = byPath.get(path);
        if (texture == null) {
            texture = new SimpleTexture(path);
            register(path, texture);
            texture = byPath.get(path);
        }
        return texture;
    }

    @Override
    public void close() {
        byPath.values().forEach(AbstractTexture::close);
        byPath.clear();
    }
}
