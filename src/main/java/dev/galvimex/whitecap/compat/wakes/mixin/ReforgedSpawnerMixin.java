package dev.galvimex.whitecap.compat.wakes.mixin;

import dev.galvimex.whitecap.compat.wakes.WakeSpawning;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** An entity also counts as on the fluid surface when the normal test said no
 *  but Whitecap has a water plane under it. */
@Mixin(value = Entity.class, priority = 1500)
public abstract class ReforgedSpawnerMixin {

    /**
     * Runs at RETURN, so it can only turn a false result into true and never overrides a true one.
     * The priority orders it against other mixins on this method.
     */
    @Inject(method = "onFluidSurface()Z", at = @At("RETURN"), cancellable = true)
    private void whitecap$onTheSwell(CallbackInfoReturnable<Boolean> cir) {
        if (!cir.getReturnValueZ() && !Float.isNaN(WakeSpawning.planeUnder((Entity) (Object) this)))
            cir.setReturnValue(true);
    }
}
