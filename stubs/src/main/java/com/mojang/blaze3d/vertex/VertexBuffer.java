// Stand-in for Minecraft 1.21.1's VertexBuffer (not served by any registry here): only what Whitecap calls.
// No GL exists: a buffer keeps what its last upload held (format, mode, vertex and index counts, bytes), counts
// its draws and draws nothing. Like Minecraft's, upload() consumes (closes) the mesh it is given.
package com.mojang.blaze3d.vertex;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

public class VertexBuffer implements AutoCloseable {
    public enum Usage { STATIC, DYNAMIC }

    @Nullable private static VertexBuffer bound;
    private final Usage usage;
    private boolean closed;
    private int draws;
    private int uploads;
    @Nullable private VertexFormat format;
    @Nullable private VertexFormat.Mode mode;
    private int vertexCount;
    private int indexCount;
    private int bytes;

    public VertexBuffer(Usage usage) {
        RenderSystem.assertOnRenderThread();
        this.usage = usage;
    }

    public void bind() { bound = this; }

    public static void unbind() { bound = null; }

    /** Takes the mesh's vertices (its bytes are read, then it is closed). The buffer must be bound. */
    public void upload(MeshData mesh) {
        try {
            if (closed) return;
            RenderSystem.assertOnRenderThread();
            if (bound != this) throw new IllegalStateException("uploading into a vertex buffer that is not bound");
            MeshData.DrawState state = mesh.drawState();
            format = state.format();
            mode = state.mode();
            vertexCount = state.vertexCount();
            indexCount = state.indexCount();
            bytes = mesh.vertexBuffer().remaining();
            uploads++;
        } finally {
            mesh.close();
        }
    }

    /** Draws what was uploaded with the shader applied now (recorded). */
    public void draw() {
        if (bound != this) throw new IllegalStateException("drawing a vertex buffer that is not bound");
        if (closed) throw new IllegalStateException("drawing a closed vertex buffer");
        draws++;
        RenderSystem.drawElements(mode == null ? 0 : mode.asGLMode, indexCount, 0);
    }

    /** Sets the shader's default uniforms, applies it, draws and clears it; with no shader the draw is only counted. */
    public void drawWithShader(Matrix4f modelView, Matrix4f projection, @Nullable ShaderInstance shader) {
        if (shader == null) {
            draw();
            return;
        }
        shader.setDefaultUniforms(mode == null ? VertexFormat.Mode.QUADS : mode, modelView, projection,
                Minecraft.getInstance().getWindow());
        shader.apply();
        draw();
        shader.clear();
    }

    public boolean isInvalid() { return closed; }

    @Override
    public void close() {
        closed = true;
        if (bound == this) bound = null;
    }
}
