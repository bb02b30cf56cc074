package dev.galvimex.whitecap.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.galvimex.whitecap.WaveFog;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ScreenEffectRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.FluidTags;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Draws vanilla's underwater overlay whenever the camera is below the animated surface.
 *
 * <p>Vanilla keys its overlay to the player's eyes being in {@link FluidTags#WATER}, which is
 * false under an animated crest. This draws the same overlay keyed to {@link WaveFog} instead.
 */
@Mixin(ScreenEffectRenderer.class)
public abstract class ScreenEffectRendererMixin {

    private static final ResourceLocation WHITECAP$UNDERWATER =
        ResourceLocation.withDefaultNamespace("textures/misc/underwater.png");

    @Inject(method = "renderScreenEffect", at = @At("TAIL"))
    private static void whitecap$waterOverlayUnderCrest(Minecraft minecraft, PoseStack poseStack,
                                                        CallbackInfo ci) {
        // Spectators get no overlay from this hook.
        if (minecraft.player == null || minecraft.player.isSpectator()) return;
        // Vanilla already handled this; don't draw a second stacked pass on the same frame.
        if (minecraft.player.isEyeInFluid(FluidTags.WATER)) return;

        // Uses the same partial tick as the camera's fog check, so overlay and fog agree on the
        // same frame.
        float partialTick = minecraft.getTimer().getGameTimeDeltaPartialTick(false);
        if (!WaveFog.submerged(minecraft.gameRenderer.getMainCamera(), partialTick)) return;

        // Uses the vanilla texture and routine, so the overlay looks the same as vanilla's.
        ScreenEffectRenderer.renderFluid(minecraft, poseStack, WHITECAP$UNDERWATER);
    }
}
