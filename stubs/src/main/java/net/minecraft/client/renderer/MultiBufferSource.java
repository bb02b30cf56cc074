// Stand-in for Minecraft 1.21.1's MultiBufferSource (not served by any registry here): only what Whitecap calls.
// BufferSource batches vertices per render type (fixed buffers for some, one shared buffer for the rest) and
// draws a batch through its render type when it is ended, as vanilla does (translucent batches are not sorted).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public interface MultiBufferSource {
    static BufferSource immediateWithBuffers(Map<RenderType, ByteBufferBuilder> fixedBuffers, ByteBufferBuilder sharedBuffer) {
        return new BufferSource(sharedBuffer, fixedBuffers);
    }

    VertexConsumer getBuffer(RenderType renderType);

    class BufferSource implements MultiBufferSource {
        protected final ByteBufferBuilder sharedBuffer;
        protected final Map<RenderType, ByteBufferBuilder> fixedBuffers;
        protected final Map<RenderType, BufferBuilder> startedBuilders = new HashMap<>();
        @Nullable protected RenderType lastSharedType;

        protected BufferSource(ByteBufferBuilder sharedBuffer, Map<RenderType, ByteBufferBuilder> fixedBuffers) {
            this.sharedBuffer = sharedBuffer;
            this.fixedBuffers = fixedBuffers;
        }

        @Override
        public VertexConsumer getBuffer(RenderType renderType) {
            BufferBuilder builder = startedBuilders.get(renderType);
            if (builder != null && !renderType.canConsolidateConsecutiveGeometry()) {
                endBatch(renderType, builder);
                builder = null;
            }
            if (builder != null) return builder;
            ByteBufferBuilder fixed = fixedBuffers.get(renderType);
            if (fixed != null) {
                builder = new BufferBuilder(fixed, renderType.mode(), renderType.format());
            } else {
                if (lastSharedType != null) endBatch(lastSharedType);
                builder = new BufferBuilder(sharedBuffer, renderType.mode(), renderType.format());
                lastSharedType = renderType;
            }
            startedBuilders.put(renderType, builder);
            return builder;
        }

        public void endLastBatch() {
            if (lastSharedType != null) {
                endBatch(lastSharedType);
                lastSharedType = null;
            }
        }

        public void endBatch() {
            endLastBatch();
            for (RenderType type : fixedBuffers.keySet()) endBatch(type);
        }

        public void endBatch(RenderType renderType) {
            BufferBuilder builder = startedBuilders.remove(renderType);
            if (builder != null) endBatch(renderType, builder);
        }

        private void endBatch(RenderType renderType, BufferBuilder builder) {
            MeshData mesh = builder.build();
            if (mesh != null) {
                renderType.draw(mesh);
            }
            if (renderType.equals(lastSharedType)) lastSharedType = null;
        }
    }
}
