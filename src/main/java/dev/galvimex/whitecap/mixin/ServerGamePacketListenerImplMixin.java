package dev.galvimex.whitecap.mixin;

import dev.galvimex.whitecap.physics.BoatWaves;
import dev.galvimex.whitecap.physics.PhysicsProbe;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.vehicle.Boat;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Exempts a boat riding the waves from the floating-vehicle kick: a crest lifts it off the water
 * block it floats in, which the server would otherwise count as flying. Applies only while the
 * server exempts wave boats ({@link BoatWaves#onTheWaves}).
 */
@Mixin(ServerGamePacketListenerImpl.class)
public abstract class ServerGamePacketListenerImplMixin {

    @Shadow public ServerPlayer player;
    @Shadow private int aboveGroundVehicleTickCount;

    /**
     * Runs at the head of tick, before the vanilla check reads the counter, so a wave boat's count
     * is zeroed each tick and never builds toward the floating-vehicle kick.
     */
    @Inject(method = "tick", at = @At("HEAD"))
    private void whitecap$exemptWaveBoats(CallbackInfo ci) {
        // The root vehicle is what the player ultimately rides; a player riding nothing is their
        // own root, which is never a Boat.
        if (player.getRootVehicle() instanceof Boat boat && BoatWaves.onTheWaves(boat)) {
            aboveGroundVehicleTickCount = 0;
            if (PhysicsProbe.ENABLED) PhysicsProbe.kickExempt++;
        }
    }
}
