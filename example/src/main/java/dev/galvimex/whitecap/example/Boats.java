/*
 * Plays a boat ride through the host's tick loop and prints what Whitecap reports. The player
 * rides a boat placed at sea west of the shore and paddles east for sixty ticks while height, sea
 * level, tilt and bob are sampled; the sounds and particles gathered meanwhile are then counted by
 * kind. Out of the boat, a scan along the same line puts the eye between still water and a crest
 * for one rendered frame, and the player is left flying over the shore.
 */
package dev.galvimex.whitecap.example;

import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.galvimex.whitecap.hull.Hulls;
import dev.galvimex.whitecap.physics.BoatTilt;
import dev.galvimex.whitecap.physics.EntityBob;
import dev.galvimex.whitecap.physics.RideMode;
import dev.galvimex.whitecap.render.WaveSurface;
import dev.galvimex.whitecap.render.WhitecapRenderer;
import dev.galvimex.whitecap.render.WhitecapShaders;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.ScreenEffectRenderer;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.vehicle.Boat;

import org.joml.Quaternionf;

/**
 * J11–J16: a boat put on the open sea with the player in it, paddled toward the shore: its height
 * following the sea, its tilt and bob, the spray and sounds about it and the hull kept dry; then the
 * player out of the boat with the eye under a crest, for the water fog and overlay.
 */
final class Boats {
    private Boats() {}

    static void run(MinecraftServer server, Minecraft mc) throws InterruptedException {
        ClientLevel level = mc.level;
        LocalPlayer player = mc.player;
        Map<String, Integer> sounds = new TreeMap<>();
        // Each sound handed to the listener adds one to the count for its location; the TreeMap
        // prints them sorted by name.
        mc.getSoundManager().setListener(s -> sounds.merge(s.getLocation().toString(), 1, Integer::sum));
        // Taken once and dropped before the boat exists, so the take after the ride is read as the
        // ride's particles.
        level.takeParticles();

        Boat boat = new Boat(EntityType.BOAT, level);
        // Yaw -90 faces +x, toward the shore at Host.SHORE_X.
        boat.moveTo(-40.5, 63.0, Host.Z, -90, 0);
        level.addFreshEntity(boat);
        player.getAbilities().flying = false;
        player.startRiding(boat);
        // Waits, at most the 15 s of tickUntil, until the sheet gives a surface height under the
        // boat rather than NaN.
        Client.tickUntil(server, mc, () -> !Float.isNaN(WaveSurface.surfaceY(level, 0.5F, boat.getX(), boat.getZ())));
        player.input.up = true;
        System.out.println("J11 boats: ride mode " + RideMode.resolve() + "; the player paddles a boat from the open sea toward the shore");
        for (int i = 1; i <= 60; i++) {
            Client.tick(server, mc);
            // Samples every tenth tick: six lines, for ticks 10 to 60.
            if (i % 10 != 0) continue;
            float sea = WaveSurface.surfaceY(level, 0.5F, boat.getX(), boat.getZ());
            Quaternionf tilt = BoatTilt.INSTANCE.rotation(boat, 0.5F);
            // The tilt angle is 2·acos(|w|): w = 0.9962 gives 2 × 5° = 10°; abs treats q and -q as
            // the same rotation, min(1, …) keeps a w rounded above 1 from giving NaN, and a null
            // tilt prints 0.
            System.out.println(String.format(Locale.ROOT, "  tick %d: boat at x %.2f, bottom y %.3f, the sea under it %.3f; tilt %.2f°; bob %.3f",
                    i, boat.getX(), boat.getY(), sea, tilt == null ? 0.0 : Math.toDegrees(2 * Math.acos(Math.min(1, Math.abs(tilt.w)))),
                    EntityBob.offset(boat, 0.5F)));
        }
        player.input.up = false;
        Map<String, Integer> particles = new TreeMap<>();
        for (ClientLevel.Particle p : level.takeParticles()) particles.merge(p.options().getType().toString(), 1, Integer::sum);
        System.out.println("J13 spray: particles added to the level " + particles);
        Map<String, Integer> playing = new TreeMap<>();
        for (var s : mc.getSoundManager().playing()) playing.merge(s.getLocation().toString(), 1, Integer::sum);
        System.out.println("J14 sounds: started during the ride " + sounds + "; playing now " + playing);
        System.out.println("J16 " + Hulls.INSTANCE.describe());

        player.stopRiding();
        boat.discard();
        // One tick lets the dismount and the discarded boat take effect before the scan and its
        // frame.
        Client.tick(server, mc);
        Camera camera = mc.gameRenderer.getMainCamera();
        var store = WhitecapRenderer.INSTANCE.store();
        // Walks east in half-block steps and stops at the first x where the crest stands at least
        // 0.1 above still water; if no x qualifies, nothing is printed.
        for (double x = -60.5; x < -20; x += 0.5) {
            float base = WaveSurface.baseSurfaceY(store, x, Host.Z), crest = WaveSurface.surfaceY(level, 0.5F, x, Host.Z);
            if (Float.isNaN(base) || crest - base < 0.1F) continue;
            double eye = (base + crest) / 2;
            // The eye goes halfway: still water at 62.9 under a crest at 63.3 puts it at 63.1, the
            // feet one eye height lower; yaw 90 faces out to sea.
            player.moveTo(x, eye - player.getEyeHeight(), Host.Z, 90, 0);
            // Read before the frame, so the printed difference counts the overlays of this frame
            // alone.
            int overlays = ScreenEffectRenderer.fluidOverlays();
            mc.gameRenderer.renderLevel(mc.getTimer());
            System.out.println(String.format(Locale.ROOT, "J15 fog: eye at y %.3f over still water at %.3f under a crest at %.3f, its block %s: the camera's fluid %s, the frame's fog ends at %.0f blocks; underwater overlays drawn %d",
                    camera.getPosition().y, base, crest, level.getFluidState(camera.getBlockPosition()).isEmpty() ? "dry" : "in water",
                    camera.getFluidInCamera(), RenderSystem.getShaderFogEnd(), ScreenEffectRenderer.fluidOverlays() - overlays));
            System.out.println(String.format(Locale.ROOT, "J15 frame: drawn from that eye, %d sheet tiles and the lid under the crest (LidPass %d)",
                    WhitecapRenderer.INSTANCE.drawnLastFrame(), WhitecapShaders.sheet().getUniform("LidPass").intValues()[0]));
            break;
        }
        // Back to flying over the shore, looking out to sea, where Host first put the player, for
        // the runs that follow.
        player.getAbilities().flying = true;
        player.moveTo(Host.SHORE_X, 70, Host.Z, 90, 20);
    }
}
