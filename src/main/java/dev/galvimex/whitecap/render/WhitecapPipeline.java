/*
 * Defines two static render pipelines that share the whitecap_sheet vertex and fragment shaders,
 * the same four bind group layouts in the same order (projection matrices, fog, samplers, whitecap
 * uniforms), the WAVE vertex format at binding 0, quad topology and no face culling. Because
 * layouts and vertex binding match, one set of vertices and bindings can be drawn through either
 * pipeline. SHEET blends translucently and uses the default depth state. LID has a colour write
 * mask of 0, so only depth changes: it passes where depth is greater than or equal to the stored
 * value, writes depth, and applies a bias of 1.0 and 10.0. Both are built when the class is first
 * loaded.
 */
package dev.galvimex.whitecap.render;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.pipeline.BindGroupLayout;
import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.CompareOp;
import com.mojang.blaze3d.shaders.UniformType;

import java.util.Optional;

import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.resources.Identifier;

/**
 * Whitecap's render pipelines: the translucent wave sheet and the depth-only surface lid, both
 * using the {@code whitecap_sheet} shaders.
 */
public final class WhitecapPipeline {
    /**
     * Holder of constants only; never instantiated.
     */
    private WhitecapPipeline() {}

    /**
     * Sampler names must match those the whitecap_sheet shaders declare; Sampler4 is not part of
     * this layout, and both pipelines share it.
     */
    private static final BindGroupLayout SAMPLERS = BindGroupLayout.builder()
            .withSampler("Sampler0").withSampler("Sampler1").withSampler("Sampler2")
            .withSampler("Sampler3").withSampler("Sampler5").withSampler("Sampler6")
            .build();

    /**
     * Two uniform buffers bound by name, shared by both pipelines, so a draw through either must
     * supply both WhitecapFrame and WhitecapTile.
     */
    private static final BindGroupLayout WHITECAP_UNIFORMS = BindGroupLayout.builder()
            .withUniform("WhitecapFrame", UniformType.UNIFORM_BUFFER)
            .withUniform("WhitecapTile", UniformType.UNIFORM_BUFFER)
            .build();

    /** The wave sheet. */
    public static final RenderPipeline SHEET = RenderPipeline.builder()
            .withLocation(Identifier.fromNamespaceAndPath("whitecap", "pipeline/sheet"))
            .withVertexShader(Identifier.fromNamespaceAndPath("whitecap", "core/whitecap_sheet"))
            .withFragmentShader(Identifier.fromNamespaceAndPath("whitecap", "core/whitecap_sheet"))
            .withBindGroupLayout(BindGroupLayouts.MATRICES_PROJECTION)
            .withBindGroupLayout(BindGroupLayouts.FOG)
            .withBindGroupLayout(SAMPLERS)
            .withBindGroupLayout(WHITECAP_UNIFORMS)
            .withVertexBinding(0, WhitecapVertexFormats.WAVE)
            .withPrimitiveTopology(PrimitiveTopology.QUADS)
            .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
            .withDepthStencilState(DepthStencilState.DEFAULT)
            .withCull(false)
            .build();

    /**
     * The surface lid: no blending and no colour writes; it tests depth with
     * GREATER_THAN_OR_EQUAL and writes depth with a bias.
     */
    public static final RenderPipeline LID = RenderPipeline.builder()
            .withLocation(Identifier.fromNamespaceAndPath("whitecap", "pipeline/lid"))
            .withVertexShader(Identifier.fromNamespaceAndPath("whitecap", "core/whitecap_sheet"))
            .withFragmentShader(Identifier.fromNamespaceAndPath("whitecap", "core/whitecap_sheet"))
            .withBindGroupLayout(BindGroupLayouts.MATRICES_PROJECTION)
            .withBindGroupLayout(BindGroupLayouts.FOG)
            .withBindGroupLayout(SAMPLERS)
            .withBindGroupLayout(WHITECAP_UNIFORMS)
            .withVertexBinding(0, WhitecapVertexFormats.WAVE)
            .withPrimitiveTopology(PrimitiveTopology.QUADS)
            .withColorTargetState(new ColorTargetState(Optional.empty(), GpuFormat.RGBA8_UNORM, 0))
            .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, true, 1.0F, 10.0F))
            .withCull(false)
            .build();
}
