package dev.galvimex.whitecap.render;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.galvimex.whitecap.compat.bigwater.BigWater;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.client.extensions.common.IClientFluidTypeExtensions;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL32;

/** The sheet's textures, water sprite UVs and render types. */
public final class WhitecapRenderTypes {
    private WhitecapRenderTypes() {}

    /** Foam texture, bound to sampler slot 3. */
    public static final ResourceLocation FOAM_TEX =
            ResourceLocation.fromNamespaceAndPath("whitecap", "textures/foam.png");

    /** Noise lookup texture, bound to sampler slot 1. */
    public static final ResourceLocation NOISE_TEX =
            ResourceLocation.fromNamespaceAndPath("whitecap", "textures/noise.png");

    /// U0,V0,U1,V1 of the active block-water still sprite in atlas space.
    private static final float[] SPRITE_UV = new float[4];

    /// How many times the pack's water texture covers the vanilla region. 1 = vanilla.
    private static int spriteScale = 1;

    /**
     * Current U0,V0,U1,V1 of the water still sprite in the block atlas, inset
     * by the sprite's own UV shrink ratio.
     */
    public static float[] waterSpriteUV() {
        ResourceLocation still = IClientFluidTypeExtensions.of(Fluids.WATER).getStillTexture();
        TextureAtlas atlas = Minecraft.getInstance().getModelManager().getAtlas(InventoryMenu.BLOCK_ATLAS);
        TextureAtlasSprite s = atlas.getSprite(still);
        // Reset the scale to 1 every call, so it stays correct when BigWater is not loaded.
        spriteScale = 1;
        // The BigWater variant and its scale, when BigWater is loaded.
        if (BigWater.LOADED) {
            // The scale is read from the base sprite, before s is swapped for the BigWater
            // variant.
            spriteScale = BigWater.scale(s);
            s = BigWater.still(atlas, s);
        }
        // Move each edge toward the centre by the shrink ratio so the samples stay inside the
        // sprite; for example, with a ratio of 0.1, U0 = 0.2 and U1 = 0.3, the result is U0 =
        // 0.205 and U1 = 0.295.
        float shrink = s.uvShrinkRatio();
        float uc = (s.getU0() + s.getU1()) * 0.5f, vc = (s.getV0() + s.getV1()) * 0.5f;
        SPRITE_UV[0] = Mth.lerp(shrink, s.getU0(), uc);  // U0 inset
        SPRITE_UV[1] = Mth.lerp(shrink, s.getV0(), vc);  // V0 inset
        SPRITE_UV[2] = Mth.lerp(shrink, s.getU1(), uc);  // U1 inset
        SPRITE_UV[3] = Mth.lerp(shrink, s.getV1(), vc);  // V1 inset
        // This is a shared array that the next call overwrites, so callers read it right away.
        return SPRITE_UV;
    }

    /// U0,V0,U1,V1 of the water flowing sprite in the block atlas.
    private static final float[] FLOW_UV = new float[4];
    public static float[] waterFlowUV() {
        ResourceLocation flowing = IClientFluidTypeExtensions.of(Fluids.WATER).getFlowingTexture();
        TextureAtlasSprite s = Minecraft.getInstance().getModelManager()
                .getAtlas(InventoryMenu.BLOCK_ATLAS).getSprite(flowing);
        FLOW_UV[0] = s.getU0(); FLOW_UV[1] = s.getV0();
        FLOW_UV[2] = s.getU1(); FLOW_UV[3] = s.getV1();
        // This is a shared array that the next call overwrites, and it is not inset like the still
        // sprite.
        return FLOW_UV;
    }

    /// How many times the pack's water texture already covers the vanilla
    /// region: the sample UV is multiplied by the same, so the features keep
    /// their density instead of spanning only a corner of our texture.
    public static int waterSpriteScale() { return spriteScale; }

    /** Render target = the main target. */
    private static final RenderStateShard.OutputStateShard MAIN = new RenderStateShard.OutputStateShard(
            "whitecap:main_target",
            () -> Minecraft.getInstance().getMainRenderTarget().bindWrite(false), // binds the main target, viewport untouched
            () -> Minecraft.getInstance().getMainRenderTarget().bindWrite(false));

    /**
     * The water sheet: translucent, writing color and depth into the main target.
     */
    public static final RenderType SHEET = RenderType.create("whitecap:sheet", WhitecapVertexFormats.WAVE,
            VertexFormat.Mode.QUADS, 4, false, false, RenderType.CompositeState.builder()
                    .setShaderState(new RenderStateShard.ShaderStateShard(WhitecapShaders::sheet))
                    .setTextureState(RenderStateShard.BLOCK_SHEET_MIPPED)
                    .setLightmapState(RenderStateShard.LIGHTMAP)
                    .setTransparencyState(RenderStateShard.TRANSLUCENT_TRANSPARENCY)
                    .setCullState(RenderStateShard.NO_CULL)
                    .setDepthTestState(RenderStateShard.LEQUAL_DEPTH_TEST)
                    .setWriteMaskState(RenderStateShard.COLOR_DEPTH_WRITE)
                    .setOutputState(MAIN)
                    .createCompositeState(false));

    /** Polygon-offset layering plus GL depth clamp, for the lid. */
    private static final RenderStateShard.LayeringStateShard LID_LAYERING =
            new RenderStateShard.LayeringStateShard("whitecap:lid_layering", () -> {
                RenderStateShard.POLYGON_OFFSET_LAYERING.setupRenderState();
                // Depth clamp keeps lid fragments beyond the near or far plane from being clipped.
                GL11.glEnable(GL32.GL_DEPTH_CLAMP);
            }, () -> {
                // Undo in the reverse order of setup.
                GL11.glDisable(GL32.GL_DEPTH_CLAMP);
                RenderStateShard.POLYGON_OFFSET_LAYERING.clearRenderState();
            });

    /** The lid: drawn with the sheet's shader, opaque, writing depth only. */
    public static final RenderType LID = RenderType.create("whitecap:lid", WhitecapVertexFormats.WAVE,
            VertexFormat.Mode.QUADS, 4, false, false, RenderType.CompositeState.builder()
                    .setShaderState(new RenderStateShard.ShaderStateShard(WhitecapShaders::sheet))
                    .setTextureState(RenderStateShard.BLOCK_SHEET_MIPPED)
                    .setLightmapState(RenderStateShard.LIGHTMAP)
                    .setTransparencyState(RenderStateShard.NO_TRANSPARENCY)
                    .setCullState(RenderStateShard.NO_CULL)
                    .setLayeringState(LID_LAYERING)
                    .setDepthTestState(RenderStateShard.LEQUAL_DEPTH_TEST)
                    .setWriteMaskState(RenderStateShard.DEPTH_WRITE)
                    .setOutputState(MAIN)
                    .createCompositeState(false));

    /** Bind the auxiliary textures: noise (linear) to slot 1, foam (nearest) to slot 3. */
    public static void bindAux() {
        TextureManager tm = Minecraft.getInstance().getTextureManager();
        // The arguments are blur then mipmap: noise is sampled linearly, foam stays nearest.
        tm.getTexture(NOISE_TEX).setFilter(true, false);
        RenderSystem.setShaderTexture(1, NOISE_TEX);
        tm.getTexture(FOAM_TEX).setFilter(false, false);
        RenderSystem.setShaderTexture(3, FOAM_TEX);
    }
}
