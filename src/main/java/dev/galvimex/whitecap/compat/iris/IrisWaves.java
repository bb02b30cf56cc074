package dev.galvimex.whitecap.compat.iris;

import dev.galvimex.whitecap.Whitecap;
import dev.galvimex.whitecap.WhitecapConfig;
import dev.galvimex.whitecap.foreign.ForeignGlsl;
import dev.galvimex.whitecap.foreign.ForeignPatch;
import dev.galvimex.whitecap.foreign.ForeignWaves;

import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.irisshaders.iris.gl.sampler.SamplerHolder;
import net.irisshaders.iris.pipeline.transform.PatchShaderType;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL20;

/**
 * A shader pack's own water and terrain, patched from the sources Iris hands over: the water
 * passes get the swell (and foam where possible), the terrain pass gets the wash on its beaches.
 * Each patch is test-compiled first; a pass that rejects it keeps its own sources. The run-time
 * side is {@link ForeignWaves}.
 */
public final class IrisWaves {
    /** The pipeline now being built has a water pass that took the swell. */
    private static boolean waterThisBuild;

    private IrisWaves() {}

    public static Map<PatchShaderType, String> terrain(
            String passName, Map<PatchShaderType, String> sources) {
        // The translucent pass draws the pack's water; shadow_trans is its shadow, which gets the
        // swell but never foam.
        boolean water = "translucent".equals(passName);
        boolean shadow = "shadow_trans".equals(passName);
        // Checked before the terrain branch, so turning pack waves off also turns off the beach
        // wash.
        if (!WhitecapConfig.get().shaderPackWaves) return sources;
        if ("terrain".equals(passName)) return ground(sources);
        if (!water && !shadow) return sources;

        String what = shadow ? "The shader pack's water shadow" : "The shader pack's water";
        // Foam rewrites the fragment's inputs from the vertex stage, which an extra stage in
        // between would intercept.
        boolean foam = water
                && WhitecapConfig.get().shaderPackFoam
                // Foam only when the pass has no geometry or tessellation stages.
                && sources.get(PatchShaderType.GEOMETRY) == null
                && sources.get(PatchShaderType.TESS_CONTROL) == null
                && sources.get(PatchShaderType.TESS_EVAL) == null;

        Map<PatchShaderType, String> out =
                patch(what, ForeignPatch.Host.IRIS_SODIUM, sources, foam);
        // Only a patched water pass counts.
        if (water && out != sources) waterThisBuild = true;

        return out;
    }

    /** The sources with the waves (and, if asked and possible, foam) patched in, or the originals. */
    private static Map<PatchShaderType, String> patch(
            String what,
            ForeignPatch.Host host,
            Map<PatchShaderType, String> sources,
            boolean foam) {
        try {
            // Null when no colour output is found; foam is then dropped rather than the whole
            // pass.
            String fragment = foam ? ForeignGlsl.packFragment(sources.get(PatchShaderType.FRAGMENT)) : null;
            if (foam && fragment == null) {
                Whitecap.LOGGER.info(
                        "[Whitecap] {} has no colour output this Whitecap can find: its waves come without foam.",
                        what);
                foam = false;
            }

            String vertex = ForeignGlsl.vertex(host, sources.get(PatchShaderType.VERTEX), foam);
            if (vertex == null) {
                // Either the whole pass carries the swell, or it keeps the pack's own water.
                Whitecap.LOGGER.warn(
                        "[Whitecap] {} is not shaped the way this Whitecap knows, so it keeps its own flat water.",
                        what);
                return sources;
            }

            Map<Integer, String> stages = new LinkedHashMap<>();
            for (Map.Entry<PatchShaderType, String> e : sources.entrySet()) {
                if (e.getValue() == null) continue;
                String src = e.getKey() == PatchShaderType.VERTEX
                        ? vertex
                        : (e.getKey() == PatchShaderType.FRAGMENT && foam ? fragment : e.getValue());
                stages.put(e.getKey().glShaderType.id, src);
            }
            if (!ForeignWaves.tryCompile(what, stages)) {
                if (!foam) return sources;
                // The foam version did not compile: retry without foam.
                Whitecap.LOGGER.info("[Whitecap] {} keeps the waves without the foam.", what);
                // Recurses at most once, since foam is false on the second call.
                return patch(what, host, sources, false);
            }

            // A fresh map, so the caller's sources are never modified and the identity check in
            // terrain() still works.
            Map<PatchShaderType, String> out = new EnumMap<>(PatchShaderType.class);
            out.putAll(sources);
            out.put(PatchShaderType.VERTEX, vertex);
            if (foam) out.put(PatchShaderType.FRAGMENT, fragment);
            return out;
        } catch (RuntimeException e) {
            Whitecap.LOGGER.warn(
                    "[Whitecap] {} could not be given the waves, so it keeps its own water.", what, e);
            return sources;
        }
    }

