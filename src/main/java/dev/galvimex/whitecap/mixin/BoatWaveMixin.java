package dev.galvimex.whitecap.mixin;

import dev.galvimex.whitecap.physics.BoatWaves;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Makes boats rideable on the animated surface.
 *
 * <p>Every hook here defers to {@link BoatWaves}.
 *
 * @see BoatWaves
 */
@Mixin(Boat.class)
public abstract class BoatWaveMixin {

    @Shadow private double waterLevel;
    @Shadow private Boat.Status status;

    /**
     * Runs after vanilla's own check; a wave level counts as being in water even where vanilla
     * found none, so the result is forced to true.
     */
    @Inject(method = "checkInWater", at = @At("RETURN"), cancellable = true)
    private void whitecap$waveIsTheWater(CallbackInfoReturnable<Boolean> cir) {
        double level = BoatWaves.waterLevel((Boat) (Object) this);
        // NaN means no wave applies here, leaving vanilla's result and level untouched.
        if (Double.isNaN(level)) return;

        // Only raise the level: taking max() keeps whatever vanilla already found.
        waterLevel = Math.max(waterLevel, level);
        cir.setReturnValue(true);
    }

    /**
     * Replaces the water level above the boat with the wave's, when the two differ.
     */
    @Inject(method = "getWaterLevelAbove", at = @At("RETURN"), cancellable = true)
    private void whitecap$landOnTheWave(CallbackInfoReturnable<Float> cir) {
        float vanilla = cir.getReturnValueF();
        // Vanilla's value is passed in so the wave code can return it unchanged when it has
        // nothing to add; the return is replaced only on a difference.
        float level = BoatWaves.waterLevelAbove((Boat) (Object) this, vanilla);
        if (level != vanilla) cir.setReturnValue(level);
    }

    @Shadow private double lastYd;

    @Inject(method = "floatBoat", at = @At("TAIL"))
    private void whitecap$followTheWave(CallbackInfo ci) {
        // Runs only while the boat is afloat, so the boat follows the wave only when vanilla
        // already treats it as in water.
        if (status == Boat.Status.IN_WATER) {
            BoatWaves.afterFloat((Boat) (Object) this);
        }
    }

    @Inject(method = "tick", at = @At("TAIL"))
    private void whitecap$liftCeiling(CallbackInfo ci) {
        // Runs every tick, whether or not the boat is in water; the in-water flag is passed so the
        // call can tell the two cases apart.
        BoatWaves.clamp(
            (Boat) (Object) this, status == Boat.Status.IN_WATER);
    }

    /** A drop onto a wave deals no fall damage; the fall distance is reset instead. */
    @Inject(method = "checkFallDamage", at = @At("HEAD"), cancellable = true)
    private void whitecap$noFallOnTheWaves(double dy, boolean onGround, BlockState state,
                                           BlockPos pos, CallbackInfo ci) {
        Boat self = (Boat) (Object) this;
        if (!BoatWaves.holdsFall(self)) return;

        // Vanilla normally records this itself; cancelling skips that, so it is set here to keep
        // the next tick's vertical bookkeeping current.
        lastYd = self.getDeltaMovement().y;
        self.resetFallDistance();
        ci.cancel();
    }

}
