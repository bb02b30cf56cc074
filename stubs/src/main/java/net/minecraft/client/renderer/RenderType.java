// Stand-in for Minecraft 1.21.1's RenderType (not served by any registry here): only what Whitecap calls.
// create(...) and the composite state are vanilla's shape; the handful of vanilla types Whitecap flushes are
// here with their GL state but without their vanilla shader (none is loaded here), so their draws are only
// counted. draw(mesh) sets the state up, draws through BufferUploader and clears it, as vanilla does.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.List;

public abstract class RenderType extends RenderStateShard {
    public static final int TRANSIENT_BUFFER_SIZE = 1536;

    /**
     * Vanilla's lines type also sets the item-entity output target; here it keeps the builder's
     * main-target default.
     */
    private static final RenderType LINES = create("lines", DefaultVertexFormat.POSITION_COLOR_NORMAL, VertexFormat.Mode.LINES,
            TRANSIENT_BUFFER_SIZE, CompositeState.builder().setLineState(DEFAULT_LINE).setLayeringState(VIEW_OFFSET_Z_LAYERING)
                    .setTransparencyState(TRANSLUCENT_TRANSPARENCY).setWriteMaskState(COLOR_DEPTH_WRITE).setCullState(NO_CULL)
                    .createCompositeState(false));
    private static final RenderType WATER_MASK = create("water_mask", DefaultVertexFormat.POSITION, VertexFormat.Mode.QUADS,
            TRANSIENT_BUFFER_SIZE, CompositeState.builder().setTextureState(NO_TEXTURE).setWriteMaskState(DEPTH_WRITE)
                    .createCompositeState(false));
    private static final RenderType ARMOR_ENTITY_GLINT = glintType("armor_entity_glint");
    private static final RenderType GLINT_TRANSLUCENT = glintType("glint_translucent");
    private static final RenderType GLINT = glintType("glint");
    private static final RenderType ENTITY_GLINT = glintType("entity_glint");
    private static final RenderType ENTITY_GLINT_DIRECT = glintType("entity_glint_direct");

    private final VertexFormat format;
    private final VertexFormat.Mode mode;
    private final int bufferSize;

