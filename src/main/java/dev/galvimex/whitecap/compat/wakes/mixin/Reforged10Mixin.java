package dev.galvimex.whitecap.compat.wakes.mixin;

import com.leclowndu93150.wakes.render.WakeTexture;
import com.leclowndu93150.wakes.simulation.Brick;

import dev.galvimex.whitecap.compat.wakes.WakeDecals;

import net.minecraft.client.Camera;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Wakes: hands each wake brick's draw to Whitecap's decals, using the brick's
 *  position and dimension; when the decals draw it, Wakes' own draw is skipped. */
@Mixin(targets = "com.leclowndu93150.wakes.render.WakeRenderer")
public abstract class Reforged10Mixin {

    /**
     * Injects just before the Tesselator is fetched, so everything the renderer does ahead of
     * building its own quad still runs before the decals get a chance to take over.
     */
    @Inject(method = "render(Lorg/joml/Matrix4f;Lnet/minecraft/client/Camera;Lcom/leclowndu93150/wakes/simulation/Brick;Lcom/leclowndu93150/wakes/render/WakeTexture;)V",
            at = @At(value = "INVOKE",
                     target = "Lcom/mojang/blaze3d/vertex/Tesselator;getInstance()Lcom/mojang/blaze3d/vertex/Tesselator;"),
            cancellable = true)
    private static void whitecap$wakeOnSheet(Matrix4f pose, Camera camera, Brick brick, WakeTexture texture,
                                             CallbackInfo ci) {
        // Cancelling only when draw returns true keeps Wakes' own quad as the fallback whenever
        // the decals decline the brick.
        if (WakeDecals.draw(pose, camera, brick.pos, brick.dim)) ci.cancel();
    }
}
