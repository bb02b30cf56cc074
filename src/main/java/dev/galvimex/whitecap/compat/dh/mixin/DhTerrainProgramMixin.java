package dev.galvimex.whitecap.compat.dh.mixin;

import com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiRenderParam;
import com.seibel.distanthorizons.common.render.openGl.glObject.shader.GlShaderProgram;

import dev.galvimex.whitecap.compat.dh.DhWaves;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Binds the wave uniforms after the LOD terrain program fills its own.
 *
 * <p>Remap off: the class is Distant Horizons', not Minecraft's. Pseudo: the mod may be absent.
 */
@Pseudo
@Mixin(
        targets = {
            "com.seibel.distanthorizons.common.render.openGl.terrain.GlDhTerrainShaderProgram",
            "com.seibel.distanthorizons.common.render.openGl.terrain.GlDhTerrainShaderProgram_neoforge"
        },
        remap = false)
public abstract class DhTerrainProgramMixin {
    // At TAIL, so the wave uniforms are set after DH has set its own, with its program still
    // current.
    @Inject(method = "fillUniformData", at = @At("TAIL"))
    private void whitecap$uniforms(DhApiRenderParam param, CallbackInfo info) {
        // The cast through Object lets a mixin class become the target type; the targets are
        // assumed to extend GlShaderProgram.
        DhWaves.bound(((GlShaderProgram) (Object) this).id);
    }
}
