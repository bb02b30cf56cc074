// Stand-in for Minecraft 1.21.1's VertexBuffer (not served by any registry here): only what Whitecap calls.
// A buffer keeps the mode and index count of its last upload and draws nothing. Like Minecraft's,
// upload() consumes (closes) the mesh it is given.
package com.mojang.blaze3d.vertex;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

public class VertexBuffer implements AutoCloseable {
    public enum Usage { STATIC, DYNAMIC }

    @Nullable private static VertexBuffer bound;
    private boolean closed;
    @Nullable private VertexFormat.Mode mode;
    private int indexCount;

    public VertexBuffer(Usage usage) {
        RenderSystem.assertOnRenderThread();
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
            mode = state.mode();
            indexCount = state.indexCount();
        } finally {
            mesh.close();
        }
    }

    /** Draws what was uploaded with the shader applied now (nothing is drawn). */
    public void draw() {
        if (bound != this) throw new IllegalStateException("drawing a vertex buffer that is not bound");
        if (closed) throw new IllegalStateException("drawing a closed vertex buffer");
        // Always passes 0 as the index type, where Minecraft passes the GL type of the uploaded
        // index type.
        RenderSystem.drawElements(mode == null ? 0 : mode.asGLMode, indexCount, 0);
    }

    /** Sets the shader's default uniforms, applies it, draws and clears it; with no shader it only draws. */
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
