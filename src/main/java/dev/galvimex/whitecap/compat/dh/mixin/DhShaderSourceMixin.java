package dev.galvimex.whitecap.compat.dh.mixin;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.llamalad7.mixinextras.sugar.Local;

import dev.galvimex.whitecap.compat.dh.DhWaves;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Hands each shader source Distant Horizons reads to {@link DhWaves#load}, which gives its LOD
 * terrain shaders the waves.
 *
 * <p>Remap off: the class is Distant Horizons', not Minecraft's. Pseudo: the mod may be absent.
 */
@Pseudo
@Mixin(targets = "com.seibel.distanthorizons.common.render.openGl.glObject.shader.GlShader", remap = false)
public abstract class DhShaderSourceMixin {
    // At every return, so the source DH compiles is the one DhWaves hands back; the path is the
    // file's, which tells DhWaves the terrain shaders from the others.
    @ModifyReturnValue(method = "loadFile", at = @At("RETURN"))
    private static String whitecap$waves(String source, @Local(argsOnly = true, ordinal = 0) String path) {
        // Whatever DhWaves returns is compiled in place of the file's text, so for paths it does
        // not handle it must hand the source back as it came. The path is the first String
        // argument of loadFile.
        return DhWaves.load(path, source);
    }
}
