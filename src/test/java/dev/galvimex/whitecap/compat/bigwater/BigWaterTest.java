package dev.galvimex.whitecap.compat.bigwater;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import dev.galvimex.whitecap.TestGame;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.InventoryMenu;

import org.junit.jupiter.api.Test;

/**
 * J19: the sheet takes Big Water's water sprite and tiling scale. With Big Water loaded,
 * WhitecapRenderTypes.waterSpriteUV asks {@code BigWater.scale} and {@code BigWater.still} with the atlas's
 * vanilla sprite, as here (the test game lists no Big Water, so that gate stays shut in this JVM).
 */
class BigWaterTest {
    private static final ResourceLocation STILL = ResourceLocation.withDefaultNamespace("block/water_still");
    private static final ResourceLocation BIG = ResourceLocation.fromNamespaceAndPath("bigwater", "block/water_still");
    /** The test game, with its client and block atlas, made once per JVM. */
    private static final Path GAME = TestGame.GAME_DIR;

    /** The block atlas stitched again with Big Water's still water at the given side (none for 0); its vanilla sprite. */
    private static TextureAtlasSprite stitch(int side) {
        TextureAtlas blocks = blocks();
        List<SpriteContents> sprites = new ArrayList<>(List.of(blocks.getSprite(STILL).contents(),
                blocks.getSprite(ResourceLocation.withDefaultNamespace("block/water_flow")).contents()));
        if (side > 0) sprites.add(new SpriteContents(BIG, side, side));
        blocks.stitch(sprites);
        return blocks.getSprite(STILL);
    }

    private static TextureAtlas blocks() {
        return Minecraft.getInstance().getModelManager().getAtlas(InventoryMenu.BLOCK_ATLAS);
    }

    @Test
    void theSheetDrawsBigWatersSpriteAtItsScale() {
        try {
            TextureAtlasSprite vanilla = stitch(64);
            assertEquals(4, BigWater.scale(vanilla), "its sprite spans four blocks of vanilla's");
            assertSame(blocks().getSprite(BIG), BigWater.still(blocks(), vanilla));
        } finally {
            stitch(0);
        }
    }

    @Test
    void theScaleIsKeptWithinOneToSixtyFourAndNoSpriteLeavesVanillas() {
        try {
            assertEquals(64, BigWater.scale(stitch(16 * 200)));
            assertEquals(1, BigWater.scale(stitch(8)), "a sprite smaller than vanilla's still spans a block");
            TextureAtlasSprite vanilla = stitch(0);
            assertEquals(1, BigWater.scale(vanilla));
            assertSame(vanilla, BigWater.still(blocks(), vanilla), "Big Water without a sprite: the atlas has none either");
        } finally {
            stitch(0);
        }
    }
}
