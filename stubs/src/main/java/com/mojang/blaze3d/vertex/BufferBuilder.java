// Stand-in for Minecraft 1.21.1's BufferBuilder (not served by any registry here): only what Whitecap calls.
// Writes each vertex into its ByteBufferBuilder in the format's real layout (native byte order): addVertex
// starts a vertex at the position, the other elements go to their offsets in any order, an element the format
// lacks or that is already set is ignored, and a vertex left with an element unset fails at the next vertex or
// at build(), as in Minecraft. LINES and LINE_STRIP write each vertex twice, as Minecraft does.
package com.mojang.blaze3d.vertex;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class BufferBuilder implements VertexConsumer {
    private final ByteBufferBuilder buffer;
    private final VertexFormat format;
    private final VertexFormat.Mode mode;
    private final int vertexSize;
    private final int initialElementsToFill;
    private final int[] offsetsByElement;
    private int vertexOffset = -1;
    private int vertices;
    private int elementsToFill;
    private boolean building = true;

    public BufferBuilder(ByteBufferBuilder buffer, VertexFormat.Mode mode, VertexFormat format) {
        if (!format.contains(VertexFormatElement.POSITION)) throw new IllegalArgumentException("Cannot build mesh with no position element");
        this.buffer = buffer;
        this.mode = mode;
        this.format = format;
        this.vertexSize = format.getVertexSize();
        this.initialElementsToFill = format.getElementsMask() & ~VertexFormatElement.POSITION.mask();
        this.offsetsByElement = format.getOffsetsByElement();
    }

    /** The mesh built so far, or null when no vertex was written. The builder cannot be used after. */
    @Nullable
    public MeshData build() {
        ensureBuilding();
        endLastVertex();
        MeshData mesh = storeMesh();
        building = false;
        vertexOffset = -1;
        return mesh;
    }

    public MeshData buildOrThrow() {
        MeshData mesh = build();
        if (mesh == null) throw new IllegalStateException("BufferBuilder was empty");
        return mesh;
    }

    @Nullable
    private MeshData storeMesh() {
        if (vertices == 0) return null;
        ByteBufferBuilder.Result result = buffer.build();
        if (result == null) return null;
        int indexCount = mode.indexCount(vertices);
        return new MeshData(result, new MeshData.DrawState(format, vertices, indexCount, mode,
                VertexFormat.IndexType.least(vertices)));
    }

    private void ensureBuilding() {
        if (!building) throw new IllegalStateException("Not building!");
    }

    private int beginVertex() {
        ensureBuilding();
        endLastVertex();
        vertices++;
        int at = buffer.reserve(vertexSize);
        vertexOffset = at;
        return at;
    }

    private int beginElement(VertexFormatElement element) {
        int before = elementsToFill;
        int after = before & ~element.mask();
        if (after == before) return -1;
        elementsToFill = after;
        if (vertexOffset == -1) throw new IllegalArgumentException("Not currently building vertex");
        return vertexOffset + offsetsByElement[element.id()];
    }

    private void endLastVertex() {
        if (vertices == 0) return;
        if (elementsToFill != 0) {
            List<String> missing = new ArrayList<>();
            for (VertexFormatElement e : format.getElements())
                if ((elementsToFill & e.mask()) != 0) missing.add(format.getElementName(e));
            throw new IllegalStateException("Missing elements in vertex: " + String.join(", ", missing));
        }
        if (mode == VertexFormat.Mode.LINES || mode == VertexFormat.Mode.LINE_STRIP) {
            int at = buffer.reserve(vertexSize);
            ByteBuffer b = buffer.buffer();
            b.put(at, b, at - vertexSize, vertexSize);
            vertices++;
        }
    }

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        int at = beginVertex() + offsetsByElement[VertexFormatElement.POSITION.id()];
        elementsToFill = initialElementsToFill;
        ByteBuffer b = buffer.buffer();
        b.putFloat(at, x);
        b.putFloat(at + 4, y);
        b.putFloat(at + 8, z);
        return this;
    }

    @Override
    public VertexConsumer setColor(int red, int green, int blue, int alpha) {
        int at = beginElement(VertexFormatElement.COLOR);
        if (at != -1) {
            ByteBuffer b = buffer.buffer();
            b.put(at, (byte) red);
            b.put(at + 1, (byte) green);
            b.put(at + 2, (byte) blue);
            b.put(at + 3, (byte) alpha);
        }
        return this;
    }

    @Override
    public VertexConsumer setUv(float u, float v) {
        int at = beginElement(VertexFormatElement.UV0);
        if (at != -1) {
            ByteBuffer b = buffer.buffer();
            b.putFloat(at, u);
            b.putFloat(at + 4, v);
        }
        return this;
    }

    @Override
    public VertexConsumer setUv1(int u, int v) { return uvShort((short) u, (short) v, VertexFormatElement.UV1); }

    @Override
    public VertexConsumer setUv2(int u, int v) { return uvShort((short) u, (short) v, VertexFormatElement.UV2); }

    private VertexConsumer uvShort(short u, short v, VertexFormatElement element) {
        int at = beginElement(element);
        if (at != -1) {
            ByteBuffer b = buffer.buffer();
            b.putShort(at, u);
            b.putShort(at + 2, v);
        }
        return this;
    }

    @Override
    public VertexConsumer setNormal(float x, float y, float z) {
        int at = beginElement(VertexFormatElement.NORMAL);
        if (at != -1) {
            ByteBuffer b = buffer.buffer();
            b.put(at, normalIntValue(x));
            b.put(at + 1, normalIntValue(y));
            b.put(at + 2, normalIntValue(z));
        }
        return this;
    }

    private static byte normalIntValue(float v) {
        return (byte) ((int) (Math.max(-1.0F, Math.min(1.0F, v)) * 127.0F) & 0xFF);
    }
}
