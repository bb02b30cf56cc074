/*
 * Checks Whitecap's handling of Sable ships: on the server the swell tilts an assembled ship, and
 * on the client the ship's hull keeps the sea out. raft builds a small plank box at sea level and
 * has Sable assemble it into a sub-level; sail ticks the game and reads the ship's orientation
 * angle, which stays near zero when nothing rocks it. The second test repeats this under two
 * server configs that must leave the ship level, stopping each server before the next starts.
 */
package dev.galvimex.whitecap.compat.sable;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.galvimex.whitecap.TestGame;
import dev.galvimex.whitecap.hull.Hulls;
import dev.galvimex.whitecap.render.WaveSurface;
import dev.galvimex.whitecap.render.WhitecapRenderer;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;

import org.joml.Vector3d;
import org.junit.jupiter.api.Test;

/** J17: Sable's ships heave, pitch and roll on the swell (server), and the sea is kept out of their hulls (client). */
class SableTest {
    /** Five by five planks with a rim two high, just above the sea at x0..x0+4, made a ship by Sable. */
    private static ServerSubLevel raft(ServerLevel level, int x0) {
        // The floor sits at sea level, and the rim rises two blocks above it.
        int y0 = level.getSeaLevel();
        for (int x = x0; x < x0 + 5; x++) for (int z = -2; z < 3; z++) for (int y = y0; y < y0 + 3; y++) {
            // Only the floor layer and the four edge walls are placed, leaving the inside hollow;
            // flag 3 notifies neighbours and sends the change to clients.
            if (y == y0 || x == x0 || x == x0 + 4 || z == -2 || z == 2) level.setBlock(new BlockPos(x, y, z), Blocks.OAK_PLANKS.defaultBlockState(), 3);
        }
        // The corners enclose the same box that was filled: x0 to x0+4, sea level to two above it,
        // z -2 to 2.
        return ServerSubLevelContainer.attach(level).assemble(new BlockPos(x0, y0, -2), new BlockPos(x0 + 4, y0 + 2, 2));
    }

    /** The game, with Sable's physics, tick by tick; the ship's turn from level, in radians. */
    private static double sail(MinecraftServer server, ServerSubLevel ship, int ticks) {
        TestGame.tick(server, ticks);
        // The orientation quaternion's angle, 0 for a ship lying level.
        return ship.logicalPose().orientation().angle();
    }

    @Test
    void aShipRollsOnTheSwellAndItsHullStaysDry() throws Exception {
        TestGame.config("whitecap-server.json", null);
        MinecraftServer server = TestGame.server();
        try {
            TestGame.play(server, -20, 0, false);
            ServerSubLevel ship = raft(server.overworld(), -40);
            // After 100 ticks the ship must be turned by more than 0.001 rad.
            assertTrue(sail(server, ship, 100) > 1e-3, "the swell pitches and rolls it");

            // Waits for exactly one masked hull; the leading space keeps a count such as 11 from
            // matching.
            TestGame.tickUntil(server, () -> Hulls.INSTANCE.describe().contains(" 1 masked"));
            Vector3d mid = ship.logicalPose().position();
            // Sea height under the ship's centre, given as both heights to holds.
            float base = WaveSurface.baseSurfaceY(WhitecapRenderer.INSTANCE.store(), mid.x, mid.z);
            assertTrue(Hulls.INSTANCE.holds(mid.x, mid.z, base, base, true), "the sea is kept out of the hull");
            // Eight blocks west of the centre lies outside the five-block raft.
            assertFalse(Hulls.INSTANCE.holds(mid.x - 8, mid.z, base, base, true), "and not out of the sea beside it");
        } finally {
            TestGame.quit(server);
        }
    }

    @Test
    void aServerThatDoesNotFloatShipsOrHasNoSwellLeavesThemLevel() throws Exception {
        // Either turning Sable floating off or a sea with no swell and no surf must leave the ship
        // under 1e-6 rad after 100 ticks.
        for (String config : new String[] {"{\"sableShips\": false}", "{\"swellHeight\": 0, \"surfStrength\": 0}"}) {
            TestGame.config("whitecap-server.json", config);
            MinecraftServer server = TestGame.server();
            try {
                ServerSubLevel ship = raft(server.overworld(), -40);
                assertTrue(sail(server, ship, 100) < 1e-6, config);
            } finally {
                // With no player joined, the server is stopped directly, before the next config's
                // server starts.
                server.stop();
            }
        }
        // Puts the server config back as the other tests set it.
        TestGame.config("whitecap-server.json", null);
    }
}
