package dev.galvimex.whitecap.compat.wakes.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.galvimex.whitecap.compat.wakes.WakeDecals;

import net.minecraft.client.Camera;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Seats the wakes splash plane on the swell: after {@code SplashPlaneParticle.translateMatrix(...)}
 * has positioned the plane, this pushes it up by the surface lift at the splash's position.
 */
@Mixin(targets = "com.goby56.wakes.particle.custom.SplashPlaneParticle")
public abstract class GobySplashMixin {

    /**
     * Bound to the target particle's own getPos, so the lift is sampled where wakes placed the
     * splash.
     */
    @Shadow
    public abstract Vec3 getPos();

    @Inject(method = "translateMatrix(Lnet/minecraft/client/Camera;Lcom/mojang/blaze3d/vertex/PoseStack;)V",
            at = @At("TAIL"))
    private void whitecap$onTheSwell(Camera camera, PoseStack matrices, CallbackInfo ci) {
        float lift = WakeDecals.surfaceLift(getPos());
        // Only a positive lift moves the plane, so a zero or negative lift leaves the wakes
        // placement as it was. The translation runs after wakes has positioned the plane, so it is
        // applied in that frame.
        if (lift > 0.0F) matrices.translate(0.0F, lift, 0.0F);
    }
}
