package dev.galvimex.whitecap.compat.iris.mixin;

import com.llamalad7.mixinextras.sugar.Local;

import dev.galvimex.whitecap.compat.iris.IrisWaves;

import java.util.Map;

import net.irisshaders.iris.pipeline.programs.SodiumPrograms;
import net.irisshaders.iris.pipeline.transform.PatchShaderType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/// Passes the shader sources of every terrain program Iris builds for Sodium through
/// [IrisWaves], and tells it when a set of programs has been built.
@Mixin(value = SodiumPrograms.class, remap = false)
public abstract class IrisSodiumProgramsMixin {
    /**
     * Runs at the head of createGlShaders, so every program it builds is compiled from the sources
     * IrisWaves returns, not the ones Iris passed in.
     */
    @ModifyVariable(method = "createGlShaders", at = @At("HEAD"), argsOnly = true)
    private Map<PatchShaderType, String> whitecap$waves(
            Map<PatchShaderType, String> transformed,
            @Local(argsOnly = true) String passName) {
        return IrisWaves.terrain(passName, transformed);
    }

    /**
     * Runs once each SodiumPrograms constructor has returned, so IrisWaves hears of a pipeline
     * only after all its programs exist.
     */
    @Inject(method = "<init>", at = @At("RETURN"))
    private void whitecap$built(CallbackInfo ci) {
        IrisWaves.pipelineBuilt();
    }
}
