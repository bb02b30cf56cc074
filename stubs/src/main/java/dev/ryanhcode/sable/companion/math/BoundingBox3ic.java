// Stand-in for Sable (not served by any registry here): only what Whitecap calls, written from its callers.
package dev.ryanhcode.sable.companion.math;

/** A read-only box of block positions, inclusive at both ends; empty when a min is greater than its max. */
public interface BoundingBox3ic {
    int minX();
    int minY();
    int minZ();
    int maxX();
    int maxY();
    int maxZ();

    /** The number of block positions inside; 0 when empty. */
    int volume();
}
