// Stand-in for Minecraft 1.21.1's ScreenEffectRenderer with NeoForge 21.1's renderFluid (not served by any
// registry here): the overlays drawn over the view. The underwater overlay is a full-screen quad of the fluid's
// texture through the immediate buffer (recorded); the others are not drawn here.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.FluidTags;

import org.joml.Matrix4f;

public class ScreenEffectRenderer {
    private static final ResourceLocation UNDERWATER_LOCATION = ResourceLocation.withDefaultNamespace("textures/misc/underwater.png");
    private static int fluidOverlays;

    public static void renderScreenEffect(Minecraft minecraft, PoseStack poseStack) {
        if (minecraft.player != null && !minecraft.player.isSpectator() && minecraft.player.isEyeInFluid(FluidTags.WATER))
            renderFluid(minecraft, poseStack, UNDERWATER_LOCATION);
    }

    /** NeoForge: the fluid overlay with the given texture. */
    public static void renderFluid(Minecraft minecraft, PoseStack poseStack, ResourceLocation texture) {
        RenderSystem.setShaderTexture(0, texture);
        RenderSystem.enableBlend();
        Matrix4f pose = poseStack.last().pose();
        BufferBuilder buffer = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX);
        // Fixed UVs and no colour here; Minecraft shifts the UVs with the player's yaw and pitch
        // and dims the overlay to alpha 0.1.
        buffer.addVertex(pose, -1.0F, -1.0F, -0.5F).setUv(4.0F, 4.0F);
        buffer.addVertex(pose, 1.0F, -1.0F, -0.5F).setUv(0.0F, 4.0F);
        buffer.addVertex(pose, 1.0F, 1.0F, -0.5F).setUv(0.0F, 0.0F);
        buffer.addVertex(pose, -1.0F, 1.0F, -0.5F).setUv(4.0F, 0.0F);
        BufferUploader.drawWithShader(buffer.buildOrThrow());
        RenderSystem.disableBlend();
        fluidOverlays++;
    }

    /** Fluid overlays drawn since start-up. */
    public static int fluidOverlays() { return fluidOverlays; }
}
