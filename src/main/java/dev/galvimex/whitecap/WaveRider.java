package dev.galvimex.whitecap;

import dev.galvimex.whitecap.hull.Hulls;
import dev.galvimex.whitecap.physics.RideMode;
import dev.galvimex.whitecap.render.WaveSurface;
import dev.galvimex.whitecap.wave.WaveModel;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * Client-side surf push: while the player floats at the wave surface in surf, each tick nudges
 * their horizontal velocity against the shore gradient, scaled by the local surf and the config's
 * surf push. Only active in {@link RideMode#PHYSICS}.
 */
public final class WaveRider {
    /** Horizontal push per tick at full surf, before the config's surf push scales it. */
    private static final double SURF_PUSH = 0.03;
    /** How far below the resting surface the player still counts as floating. */
    private static final double BELOW = 1.3;
    /** How far above the wave surface the player still counts as floating. */
    private static final double ABOVE = 0.6;

    /**
     * True while the player is swimming freely (not spectating, flying, riding, gliding, grounded or
     * under water) and their feet are near the surface.
     */
    public static boolean floating(Player player, double feetY, double base, double lift) {
        // Any of these states means the player is not floating freely, so no push applies.
        if (player.isSpectator() || player.getAbilities().flying || player.isPassenger()
                || player.isFallFlying() || player.onGround() || player.isUnderWater()) return false;
        // The band runs from 1.3 below the resting surface to 0.6 above the current crest, so the
        // player stays floating through a trough and over a crest.
        return feetY >= base - BELOW && feetY <= base + lift + ABOVE;
    }

    @SubscribeEvent
    public void onClientTick(ClientTickEvent.Post event) {
        if (Whitecap.standingDown()) return;
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        ClientLevel level = mc.level;
        if (player == null || level == null || mc.isPaused()) return;
        if (RideMode.resolve()
                != RideMode.PHYSICS) return;
        double push = WhitecapConfig.get().surfPush() * SURF_PUSH;
        // A surf push of zero or less in config switches the push off entirely.
        if (push <= 0.0) return;
        if (Hulls.INSTANCE.aboard(player)) return;  // aboard a hull, the hull carries the player

        // Partial tick 1 samples the surface at the end of this tick, matching the tick-rate
        // update.
        float wave = WaveSurface.surfaceY(level, 1f, player.getX(), player.getZ());
        if (Float.isNaN(wave)) return;
        // Read after surfaceY, which is expected to have left the shared sampler positioned at
        // this column; base and surf below come from that sample.
        WaveModel.Sampler s = WaveSurface.sampler();
        double base = s.base();
        if (!floating(player, player.getY(), base, wave - base)) return;
        // A hull holding the water out at this column: nothing to push against.
        if (Hulls.INSTANCE.holds(
                player.getX(), player.getZ(), wave, base, true)) return;

        double surf = s.surfPart();
        double gx = s.shoreGradX(), gz = s.shoreGradZ();
        double g2 = gx * gx + gz * gz;
        // No surf here, or no usable shore direction.
        if (surf <= 0.0 || g2 < 1e-6) return;

        // Push along -grad, normalised, scaled by the surf.
        double k = push * surf / Math.sqrt(g2);
        Vec3 v = player.getDeltaMovement();
        // Vertical velocity is left to buoyancy and swimming.
        player.setDeltaMovement(v.x - gx * k, v.y, v.z - gz * k);
    }
}
