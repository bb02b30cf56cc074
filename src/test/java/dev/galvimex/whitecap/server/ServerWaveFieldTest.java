/*
 * Builds the server's wave field over loaded chunks and reads it as float columns indexed by
 * WaveColumns. Open sea, beach and land are compared by shore distance, by depth and by whether
 * any sea exists, and the open sea's surface must change over two seconds. The second test keeps
 * one shore tile sampled past the idle sweep. It then fills that water with sand and expects the
 * tile to be rebuilt as land.
 */
package dev.galvimex.whitecap.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.galvimex.whitecap.TestGame;
import dev.galvimex.whitecap.wave.WaveColumns;
import dev.galvimex.whitecap.wave.WaveTime;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

/** The server's shore field from the loaded chunks: ColumnChunk and ShoreSolver as the field runs them. */
class ServerWaveFieldTest {

    @Test
    void openWaterIsFarFromShoreDeepAndMovingWhileTheBeachIsNearAndShallowAndLandHasNoSea() throws Exception {
        TestGame.config("whitecap-server.json", null);
        MinecraftServer server = TestGame.server();
        try {
            ServerWaveField field = WaveServer.INSTANCE.field(server.overworld());
            // Forty rounds of prefetching both columns and ticking the server give the field time
            // to load the chunks and solve the tiles.
            for (int i = 0; i < 40; i++) { field.prefetch(-40, 0, 1); field.prefetch(6, 0, 1); server.tickServer(); }

            float[] sea = new float[WaveColumns.SIZE], shore = new float[WaveColumns.SIZE];
            assertTrue(field.column(-40, 0, sea));
            assertTrue(field.column(6, 0, shore));
            // The value must match to within a hundredth of a block.
            assertEquals(62.889f, field.baseSurfaceY(-40, 0), 0.01f, "the still sea stands at the water's top");
            assertTrue(sea[WaveColumns.D] > shore[WaveColumns.D], "open water lies further from the shore");
            assertTrue(sea[WaveColumns.DEPTH] > 15 && shore[WaveColumns.DEPTH] < 5);
            assertFalse(field.column(30, 0, new float[WaveColumns.SIZE]), "land carries no sea");
            assertTrue(Float.isNaN(field.baseSurfaceY(30, 0)));

            double t = WaveTime.tickSeconds(server.overworld());
            // The same column is sampled at two moments of level time, two seconds apart.
            float now = field.surfaceY(field.params(-40, 0), t, -40, 0), later = field.surfaceY(field.params(-40, 0), t + 2, -40, 0);
            assertTrue(Math.abs(now - later) > 0.01f, "the swell moves the open sea");
        } finally {
            server.stop();
        }
    }

    @Test
    void aTileKeptInUseOverAMinuteStillSeesItsChunksChange() throws Exception {
        TestGame.config("whitecap-server.json", null);
        MinecraftServer server = TestGame.server();
        try {
            ServerWaveField field = WaveServer.INSTANCE.field(server.overworld());
            // Sampled for over a minute (the idle sweep's reach) with no block changing, so no tile is rebuilt.
            for (int i = 0; i < 1400; i++) { field.prefetch(6, 0, 0); server.tickServer(); }
            assertTrue(field.column(6, 0, new float[WaveColumns.SIZE]), "the shallow shore carries the sea");

            // Flag 3 updates neighbours and sends the change to clients, as an ordinary block
            // change does.
            server.overworld().setBlock(new BlockPos(6, 62, 0), Blocks.SAND.defaultBlockState(), 3);
            for (int i = 0; i < 5; i++) server.tickServer();
            assertFalse(field.column(6, 0, new float[WaveColumns.SIZE]), "the filled-in shore is rebuilt as land");
        } finally {
            server.stop();
        }
    }
}
