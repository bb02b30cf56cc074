// Stand-in for Big Water (not served by any registry here): only what Whitecap calls, written from its callers.
package bigwater;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.MissingTextureAtlasSprite;
import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Tuple;
import net.minecraft.world.inventory.InventoryMenu;

import org.jetbrains.annotations.Nullable;

/**
 * Big Water draws water with bigger textures. Its resource pack holds, for a vanilla texture, a larger one of
 * the same path under its own namespace ({@code minecraft:block/water_still} becomes
 * {@code bigwater:block/water_still}), stitched into the block atlas with the rest; a fluid's texture is then
 * spread over as many blocks as Big Water's sprite is larger than the vanilla one.
 */
public final class BigWater {
    public static final String MOD_ID = "bigwater";

    private BigWater() {}

    /** Big Water's sprite for a vanilla texture ("minecraft:block/water_still"); null when the block atlas holds none. */
    @Nullable
    public static TextureAtlasSprite getTexture(String texture) {
        ResourceLocation vanilla = ResourceLocation.parse(texture);
        TextureAtlasSprite sprite = blocks().getSprite(ResourceLocation.fromNamespaceAndPath(MOD_ID, vanilla.getPath()));
        return sprite.contents().name().equals(MissingTextureAtlasSprite.getLocation()) ? null : sprite;
    }

    /**
     * For a fluid ("minecraft:water"), the blocks one of its still textures spans, across and along: Big
     * Water's sprite's size over the vanilla sprite's. (1, 1) when Big Water has no sprite for it.
     */
    public static Tuple<Integer, Integer> getTextureScale(String fluid) {
        ResourceLocation id = ResourceLocation.parse(fluid);
        ResourceLocation still = ResourceLocation.fromNamespaceAndPath(id.getNamespace(), "block/" + id.getPath() + "_still");
        TextureAtlasSprite big = getTexture(still.toString());
        if (big == null) {
            return new Tuple<>(1, 1);
        }
        SpriteContents vanilla = blocks().getSprite(still).contents();
        return new Tuple<>(big.contents().width() / vanilla.width(), big.contents().height() / vanilla.height());
    }

    private static TextureAtlas blocks() {
        return Minecraft.getInstance().getModelManager().getAtlas(InventoryMenu.BLOCK_ATLAS);
    }
}
