package dev.galvimex.whitecap.compat.oculus;

import dev.galvimex.whitecap.Whitecap;
import dev.galvimex.whitecap.WhitecapConfig;
import dev.galvimex.whitecap.foreign.ForeignGlsl;
import dev.galvimex.whitecap.foreign.ForeignPatch;
import dev.galvimex.whitecap.foreign.ForeignWaves;

import java.util.Map;

import net.irisshaders.iris.gl.sampler.SamplerHolder;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL32;
import org.lwjgl.opengl.GL40;

/**
 * Gives a shader pack's water, its shadow and its terrain Whitecap's waves, foam and wash as Oculus
 * builds its programs, and hands Whitecap's textures to the terrain programs.
 *
 * Every patched program is test-compiled first; a program that will not compile keeps the pack's own.
 */
public final class OculusWaves {

    /** A program under construction, as Oculus holds it: one stage absent when it is absent. */
    public record Program(@Nullable String vertex, @Nullable String geometry,
                          @Nullable String tessControl, @Nullable String tessEval,
                          @Nullable String fragment) {

        /**
         * True when only vertex and fragment stages may be present, the shape the foam and wash
         * patches accept.
         */
        boolean direct() {
            return geometry == null && tessControl == null && tessEval == null;
        }

        /**
         * Keeps the geometry and tessellation stages untouched; only vertex and fragment are
         * swapped.
         */
        Program with(String vertex, @Nullable String fragment) {
            return new Program(vertex, geometry, tessControl, tessEval, fragment);
        }
    }

    /** Whether Oculus is building a terrain program's samplers right now. */
    private static boolean buildingTerrainSamplers;

    private OculusWaves() {
    }

    /** The pack's pipeline was patched: whether its water took the waves. */
    public static void pipelinePatched(boolean water) {
        // Marked as rebuilding before the result is set, so the readiness flag is never read from
        // the old pipeline.
        ForeignWaves.packRebuilding();
        ForeignWaves.packWater(water);
    }

    /** The pack's water program, patched with the waves when it may be. */
    public static Program water(Program p) {
        // A program with no vertex stage is returned as given, since the waves are carried by the
        // vertex stage.
        if (!WhitecapConfig.get().shaderPackWaves || p.vertex() == null) {
            return p;
        }
        // Foam only where the program has no geometry or tessellation stages.
        boolean foam = WhitecapConfig.get().shaderPackFoam && p.direct();
        return patch("The shader pack's water", p, foam, false);
    }

    /**
     * The pack's water shadow, waved like the water. When the cutout shadow will not compile with the
     * new vertex stage, the shadow stays flat.
     */
    public static Program shadow(Program p, @Nullable String cutoutFragment) {
        if (!WhitecapConfig.get().shaderPackWaves || p.vertex() == null) {
            return p;
        }
        Program out = patch("The shader pack's water shadow", p, false, true);
        // Identity check: patch returns the very same program when it gave up, so there is no
        // cutout to test.
        if (out == p || cutoutFragment == null) {
            return out;
        }
        // The cutout shadow shares the new vertex stage; if that pair fails, the whole shadow
        // stays flat rather than half-waved.
        if (!ForeignWaves.tryCompile("The shader pack's cutout shadow", stages(p, out.vertex(), cutoutFragment))) {
            return p;
        }
        return out;
    }

    private static Program patch(String what, Program p, boolean foam, boolean shadow) {
        try {
            String fragment = foam ? ForeignGlsl.packFragment(p.fragment()) : null;
            // Without a fragment the pack writes colour to, foam is dropped but waves are still
            // attempted.
            if (foam && fragment == null) {
                Whitecap.LOGGER.info("[Whitecap] {} has no colour output this Whitecap can find: its waves come without foam.", what);
                foam = false;
            }
            String vertex = ForeignGlsl.vertex(ForeignPatch.Host.IRIS_SODIUM, p.vertex(), foam, shadow);
            if (vertex == null) {
                Whitecap.LOGGER.warn("[Whitecap] {} is not shaped the way this Whitecap knows, so it keeps its own flat water.", what);
                return p;
            }
            // The test compile uses every stage the program has, so geometry or tessellation
            // mismatches are caught here.
            if (!ForeignWaves.tryCompile(what, stages(p, vertex, foam ? fragment : p.fragment()))) {
                if (!foam) {
                    return p;
                }
                // Keep the waves, and lose only the foam.
                Whitecap.LOGGER.info("[Whitecap] {} keeps the waves without the foam.", what);
                // Recursion runs at most once more, since foam is false on the second call and
                // failure then returns p.
                return patch(what, p, false, shadow);
            }
            return p.with(vertex, foam ? fragment : p.fragment());
        } catch (RuntimeException e) {
            Whitecap.LOGGER.warn("[Whitecap] {} could not be given the waves, so it keeps its own water.", what, e);
            return p;
        }
    }

