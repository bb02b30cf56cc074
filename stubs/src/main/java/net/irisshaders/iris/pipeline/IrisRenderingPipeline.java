// Stand-in for Iris's IrisRenderingPipeline (not served by any registry here): only what Whitecap hooks and checks, written from its callers.
package net.irisshaders.iris.pipeline;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.Map;
import java.util.function.Supplier;

import net.irisshaders.iris.gl.image.ImageHolder;
import net.irisshaders.iris.gl.sampler.SamplerHolder;
import net.irisshaders.iris.pipeline.programs.SodiumPrograms;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.jetbrains.annotations.Nullable;

/**
 * A shader pack's pipeline: built when the pack is switched on (from its files, by name: program.vsh,
 * program.fsh, ...), it draws the world until it is destroyed: its terrain programs in each frame's
 * translucent stage.
 */
public class IrisRenderingPipeline {
    @Nullable private static IrisRenderingPipeline live;

    static {
        NeoForge.EVENT_BUS.addListener(RenderLevelStageEvent.class, event -> {
            if (live != null && event.getStage() == RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) live.sodiumPrograms.draw();
        });
    }

    private final SodiumPrograms sodiumPrograms;

    public IrisRenderingPipeline(Map<String, String> pack) {
        if (live != null) live.destroy();
        sodiumPrograms = new SodiumPrograms(this, pack);
        live = this;
    }

    /**
     * The samplers every gbuffers or shadow program gets: the block atlas (gtexture, texture or tex), the
     * lightmap and the overlay, each under the first name the program declares, bound to what the game binds
     * on units 0, 2 and 1.
     */
    public void addGbufferOrShadowSamplers(SamplerHolder samplers, ImageHolder images, Supplier<?> flipped,
            boolean isShadowPass, boolean hasTexture, boolean hasLightmap, boolean hasOverlay) {
        // images, flipped and isShadowPass are ignored here; Iris also binds the pack's own
        // textures and render targets through them.
        if (hasTexture) samplers.addDynamicSampler(() -> RenderSystem.getShaderTexture(0), "gtexture", "texture", "tex");
        if (hasLightmap) samplers.addDynamicSampler(() -> RenderSystem.getShaderTexture(2), "lightmap");
        if (hasOverlay) samplers.addDynamicSampler(() -> RenderSystem.getShaderTexture(1), "iris_overlay");
    }

    public SodiumPrograms getSodiumPrograms() { return sodiumPrograms; }

    /** The pack is switched off: its programs are deleted and the world is drawn without it. */
    public void destroy() {
        sodiumPrograms.delete();
        if (live == this) live = null;
    }

    /** The pipeline drawing the world, or null when no pack is on. */
    public static @Nullable IrisRenderingPipeline live() { return live; }
}
