// Stand-in for Iris's SodiumPrograms (not served by any registry here): only what Whitecap hooks, written from its callers.
package net.irisshaders.iris.pipeline.programs;

import com.mojang.blaze3d.platform.GlStateManager;

import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.irisshaders.iris.gl.image.ImageHolder;
import net.irisshaders.iris.gl.sampler.SamplerHolder;
import net.irisshaders.iris.pipeline.IrisRenderingPipeline;
import net.irisshaders.iris.pipeline.transform.PatchShaderType;

import org.jetbrains.annotations.Nullable;

/**
 * The programs Sodium draws the terrain with under a shader pack, one per pass the pack has a program for:
 * each is transformed from the pack's sources, built, given its samplers by the pipeline, and drawn each frame.
 */
public class SodiumPrograms {
    /** Texture units a program may bind. */
    public static final int TEXTURE_UNITS = 16;

    private final Map<String, Integer> programs = new LinkedHashMap<>();
    private final Map<String, Map<PatchShaderType, String>> sources = new LinkedHashMap<>();
    private final Map<String, SamplerHolder> samplers = new LinkedHashMap<>();
    private final Map<String, ExtendedShader> shaders = new LinkedHashMap<>();

    public SodiumPrograms(IrisRenderingPipeline pipeline, Map<String, String> pack) {
        for (ShaderKey key : ShaderKey.values()) {
            Map<PatchShaderType, String> transformed = key.shadow()
                    ? ShaderCreator.createShadow(key, pack) : ShaderCreator.create(key, pack);
            if (transformed == null) continue;
            programs.put(key.pass(), createGlShaders(key.pass(), transformed));
            SamplerHolder holder = new SamplerHolder(sources.get(key.pass()).values(), TEXTURE_UNITS);
            pipeline.addGbufferOrShadowSamplers(holder, new ImageHolder(), Set::of, key.shadow(), true, true, false);
            samplers.put(key.pass(), holder);
            shaders.put(key.pass(), new ExtendedShader(programs.get(key.pass()), holder));
        }
    }

    /** Sodium draws each pass's terrain with its program, as Iris sets it up (nothing is drawn here). */
    public void draw() {
        for (ExtendedShader shader : shaders.values()) {
            shader.apply();
            shader.clear();
        }
    }

    /**
     * Builds a pass's program from its stages in OpenGL. A stage that does not compile fails the pack's load, as in
     * Iris; returns the program, linked or not (its info log says why not).
     */
    protected int createGlShaders(String passName, Map<PatchShaderType, String> transformed) {
        Map<Integer, String> stages = new LinkedHashMap<>();
        transformed.forEach((type, source) -> { if (source != null) stages.put(type.glShaderType.id, source); });
        int program = GlStateManager.glCreateProgram();
        try {
            GlStateManager.compileAndLink(program, stages);
        } catch (IllegalArgumentException e) {
            GlStateManager.glDeleteProgram(program);
            throw new IllegalStateException("Failed to compile the " + passName + " program of the shader pack: " + e.getMessage(), e);
        }
        Map<PatchShaderType, String> kept = new EnumMap<>(PatchShaderType.class);
        transformed.forEach((type, source) -> { if (source != null) kept.put(type, source); });
        sources.put(passName, kept);
        return program;
    }

    public Set<String> passes() { return programs.keySet(); }

    /** The stages a pass's program was built from, or null. */
    public @Nullable Map<PatchShaderType, String> sources(String pass) { return sources.get(pass); }

    /** A pass's samplers, or null. */
    public @Nullable SamplerHolder samplers(String pass) { return samplers.get(pass); }

    /** Deletes the programs (the pack is switched off). */
    public void delete() {
        programs.values().forEach(GlStateManager::glDeleteProgram);
    }
}
