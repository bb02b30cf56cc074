/*
 * Runs IrisWaves.bound with the Iris-on-Sodium host after Iris' chunk shader interface finishes
 * setupState, so the wave code learns each time that interface has set up its state.
 */
package dev.galvimex.whitecap.compat.iris.mixin;

import dev.galvimex.whitecap.compat.iris.IrisWaves;
import dev.galvimex.whitecap.foreign.ForeignPatch;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Notifies the wave code each time Iris sets up the chunk shader state. */
@Mixin(targets = "net/irisshaders/iris/compat/sodium/impl/shader_overrides/IrisChunkShaderInterface",
        remap = false)
public abstract class IrisChunkShaderMixin {

    /**
     * TAIL places the call after setupState's own body has run; remap is off, so the method name
     * is matched as written.
     */
    @Inject(method = "setupState", at = @At("TAIL"))
    private void whitecap$uniforms(CallbackInfo ci) {
        IrisWaves.bound(ForeignPatch.Host.IRIS_SODIUM);
    }
}
