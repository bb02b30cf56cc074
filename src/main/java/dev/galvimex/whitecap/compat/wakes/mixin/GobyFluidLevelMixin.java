/*
 * Takes over the wakes utility's fluid level lookup at its start. When WakeSpawning finds a plane
 * under the entity, that height is returned and the original lookup never runs. Otherwise the
 * original code runs as usual.
 */
package dev.galvimex.whitecap.compat.wakes.mixin;

import dev.galvimex.whitecap.compat.wakes.WakeSpawning;

import net.minecraft.class_1297;
import net.minecraft.class_1937;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "com/goby56/wakes/utils/WakesUtils", remap = false)
public abstract class GobyFluidLevelMixin {
    @Inject(method = "getFluidLevel(Lnet/minecraft/class_1937;Lnet/minecraft/class_1297;)F",
            at = @At("HEAD"), cancellable = true, remap = false)
    private static void whitecap$planeUnderTheSwell(class_1937 level, class_1297 entity,
                                                    CallbackInfoReturnable<Float> cir) {
        // NaN is the sign that there is no plane under the entity.
        float plane = WakeSpawning.planeUnder(entity);
        // Cancelling only on a real number leaves the original lookup in charge whenever no plane
        // is found.
        if (!Float.isNaN(plane)) {
            cir.setReturnValue(plane);
        }
    }
}
