/*
 * Adds an upward translation at the end of the splash plane's matrix setup, so what is drawn with
 * that pose stack sits on Whitecap's raised surface.
 */
package dev.galvimex.whitecap.compat.wakes.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.galvimex.whitecap.compat.wakes.WakeDecals;

import net.minecraft.client.particle.Particle;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Wakes' splash plane, raised by Whitecap's surface lift at its position. */
@Mixin(targets = "com.leclowndu93150.wakes.particle.custom.SplashPlaneParticle")
public abstract class ReforgedSplashMixin {

    /**
     * Injected at TAIL so the lift comes after the particle's own translation.
     */
    @Inject(method = "translateMatrix(Lnet/neoforged/neoforge/client/event/RenderLevelStageEvent;Lcom/mojang/blaze3d/vertex/PoseStack;)V", at = @At("TAIL"))
    private void whitecap$onTheSwell(RenderLevelStageEvent context, PoseStack matrices, CallbackInfo ci) {
        // Cast through Object because the mixin class is not declared as a Particle.
        Vec3 at = ((Particle) (Object) this).getPos();
        float lift = WakeDecals.surfaceLift(at.x, at.y, at.z);
        // A lift of zero or less leaves the matrix untouched.
        if (lift > 0f) matrices.translate(0f, lift, 0f);
    }
}
