// Stand-in for Sable (not served by any registry here): only what Whitecap calls, written from its callers.
package dev.ryanhcode.sable.companion.math;

/** A box of block positions, inclusive at both ends; empty when a min is greater than its max. */
public class BoundingBox3i implements BoundingBox3ic {
    private int minX, minY, minZ, maxX, maxY, maxZ;

    /** An empty box. */
    public BoundingBox3i() {
        setEmpty();
    }

    public BoundingBox3i set(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        this.minX = minX;
        this.minY = minY;
        this.minZ = minZ;
        this.maxX = maxX;
        this.maxY = maxY;
        this.maxZ = maxZ;
        return this;
    }

    public BoundingBox3i setEmpty() {
        return set(Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE);
    }

    /** Grows the box to hold the block at (x, y, z). */
    public BoundingBox3i include(int x, int y, int z) {
        minX = Math.min(minX, x);
        minY = Math.min(minY, y);
        minZ = Math.min(minZ, z);
        maxX = Math.max(maxX, x);
        maxY = Math.max(maxY, y);
        maxZ = Math.max(maxZ, z);
        return this;
    }

    public boolean isEmpty() {
        return minX > maxX || minY > maxY || minZ > maxZ;
    }

    @Override public int minX() { return minX; }
    @Override public int minY() { return minY; }
    @Override public int minZ() { return minZ; }
    @Override public int maxX() { return maxX; }
    @Override public int maxY() { return maxY; }
    @Override public int maxZ() { return maxZ; }

    @Override
    public int volume() {
        if (isEmpty()) {
            return 0;
        }
        long v = (long) (maxX - minX + 1) * (maxY - minY + 1) * (maxZ - minZ + 1);
        return (int) Math.min(v, Integer.MAX_VALUE);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BoundingBox3i b && b.minX == minX && b.minY == minY && b.minZ == minZ
                && b.maxX == maxX && b.maxY == maxY && b.maxZ == maxZ;
    }

    @Override
    public int hashCode() {
        return ((((minX * 31 + minY) * 31 + minZ) * 31 + maxX) * 31 + maxY) * 31 + maxZ;
    }

    @Override
    public String toString() {
        return "[" + minX + " " + minY + " " + minZ + " .. " + maxX + " " + maxY + " " + maxZ + "]";
    }
}
