/*
 * Starts a test game, lets the client's shore field scan chunks near the origin, and checks what
 * it stores and how it reacts to block edits. The first test waits for the tile of chunk (0, 0) to
 * be built, edits a shore block, then waits for a higher generation and a rebuilt tile. The second
 * lays a plank over water in chunk (-2, 0) and reads the stored column arrays.
 */
package dev.galvimex.whitecap.field;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.galvimex.whitecap.TestGame;
import dev.galvimex.whitecap.render.Tile;
import dev.galvimex.whitecap.render.WhitecapRenderer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

/** J9: the shore field from the client's chunks, rescanned after an edit. */
class WhitecapFieldTest {

    @Test
    void aBlockEditAtTheShoreMarksItsTilesAndTheyAreRebuilt() throws Exception {
        TestGame.config("whitecap-server.json", null);
        MinecraftServer server = TestGame.server();
        try {
            TestGame.play(server, 4, 0, false);
            var store = WhitecapRenderer.INSTANCE.store();
            long key = ChunkPos.asLong(0, 0);
            TestGame.tickUntil(server, () -> store.tile(key) != null && store.tile(key).state == Tile.State.BUILT);
            Tile tile = store.tile(key);
            assertEquals(Tile.State.BUILT, tile.state);
            // Saved before the edit so the wait below can tell a newly marked tile from the one
            // already built.
            int generation = tile.generation;

            var level = Minecraft.getInstance().level;
            BlockPos water = new BlockPos(3, 62, 3), deep = new BlockPos(3, 20, 3);
            // Sand replaced by sand, deep under the sea, changes nothing the field reads, so
            // blockChanged must return false and mark no tile.
            assertFalse(WhitecapField.INSTANCE.blockChanged(level, deep, Blocks.SAND.defaultBlockState(), Blocks.SAND.defaultBlockState()),
                    "an edit that changes nothing the field reads is ignored");
            level.setBlockAndUpdate(water, Blocks.SAND.defaultBlockState());
            // Both conditions are needed, because a changed generation alone could be seen while
            // the tile is still being rebuilt.
            TestGame.tickUntil(server, () -> tile.generation != generation && tile.state == Tile.State.BUILT);
            assertTrue(tile.generation > generation, "the edited chunk's tile was marked");
            assertEquals(Tile.State.BUILT, tile.state, "and built again");
        } finally {
            TestGame.quit(server);
        }
    }

    @Test
    void theOpenSeaIsStoredOpenAtItsRowAndWaterUnderALaidBlockCoveredUpToIt() throws Exception {
        MinecraftServer server = TestGame.server();
        try {
            TestGame.play(server, 4, 0, false);
            ClientLevel level = Minecraft.getInstance().level;
            // Chunk (-2, 0) covers x -32 to -17, so x -27 lies in it, and the plank sits two rows
            // above y 62.
            level.getChunk(-2, 0).setBlockState(new BlockPos(-27, 64, 5), Blocks.OAK_PLANKS.defaultBlockState(), false);
            TestGame.tickUntil(server, () -> WhitecapField.INSTANCE.chunk(level, -2, 0) != ColumnChunk.NOT_LIT);
            ColumnChunk c = WhitecapField.INSTANCE.chunk(level, -2, 0);
            // Columns are indexed by local x and z: -30 & 15 is 2 and -27 & 15 is 5, so the open
            // sea is local (2, 3) and the covered column is local (5, 5).
            int sea = ColumnChunk.index(-30 & 15, 3), covered = ColumnChunk.index(-27 & 15, 5);
            assertArrayEquals(new int[] {ColumnChunk.OPEN, ColumnChunk.CLEAR_SKY, 62},
                    new int[] {c.flags[sea], c.clearance[sea], c.topY[sea]}, "open sea: flags, clearance, top row");
            assertArrayEquals(new int[] {ColumnChunk.COVERED, 1, 64},
                    new int[] {c.flags[covered], c.clearance[covered], c.topLandY[covered]}, "under the plank: flags, the gap, the plank's row");
        } finally {
            TestGame.quit(server);
        }
    }
}
