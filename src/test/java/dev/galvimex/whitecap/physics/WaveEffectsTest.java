/*
 * Starts a server, seats the player in a boat on the sea, then ticks until the wave effects have
 * all shown: a tilt from BoatTilt, a bob from EntityBob, a camera heave and a splash particle. The
 * sea's sound is checked after the wait. Particles and peak motion are gathered across ticks,
 * because the surf comes and goes. The player then leaves the boat and is placed by a crest, where
 * the camera's fluid must be water under the wave's surface and none above it.
 */
package dev.galvimex.whitecap.physics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import dev.galvimex.whitecap.TestGame;
import dev.galvimex.whitecap.render.WaveSurface;
import dev.galvimex.whitecap.render.WhitecapRenderer;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.ScreenEffectRenderer;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.level.material.FogType;

import org.junit.jupiter.api.Test;

/** J12–J15: a boat at sea tilts and bobs, the surf sprays, the sea sounds, and under a crest is under water. */
class WaveEffectsTest {

    @Test
    void theSeaTiltsAndBobsABoatSpraysSoundsAndFogsTheEyeUnderACrest() throws Exception {
        TestGame.config("whitecap-server.json", null);
        MinecraftServer server = TestGame.server();
        try {
            var player = TestGame.play(server, 4, 0, false);
            Minecraft mc = Minecraft.getInstance();
            Boat boat = EntityType.BOAT.create(mc.level);
            boat.moveTo(-4.5, 62.6, 0.5, -90, 0);
            mc.level.addFreshEntity(boat);
            player.getAbilities().flying = false;
            player.startRiding(boat);
            List<ClientLevel.Particle> particles = new ArrayList<>();
            // Single-slot arrays let the lambda below raise these peaks while the variables stay
            // effectively final.
            double[] bob = { 0 }, heave = { 0 };
            Camera camera = mc.gameRenderer.getMainCamera();
            // The surf breaks in sets, so the spray comes and goes: wait for it.
            TestGame.tickUntil(server, () -> {
                // Particles are taken every tick and kept, so a splash seen on any earlier tick
                // still counts.
                particles.addAll(mc.level.takeParticles());
                // The largest absolute offset seen is kept, so a bob that passes through zero on
                // the last tick does not hide earlier motion.
                bob[0] = Math.max(bob[0], Math.abs(EntityBob.offset(boat, 0.5F)));
                // Heave is the distance from the camera to the rider's eye at partial tick 0.5.
                heave[0] = Math.max(heave[0], Math.abs(camera.getPosition().y - player.getEyePosition(0.5F).y));
                return BoatTilt.INSTANCE.rotation(boat, 0.5F) != null && bob[0] > 0 && heave[0] > 0
                        && particles.stream().anyMatch(p -> p.options() == ParticleTypes.SPLASH);
            });

            assertNotNull(BoatTilt.INSTANCE.rotation(boat, 0.5F), "J12: the boat tilts with the slope under it");
            assertTrue(bob[0] > 0, "J12: and bobs");
            assertTrue(heave[0] > 0, "J12: and the rider's camera heaves with it");
            assertTrue(particles.stream().anyMatch(p -> p.options() == ParticleTypes.SPLASH), "J13: the surf sprays");
            assertTrue(mc.getSoundManager().playing().stream().anyMatch(s -> s.getLocation().getNamespace().equals("whitecap")), "J14: the sea is heard");

            player.stopRiding();
            var store = WhitecapRenderer.INSTANCE.store();
            double x = -40.5;
            float base = WaveSurface.baseSurfaceY(store, x, 0.5);
            float crest = WaveSurface.surfaceY(mc.level, 0.5F, x, 0.5);
            // Walks east in half-block steps from x = -40.5 while the wave surface stands less
            // than 0.1 over the still sea, and gives up at x = -10.
            for (; crest - base < 0.1F && x < -10; x += 0.5) { base = WaveSurface.baseSurfaceY(store, x, 0.5); crest = WaveSurface.surfaceY(mc.level, 0.5F, x, 0.5); }
            // Puts the eye halfway between the still sea and the crest: with a base of 62.9 and a
            // crest of 63.3, the eye is at 63.1 and the feet are lower by the eye height.
            player.moveTo(x, (base + crest) / 2 - player.getEyeHeight(), 0.5, 0, 0);
            int overlays = ScreenEffectRenderer.fluidOverlays();
            mc.gameRenderer.renderLevel(mc.getTimer());
            // The block at the eye holds no water, so any water fog can only come from the wave
            // surface.
            assertTrue(mc.level.getFluidState(camera.getBlockPosition()).isEmpty(), "the game's own water is below the eye");
            assertEquals(FogType.WATER, camera.getFluidInCamera(), "J15: under the crest is under water");
            assertEquals(overlays + 1, ScreenEffectRenderer.fluidOverlays(), "J15: with the underwater overlay");
            // Half a block above the crest, the eye is out of the wave again.
            player.moveTo(x, crest + 0.5 - player.getEyeHeight(), 0.5, 0, 0);
            mc.gameRenderer.renderLevel(mc.getTimer());
            assertEquals(FogType.NONE, camera.getFluidInCamera());
        } finally {
            TestGame.quit(server);
        }
    }
}
