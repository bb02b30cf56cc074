// Stand-in for NeoForge 21.1's RenderHighlightEvent (not served by any registry here): only what Whitecap calls.
// Posted before the outline of the targeted block is drawn; cancelling it keeps vanilla's outline away.
package net.neoforged.neoforge.client.event;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public abstract class RenderHighlightEvent extends Event implements ICancellableEvent {
    /**
     * Every argument is dropped here; NeoForge keeps them behind getters.
     */
    protected RenderHighlightEvent(LevelRenderer levelRenderer, Camera camera, DeltaTracker deltaTracker, PoseStack poseStack,
                                   MultiBufferSource multiBufferSource) {
    }

    /** The outline of a targeted block. */
    public static class Block extends RenderHighlightEvent {
        public Block(LevelRenderer levelRenderer, Camera camera, BlockHitResult target, DeltaTracker deltaTracker,
                     PoseStack poseStack, MultiBufferSource multiBufferSource) {
            super(levelRenderer, camera, deltaTracker, poseStack, multiBufferSource);
        }
    }
}
