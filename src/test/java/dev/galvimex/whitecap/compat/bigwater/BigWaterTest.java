package dev.galvimex.whitecap.compat.bigwater;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import dev.galvimex.whitecap.TestGame;
import dev.galvimex.whitecap.render.WhitecapRenderer;
import dev.galvimex.whitecap.render.WhitecapShaders;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.inventory.InventoryMenu;

import org.junit.jupiter.api.Test;

/** J19: with Big Water loaded (the test game lists it), the sheet draws Big Water's water sprite at its tiling scale. */
class BigWaterTest {
    private static final ResourceLocation STILL = ResourceLocation.withDefaultNamespace("block/water_still");
    private static final ResourceLocation BIG = ResourceLocation.fromNamespaceAndPath("bigwater", "block/water_still");

    /** The block atlas stitched again with Big Water's still water at the given side (none for 0). */
    private static TextureAtlas stitch(int side) {
        // The live block atlas is stitched again with only still and flowing water, plus Big
        // Water's sprite when asked.
        TextureAtlas blocks = Minecraft.getInstance().getModelManager().getAtlas(InventoryMenu.BLOCK_ATLAS);
        List<SpriteContents> sprites = new ArrayList<>(List.of(blocks.getSprite(STILL).contents(),
                blocks.getSprite(ResourceLocation.withDefaultNamespace("block/water_flow")).contents()));
        // With side 0 the Big Water sprite is left out of the atlas.
        if (side > 0) sprites.add(new SpriteContents(BIG, side, side));
        blocks.stitch(sprites);
        return blocks;
    }

    /** The next frame the sheet is drawn in: the sprite scale it was given, after checking its sprite UVs lie in {@code sprite}. */
    private static int drawn(MinecraftServer server, TextureAtlasSprite sprite) throws InterruptedException {
        // One tick first, so the frame checked comes after the new stitch.
        TestGame.tick(server, 1);
        TestGame.tickUntil(server, () -> WhitecapRenderer.INSTANCE.drawnLastFrame() > 0);
        // Read as u0, v0, u1, v1; each must lie within the sprite's atlas rectangle.
        float[] uv = WhitecapShaders.sheet().getUniform("WaterSpriteUV").floatValues();
        assertTrue(uv[0] >= sprite.getU0() && uv[2] <= sprite.getU1() && uv[1] >= sprite.getV0() && uv[3] <= sprite.getV1(),
                "the sheet samples " + sprite.contents().name());
        return WhitecapShaders.sheet().getUniform("SpriteScale").intValues()[0];
    }

    @Test
    void theSheetDrawsBigWatersSpriteAtItsScaleKeptWithinOneToSixtyFour() throws Exception {
        TestGame.config("whitecap-server.json", null);
        MinecraftServer server = TestGame.server();
        try {
            // At x = -20 the player is over open sea, where tiles are drawn.
            TestGame.play(server, -20, 0, false);
            // The scale is the side over vanilla's 16: 64 / 16 = 4.
            assertEquals(4, drawn(server, stitch(64).getSprite(BIG)), "its sprite spans four blocks of vanilla's");
            // 3200 / 16 = 200, clamped to 64.
            assertEquals(64, drawn(server, stitch(16 * 200).getSprite(BIG)));
            // 8 / 16 is under one, clamped up to 1.
            assertEquals(1, drawn(server, stitch(8).getSprite(BIG)), "a sprite smaller than vanilla's still spans a block");
            assertEquals(1, drawn(server, stitch(0).getSprite(STILL)), "Big Water without a sprite: vanilla's, at its own scale");
        } finally {
            // Stitched back without Big Water's sprite, so later tests see vanilla's water.
            stitch(0);
            TestGame.quit(server);
        }
    }
}
