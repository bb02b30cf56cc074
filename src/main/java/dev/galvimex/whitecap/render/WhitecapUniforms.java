package dev.galvimex.whitecap.render;

import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.MappableRingBuffer;
import net.minecraft.util.Mth;

/**
 * A ring of mappable uniform buffers holding fixed-size blocks, one per draw, addressed by
 * block offset. The ring grows to the next power of two when a frame needs more blocks.
 */
public final class WhitecapUniforms implements AutoCloseable {
    private static final int UBO_USAGE = 130;

    private final String label;
    private final int blockSize;

    private MappableRingBuffer ring;
    private int capacity;
    /** Rings replaced by a larger one; closed at the next {@link #endFrame}. */
    private final List<MappableRingBuffer> retired = new ArrayList<>();

    public WhitecapUniforms(String label, int uboSize, int initialCapacity) {
        this.label = label;
        // block offsets must honour the device's minUniformOffsetAlignment
        this.blockSize = Mth.roundToward(uboSize,
                RenderSystem.getDevice().getDeviceInfo().limits().minUniformOffsetAlignment());
        // Math.max covers zero or negative input. For example, initialCapacity 5 gives 8, and 0
        // gives 1.
        this.capacity = Mth.smallestEncompassingPowerOfTwo(Math.max(1, initialCapacity));
        this.ring = newRing();
    }

    /** Map {@code count} blocks of the current buffer for CPU writes, growing the ring if needed. */
    public GpuBufferSlice.MappedView mapBlocks(int count) {
        // Capacity counts blocks. For example, count 9 at capacity 8 grows the ring to 16. The
        // replaced ring stays open until endFrame, because slices taken earlier this frame may
        // still point into it.
        if (count > capacity) grow(Mth.smallestEncompassingPowerOfTwo(count));
        // Mapping always starts at block 0, so indices passed to block(i) match this view.
        return ring.currentBuffer().slice(0, (long) count * blockSize).map(false, true);
    }

    /** Slice of block {@code i} in the current buffer. */
    public GpuBufferSlice block(int i) {
        return ring.currentBuffer().slice((long) i * blockSize, blockSize);
    }

    public int blockOffset(int i) { return i * blockSize; }

    /** Rotate the ring and close any retired rings. */
    public void endFrame() {
        ring.rotate();
        if (!retired.isEmpty()) {
            for (MappableRingBuffer old : retired) {
                old.close();
            }
            retired.clear();
        }
    }

    private void grow(int newCapacity) {
        retired.add(ring);
        this.capacity = newCapacity;
        this.ring = newRing();
    }

    private MappableRingBuffer newRing() {
        // The size is in bytes, blockSize times capacity; for example, 256 × 16 = 4096.
        return new MappableRingBuffer(() -> label, UBO_USAGE, blockSize * capacity);
    }

    @Override
    public void close() {
        for (MappableRingBuffer old : retired) {
            old.close();
        }
        retired.clear();
        ring.close();
    }
}
