package dev.galvimex.whitecap.compat.wakes.mixin;

import dev.galvimex.whitecap.compat.wakes.WakeSpawning;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Reports an entity as on the fluid surface when Whitecap has a swell plane under it,
 * even if the vanilla check said otherwise.
 */
@Mixin(value = Entity.class, priority = 1500)
public abstract class WakesSpawnerMixin {

    /**
     * Priority 1500 puts this after default-priority injectors at RETURN, so it sees their result.
     */
    @Inject(method = "onFluidSurface()Z", at = @At("RETURN"), cancellable = true)
    private void whitecap$onTheSwell(CallbackInfoReturnable<Boolean> cir) {
        // A true vanilla result is kept as is, so this can only turn false into true.
        if (cir.getReturnValueZ()) return;
        Entity self = (Entity) (Object) this;
        if (!Float.isNaN(WakeSpawning.planeUnder(self))) {
            cir.setReturnValue(true);
        }
    }
}
