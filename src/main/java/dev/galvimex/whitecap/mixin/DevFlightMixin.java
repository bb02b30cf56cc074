package dev.galvimex.whitecap.mixin;

import dev.galvimex.whitecap.physics.PhysicsProbe;

import net.minecraft.server.MinecraftServer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * While {@link PhysicsProbe#flightDisallowed} is set, the server reports flight as disallowed.
 */
@Mixin(MinecraftServer.class)
public abstract class DevFlightMixin {
    @Inject(method = "isFlightAllowed", at = @At("HEAD"), cancellable = true)
    private void whitecap$devFlightRule(CallbackInfoReturnable<Boolean> cir) {
        // When the flag is clear, the original isFlightAllowed runs unchanged. When it is set,
        // cancelling at HEAD skips the whole body.
        if (PhysicsProbe.flightDisallowed) {
            cir.setReturnValue(false);
        }
    }
}
