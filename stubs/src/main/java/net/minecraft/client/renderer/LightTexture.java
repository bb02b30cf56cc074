// Stand-in for Minecraft 1.21.1's LightTexture (not served by any registry here): only what Whitecap calls.
// The 16x16 lightmap is a plain ramp (block light along x, sky light along y), registered with the client's
// TextureManager; turning the light layer on binds it to unit 2.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;

public class LightTexture implements AutoCloseable {
    private final DynamicTexture lightTexture;
    private final ResourceLocation lightTextureLocation;

    public LightTexture(GameRenderer renderer, Minecraft minecraft) {
        this.lightTexture = new DynamicTexture(16, 16, false);
        for (int sky = 0; sky < 16; sky++)
            for (int block = 0; block < 16; block++) {
                int v = Math.min(255, 40 + Math.max(block, sky) * 14);
                lightTexture.getPixels().setPixelRGBA(block, sky, 0xFF000000 | v << 16 | v << 8 | v);
            }
        // Written once; vanilla redraws it each frame from the level's light and gamma.
        lightTexture.upload();
        this.lightTextureLocation = minecraft.getTextureManager().register("light_map", lightTexture);
    }

    public void turnOnLightLayer() { RenderSystem.setShaderTexture(2, lightTextureLocation); }

    public void turnOffLightLayer() { RenderSystem.setShaderTexture(2, 0); }

    public static int pack(int blockLight, int skyLight) { return blockLight << 4 | skyLight << 20; }

    @Override
    public void close() { lightTexture.close(); }
}