    /**
     * The pack's terrain, given the wash on its beaches when waves and foam are on and the program has
     * only vertex and fragment stages.
     */
    public static Program ground(Program p) {
        // The wash needs both waves and foam on, and only vertex and fragment stages.
        if (!WhitecapConfig.get().shaderPackWaves || !WhitecapConfig.get().shaderPackFoam || !p.direct()) {
            return p;
        }
        String what = "The shader pack's terrain";
        try {
            String vertex = ForeignGlsl.groundVertex(p.vertex());
            String fragment = ForeignGlsl.groundFragment(p.fragment());
            // Both stages must patch; a half-patched pair is never compiled.
            if (vertex == null || fragment == null) {
                Whitecap.LOGGER.info("[Whitecap] {} is not shaped the way this Whitecap knows: no wash on its beaches.", what);
                return p;
            }
            if (!ForeignWaves.tryCompile(what, ForeignWaves.stages(vertex, fragment))) {
                return p;
            }
            Whitecap.LOGGER.info("[Whitecap] The shader pack's beaches carry the wash.");
            return p.with(vertex, fragment);
        } catch (RuntimeException e) {
            Whitecap.LOGGER.warn("[Whitecap] {} could not be given the wash, so its beaches stay dry.", what, e);
            return p;
        }
    }

    /** The program's stages for a test compile, with the given vertex and fragment stages. */
    private static Map<Integer, String> stages(Program p, String vertex, @Nullable String fragment) {
        // Extra stages are added by their OpenGL shader-type constants, so the map matches what
        // Oculus will link.
        Map<Integer, String> m = ForeignWaves.stages(vertex, null);
        if (p.geometry() != null) {
            m.put(GL32.GL_GEOMETRY_SHADER, p.geometry());
        }
        if (p.tessControl() != null) {
            m.put(GL40.GL_TESS_CONTROL_SHADER, p.tessControl());
        }
        if (p.tessEval() != null) {
            m.put(GL40.GL_TESS_EVALUATION_SHADER, p.tessEval());
        }
        // A null fragment leaves the test program with no fragment stage at all.
        if (fragment != null) {
            m.put(GL20.GL_FRAGMENT_SHADER, fragment);
        }
        return m;
    }

    public static void terrainSamplers(boolean building) {
        // Set on and off around Oculus's terrain sampler build, so addSamplers acts only inside
        // that window.
        buildingTerrainSamplers = building;
    }

    /** Adds Whitecap's three textures to a terrain program's samplers. */
    public static void addSamplers(SamplerHolder builder) {
        if (!buildingTerrainSamplers) {
            return;
        }
        try {
            // Suppliers, not ids, are handed over, so the texture current at bind time is used
            // each draw.
            builder.addDynamicSampler(ForeignWaves::seaMapTexture, "whitecap_SeaMap");
            builder.addDynamicSampler(ForeignWaves::foamTexture, "whitecap_FoamTex");
            builder.addDynamicSampler(ForeignWaves::noiseTexture, "whitecap_NoiseTex");
        } catch (RuntimeException e) {
            Whitecap.LOGGER.warn("[Whitecap] No texture unit left for the waves in a shader pack program.", e);
        }
    }

    /** Hands over the program in use at the moment it is bound. */
    public static void bound() {
        // Reads the program bound now, so this must be called right after Oculus binds its
        // program.
        ForeignWaves.bind(GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM));
    }
}
