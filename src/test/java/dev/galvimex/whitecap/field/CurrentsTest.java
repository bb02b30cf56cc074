package dev.galvimex.whitecap.field;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.function.Supplier;

import dev.galvimex.whitecap.TestGame;
import dev.galvimex.whitecap.WhitecapConfig;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.material.Fluids;

import org.junit.jupiter.api.Test;

/** J25: with Streams Reflowing loaded (the test game lists it), the field stores a stream's currents. */
class CurrentsTest {
    /** The chunk of the dry beach a short stream runs west in, on rows z -24 and -23. */
    private static final int CX = 0, CZ = -2;

    @Test
    void aStreamsSourcesRunDownstreamAndSwitchedOffAClientTickForgetsThemAndTheRescanStoresNone() throws Exception {
        MinecraftServer server = TestGame.server();
        try {
            TestGame.play(server, 4, 0, false);
            ClientLevel level = Minecraft.getInstance().level;
            // Chunk (0, -2) spans world x 0 to 15 and z -32 to -17, so world x and local x agree.
            LevelChunk chunk = level.getChunk(CX, CZ);
            // Cut into the sand: a source, and downstream of it, where the stream ends, flowing water an eighth lower.
            for (int z = -24; z <= -23; z++) {
                // Sources at x 11, with flowing water one block west at x 10.
                chunk.setBlockState(new BlockPos(11, 62, z), Blocks.WATER.defaultBlockState(), false);
                chunk.setBlockState(new BlockPos(10, 62, z), Fluids.FLOWING_WATER.getFlowing(7, false).createLegacyBlock(), false);
            }
            Supplier<ColumnChunk> scanned = () -> WhitecapField.INSTANCE.chunk(level, CX, CZ);
            TestGame.tickUntil(server, () -> scanned.get() != ColumnChunk.NOT_LIT);
            byte[] downstream = new byte[256];
            // z -24 and -23 are local rows 8 and 9 (-24 + 32 = 8); code(-1, 0) is a current toward
            // negative x.
            downstream[ColumnChunk.index(11, 8)] = downstream[ColumnChunk.index(11, 9)] = Currents.code(-1, 0);
            assertArrayEquals(downstream, scanned.get().current, "the two sources run west toward it, nothing else runs");

            // Dammed where it ran to, the stream stops: marked again, the same columns read as still.
            ColumnChunk again = scanned.get();
            for (int z = -24; z <= -23; z++) chunk.setBlockState(new BlockPos(10, 62, z), Blocks.SAND.defaultBlockState(), false);
            // The same ColumnChunk is marked again in place, so its array is read straight after.
            Currents.mark(level, chunk, again);
            assertArrayEquals(new byte[256], again.current, "a column whose flow stopped keeps no current");

            // With streamCurrents off, one client tick after the reload drops the cached columns.
            TestGame.config("whitecap.json", "{\"configVersion\": 2, \"streamCurrents\": false}");
            WhitecapConfig.reload();
            TestGame.tick(server, 1);
            assertFalse(WhitecapField.INSTANCE.cached(CX, CZ), "a client tick forgets the columns");
            // Rescanned under the new config before the currents are read.
            TestGame.tickUntil(server, () -> scanned.get() != ColumnChunk.NOT_LIT);
            assertArrayEquals(new byte[256], scanned.get().current, "the rescan stores no current");
        } finally {
            // The client config is restored even if an assertion fails.
            TestGame.config("whitecap.json", TestGame.CLIENT_CONFIG);
            WhitecapConfig.reload();
            TestGame.quit(server);
        }
    }
}
