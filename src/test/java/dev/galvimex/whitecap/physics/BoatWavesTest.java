/*
 * Puts a boat on the server's wave field and checks where BoatWaves holds it, then checks which
 * ride mode and limit the client resolves in three setups. The first test prefetches the field at
 * the boat before each server tick. Over 200 ticks it compares the boat's height against the
 * moving sea and against the still sea. The second test changes flight, the client config and the
 * server config, and expects PHYSICS or VISUAL with the matching WaveBuoyancy limit.
 */
package dev.galvimex.whitecap.physics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.galvimex.whitecap.TestGame;
import dev.galvimex.whitecap.WhitecapConfig;
import dev.galvimex.whitecap.server.ServerWaveField;
import dev.galvimex.whitecap.server.WaveServer;
import dev.galvimex.whitecap.wave.WaveTime;
import dev.galvimex.whitecap.wave.WaveBuoyancy;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.vehicle.Boat;

import org.junit.jupiter.api.Test;

/** J11: boats ride the server's sea (what BoatWaveMixin and the kick exemption hand on to), and the ride mode rules. */
class BoatWavesTest {

    @Test
    void aServerBoatRidesTheSeaHeldFromFallsAndExemptFromTheKickOnlyOnTheWaves() throws Exception {
        TestGame.config("whitecap-server.json", null);
        MinecraftServer server = TestGame.server(true);
        try {
            Boat boat = EntityType.BOAT.create(server.overworld());
            boat.moveTo(-40.5, 62.6, 0.5, 0, 0);
            server.overworld().addFreshEntity(boat);
            ServerWaveField field = WaveServer.INSTANCE.field(server.overworld());
            // Prefetches the boat's column before each of the 40 ticks the boat is given to
            // settle.
            for (int i = 0; i < 40; i++) { field.prefetch(-40.5, 0.5, 1); server.tickServer(); }
            double riding = BoatWaves.waterLevel(boat);
            assertEquals(62.9, riding, 0.5, "the boat floats at the wave's level");
            assertTrue(BoatWaves.holdsFall(boat) && BoatWaves.onTheWaves(boat));
            // Over a swell's period the woven boat keeps its height to the moving sea: its height over the sea
            // under it varies less than its height over the still water.
            double[] overSea = {Double.MAX_VALUE, -Double.MAX_VALUE}, overStill = {Double.MAX_VALUE, -Double.MAX_VALUE};
            // Both ranges start inverted, so the first value spread takes sets both the minimum
            // and the maximum.
            for (int i = 0; i < 200; i++) {
                field.prefetch(boat.getX(), boat.getZ(), 1);
                server.tickServer();
                // The sea under the boat at this tick's time, using the wave parameters at its
                // current position, which can drift.
                double sea = field.surfaceY(field.params(boat.getX(), boat.getZ()), WaveTime.tickSeconds(server.overworld()), boat.getX(), boat.getZ());
                spread(overSea, boat.getY() - sea);
                spread(overStill, boat.getY() - field.baseSurfaceY(boat.getX(), boat.getZ()));
            }
            // A boat that stayed at the still-water level would show the larger spread over the
            // moving sea instead.
            assertTrue(overSea[1] - overSea[0] < overStill[1] - overStill[0],
                    "rides the moving sea: " + (overSea[1] - overSea[0]) + " against still water's " + (overStill[1] - overStill[0]));

            // Moved to y 70, eight rows above the sea, the boat gets NaN from waterLevel and
            // neither hold applies.
            boat.setPos(-40.5, 70, 0.5);
            assertTrue(Double.isNaN(BoatWaves.waterLevel(boat)) && !BoatWaves.holdsFall(boat) && !BoatWaves.onTheWaves(boat),
                    "clear above the sea it is the game's own boat again");

            boat.setPos(-40.5, 62.6, 0.5);
            // Changed on the server's live config, the flag takes effect at once for the boat put
            // back on the water.
            WaveServer.INSTANCE.config().exemptWaveBoats = false;
            assertFalse(BoatWaves.holdsFall(boat) || BoatWaves.onTheWaves(boat), "without the exemption neither the fall nor the kick is held");
        } finally {
            server.stop();
        }
    }

    @Test
    void autoRidesTheWavesOnlyWhereTheOtherEndRunsWhitecap() throws Exception {
        TestGame.config("whitecap-server.json", "{\"exemptWaveBoats\": false}");
        MinecraftServer integrated = TestGame.server();
        try {
            TestGame.play(integrated, 4, 0, false);
            TestGame.tick(integrated, 1);
            assertEquals(RideMode.PHYSICS, RideMode.resolve());
            // With flight disallowed, both the fall and the kick are limited; with flight allowed,
            // only the fall is.
            integrated.setFlightAllowed(false);
            assertEquals(WaveBuoyancy.Limit.FALL_AND_KICK, RideMode.limit());
            integrated.setFlightAllowed(true);
            assertEquals(WaveBuoyancy.Limit.FALL, RideMode.limit());
            // Setting the client config to visual gives VISUAL even though the integrated server
            // runs Whitecap.
            WhitecapConfig.get().boatPhysics = "visual";
            assertEquals(RideMode.VISUAL, RideMode.resolve());
        } finally {
            // Restored to auto in finally, so the remote-server cases below resolve from what the
            // server reports.
            WhitecapConfig.get().boatPhysics = "auto";
            TestGame.quit(integrated);
        }

        TestGame.config("whitecap-server.json", "{\"enabled\": false}");
        MinecraftServer remote = TestGame.server(true);
        try {
            TestGame.play(remote, 4, 0, true);
            assertEquals(RideMode.VISUAL, RideMode.resolve(), "a server that never said it runs Whitecap");
        } finally {
            TestGame.quit(remote);
        }
        TestGame.config("whitecap-server.json", null);
        remote = TestGame.server(true);
        try {
            TestGame.play(remote, 4, 0, true);
            // Unlike the disabled case, a tick runs after joining before the mode is read. With
            // the default server config, wave boats are exempt, so the limit is NONE.
            TestGame.tick(remote, 1);
            assertEquals(RideMode.PHYSICS, RideMode.resolve());
            assertEquals(WaveBuoyancy.Limit.NONE, RideMode.limit(), "the server exempts wave boats");
        } finally {
            TestGame.quit(remote);
        }
    }

    /**
     * Widens range, held as {minimum, maximum}, to include v.
     */
    private static void spread(double[] range, double v) {
        range[0] = Math.min(range[0], v);
        range[1] = Math.max(range[1], v);
    }
}
