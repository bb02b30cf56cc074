package dev.galvimex.whitecap.compat.wakes.mixin;

import dev.galvimex.whitecap.compat.wakes.WakeSpawning;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Wakes' fluid level for an entity: when Whitecap has a water plane under the
 *  entity, that plane is returned instead. */
@Mixin(targets = "com.leclowndu93150.wakes.utils.WakesUtils")
public abstract class ReforgedFluidLevelMixin {

    @Inject(method = "getFluidLevel(Lnet/minecraft/world/level/Level;Lnet/minecraft/world/entity/Entity;)F",
            at = @At("HEAD"), cancellable = true)
    private static void whitecap$planeUnderTheSwell(Level level, Entity entity, CallbackInfoReturnable<Float> cir) {
        // NaN means Whitecap has no plane under this entity; Wakes' own fluid level is then
        // computed as usual.
        float plane = WakeSpawning.planeUnder(entity);
        // Returning at HEAD skips Wakes' body entirely whenever a plane exists.
        if (!Float.isNaN(plane)) cir.setReturnValue(plane);
    }
}
