package dev.galvimex.whitecap.field;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.galvimex.whitecap.TestGame;
import dev.galvimex.whitecap.render.Tile;
import dev.galvimex.whitecap.render.WhitecapRenderer;

import net.minecraft.client.Minecraft;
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
            int generation = tile.generation;

            var level = Minecraft.getInstance().level;
            BlockPos water = new BlockPos(3, 62, 3), deep = new BlockPos(3, 20, 3);
            assertFalse(WhitecapField.INSTANCE.blockChanged(level, deep, Blocks.SAND.defaultBlockState(), Blocks.SAND.defaultBlockState()),
                    "an edit that changes nothing the field reads is ignored");
            level.setBlockAndUpdate(water, Blocks.SAND.defaultBlockState());
            TestGame.tickUntil(server, () -> tile.generation != generation && tile.state == Tile.State.BUILT);
            assertTrue(tile.generation > generation, "the edited chunk's tile was marked");
            assertEquals(Tile.State.BUILT, tile.state, "and built again");
        } finally {
            TestGame.quit(server);
        }
    }
}
