// Stand-in for Minecraft 1.21.1 (not served by any registry here): only what Whitecap calls.
package net.minecraft.world.level.chunk.status;

public final class ChunkStatus {
    /**
     * Only FULL exists here, unlike Minecraft, which defines every generation step before it.
     */
    public static final ChunkStatus FULL = new ChunkStatus("full");

    private final String name;

    private ChunkStatus(String name) { this.name = name; }

    @Override public String toString() { return name; }
}
