/*
 * Hooks the head of the client level's block-dirty and section-dirty calls, so the wave field and
 * hull tracker see each change before vanilla goes on. A block change goes first to
 * WhitecapField.INSTANCE, then to Hulls.INSTANCE. A section change goes only to the field, with
 * the section's X and Z.
 */
package dev.galvimex.whitecap.mixin;

import dev.galvimex.whitecap.Perf;
import dev.galvimex.whitecap.field.WhitecapField;
import dev.galvimex.whitecap.hull.Hulls;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Forwards client block and section changes to the wave field and the hull tracker. */
@Mixin(ClientLevel.class)
public abstract class ClientLevelMixin {

    @Inject(method = "setBlocksDirty", at = @At("HEAD"))
    private void whitecap$onBlockChanged(BlockPos pos, BlockState old, BlockState now, CallbackInfo ci) {
        // Perf counts every block change seen here, but only the ones the field accepts below.
        if (Perf.ENABLED) Perf.blockSeen();

        ClientLevel level = (ClientLevel) (Object) this;

        // blockPassed is recorded only when the field's blockChanged returns true.
        if (WhitecapField.INSTANCE.blockChanged(level, pos, old, now)) {
            if (Perf.ENABLED) Perf.blockPassed(pos, old, now);
        }
        // The hull tracker gets every change, whatever the field returned.
        Hulls.INSTANCE.blockChanged(level, pos, old, now);
    }

    @Inject(method = "setSectionDirtyWithNeighbors", at = @At("HEAD"))
    private void whitecap$onSectionChanged(int x, int y, int z, CallbackInfo ci) {
        WhitecapField.INSTANCE
                .sectionChanged((ClientLevel) (Object) this, x, z);
    }

}
