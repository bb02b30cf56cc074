// Stand-in for Minecraft 1.21.1's renderer (not served by any registry here): no GL exists; a buffer records
// what it holds and how often it was drawn, and draws nothing.
package com.mojang.blaze3d.vertex;

public class VertexBuffer implements AutoCloseable {
    public enum Usage { STATIC, DYNAMIC }

    private static VertexBuffer bound;
    private final Usage usage;
    private boolean closed;
    private int draws;

    public VertexBuffer(Usage usage) { this.usage = usage; }

    public void bind() { bound = this; }
    public static void unbind() { bound = null; }

    public void draw() {
        if (bound != this) throw new IllegalStateException("drawing a vertex buffer that is not bound");
        if (closed) throw new IllegalStateException("drawing a closed vertex buffer");
        draws++;
    }

    public int draws() { return draws; }
    public Usage usage() { return usage; }
    public boolean isInvalid() { return closed; }
    @Override public void close() { closed = true; if (bound == this) bound = null; }
}
