/*
 * Rewrites the terrain shader sources that Iris' Sodium pipeline has just patched, and marks when
 * its sampler setup runs. After patchShaders, the translucent, shadow and solid stages are each
 * read into an IrisWaves.Program and passed to IrisWaves. Only the vertex and fragment sources are
 * written back, and for shadow only the vertex; the geometry and tessellation fields stay as Iris
 * left them. Separately, a flag in IrisWaves is set on entry to either sampler init method and
 * cleared on its return.
 */
package dev.galvimex.whitecap.compat.iris.mixin;

import dev.galvimex.whitecap.compat.iris.IrisWaves;

import java.util.Optional;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Waves the programs Iris feeds Sodium (translucent, shadow and solid
 *  terrain), and brackets Iris' terrain and shadow sampler setup. */
@Mixin(targets = "net/irisshaders/iris/pipeline/SodiumTerrainPipeline", remap = false)
public abstract class IrisTerrainPipelineMixin {

    @Shadow
    Optional<String> terrainSolidVertex;
    @Shadow
    Optional<String> terrainSolidGeometry;
    @Shadow
    Optional<String> terrainSolidTessControl;
    @Shadow
    Optional<String> terrainSolidTessEval;
    @Shadow
    Optional<String> terrainSolidFragment;

    @Shadow
    Optional<String> translucentVertex;
    @Shadow
    Optional<String> translucentGeometry;
    @Shadow
    Optional<String> translucentTessControl;
    @Shadow
    Optional<String> translucentTessEval;
    @Shadow
    Optional<String> translucentFragment;

    @Shadow
    Optional<String> shadowVertex;
    @Shadow
    Optional<String> shadowGeometry;
    @Shadow
    Optional<String> shadowTessControl;
    @Shadow
    Optional<String> shadowTessEval;
    @Shadow
    Optional<String> shadowFragment;
    @Shadow
    Optional<String> shadowCutoutFragment;

    @Inject(method = "patchShaders", at = @At("TAIL"))
    private void whitecap$waves(CallbackInfo ci) {
        // The translucent stages form the water program; the fragment is read here and replaced
        // below.
        IrisWaves.Program water = new IrisWaves.Program(
                        load(translucentVertex), load(translucentGeometry), load(translucentTessControl),
                        load(translucentTessEval), load(translucentFragment));
        IrisWaves.Program wavy = IrisWaves.water(water);
        // Optional.ofNullable turns a null stage from IrisWaves back into an empty Optional rather
        // than a null field.
        translucentVertex = Optional.ofNullable(wavy.vertex());
        translucentFragment = Optional.ofNullable(wavy.fragment());

        IrisWaves.Program shadow = new IrisWaves.Program(
                        load(shadowVertex), load(shadowGeometry), load(shadowTessControl),
                        load(shadowTessEval), load(shadowFragment));
        // The cutout fragment goes in as a separate argument, and only the resulting vertex source
        // is kept.
        shadowVertex = Optional.ofNullable(IrisWaves.shadow(shadow, load(shadowCutoutFragment)).vertex());

        IrisWaves.Program ground = IrisWaves.ground(new IrisWaves.Program(
                        load(terrainSolidVertex), load(terrainSolidGeometry), load(terrainSolidTessControl),
                        load(terrainSolidTessEval), load(terrainSolidFragment)));
        terrainSolidVertex = Optional.ofNullable(ground.vertex());
        terrainSolidFragment = Optional.ofNullable(ground.fragment());

        // Reports whether the water program was actually replaced by a waved one.
        IrisWaves.pipelinePatched(wavy != water);
    }

    /**
     * Both methods return a value, hence CallbackInfoReturnable; HEAD raises the flag before any
     * sampler is set up.
     */
    @Inject(method = { "initTerrainSamplers", "initShadowSamplers" }, at = @At("HEAD"))
    private void whitecap$samplersBegin(CallbackInfoReturnable<?> cir) {
        IrisWaves.terrainSamplers(true);
    }

    /**
     * RETURN fires at every return point; an exception thrown inside the method skips it and
     * leaves the flag raised.
     */
    @Inject(method = { "initTerrainSamplers", "initShadowSamplers" }, at = @At("RETURN"))
    private void whitecap$samplersEnd(CallbackInfoReturnable<?> cir) {
        IrisWaves.terrainSamplers(false);
    }

    /**
     * Both a null field and an empty Optional yield null, so an absent stage reaches
     * IrisWaves.Program as null.
     */
    private static String load(Optional<String> stage) {
        return stage == null ? null : stage.orElse(null);
    }
}