    /**
     * The terrain pass with the beach wash patched into its vertex and fragment shaders, or the
     * originals when foam is off, the pass has extra stages, or either edit fails.
     */
    private static Map<PatchShaderType, String> ground(Map<PatchShaderType, String> sources) {
        // Extra stages would sit between the patched vertex and fragment, so such passes are left
        // as they are.
        if (!WhitecapConfig.get().shaderPackFoam
                || sources.get(PatchShaderType.GEOMETRY) != null
                || sources.get(PatchShaderType.TESS_CONTROL) != null
                || sources.get(PatchShaderType.TESS_EVAL) != null) return sources;

        String what = "The shader pack's terrain";
        try {
            String vertex = ForeignGlsl.groundVertex(sources.get(PatchShaderType.VERTEX));
            String fragment = ForeignGlsl.groundFragment(sources.get(PatchShaderType.FRAGMENT));
            if (vertex == null || fragment == null) {
                Whitecap.LOGGER.info(
                        "[Whitecap] {} is not shaped the way this Whitecap knows: no wash on its beaches.",
                        what);
                return sources;
            }

            Map<Integer, String> stages = new LinkedHashMap<>();
            stages.put(PatchShaderType.VERTEX.glShaderType.id, vertex);
            stages.put(PatchShaderType.FRAGMENT.glShaderType.id, fragment);
            // Only the two patched stages are compiled; the guard above has already ruled out any
            // others.
            if (!ForeignWaves.tryCompile(what, stages)) return sources;

            Map<PatchShaderType, String> out = new EnumMap<>(PatchShaderType.class);
            out.putAll(sources);
            out.put(PatchShaderType.VERTEX, vertex);
            out.put(PatchShaderType.FRAGMENT, fragment);
            Whitecap.LOGGER.info("[Whitecap] The shader pack's beaches carry the wash.");
            return out;
        } catch (RuntimeException e) {
            Whitecap.LOGGER.warn("[Whitecap] {} could not be given the wash, so its beaches stay dry.", what, e);
            return sources;
        }
    }

    /** The pack's pipeline is built: report whether its water took the swell, and reset for the next build. */
    public static void pipelineBuilt() {
        // Marks the rebuild before reporting this build's water state.
        ForeignWaves.packRebuilding();
        ForeignWaves.packWater(waterThisBuild);

        // Reset after reporting, so a pass from a later build cannot count toward a build that has
        // already finished.
        waterThisBuild = false;
    }

    /** Adds the wave textures as dynamic samplers to a shader pack program. */
    public static void addSamplers(SamplerHolder builder) {
        try {
            builder.addDynamicSampler(ForeignWaves::seaMapTexture, "whitecap_SeaMap");
            builder.addDynamicSampler(ForeignWaves::foamTexture, "whitecap_FoamTex");
            builder.addDynamicSampler(ForeignWaves::noiseTexture, "whitecap_NoiseTex");
        } catch (RuntimeException e) {
            // A builder that cannot add all three may have added some of them; the program keeps
            // whatever it got.
            Whitecap.LOGGER.warn("[Whitecap] No texture unit left for the waves in a shader pack program.", e);
        }
    }

    /** A patched program was bound: bind the wave uniforms to the current program. */
    public static void bound(ForeignPatch.Host host) {
        // Reads whichever program is current in GL, so this has to run right after the patched
        // program is bound.
        ForeignWaves.bind(host, GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM));
    }
}
