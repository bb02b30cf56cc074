/*
 * Mixin that swaps the geometry callback the wakes renderer passes into submitAfterTerrain, so
 * whatever WakeDecals.onSheet returns is used for the rest of that call.
 */
package dev.galvimex.whitecap.compat.wakes.mixin;

import dev.galvimex.whitecap.compat.wakes.WakeDecals;

import net.minecraft.client.renderer.SubmitNodeCollector;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * Replaces the wakes renderer's geometry callback at the head of
 * {@code WakeRenderer#submitAfterTerrain} with the one returned by {@link WakeDecals#onSheet}.
 */
@Mixin(targets = "com.leclowndu93150.wakes.render.WakeRenderer")
public abstract class ReforgedSubmitMixin {
    /**
     * With argsOnly at HEAD, the one CustomGeometryRenderer parameter is matched by type and
     * replaced before the method body ever reads it.
     */
    @ModifyVariable(
            method = "submitAfterTerrain(Lnet/minecraft/client/renderer/SubmitNodeCollector;"
                    + "Lcom/mojang/blaze3d/vertex/PoseStack;"
                    + "Lnet/minecraft/client/renderer/rendertype/RenderType;"
                    + "Lnet/minecraft/client/renderer/SubmitNodeCollector$CustomGeometryRenderer;)V",
            at = @At("HEAD"), argsOnly = true)
    private static SubmitNodeCollector.CustomGeometryRenderer whitecap$wakeOnSheet(
            SubmitNodeCollector.CustomGeometryRenderer wakes) {
        // The returned value becomes the argument, so returning the input unchanged leaves the
        // wakes behaviour as it was.
        return WakeDecals.onSheet(wakes);
    }
}
