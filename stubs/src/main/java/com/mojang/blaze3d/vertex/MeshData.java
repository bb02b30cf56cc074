// Stand-in for Minecraft 1.21.1's MeshData (not served by any registry here): only what Whitecap calls.
package com.mojang.blaze3d.vertex;

import java.nio.ByteBuffer;

public class MeshData implements AutoCloseable {
    private final ByteBufferBuilder.Result vertexBuffer;
    private final DrawState drawState;

    public MeshData(ByteBufferBuilder.Result vertexBuffer, DrawState drawState) {
        this.vertexBuffer = vertexBuffer;
        this.drawState = drawState;
    }

    public ByteBuffer vertexBuffer() { return vertexBuffer.byteBuffer(); }

    public DrawState drawState() { return drawState; }

    /**
     * Frees only the vertex bytes; Minecraft's MeshData may also hold an index buffer.
     */
    @Override
    public void close() {
        vertexBuffer.close();
    }

    public record DrawState(VertexFormat format, int vertexCount, int indexCount, VertexFormat.Mode mode,
                            VertexFormat.IndexType indexType) {}
}
