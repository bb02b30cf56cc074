package dev.galvimex.whitecap.mixin;

import dev.galvimex.whitecap.physics.EntityBob;

import net.minecraft.client.renderer.entity.FishingHookRenderer;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * Keeps the fishing line on the bobbing hook: the hook is drawn lifted by its bob, so the line is
 * measured from the lifted hook too, and its far end stays in the player's hand.
 */
@Mixin(FishingHookRenderer.class)
public abstract class FishingHookRendererMixin {

    /** The second Vec3 stored in render is the hook's end of the line (the first is the hand). */
    @ModifyVariable(method = "render(Lnet/minecraft/world/entity/projectile/FishingHook;FFLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V",
            at = @At("STORE"), ordinal = 1)
    private Vec3 whitecap$lineToTheBobbingHook(Vec3 hookEnd, FishingHook hook, float entityYaw, float partialTick) {
        // Only the vertical part changes, by the same EntityBob offset the dispatcher adds to the
        // hook's drawn height, so the line ends at the lifted hook.
        return hookEnd.add(0.0, EntityBob.offset(hook, partialTick), 0.0);
    }
}
