/*
 * Checks the mask that keeps the sea out of boat hulls, once in the game and once on a hand-built
 * mask. In the game, a boat is added west of the origin and the player looks down at it until
 * Hulls reports one hull kept dry. The mask test builds a walled box, reads the dry layers of each
 * column, then opens one wall and reads them again.
 */
package dev.galvimex.whitecap.hull;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.galvimex.whitecap.TestGame;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.vehicle.Boat;

import org.junit.jupiter.api.Test;

/** J16: the sea kept out of a drawn boat's hull, and the mask rules it rests on. */
class HullsTest {

    @Test
    void aDrawnBoatKeepsTheSeaOutOfItsHullOnly() throws Exception {
        TestGame.config("whitecap-server.json", null);
        MinecraftServer server = TestGame.server();
        try {
            LocalPlayer player = TestGame.play(server, 4, 0, false);
            Minecraft mc = Minecraft.getInstance();
            Boat boat = EntityType.BOAT.create(mc.level);
            boat.moveTo(-10.5, 62.6, 0.5, 0, 0);
            mc.level.addFreshEntity(boat);
            // Looking down at it from above the sea: the frame draws it, and the boat renderer hands its hull over.
            player.moveTo(-10.5, 70, -6, 0, 50);
            // The hull is only handed over once a frame draws the boat, so the test waits on
            // describe rather than a fixed number of ticks.
            TestGame.tickUntil(server, () -> Hulls.INSTANCE.describe().startsWith("hulls: 1 kept dry"));

            assertTrue(Hulls.INSTANCE.describe().startsWith("hulls: 1 kept dry"), Hulls.INSTANCE.describe());
            assertTrue(Hulls.INSTANCE.holds(boat.getX(), boat.getZ(), 63.2, 62.9, false), "inside the hull the sea is held out");
            assertFalse(Hulls.INSTANCE.holds(boat.getX() + 3, boat.getZ(), 63.2, 62.9, false), "beside it the sea is not");
        } finally {
            TestGame.quit(server);
        }
    }

    @Test
    void aWatertightHullIsDryInsideUntilASideOpens() {
        int cols = 5, rows = 5, layers = 4;
        boolean[] tight = new boolean[cols * rows * layers];
        for (int x = 0; x < cols; x++) for (int z = 0; z < rows; z++) for (int l = 0; l < layers; l++) {
            boolean wall = x == 0 || z == 0 || x == cols - 1 || z == rows - 1;
            // Layer 0 is solid everywhere as the floor, and the outer ring of columns is solid at
            // every layer as the walls.
            tight[HullMasks.index(cols, rows, x, l, z)] = l == 0 || wall;
        }
        // Columns are laid out row by row, so the centre column (2, 2) is at 2 * 5 + 2 = 12.
        int inside = 2 * cols + 2;
        int[] sealed = HullMasks.dryLayers(cols, rows, layers, tight, 0);
        // Bit n of a column's value stands for layer n, so 0b1110 asks that layers 1 to 3 above
        // the floor are all dry.
        assertTrue((sealed[inside] & 0b1110) == 0b1110, Integer.toBinaryString(sealed[inside]));
        assertTrue(HullMasks.holds(sealed, cols, rows, 2.5, 2.5, 2.5, 0, 1, 0, 1, false), "a ray down into the hull meets dry layers");
        // x 7.5 lies beyond the five columns, so holds must return false there.
        assertFalse(HullMasks.holds(sealed, cols, rows, 7.5, 2.5, 2.5, 0, 1, 0, 1, false), "outside the mask nothing is held");

        // Opens the wall column at x 0, z 2 on layer 1 only.
        tight[HullMasks.index(cols, rows, 0, 1, 2)] = false;
        int[] holed = HullMasks.dryLayers(cols, rows, layers, tight, 0);
        assertEquals(0, holed[inside] & 0b0010, "a hole in the side at layer 1 lets the sea in there");
    }
}
