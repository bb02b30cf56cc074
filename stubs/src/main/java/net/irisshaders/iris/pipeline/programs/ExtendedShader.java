// Stand-in for Iris's ExtendedShader on Minecraft 1.21.1 (not served by any registry here): only what Whitecap hooks and checks, written from its callers.
package net.irisshaders.iris.pipeline.programs;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.IOException;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceProvider;

/** A pack program drawn as a Minecraft shader: applied as one, then Iris sets up its own state for the draw. */
public class ExtendedShader extends ShaderInstance {
    public ExtendedShader(ResourceProvider provider, ResourceLocation name, VertexFormat format) throws IOException {
        super(provider, name, format);
    }

    @Override
    public void apply() {
        super.apply();
        iris$setupState();
    }

    /** Iris's state for this draw, with the program current. */
    public void iris$setupState() {
        GlStateManager._glUseProgram(getId());
    }
}
