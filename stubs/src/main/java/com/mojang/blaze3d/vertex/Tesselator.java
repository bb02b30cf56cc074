// Stand-in for Minecraft 1.21.1's Tesselator (not served by any registry here): only what Whitecap calls.
// The shared instance is made on first use rather than by the renderer's start-up.
package com.mojang.blaze3d.vertex;

import org.jetbrains.annotations.Nullable;

public class Tesselator {
    private static final int MAX_BYTES = 786432;

    @Nullable private static Tesselator instance;
    private final ByteBufferBuilder buffer;

    public Tesselator(int capacity) { this.buffer = new ByteBufferBuilder(capacity); }

    public Tesselator() { this(MAX_BYTES); }

    public static Tesselator getInstance() {
        if (instance == null) instance = new Tesselator();
        return instance;
    }

    public BufferBuilder begin(VertexFormat.Mode mode, VertexFormat format) { return new BufferBuilder(buffer, mode, format); }
}
