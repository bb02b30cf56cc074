// Stand-in for Minecraft 1.21.1's Sheets (not served by any registry here): only what Whitecap calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;

public final class Sheets {
    public static final ResourceLocation BANNER_SHEET = ResourceLocation.withDefaultNamespace("textures/atlas/banner_patterns.png");
    public static final ResourceLocation SHIELD_SHEET = ResourceLocation.withDefaultNamespace("textures/atlas/shield_patterns.png");

    private static final RenderType TRANSLUCENT_CULL_BLOCK_SHEET = entity("entity_translucent_cull", TextureAtlas.LOCATION_BLOCKS,
            RenderStateShard.TRANSLUCENT_TRANSPARENCY, true);
    /**
     * Here the banner type is built like the other two, with culling, depth writes and an outline
     * effect. Vanilla's entity_no_outline disables culling and depth writes and affects no
     * outline.
     */
    private static final RenderType BANNER_SHEET_TYPE = entity("entity_no_outline", BANNER_SHEET,
            RenderStateShard.TRANSLUCENT_TRANSPARENCY, false);
    private static final RenderType SHIELD_SHEET_TYPE = entity("entity_solid", SHIELD_SHEET, RenderStateShard.NO_TRANSPARENCY, false);

    private Sheets() {}

    /** The entity type's GL state; the atlas itself is vanilla's and not loaded here, so no texture is bound. */
    private static RenderType entity(String name, ResourceLocation atlas, RenderStateShard.TransparencyStateShard transparency,
                                     boolean sortOnUpload) {
        return RenderType.create(name + "[" + atlas + "]", DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS,
                RenderType.TRANSIENT_BUFFER_SIZE, true, sortOnUpload, RenderType.CompositeState.builder()
                        .setTransparencyState(transparency).setLightmapState(RenderStateShard.LIGHTMAP)
                        .setOverlayState(RenderStateShard.OVERLAY).createCompositeState(true));
    }

    public static RenderType translucentCullBlockSheet() { return TRANSLUCENT_CULL_BLOCK_SHEET; }
    public static RenderType bannerSheet() { return BANNER_SHEET_TYPE; }
    public static RenderType shieldSheet() { return SHIELD_SHEET_TYPE; }
}
