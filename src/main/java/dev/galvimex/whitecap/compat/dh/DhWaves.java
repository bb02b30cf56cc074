package dev.galvimex.whitecap.compat.dh;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.galvimex.whitecap.Whitecap;
import dev.galvimex.whitecap.WhitecapConfig;
import dev.galvimex.whitecap.foreign.ForeignPatch;
import dev.galvimex.whitecap.foreign.ForeignWaves;

/**
 * Distant Horizons: patches its LOD terrain shaders as they are loaded so its far water carries
 * the swell, and binds the wave uniforms when its terrain program fills its own.
 */
public final class DhWaves {
    private static final String VERTEX = "assets/distanthorizons/shaders/terrain/gl/vert.vert";
    private static final String FRAGMENT = "assets/distanthorizons/shaders/terrain/gl/frag.frag";

    private static boolean boundOnce;

    private DhWaves() {}

    /**
     * The shader source to use for {@code path}: DH's terrain vertex or fragment shader patched
     * when the patch compiles, anything else unchanged.
     */
    public static String load(String path, String source) {
        if (source == null || path == null) return source;

        boolean vertex = path.endsWith(VERTEX);
        boolean fragment = path.endsWith(FRAGMENT);
        if (!vertex && !fragment) return source;

        try {
            if (vertex) {
                // Forget the previous vertex patch; it is set again only if this one succeeds.
                ForeignWaves.dhVertexPatched(null);

                // tryCompile needs a GL context, which only the render thread has.
                if (!WhitecapConfig.get().distantWaves || !RenderSystem.isOnRenderThread()) return source;

                String patched = ForeignWaves.vertex(ForeignPatch.Host.DH, source);
                if (patched == null) {
                    Whitecap.LOGGER.warn("[Whitecap] Distant Horizons' LOD shader is not shaped the way this Whitecap knows; its water stays flat.");
                    return source;
                }

                // The vertex stage is compiled on its own here; the fragment is checked later
                // against this patched vertex.
                if (!ForeignWaves.tryCompile("Distant Horizons' LOD shader", ForeignWaves.stages(patched, null))) return source;

                ForeignWaves.dhVertexPatched(patched);
                Whitecap.LOGGER.info("[Whitecap] Distant Horizons' LOD water carries the swell.");
                return patched;
            } else {
                // The fragment is only patched alongside a patched vertex shader.
                String patchedVertex = ForeignWaves.dhVertexPatched();
                // The fragment's patch relies on what the patched vertex passes to it, so a
                // vanilla vertex keeps the vanilla fragment.
                if (patchedVertex == null) return source;

                String patched = ForeignWaves.dhFragment(source);
                if (patched == null) {
                    Whitecap.LOGGER.warn("[Whitecap] Distant Horizons' LOD fragment shader is not shaped the way this Whitecap knows; its water is not lit by the swell.");
                    return source;
                }

                // Linked with the patched vertex, so the interface between the two stages is
                // checked as well.
                if (!ForeignWaves.tryCompile("Distant Horizons' LOD shading", ForeignWaves.stages(patchedVertex, patched))) return source;

                Whitecap.LOGGER.info("[Whitecap] Distant Horizons' LOD water is lit by the swell.");
                return patched;
            }
        } catch (RuntimeException e) {
            Whitecap.LOGGER.warn("[Whitecap] Could not give Distant Horizons' LOD shader the waves; its water stays flat.", e);
            return source;
        }
    }

    /** DH's terrain program has filled its uniforms: bind the wave uniforms too. */
    public static void bound(int program) {
        // Nothing is bound unless the vertex shader this program was built from took the patch.
        if (ForeignWaves.dhVertexPatched() == null) return;

        // Logs only the first bind, since this runs every time the program fills its uniforms.
        if (!boundOnce) {
            boundOnce = true;
            Whitecap.LOGGER.info("[Whitecap] Distant Horizons' terrain program {} takes the sea.", program);
        }

        ForeignWaves.bind(ForeignPatch.Host.DH, program);
    }
}
