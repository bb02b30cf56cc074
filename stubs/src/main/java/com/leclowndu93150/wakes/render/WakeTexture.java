// Stand-in for Wakes Reforged 1.21.1's WakeTexture (not served by any registry here): only what Whitecap reads, and what the stand-in's renderer needs.
package com.leclowndu93150.wakes.render;

import com.leclowndu93150.wakes.simulation.Brick;
import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.client.renderer.texture.DynamicTexture;

/** The texture a brick's trail is drawn with: a pixel per block, white with the trail's strength as alpha. */
public class WakeTexture {
    private final DynamicTexture texture;

    public WakeTexture(int resolution) {
        this.texture = new DynamicTexture(resolution, resolution, true);
    }

    /** Writes the brick's trail into the texture and uploads it. */
    public void loadTexture(Brick brick) {
        NativeImage pixels = texture.getPixels();
        for (int j = 0; j < Math.min(brick.dim, pixels.getHeight()); j++) {
            for (int i = 0; i < Math.min(brick.dim, pixels.getWidth()); i++) {
                int alpha = Math.round(brick.trail(i, j) * 255.0F);
                pixels.setPixelRGBA(i, j, alpha << 24 | 0xFFFFFF);
            }
        }
        texture.upload();
    }

    public int getId() { return texture.getId(); }
}
