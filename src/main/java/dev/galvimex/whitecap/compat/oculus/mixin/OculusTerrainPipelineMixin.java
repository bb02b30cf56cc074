/*
 * Hooks the Iris Sodium terrain pipeline in two places. After its shaders are patched, the
 * translucent, shadow and solid terrain stages are rebuilt through OculusWaves and written back
 * into the pipeline's own fields. Terrain and shadow sampler setup is wrapped in an on/off flag,
 * so OculusWaves can tell when those initializers are running.
 */
package dev.galvimex.whitecap.compat.oculus.mixin;

import dev.galvimex.whitecap.compat.oculus.OculusWaves;

import java.util.Optional;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "net.irisshaders.iris.pipeline.SodiumTerrainPipeline", remap = false)
public abstract class OculusTerrainPipelineMixin {

    /**
     * These are the pipeline's own stage sources, shadowed so the patch can read and reassign
     * them. Each is an Optional that may be empty.
     */
    @Shadow Optional<String> terrainSolidVertex, terrainSolidGeometry, terrainSolidTessControl,
            terrainSolidTessEval, terrainSolidFragment;
    @Shadow Optional<String> translucentVertex, translucentGeometry, translucentTessControl,
            translucentTessEval, translucentFragment;
    @Shadow Optional<String> shadowVertex, shadowGeometry, shadowTessControl, shadowTessEval,
            shadowFragment, shadowCutoutFragment;

    /** Patches the translucent, shadow and solid terrain stages with the wave passes. */
    @Inject(method = "patchShaders", at = @At("TAIL"))
    private void whitecap$waves(CallbackInfo ci) {
        // The translucent stages are gathered into one Program so the wave pass sees the whole
        // stage set at once.
        OculusWaves.Program water = new OculusWaves.Program(get(translucentVertex),
                get(translucentGeometry), get(translucentTessControl), get(translucentTessEval),
                get(translucentFragment));
        // The result is compared by reference below, so any new Program instance counts as
        // changed, even if its contents are equal.
        OculusWaves.Program wavy = OculusWaves.water(water);
        // Only vertex and fragment are written back, so geometry and tessellation keep the
        // pipeline's own patched values.
        translucentVertex = Optional.ofNullable(wavy.vertex());
        translucentFragment = Optional.ofNullable(wavy.fragment());

        // Shadows: only the vertex stage takes the patched source
        OculusWaves.Program shadow = new OculusWaves.Program(get(shadowVertex),
                get(shadowGeometry), get(shadowTessControl), get(shadowTessEval),
                get(shadowFragment));
        // The cutout fragment goes into the shadow pass as a separate argument but is not stored
        // back.
        shadowVertex = Optional.ofNullable(OculusWaves.shadow(shadow,
                get(shadowCutoutFragment)).vertex());

        OculusWaves.Program solid = new OculusWaves.Program(get(terrainSolidVertex),
                get(terrainSolidGeometry), get(terrainSolidTessControl), get(terrainSolidTessEval),
                get(terrainSolidFragment));
        // The ground pass writes back only vertex and fragment, just as the water pass does.
        OculusWaves.Program ground = OculusWaves.ground(solid);
        terrainSolidVertex = Optional.ofNullable(ground.vertex());
        terrainSolidFragment = Optional.ofNullable(ground.fragment());

        // Report whether the water program was changed
        OculusWaves.pipelinePatched(wavy != water);
    }

    /** Flags the terrain and shadow sampler setup while it runs. */
    @Inject(method = {"initTerrainSamplers", "initShadowSamplers"}, at = @At("HEAD"))
    private void whitecap$samplersBegin(CallbackInfoReturnable<?> cir) {
        OculusWaves.terrainSamplers(true);
    }

    /**
     * RETURN closes the bracket opened at HEAD, so the flag reads true only while these two
     * initializers run.
     */
    @Inject(method = {"initTerrainSamplers", "initShadowSamplers"}, at = @At("RETURN"))
    private void whitecap$samplersEnd(CallbackInfoReturnable<?> cir) {
        OculusWaves.terrainSamplers(false);
    }

    private static String get(Optional<String> stage) {
        // Both a null field and an empty Optional become null, which is the form Program takes for
        // a missing stage. Optional.ofNullable later turns null results back into empty.
        return stage == null ? null : stage.orElse(null);
    }
}
