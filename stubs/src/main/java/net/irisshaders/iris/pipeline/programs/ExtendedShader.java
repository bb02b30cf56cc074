// Stand-in for Iris's ExtendedShader on Minecraft 1.21.1 (not served by any registry here): only what Whitecap hooks and checks, written from its callers.
package net.irisshaders.iris.pipeline.programs;

import com.mojang.blaze3d.platform.GlStateManager;

import net.irisshaders.iris.gl.sampler.SamplerHolder;

import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL20;

/** A pack program as a draw uses it: applied, then Iris sets up its own state for the draw. */
public class ExtendedShader {
    private final int program;
    private final SamplerHolder samplers;

    public ExtendedShader(int program, SamplerHolder samplers) {
        this.program = program;
        this.samplers = samplers;
    }

    public void apply() {
        GlStateManager._glUseProgram(program);
        iris$setupState();
    }

    public void clear() { GlStateManager._glUseProgram(0); }

    /** Iris's state for this draw, with the program current: each of its samplers' textures bound to its unit. */
    public void iris$setupState() {
        samplers.bindings().forEach((name, binding) -> {
            GlStateManager._activeTexture(GL13.GL_TEXTURE0 + binding.unit());
            GlStateManager._bindTexture(binding.texture().getAsInt());
            GL20.glUniform1i(GL20.glGetUniformLocation(program, name), binding.unit());
        });
        GlStateManager._activeTexture(GL13.GL_TEXTURE0);
    }
}
