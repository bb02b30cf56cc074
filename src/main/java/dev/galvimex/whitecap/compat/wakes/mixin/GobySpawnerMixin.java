/*
 * Makes the entity's fluid surface check also count an entity as on the surface when WakeSpawning
 * finds a plane under it.
 */
package dev.galvimex.whitecap.compat.wakes.mixin;

import dev.galvimex.whitecap.compat.wakes.WakeSpawning;

import net.minecraft.class_1297;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Priority 1500 is above the Mixin default of 1000.
 */
@Mixin(value = class_1297.class, priority = 1500)
public abstract class GobySpawnerMixin {
    @Inject(method = "onFluidSurface()Z", at = @At("RETURN"), cancellable = true, remap = false)
    private void whitecap$onTheSwell(CallbackInfoReturnable<Boolean> cir) {
        // Only turns false into true. Because of short-circuiting, planeUnder is called only when
        // the original result was false.
        if (!cir.getReturnValueZ() && !Float.isNaN(WakeSpawning.planeUnder((class_1297) (Object) this))) {
            cir.setReturnValue(true);
        }
    }
}
