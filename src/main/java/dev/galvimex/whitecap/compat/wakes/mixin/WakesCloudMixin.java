package dev.galvimex.whitecap.compat.wakes.mixin;

import dev.galvimex.whitecap.compat.wakes.WakeDecals;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.renderer.state.level.QuadParticleRenderState;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.util.Mth;

import org.joml.Quaternionf;
import org.spongepowered.asm.mixin.Mixin;

/**
 * Seats wakes splash CLOUDS on the swell. A SingleQuadParticle renders as camera-facing
 * billboards, so the emitted quads are lifted by the surface lift at the particle's
 * interpolated position.
 */
@Mixin(targets = { "com.goby56.wakes.particle.custom.SplashCloudParticle",
        "com.leclowndu93150.wakes.particle.custom.SplashCloudParticle" })
public abstract class WakesCloudMixin extends SingleQuadParticle {

    // Present only to satisfy the superclass constructor and is never called.
    private WakesCloudMixin(ClientLevel level, double x, double y, double z, TextureAtlasSprite sprite) {
        super(level, x, y, z, sprite);
    }

    @Override
    protected void extractRotatedQuad(QuadParticleRenderState state, Quaternionf rotation,
            float x, float y, float z, float partialTicks) {
        // Sampled at the same partial-tick position the particle is drawn at. Sampling the tick
        // position instead would let the lift lag behind fast-moving clouds.
        float lift = WakeDecals.surfaceLift(
                Mth.lerp(partialTicks, xo, this.x),
                Mth.lerp(partialTicks, yo, this.y),
                Mth.lerp(partialTicks, zo, this.z));
        // The lift is added to the quad's y before the normal quad extraction, so the billboard
        // keeps its camera-facing rotation and is only raised.
        super.extractRotatedQuad(state, rotation, x, y + lift, z, partialTicks);
    }
}
