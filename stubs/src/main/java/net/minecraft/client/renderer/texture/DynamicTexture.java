// Stand-in for Minecraft 1.21.1's DynamicTexture (not served by any registry here): only what Whitecap calls.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.server.packs.resources.ResourceManager;

import org.jetbrains.annotations.Nullable;

public class DynamicTexture extends AbstractTexture {
    @Nullable private NativeImage pixels;

    public DynamicTexture(NativeImage pixels) {
        this.pixels = pixels;
        // The game also allocates the image's GL storage here; this stub only takes an id.
        getId();
        upload();
    }

    public DynamicTexture(int width, int height, boolean useCalloc) {
        this.pixels = new NativeImage(width, height, useCalloc);
        getId();
    }

    @Override
    public void load(ResourceManager resourceManager) {}

    public void upload() {
        if (pixels == null) return;
        bind();
        pixels.upload(0, 0, 0, false);
    }

    @Nullable
    public NativeImage getPixels() { return pixels; }

    @Override
    public void close() {
        if (pixels != null) {
            pixels.close();
            releaseId();
            pixels = null;
        }
    }
}
