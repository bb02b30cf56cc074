// Stand-in for Minecraft 1.21.1's BufferUploader (not served by any registry here): only what Whitecap calls.
// Immediate draws go through one dynamic VertexBuffer per format, with the shader RenderSystem holds.
package com.mojang.blaze3d.vertex;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.HashMap;
import java.util.Map;

public class BufferUploader {
    private static final Map<VertexFormat, VertexBuffer> IMMEDIATE = new HashMap<>();

    private BufferUploader() {}

    public static void drawWithShader(MeshData mesh) {
        RenderSystem.assertOnRenderThread();
        VertexBuffer vb = upload(mesh);
        vb.drawWithShader(RenderSystem.getModelViewMatrix(), RenderSystem.getProjectionMatrix(), RenderSystem.getShader());
    }

    private static VertexBuffer upload(MeshData mesh) {
        VertexBuffer vb = IMMEDIATE.computeIfAbsent(mesh.drawState().format(), f -> new VertexBuffer(VertexBuffer.Usage.DYNAMIC));
        vb.bind();
        vb.upload(mesh);
        return vb;
    }
}
