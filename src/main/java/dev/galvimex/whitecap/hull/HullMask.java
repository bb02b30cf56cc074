package dev.galvimex.whitecap.hull;

// One hull mask: one word per texel, placed at (x, y) in the atlas.
public final class HullMask {

    final int cols, rows;
    int[] words;
    int x, y;
    boolean live = true;

    HullMask(int cols, int rows, int[] words) {
        this.cols = cols;
        this.rows = rows;
        this.words = words;
    }

    public int cols() { return cols; }

    public int rows() { return rows; }

    public boolean live() { return live; }

    // Outside the mask reads as 0.
    public int word(int x, int z) {
        // Out of range reads return 0, the value of an uncovered texel.
        if (x < 0 || z < 0 || x >= cols || z >= rows) return 0;
        return words[z * cols + x];
    }
}
