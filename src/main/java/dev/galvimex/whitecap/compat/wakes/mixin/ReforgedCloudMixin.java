/*
 * Overrides the splash cloud's quad draw to shift its vertical position by Whitecap's surface
 * lift, then hands the shifted values to the normal particle quad draw.
 */
package dev.galvimex.whitecap.compat.wakes.mixin;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.galvimex.whitecap.compat.wakes.WakeDecals;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.util.Mth;

import org.joml.Quaternionf;
import org.spongepowered.asm.mixin.Mixin;

/** Wakes' splash cloud: its quad is raised by Whitecap's surface lift at the
 *  particle's interpolated position. */
@Mixin(targets = "com.leclowndu93150.wakes.particle.custom.SplashCloudParticle")
public abstract class ReforgedCloudMixin extends TextureSheetParticle {

    private ReforgedCloudMixin(ClientLevel level, double x, double y, double z) {
        super(level, x, y, z);
    }

    @Override
    protected void renderRotatedQuad(VertexConsumer buffer, Quaternionf rotation, float x, float y, float z, float partialTicks) {
        // The lift is sampled where the particle appears this frame: e.g. yo 62, y 63 and
        // partialTicks 0.5 give 62.5.
        float lift = WakeDecals.surfaceLift(
                Mth.lerp(partialTicks, xo, this.x),
                Mth.lerp(partialTicks, yo, this.y),
                Mth.lerp(partialTicks, zo, this.z));
        // Only y moves; rotation and x, z pass through unchanged.
        super.renderRotatedQuad(buffer, rotation, x, y + lift, z, partialTicks);
    }
}
