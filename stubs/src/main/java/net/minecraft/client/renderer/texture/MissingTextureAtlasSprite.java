// Stand-in for Minecraft 1.21.1's MissingTextureAtlasSprite (not served by any registry here).
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

public final class MissingTextureAtlasSprite {
    private static final ResourceLocation MISSING_TEXTURE_LOCATION = ResourceLocation.withDefaultNamespace("missingno");
    @Nullable private static DynamicTexture missingTexture;

    private MissingTextureAtlasSprite() {}

    public static ResourceLocation getLocation() { return MISSING_TEXTURE_LOCATION; }

    public static SpriteContents create() { return new SpriteContents(MISSING_TEXTURE_LOCATION, 16, 16); }

    /** The 16x16 magenta and black checker every failed texture stands in as. */
    public static DynamicTexture getTexture() {
        if (missingTexture == null) {
            NativeImage image = new NativeImage(16, 16, false);
            for (int y = 0; y < 16; y++)
                for (int x = 0; x < 16; x++)
                    image.setPixelRGBA(x, y, (y < 8) ^ (x < 8) ? 0xFFF800F8 : 0xFF000000);
            missingTexture = new DynamicTexture(image);
        }
        return missingTexture;
    }
}
