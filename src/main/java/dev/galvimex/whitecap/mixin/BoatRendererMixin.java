package dev.galvimex.whitecap.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.galvimex.whitecap.hull.Hulls;
import dev.galvimex.whitecap.physics.BoatTilt;

import net.minecraft.client.model.ListModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.BoatRenderer;
import net.minecraft.world.entity.vehicle.Boat;

import org.joml.Quaternionf;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Tilts a drawn boat with the wave under it, and records its model pose so the sheet is kept out
 * of its hull.
 *
 * @see BoatTilt
 * @see Hulls#captureBoat
 */
@Mixin(BoatRenderer.class)
public abstract class BoatRendererMixin {

    /**
     * The tilt turns world up onto the wave's normal, so it goes on before the heading turns the
     * model into the boat's own frame.
     */
    @Inject(method = "render(Lnet/minecraft/world/entity/vehicle/Boat;FFLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V",
            at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/vertex/PoseStack;mulPose(Lorg/joml/Quaternionf;)V", ordinal = 0))
    private void whitecap$tiltWithTheWave(Boat boat, float entityYaw, float partialTick, PoseStack poseStack,
                                          MultiBufferSource buffer, int packedLight, CallbackInfo ci) {
        // This runs just before the first mulPose in render, so the tilt sits outside every
        // rotation the renderer applies. Null means no tilt, and the pose stays as the vanilla
        // renderer sets it.
        Quaternionf tilt = BoatTilt.INSTANCE.rotation(boat, partialTick);
        if (tilt != null) poseStack.mulPose(tilt);
    }

    /** The model's pose as it is drawn is the hull the sheet must stay out of. */
    @WrapOperation(method = "render(Lnet/minecraft/world/entity/vehicle/Boat;FFLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/model/ListModel;renderToBuffer(Lcom/mojang/blaze3d/vertex/PoseStack;Lcom/mojang/blaze3d/vertex/VertexConsumer;II)V"))
    private void whitecap$keepTheSeaOut(ListModel<Boat> model, PoseStack poseStack, VertexConsumer buffer, int packedLight,
                                        int packedOverlay, Operation<Void> original, Boat boat) {
        // The pose is captured before the draw and already carries the tilt, so the recorded hull
        // matches the model on screen. The original draw always runs afterwards.
        Hulls.INSTANCE.captureBoat(boat, model, poseStack.last().pose());
        original.call(model, poseStack, buffer, packedLight, packedOverlay);
    }
}
