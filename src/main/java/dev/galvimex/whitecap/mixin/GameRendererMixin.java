/*
 * Hooks the game renderer's render method at its start and at its returns, firing FrameEvents
 * START and END with the partial tick taken from the delta tracker argument.
 */
package dev.galvimex.whitecap.mixin;

import dev.galvimex.whitecap.FrameEvents;

import net.minecraft.class_757;
import net.minecraft.class_9779;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_757.class)
public abstract class GameRendererMixin {

    @Inject(method = "method_3192", at = @At("HEAD"))
    private void whitecap$frameStart(class_9779 deltaTracker, boolean renderLevel, CallbackInfo ci) {
        FrameEvents.START.invoker().onFrame(deltaTracker.method_60637(false));
    }

    /**
     * RETURN injects before every return instruction, so END fires on each exit path of render,
     * early returns included.
     */
    @Inject(method = "method_3192", at = @At("RETURN"))
    private void whitecap$frameEnd(class_9779 deltaTracker, boolean renderLevel, CallbackInfo ci) {
        FrameEvents.END.invoker().onFrame(deltaTracker.method_60637(false));
    }
}
