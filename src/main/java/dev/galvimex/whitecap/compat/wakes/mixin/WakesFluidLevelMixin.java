package dev.galvimex.whitecap.compat.wakes.mixin;

import dev.galvimex.whitecap.compat.wakes.WakeSpawning;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Feeds wakes the same level Whitecap renders the sea at.
 *
 * {@code WakesUtils.getFluidLevel(level, entity)} returns {@link WakeSpawning#planeUnder}
 * whenever that yields a plane; otherwise wakes' own computation runs unchanged.
 */
@Mixin(targets = {"com.goby56.wakes.utils.WakesUtils", "com.leclowndu93150.wakes.utils.WakesUtils"})
public abstract class WakesFluidLevelMixin {

    // At HEAD, so wakes' own fluid-level code never runs when a plane exists.
    @Inject(method = "getFluidLevel(Lnet/minecraft/world/level/Level;Lnet/minecraft/world/entity/Entity;)F",
            at = @At("HEAD"), cancellable = true)
    private static void whitecap$planeUnderTheSwell(Level level, Entity entity, CallbackInfoReturnable<Float> cir) {
        float plane = WakeSpawning.planeUnder(entity);
        // A NaN plane means Whitecap has no plane under the entity. In that case the return value
        // is left unset and wakes' own computation runs. Any other value, even zero or negative,
        // cancels it and is returned.
        if (!Float.isNaN(plane)) cir.setReturnValue(plane);
    }
}
