// Stand-in for Minecraft 1.21.1's TextureAtlasSprite (not served by any registry here): only what Whitecap calls.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.ResourceLocation;

public class TextureAtlasSprite {
    private final SpriteContents contents;
    private final float u0;
    private final float u1;
    private final float v0;
    private final float v1;

    /**
     * atlasLocation is dropped, unlike Minecraft, whose sprite keeps it for atlasLocation().
     */
    protected TextureAtlasSprite(ResourceLocation atlasLocation, SpriteContents contents, int atlasWidth, int atlasHeight,
                                 int x, int y) {
        this.contents = contents;
        this.u0 = (float) x / atlasWidth;
        this.u1 = (float) (x + contents.width()) / atlasWidth;
        this.v0 = (float) y / atlasHeight;
        this.v1 = (float) (y + contents.height()) / atlasHeight;
    }

    public float getU0() { return u0; }
    public float getU1() { return u1; }
    public float getV0() { return v0; }
    public float getV1() { return v1; }
    public SpriteContents contents() { return contents; }

    /** How far in to pull the UVs so samples stay inside the sprite: four atlas pixels over the atlas's larger side. */
    public float uvShrinkRatio() {
        float w = contents.width() / (u1 - u0);
        float h = contents.height() / (v1 - v0);
        return 4.0F / Math.max(h, w);
    }

    @Override
    public String toString() {
        return "TextureAtlasSprite{contents='" + contents + "', u0=" + u0 + ", u1=" + u1 + ", v0=" + v0 + ", v1=" + v1 + "}";
    }
}
