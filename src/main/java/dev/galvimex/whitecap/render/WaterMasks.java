package dev.galvimex.whitecap.render;

import dev.galvimex.whitecap.mixin.FeatureRenderDispatcherAccessor;

import net.minecraft.client.renderer.feature.FeatureRenderDispatcher;

/**
 * Runs the water-mask phase of every submit order in the dispatcher's prepared frame.
 */
public final class WaterMasks {
    private WaterMasks() {}

    public interface Frame {
        /** @return false if the frame has no context or submit storage to draw from. */
        boolean whitecap$drawWaterMasks();
    }

    public static boolean draw(FeatureRenderDispatcher dispatcher) {
        var frame = ((FeatureRenderDispatcherAccessor) dispatcher).whitecap$preparedFrame();
        // A null frame fails instanceof, so this returns false when nothing is prepared.
        return frame instanceof Frame f && f.whitecap$drawWaterMasks();
    }
}
