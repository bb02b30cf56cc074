// Stand-in for Minecraft 1.21.1's RenderBuffers (not served by any registry here): the client's buffer source,
// with fixed buffers for the vanilla types it keeps apart.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.ByteBufferBuilder;

import java.util.LinkedHashMap;
import java.util.Map;

public class RenderBuffers {
    private final MultiBufferSource.BufferSource bufferSource;

    public RenderBuffers() {
        Map<RenderType, ByteBufferBuilder> fixed = new LinkedHashMap<>();
        // Vanilla keeps more types apart, the chunk block layers among them.
        for (RenderType type : new RenderType[] {Sheets.translucentCullBlockSheet(), Sheets.bannerSheet(), Sheets.shieldSheet(),
                RenderType.armorEntityGlint(), RenderType.glint(), RenderType.glintTranslucent(), RenderType.entityGlint(),
                RenderType.entityGlintDirect(), RenderType.waterMask()}) {
            fixed.put(type, new ByteBufferBuilder(type.bufferSize()));
        }
        bufferSource = MultiBufferSource.immediateWithBuffers(fixed, new ByteBufferBuilder(786432));
    }

    public MultiBufferSource.BufferSource bufferSource() { return bufferSource; }
}
