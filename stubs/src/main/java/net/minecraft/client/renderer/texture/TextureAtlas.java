// Stand-in for Minecraft 1.21.1's TextureAtlas (not served by any registry here): only what Whitecap calls.
// Minecraft stitches an atlas from the resource packs; here the host stitches it from sprite names and sizes
// (stitch below): each sprite gets a real place and real UVs, the missing sprite first.
package net.minecraft.client.renderer.texture;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

public class TextureAtlas extends AbstractTexture {
    public static final ResourceLocation LOCATION_BLOCKS = ResourceLocation.withDefaultNamespace("textures/atlas/blocks.png");
    public static final ResourceLocation LOCATION_PARTICLES = ResourceLocation.withDefaultNamespace("textures/atlas/particles.png");

    private final ResourceLocation location;
    private final Map<ResourceLocation, TextureAtlasSprite> texturesByName = new HashMap<>();
    @Nullable private TextureAtlasSprite missingSprite;

    public TextureAtlas(ResourceLocation location) {
        this.location = location;
        stitch(List.of());
    }

    @Override
    public void load(net.minecraft.server.packs.resources.ResourceManager resourceManager) {}

    /**
     * Lays the sprites out in shelves (tallest first) on the smallest power-of-two square that holds them, after
     * the missing sprite, replacing what the atlas held.
     */
    public void stitch(Collection<SpriteContents> sprites) {
        List<SpriteContents> all = new ArrayList<>();
        all.add(MissingTextureAtlasSprite.create());
        all.addAll(sprites);
        all.sort((a, b) -> Integer.compare(b.height(), a.height()));
        int size = 16;
        while (!fits(all, size)) size <<= 1;
        texturesByName.clear();
        int x = 0, y = 0, shelf = 0;
        for (SpriteContents c : all) {
            if (x + c.width() > size) {
                x = 0;
                y += shelf;
                shelf = 0;
            }
            TextureAtlasSprite sprite = new TextureAtlasSprite(location, c, size, size, x, y);
            texturesByName.put(c.name(), sprite);
            x += c.width();
            shelf = Math.max(shelf, c.height());
        }
        missingSprite = texturesByName.get(MissingTextureAtlasSprite.getLocation());
    }

    private static boolean fits(List<SpriteContents> sprites, int size) {
        int x = 0, y = 0, shelf = 0;
        for (SpriteContents c : sprites) {
            if (c.width() > size) return false;
            if (x + c.width() > size) {
                x = 0;
                y += shelf;
                shelf = 0;
            }
            x += c.width();
            shelf = Math.max(shelf, c.height());
        }
        return y + shelf <= size;
    }

    /** The sprite of that name, or the missing sprite. */
    public TextureAtlasSprite getSprite(ResourceLocation name) {
        TextureAtlasSprite sprite = texturesByName.get(name);
        return sprite == null ? missingSprite : sprite;
    }

    public ResourceLocation location() { return location; }
}
