// Stand-in for Iris's ShaderCreator (not served by any registry here): only what Whitecap's checks name, written from them.
package net.irisshaders.iris.pipeline.programs;

import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;

import java.util.Map;

import net.irisshaders.iris.pipeline.transform.PatchShaderType;
import net.irisshaders.iris.pipeline.transform.TransformPatcher;

import org.jetbrains.annotations.Nullable;

/** Turns a pack's program into the stages Iris hands Sodium. */
public final class ShaderCreator {
    private ShaderCreator() {}

    /** The pack's program for a terrain key, transformed; null when the pack has none. */
    public static @Nullable Map<PatchShaderType, String> create(ShaderKey key, Map<String, String> pack) {
        String p = key.program();
        return TransformPatcher.patchSodium(p, pack.get(p + ".vsh"), pack.get(p + ".gsh"), pack.get(p + ".tcs"),
                pack.get(p + ".tes"), pack.get(p + ".fsh"), key.alphaTest(), new Object2ObjectOpenHashMap<>(), false);
    }

    /** The pack's shadow program for a shadow key, transformed; null when the pack has none. */
    public static @Nullable Map<PatchShaderType, String> createShadow(ShaderKey key, Map<String, String> pack) {
        String p = key.program();
        return TransformPatcher.patchSodium(p, pack.get(p + ".vsh"), pack.get(p + ".gsh"), pack.get(p + ".tcs"),
                pack.get(p + ".tes"), pack.get(p + ".fsh"), key.alphaTest(), new Object2ObjectOpenHashMap<>(), true);
    }
}
