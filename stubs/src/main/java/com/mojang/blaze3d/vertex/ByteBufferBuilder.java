// Stand-in for Minecraft 1.21.1's ByteBufferBuilder (not served by any registry here): only what Whitecap calls.
// A growable arena of native-order bytes (a direct java.nio buffer instead of raw memory); build() hands out
// what was written since the last build as a Result, and once every Result is closed the arena starts over.
package com.mojang.blaze3d.vertex;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.jetbrains.annotations.Nullable;

public class ByteBufferBuilder implements AutoCloseable {
    private static final int MAX_GROWTH = 2097152;

    @Nullable private ByteBuffer buffer;
    private int writeOffset;
    private int nextResultOffset;
    private int openResults;
    private int generation;

    public ByteBufferBuilder(int capacity) {
        if (capacity <= 0) throw new IllegalArgumentException("capacity " + capacity);
        buffer = ByteBuffer.allocateDirect(capacity).order(ByteOrder.nativeOrder());
    }

    private ByteBuffer live() {
        if (buffer == null) throw new IllegalStateException("ByteBufferBuilder is closed");
        return buffer;
    }

    /** Makes room for {@code bytes} more and returns the offset they start at. */
    int reserve(int bytes) {
        ByteBuffer b = live();
        int at = writeOffset;
        int need = at + bytes;
        if (need > b.capacity()) {
            int grown = Math.max(need, b.capacity() + Math.min(b.capacity(), MAX_GROWTH));
            ByteBuffer n = ByteBuffer.allocateDirect(grown).order(ByteOrder.nativeOrder());
            n.put(0, b, 0, at);
            buffer = n;
        }
        writeOffset = need;
        return at;
    }

    /** The current backing buffer (replaced when the arena grows). */
    ByteBuffer buffer() { return live(); }

    /** What was written since the last build, or null when nothing was. */
    @Nullable
    public Result build() {
        live();
        int offset = nextResultOffset;
        int size = writeOffset - offset;
        if (size == 0) return null;
        nextResultOffset = writeOffset;
        openResults++;
        return new Result(offset, size, generation);
    }

    /** Forgets everything written; results still open become invalid. */
    public void clear() {
        writeOffset = 0;
        nextResultOffset = 0;
        openResults = 0;
        generation++;
    }

    private void freeResult() {
        if (--openResults <= 0 && writeOffset == nextResultOffset) clear();
    }

    @Override
    public void close() {
        buffer = null;
        openResults = 0;
        generation++;
    }

    public class Result implements AutoCloseable {
        private final int offset;
        private final int capacity;
        private final int generation;
        private boolean closed;

        Result(int offset, int capacity, int generation) {
            this.offset = offset;
            this.capacity = capacity;
            this.generation = generation;
        }

        /** The bytes, native order, position 0 and limit their size. */
        public ByteBuffer byteBuffer() {
            if (closed || generation != ByteBufferBuilder.this.generation)
                throw new IllegalStateException("Buffer is no longer valid");
            return live().slice(offset, capacity).order(ByteOrder.nativeOrder());
        }

        @Override
        public void close() {
            if (closed) return;
            closed = true;
            if (generation == ByteBufferBuilder.this.generation) freeResult();
        }
    }
}
