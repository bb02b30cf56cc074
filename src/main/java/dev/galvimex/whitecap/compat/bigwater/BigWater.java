package dev.galvimex.whitecap.compat.bigwater;

import com.google.gson.JsonObject;

import dev.galvimex.whitecap.Whitecap;

import java.io.BufferedReader;
import java.lang.reflect.Method;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.MissingTextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.util.GsonHelper;
import net.minecraft.util.Tuple;
import net.neoforged.fml.ModList;

/**
 * Big Water: the sea is drawn from the water texture Big Water paints, at Big Water's scale.
 *
 * <p>Both are asked of the mod through reflection. The handles are looked up once; the first
 * failed call clears them and logs once, and from then on the sprite comes from the atlas and the
 * scale from the resource packs.
 */
public final class BigWater {
    /** Whether Big Water is installed. */
    public static final boolean LOADED = ModList.get().isLoaded("bigwater");

    /** Big Water's sprite in the atlas, and its config in the resource packs. */
    private static final ResourceLocation STILL =
            ResourceLocation.fromNamespaceAndPath("bigwater", "block/water_still");
    private static final ResourceLocation SCALE =
            ResourceLocation.fromNamespaceAndPath("bigwater", "config/water.json");

    /** The keys Big Water's methods are asked with. */
    private static final String SPRITE_KEY = "minecraft:block/water_still";
    private static final String FLUID_KEY = "minecraft:water";

    /** Upper bound for the scale. */
    private static final int MAX_SCALE = 64;

    private static boolean resolved;
    private static Method getTexture;
    private static Method getTextureScale;

    /** The sprite the scale was last read from the resource packs for. */
    private static TextureAtlasSprite readFor;

    /**
     * Starts at 1 and is replaced on the first fallback read.
     */
    private static int readScale = 1;

    private BigWater() {}

    /**
     * The sprite Big Water paints onto the water, or vanilla's when Big Water gives none and its
     * atlas sprite is missing.
     */
    public static TextureAtlasSprite still(TextureAtlas atlas, TextureAtlasSprite vanilla) {
        resolve();
        if (getTexture != null) {
            try {
                // Any answer that is not a sprite, null included, falls through to the atlas
                // lookup without dropping the handles.
                if (getTexture.invoke(null, SPRITE_KEY) instanceof TextureAtlasSprite sprite) {
                    return sprite;
                }
            } catch (Throwable t) {
                // Clears both handles, so a failure here also sends the scale to the resource
                // packs for the rest of the session.
                dropHandles(t);
            }
        }
        TextureAtlasSprite sprite = atlas.getSprite(STILL);
        // An absent sprite comes back as the missing-texture sprite rather than null, so it is
        // recognised by name.
        return sprite.contents().name().equals(MissingTextureAtlasSprite.getLocation())
                ? vanilla
                : sprite;
    }

    /**
     * The factor Big Water scales the water texture by, clamped to 1..{@value #MAX_SCALE}. Read
     * from the resource packs when the mod does not answer.
     */
    public static int scale(TextureAtlasSprite vanilla) {
        resolve();
        if (getTextureScale != null) {
            try {
                // The answer's type is not fixed, so first() accepts a bare number, a Tuple or a
                // pair-like object.
                Integer scale = first(getTextureScale.invoke(null, FLUID_KEY));
                // A mod value of 0 or -5 becomes 1, and 200 becomes 64.
                if (scale != null) return clamp(scale);
            } catch (Throwable t) {
                dropHandles(t);
            }
        }
        // The cache is keyed on the identity of the vanilla sprite, so a new atlas (after a
        // resource reload) reads the config again, while repeated calls with the same sprite reuse
        // the last value.
        if (readFor != vanilla) {
            readFor = vanilla;
            readScale = readScale();
        }
        return readScale;
    }

    /**
     * The first number in the answer: the answer itself, the first element of a {@link Tuple}, or
     * whatever one of the common first-element getters returns. Null when none is a number.
     */
    private static Integer first(Object answer) {
        if (answer instanceof Number n) return n.intValue();
        if (answer instanceof Tuple<?, ?> tuple) {
            return tuple.getA() instanceof Number n ? n.intValue() : null;
        }
        if (answer == null) return null;

        // Tried in this order; the first getter that exists and returns a Number wins, and getters
        // that are missing or throw are skipped.
        for (String getter : new String[]{"getA", "getFirst", "getLeft", "first", "left"}) {
            try {
                Method m = answer.getClass().getMethod(getter);
                if (m.invoke(answer) instanceof Number n) return n.intValue();
            } catch (ReflectiveOperationException ignored) {
                // not this getter
            }
        }

        return null;
    }

    private static int clamp(int scale) {
        return Math.max(1, Math.min(MAX_SCALE, scale));
    }

    /** The {@code textureScale} in Big Water's config, as the resource packs provide it. One on any failure. */
    private static int readScale() {
        try {
            Optional<Resource> resource = Minecraft.getInstance().getResourceManager().getResource(SCALE);
            if (resource.isEmpty()) return 1;
            try (BufferedReader reader = resource.get().openAsReader()) {
                JsonObject json = GsonHelper.parse(reader);
                // A missing key, a non-number or malformed JSON throws and ends up as 1 below, as
                // does a resource manager that is not ready.
                return clamp(json.get("textureScale").getAsInt());
            }
        } catch (Exception e) {
            return 1;
        }
    }

    private static void resolve() {
        // Runs at most once, even if the lookup fails, so a missing class is not searched for
        // again.
        if (resolved) return;
        resolved = true;
        try {
            // Throwable rather than Exception, so a linkage error from a class that is present but
            // cannot load also falls back.
            Class<?> api = Class.forName("bigwater.BigWater");
            getTexture = api.getMethod("getTexture", String.class);
            getTextureScale = api.getMethod("getTextureScale", String.class);
            Whitecap.LOGGER.info("[Whitecap] Big Water found: the sea is drawn from its water texture, at its scale.");
        } catch (Throwable t) {
            getTexture = null;
            getTextureScale = null;
            Whitecap.LOGGER.info(
                    "[Whitecap] Big Water found, but not the class Whitecap knows ({}): its texture and scale are read from the resource packs instead.",
                    t.toString());
        }
    }

    private static void dropHandles(Throwable t) {
        getTexture = null;
        getTextureScale = null;
        Whitecap.LOGGER.warn(
                "[Whitecap] Big Water would not answer; its texture and scale are read from the resource packs from here on.",
                t);
    }
}
