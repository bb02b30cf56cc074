// Stand-in for Minecraft 1.21.1 (not served by any registry here): only what Whitecap calls.
package net.minecraft.server.level;

public interface ChunkTrackingView {
    /** Whether chunk (x, z) is within the view distance of the centre chunk, on the game's rounded circle. */
    static boolean isWithinDistance(int centerX, int centerZ, int viewDistance, int x, int z, boolean includeOuterChunksAdjacentToViewBorder) {
        int d = Math.max(0, Math.abs(x - centerX) - 1), e = Math.max(0, Math.abs(z - centerZ) - 1);
        long f = Math.max(0, Math.max(d, e) - (includeOuterChunksAdjacentToViewBorder ? 1 : 0));
        long g = Math.min(d, e);
        long h = g * g + f * f;
        int i = viewDistance * viewDistance;
        return h < i;
    }
}
