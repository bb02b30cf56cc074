/*
 * After Iris has filled the SamplerHolder in addGbufferOrShadowSamplers, registers Whitecap's
 * samplers into that same holder through IrisWaves.addSamplers, once IrisMixinPlugin has confirmed
 * the method exists.
 */
package dev.galvimex.whitecap.compat.iris.mixin;

import dev.galvimex.whitecap.compat.iris.IrisWaves;

import java.util.function.Supplier;

import net.irisshaders.iris.gl.image.ImageHolder;
import net.irisshaders.iris.gl.sampler.SamplerHolder;
import net.irisshaders.iris.pipeline.IrisRenderingPipeline;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Gives Whitecap's samplers to the shader pack. */
@Mixin(value = IrisRenderingPipeline.class, remap = false)
public abstract class IrisPipelineMixin {
	/**
	 * isShadowPass and the other flags are not read, so gbuffer and shadow holders get the same
	 * samplers.
	 */
	@Inject(method = "addGbufferOrShadowSamplers", at = @At("TAIL"))
	private void whitecap$samplers(SamplerHolder samplers, ImageHolder images, Supplier<?> flipped,
		boolean isShadowPass, boolean hasTexture, boolean hasLightmap, boolean hasOverlay, CallbackInfo ci) {
		IrisWaves.addSamplers(samplers);
	}
}
