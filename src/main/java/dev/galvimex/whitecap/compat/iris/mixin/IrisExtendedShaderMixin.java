package dev.galvimex.whitecap.compat.iris.mixin;

import dev.galvimex.whitecap.compat.iris.IrisWaves;
import dev.galvimex.whitecap.foreign.ForeignPatch;

import net.irisshaders.iris.pipeline.programs.ExtendedShader;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Hands Whitecap's wave uniforms to each pack program as Iris sets up its state. */
@Mixin(value = ExtendedShader.class, remap = false)
public abstract class IrisExtendedShaderMixin {
	/**
	 * At TAIL, so Whitecap's uniforms are set after Iris has finished its own setup for this
	 * program.
	 */
	@Inject(method = "iris$setupState", at = @At("TAIL"))
	private void whitecap$uniforms(CallbackInfo ci) {
		// Iris has just made this program current; bound reads it from GL.
		IrisWaves.bound(ForeignPatch.Host.IRIS_SODIUM);
	}
}
