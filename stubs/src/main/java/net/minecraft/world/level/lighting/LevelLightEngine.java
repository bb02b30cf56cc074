// Stand-in for Minecraft 1.21.1 (not served by any registry here): only what Whitecap calls.
package net.minecraft.world.level.lighting;

import net.minecraft.core.SectionPos;
import net.minecraft.world.level.Level;

/** Light is worked out on demand from the loaded blocks, so a section has light once its chunk is loaded. */
public class LevelLightEngine {
    private final Level level;

    public LevelLightEngine(Level level) { this.level = level; }

    /**
     * Minecraft asks its light storage whether the section's light is on, not whether the chunk is
     * loaded.
     */
    public boolean lightOnInSection(SectionPos pos) { return level.hasChunk(pos.x(), pos.z()); }
}
