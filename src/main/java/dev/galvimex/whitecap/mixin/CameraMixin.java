package dev.galvimex.whitecap.mixin;

import dev.galvimex.whitecap.WaveFog;
import dev.galvimex.whitecap.physics.EntityBob;
import dev.galvimex.whitecap.physics.PhysicsProbe;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Makes the camera see the water it is inside, and follow it.
 *
 * <p>Vanilla decides underwater-ness from the block fluid at the camera alone, which is still air
 * under a crest.
 */
@Mixin(Camera.class)
public abstract class CameraMixin {

    @Shadow private Vec3 position;

    @Shadow
    protected abstract void setPosition(double x, double y, double z);

    @Inject(method = "getFluidInCamera", at = @At("RETURN"), cancellable = true)
    private void whitecap$underCrestIsUnderwater(CallbackInfoReturnable<FogType> cir) {
        // Already water by vanilla's test; only the air-under-crest case needs the wave check.
        if (cir.getReturnValue() == FogType.WATER) return;

        Minecraft mc = Minecraft.getInstance();
        // No level means no waves to be under, such as on menu screens.
        if (mc.level == null) return;

        float partialTick = mc.getTimer().getGameTimeDeltaPartialTick(false);
        if (WaveFog.submerged((Camera) (Object) this, partialTick)) {
            cir.setReturnValue(FogType.WATER);
        }
    }

    /**
     * Rides the camera up and down with the wave.
     *
     * <p>Only the camera is moved; the entity is left where it is.
     */
    @Inject(method = "setup", at = @At("TAIL"))
    private void whitecap$rideWithTheWave(BlockGetter level, Entity entity, boolean detached,
                                          boolean thirdPersonReverse, float partialTick, CallbackInfo ci) {
        // A lift of exactly zero means no wave offset, so the position is not rewritten.
        double lift = EntityBob.offset(entity, partialTick);
        if (lift == 0.0) return;
        // Runs at the tail of setup so the lift lands on top of vanilla's final placement for this
        // frame.
        setPosition(position.x, position.y + lift, position.z);
        if (PhysicsProbe.ENABLED) {
            PhysicsProbe.cameraLifted++;
        }
    }

}
