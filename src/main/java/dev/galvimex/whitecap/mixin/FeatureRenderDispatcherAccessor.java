/*
 * Accessor mixin that exposes FeatureRenderDispatcher's private prepared frame so WaterMasks.draw
 * can reach it.
 */
package dev.galvimex.whitecap.mixin;

import net.minecraft.client.renderer.feature.FeatureRenderDispatcher;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Reads the dispatcher's private {@code preparedFrame}. */
@Mixin(FeatureRenderDispatcher.class)
public interface FeatureRenderDispatcherAccessor {
    /**
     * Generated getter; it may return null.
     */
    @Accessor("preparedFrame")
    FeatureRenderDispatcher.PreparedFrame
            whitecap$preparedFrame();
}
