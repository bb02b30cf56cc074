package dev.galvimex.whitecap.compat.wakes.mixin;

import com.goby56.wakes.render.WakeTexture;
import com.goby56.wakes.simulation.Brick;

import dev.galvimex.whitecap.compat.wakes.WakeDecals;

import net.minecraft.class_4184;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Lets {@link WakeDecals} draw a wake brick in place of Wakes' own draw, cancelling Wakes' render
 * when it does.
 */
@Mixin(targets = "com/goby56/wakes/render/WakeRenderer", remap = false)
public abstract class GobyRenderMixin {

    /** Runs before the first {@code Tesselator.getInstance} call in {@code render}. */
    @Inject(method = "render", remap = false,
            at = @At(value = "INVOKE",
                     target = "Lnet/minecraft/class_289;method_1348()Lnet/minecraft/class_289;",
                     ordinal = 0, remap = true),
            cancellable = true)
    private void whitecap$wakeOnSheet(Matrix4f pose, class_4184 camera, Brick brick, WakeTexture texture, CallbackInfo ci) {
        // Cancelling skips Wakes' own tessellation of this brick; when draw returns false, Wakes
        // draws as usual from this call onward.
        if (WakeDecals.draw(pose, camera, brick.pos, brick.dim)) ci.cancel();
    }
}
