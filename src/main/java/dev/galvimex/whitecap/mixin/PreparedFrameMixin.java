/*
 * Mixin that makes FeatureRenderDispatcher's PreparedFrame implement WaterMasks.Frame, so
 * WaterMasks.draw can cast the prepared frame and replay the water-mask phase of each submit order
 * with the frame's own context.
 */
package dev.galvimex.whitecap.mixin;

import dev.galvimex.whitecap.render.WaterMasks;

import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.client.renderer.feature.FeatureFrameContext;
import net.minecraft.client.renderer.feature.FeatureRenderDispatcher;
import net.minecraft.client.renderer.feature.phase.FeatureRenderPhase;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(FeatureRenderDispatcher.PreparedFrame.class)
public abstract class PreparedFrameMixin implements WaterMasks.Frame {
    @Shadow @Nullable
    private FeatureFrameContext context;
    @Shadow @Nullable
    private SubmitNodeStorage submitNodeStorage;

    /**
     * Bound to the target's private executePhase; the body below never runs.
     */
    @Shadow
    private void executePhase(
            FeatureRenderPhase<?> phase,
            FeatureFrameContext context) {
        throw new AssertionError("shadowed");
    }

    @Override
    public boolean whitecap$drawWaterMasks() {
        // Fields are read into locals once, so the null check and the loop see the same values.
        var ctx = context;
        var storage = submitNodeStorage;
        if (ctx == null || storage == null) {
            return false;
        }
        // An empty map draws nothing but still returns true.
        for (var collection : storage.getSubmitsPerOrder().values()) {
            executePhase(collection.waterMask, ctx);
        }
        return true;
    }
}
