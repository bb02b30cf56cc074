// Stand-in for Minecraft 1.21.1's SimpleTexture (not served by any registry here): a PNG read from the resource
// manager (decoded, so a broken or missing file fails as in Minecraft); the upload is recorded.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.io.InputStream;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

/**
 * Unlike Minecraft, a .mcmeta blur or clamp setting is not read; the image is uploaded plain.
 */
public class SimpleTexture extends AbstractTexture {
    protected final ResourceLocation location;

    public SimpleTexture(ResourceLocation location) { this.location = location; }

    @Override
    public void load(ResourceManager resourceManager) throws IOException {
        try (InputStream in = resourceManager.open(location); NativeImage image = NativeImage.read(in)) {
            bind();
            image.upload(0, 0, 0, false);
        }
    }
}
