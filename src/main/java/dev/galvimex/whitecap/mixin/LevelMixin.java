/*
 * Hooks the head of Level.setBlocksDirty and forwards block changes to WaveServer.blockChanged
 * only when the level is a ServerLevel.
 */
package dev.galvimex.whitecap.mixin;

import dev.galvimex.whitecap.server.WaveServer;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Reports server-side block changes to {@link WaveServer}.
 */
@Mixin(Level.class)
public abstract class LevelMixin {

    @Inject(method = "setBlocksDirty", at = @At("HEAD"))
    private void whitecap$serverBlockChanged(BlockPos pos, BlockState old, BlockState now, CallbackInfo ci) {
        // Client levels fail this match and are skipped here; ClientLevelMixin forwards their
        // changes separately.
        if ((Object) this instanceof ServerLevel level) {
            WaveServer.blockChanged(level, pos, old, now);
        }
    }
}
