/*
 * Wraps the wake renderer's addVertices so its vertices go through WakeDecals. At the start,
 * beginQuads gets the vertex buffer. Inside, every matching vertex call is sent to the builder
 * that WakeDecals.quads returns for that buffer. At return, endQuads is called. The begin and end
 * calls bracket each run of the method, so any state WakeDecals holds stays tied to one call.
 */
package dev.galvimex.whitecap.compat.wakes.mixin;

import dev.galvimex.whitecap.compat.wakes.WakeDecals;

import java.util.List;

import net.minecraft.class_287;
import net.minecraft.class_4588;

import org.joml.Matrix4fc;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "com/goby56/wakes/render/WakeRenderer", remap = false)
public abstract class GobyVerticesMixin {

    /**
     * Runs before any vertex is added, so quads is always called after beginQuads for the same
     * buffer.
     */
    @Inject(method = "addVertices", at = @At("HEAD"), remap = false)
    private void whitecap$wakeOnSheet(Matrix4fc matrix4f,
                                      class_287 vertexBuffer,
                                      List<?> renderRegion,
                                      CallbackInfo ci) {
        WakeDecals.beginQuads(vertexBuffer);
    }

    /**
     * Whatever this returns becomes the consumer that the rest of each vertex chain writes to.
     * Later attribute calls in the chain go to the object from quads, not to the original buffer.
     */
    @Redirect(method = "addVertices",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/class_287;method_22918(Lorg/joml/Matrix4fc;FFF)Lnet/minecraft/class_4588;",
                    remap = false),
            remap = false)
    private class_4588 whitecap$vertex(class_287 vertexBuffer, Matrix4fc matrix, float x, float y, float z) {
        return WakeDecals.quads(vertexBuffer).method_22918(matrix, x, y, z);
    }

    /**
     * Runs on each normal return, after the last redirected vertex call.
     */
    @Inject(method = "addVertices", at = @At("RETURN"), remap = false)
    private void whitecap$wakeOnSheetEnd(Matrix4fc matrix4f,
                                         class_287 vertexBuffer,
                                         List<?> renderRegion,
                                         CallbackInfo ci) {
        WakeDecals.endQuads();
    }
}