    /**
     * affectsCrumbling and sortOnUpload are accepted but not kept, so the type cannot report them
     * later; vanilla stores both on the type.
     */
    public RenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize, boolean affectsCrumbling,
                      boolean sortOnUpload, Runnable setupState, Runnable clearState) {
        super(name, setupState, clearState);
        this.format = format;
        this.mode = mode;
        this.bufferSize = bufferSize;
    }

    /**
     * All five glint types get one identical state here, with no glint texture, texturing or
     * output target. In vanilla, each glint type binds the glint texture and has its own
     * texturing, and some also use the item-entity target or view-offset layering.
     */
    private static RenderType glintType(String name) {
        return create(name, DefaultVertexFormat.POSITION_TEX, VertexFormat.Mode.QUADS, TRANSIENT_BUFFER_SIZE,
                CompositeState.builder().setWriteMaskState(COLOR_WRITE).setCullState(NO_CULL).setDepthTestState(EQUAL_DEPTH_TEST)
                        .setTransparencyState(GLINT_TRANSPARENCY).createCompositeState(false));
    }

    public static CompositeRenderType create(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                                             CompositeState state) {
        return create(name, format, mode, bufferSize, false, false, state);
    }

    public static CompositeRenderType create(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                                             boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
        return new CompositeRenderType(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, state);
    }

    public static RenderType lines() { return LINES; }
    public static RenderType waterMask() { return WATER_MASK; }
    public static RenderType armorEntityGlint() { return ARMOR_ENTITY_GLINT; }
    public static RenderType glintTranslucent() { return GLINT_TRANSLUCENT; }
    public static RenderType glint() { return GLINT; }
    public static RenderType entityGlint() { return ENTITY_GLINT; }
    public static RenderType entityGlintDirect() { return ENTITY_GLINT_DIRECT; }

    /** Sets the state up, draws the mesh with the shader it set, clears the state. */
    public void draw(MeshData meshData) {
        setupRenderState();
        BufferUploader.drawWithShader(meshData);
        clearRenderState();
    }

    public VertexFormat format() { return format; }
    public VertexFormat.Mode mode() { return mode; }
    public int bufferSize() { return bufferSize; }
    public boolean canConsolidateConsecutiveGeometry() { return !mode.connectedPrimitives; }

    static final class CompositeRenderType extends RenderType {
        private final CompositeState state;

        CompositeRenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize, boolean affectsCrumbling,
                            boolean sortOnUpload, CompositeState state) {
            super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload,
                    () -> state.states.forEach(RenderStateShard::setupRenderState),
                    () -> state.states.forEach(RenderStateShard::clearRenderState));
            this.state = state;
        }

        @Override
        public String toString() { return "RenderType[" + name + ":" + state + "]"; }
    }

    public enum OutlineProperty { NONE, IS_OUTLINE, AFFECTS_OUTLINE }

    public static final class CompositeState {
        final OutlineProperty outlineProperty;
        final List<RenderStateShard> states;

        CompositeState(EmptyTextureStateShard textureState, ShaderStateShard shaderState, TransparencyStateShard transparencyState,
                       DepthTestStateShard depthState, CullStateShard cullState, LightmapStateShard lightmapState,
                       OverlayStateShard overlayState, LayeringStateShard layeringState, OutputStateShard outputState,
                       TexturingStateShard texturingState, WriteMaskStateShard writeMaskState, LineStateShard lineState,
                       ColorLogicStateShard colorLogicState, OutlineProperty outlineProperty) {
            this.outlineProperty = outlineProperty;
            this.states = List.of(textureState, shaderState, transparencyState, depthState, cullState, lightmapState,
                    overlayState, layeringState, outputState, texturingState, writeMaskState, colorLogicState, lineState);
        }

        public static CompositeStateBuilder builder() { return new CompositeStateBuilder(); }

        @Override
        public String toString() { return "CompositeState[" + states + ", outlineProperty=" + outlineProperty + "]"; }

        public static class CompositeStateBuilder {
            private EmptyTextureStateShard textureState = NO_TEXTURE;
            private ShaderStateShard shaderState = NO_SHADER;
            private TransparencyStateShard transparencyState = NO_TRANSPARENCY;
            private DepthTestStateShard depthTestState = LEQUAL_DEPTH_TEST;
            private CullStateShard cullState = CULL;
            private LightmapStateShard lightmapState = NO_LIGHTMAP;
            private OverlayStateShard overlayState = NO_OVERLAY;
            private LayeringStateShard layeringState = NO_LAYERING;
            private OutputStateShard outputState = MAIN_TARGET;
            private TexturingStateShard texturingState = DEFAULT_TEXTURING;
            private WriteMaskStateShard writeMaskState = COLOR_DEPTH_WRITE;
            private LineStateShard lineState = DEFAULT_LINE;
            private ColorLogicStateShard colorLogicState = NO_COLOR_LOGIC;

            CompositeStateBuilder() {}

            public CompositeStateBuilder setTextureState(EmptyTextureStateShard s) { textureState = s; return this; }
            public CompositeStateBuilder setShaderState(ShaderStateShard s) { shaderState = s; return this; }
            public CompositeStateBuilder setTransparencyState(TransparencyStateShard s) { transparencyState = s; return this; }
            public CompositeStateBuilder setDepthTestState(DepthTestStateShard s) { depthTestState = s; return this; }
            public CompositeStateBuilder setCullState(CullStateShard s) { cullState = s; return this; }
            public CompositeStateBuilder setLightmapState(LightmapStateShard s) { lightmapState = s; return this; }
            public CompositeStateBuilder setOverlayState(OverlayStateShard s) { overlayState = s; return this; }
            public CompositeStateBuilder setLayeringState(LayeringStateShard s) { layeringState = s; return this; }
            public CompositeStateBuilder setOutputState(OutputStateShard s) { outputState = s; return this; }
            public CompositeStateBuilder setWriteMaskState(WriteMaskStateShard s) { writeMaskState = s; return this; }
            public CompositeStateBuilder setLineState(LineStateShard s) { lineState = s; return this; }

            public CompositeState createCompositeState(boolean outline) {
                return createCompositeState(outline ? OutlineProperty.AFFECTS_OUTLINE : OutlineProperty.NONE);
            }

            public CompositeState createCompositeState(OutlineProperty outlineProperty) {
                return new CompositeState(textureState, shaderState, transparencyState, depthTestState, cullState, lightmapState,
                        overlayState, layeringState, outputState, texturingState, writeMaskState, lineState, colorLogicState,
                        outlineProperty);
            }
        }
    }
}
