/*
 * Injects at the head of the Iris program sampler builder's build method, so OculusWaves can add
 * its wave samplers to that same builder before the build reads its contents.
 */
package dev.galvimex.whitecap.compat.oculus.mixin;

import dev.galvimex.whitecap.compat.oculus.OculusWaves;

import net.irisshaders.iris.gl.sampler.SamplerHolder;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Adds the waves samplers to a program sampler builder right before it is built. */
@Mixin(targets = "net.irisshaders.iris.gl.program.ProgramSamplers$Builder", remap = false)
public abstract class OculusSamplersMixin {

    @Inject(method = "build", at = @At("HEAD"))
    private void whitecap$samplers(CallbackInfoReturnable<?> cir) {
        // The mixin is applied to the builder, so at runtime this is the builder instance, and the
        // code casts it to SamplerHolder.
        OculusWaves.addSamplers((SamplerHolder) this);
    }
}
