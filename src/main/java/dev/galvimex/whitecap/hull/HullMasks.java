package dev.galvimex.whitecap.hull;

/**
 * The per-cell form of a hull's dry mask.
 *
 * <p>A hull's mask covers up to 32 layers ({@link #LAYERS}) of a cell grid, one bit per layer in
 * one int per column. A bit is set when the cell is air the sea cannot reach, or a watertight cell
 * bordering such air (the hull's skin).
 *
 * <p>This is the pure half, with no Minecraft types, so it can run on the builder thread.
 *
 * <p>The cell map handed in is layer-major: {@link #index} gives the position of a cell. A cell at
 * the grid edge, or anywhere on layer 0, is taken as open to the sea.
 */
public final class HullMasks {

    /** Bits per mask, one per layer. */
    public static final int LAYERS = 32;

    /** The highest height inside the top layer, used to clip rays that leave the mask upward. */
    static final double TOP = 31.99;

    /** Side bits of {@code openSides} and of the neighbour tests in {@link #letsSeaIn}. */
    public static final int WEST = 1;
    public static final int EAST = 2;
    public static final int NORTH = 4;
    public static final int SOUTH = 8;

    /** How many columns a ray may cross in {@link #holds} before it is given up on. */
    static final int WALK = 12;

    /**
     * Not watertight and not yet reached by the flood from the sea.
     */
    private static final byte OPEN = 0;

    /**
     * Watertight: the flood does not pass through it.
     */
    private static final byte TIGHT = 1;

    /**
     * Reached by the flood from the sea.
     */
    private static final byte WET = 2;

    private HullMasks() {

    }

    /**
     * Where {@code (x, z, layer)} sits in the array handed to {@link #dryLayers}.
     */
    public static int index(int cols, int rows, int x, int layer, int z) {
        // Worked number: with cols 4 and rows 3, cell (x 1, z 2, layer 1) sits at (1*3+2)*4+1 =
        // 21. Each layer is a full cols*rows plane.
        return (layer * rows + z) * cols + x;
    }

    /**
     * The dry layers of a cell map, bit <i>k</i> of each column word for layer {@code from + k}.
     *
     * <p>The pass floods from the sea layer by layer, from the bottom up; any air it never reaches
     * is dry. A watertight cell next to dry air is set as well, unless its openings let the sea in.
     * The flood runs one layer past the last requested one so the skin test can see above it.
     *
     * @param openSides  per cell, the sides it is open on (bits {@link #WEST}, {@link #EAST},
     *                   {@link #NORTH}, {@link #SOUTH}), 0 for none; may be null
     * @param watertight one flag per cell in layer-major order, length cols*rows*layers
     * @param from       the first layer to report
     * @return one word per column, indexed z * cols + x
     */
    public static int[] dryLayers(int cols, int rows, int layers, boolean[] watertight, byte[] openSides, int from) {
        int plane = cols * rows;
        // The product plane * layers is the cell count the map must match exactly, so a short or
        // long map fails here rather than reading out of bounds.
        if (cols <= 0 || rows <= 0 || layers <= 0 || watertight.length != plane * layers) {
            throw new IllegalArgumentException(
                "expected " + cols + " x " + rows + " x " + layers + " cells, got " + watertight.length);
        }
        if (openSides != null && openSides.length != watertight.length) {
            throw new IllegalArgumentException(
                "expected the sides of " + watertight.length + " cells, got " + openSides.length);
        }
        int[] out = new int[plane];
        // At most 32 layers are reported, starting at from. With layers 40 and from 10, last is
        // 39. With from 20 and layers 10, last < from and the result is all zero.
        int last = Math.min(layers - 1, from + LAYERS - 1);
        if (last < 0 || last < from) {
            return out;
        }

        // The flood runs one layer above last, if the grid has one, so the skin test of the top
        // reported layer can see dry air above it.
        int top = Math.min(layers - 1, last + 1);
        // One byte per cell, updated in place as the flood fills, so each cell is queued at most once.
        byte[] cell = new byte[plane * (top + 1)];
        for (int i = 0; i < cell.length; ++i) {
            if (watertight[i]) {
                cell[i] = TIGHT;
            }
        }
        int[] queue = new int[cell.length];
        boolean[] dryAir = new boolean[cell.length];
        int head = 0;
        int tail = 0;

        for (int layer = 0; layer <= top; ++layer) {
            int base = layer * plane;
            // Seed the layer: the bottom layer, the grid edge, and open cells over wet ones.
            for (int z = 0; z < rows; ++z) {
                for (int x = 0; x < cols; ++x) {
                    int i = base + z * cols + x;
                    if (cell[i] != OPEN) {
                        continue;
                    }
                    boolean side = x == 0 || z == 0 || x == cols - 1 || z == rows - 1;
                    // Here cell[i - plane] is read only when layer > 0, because layer == 0
                    // short-circuits first. An open cell is wet only when the sea reaches it from
                    // below, from the edge, or from the bottom layer.
                    if (layer == 0 || side || cell[i - plane] == WET) {
                        cell[i] = WET;
                        queue[tail++] = i;
                    }
                }
            }

            // Flood through faces only, never above the current layer.
            while (head < tail) {
                int i = queue[head++];
                int l = i / plane;
                int rest = i - l * plane;
                int z = rest / cols;
                int x = rest - z * cols;

                if (x > 0) {
                    tail = flood(cell, queue, tail, i - 1);
                }
                if (x < cols - 1) {
                    tail = flood(cell, queue, tail, i + 1);
                }
                if (z > 0) {
                    tail = flood(cell, queue, tail, i - cols);
                }
                if (z < rows - 1) {
                    tail = flood(cell, queue, tail, i + cols);
                }
                if (l > 0) {
                    tail = flood(cell, queue, tail, i - plane);
                }
                // The flood never climbs above the layer being seeded. Air that would only be
                // reached through a higher layer stays dry at this stage, so the result is decided
                // bottom-up.
                if (l < layer) {
                    tail = flood(cell, queue, tail, i + plane);
                }
            }

            /*
             * Air the flood has not reached with this layer in place is dry.
             */
            for (int c = 0; c < plane; ++c) {
                // Cells still OPEN after this layer's flood are marked dry for good. Later layers
                // cannot change them, because the flood never goes back below the current layer
                // through open cells above.
                if (cell[base + c] == OPEN) {
                    dryAir[base + c] = true;
                }
            }
        }

        for (int layer = Math.max(from, 0); layer <= last; ++layer) {
            int base = layer * plane;
            // Bit 0 of each word is layer from, so a word never holds more than LAYERS bits.
            int bit = 1 << (layer - from);
            for (int z = 0; z < rows; ++z) {
                for (int x = 0; x < cols; ++x) {
                    int i = base + z * cols + x;
                    // A watertight cell next to dry air is skin, unless its openings face the sea
                    // and no dry air.
                    boolean skin = watertight[i] && touchesDryAir(dryAir, cols, rows, top, x, layer, z)
                        && (openSides == null || !letsSeaIn(watertight, openSides, dryAir, cols, rows, x, z, i));
                    if (dryAir[i] || skin) {
                        out[z * cols + x] |= bit;
                    }
                }
            }
        }
        return out;
    }

    /**
     * The same without per-cell openings: every watertight cell is taken as closed.
     */
    public static int[] dryLayers(int cols, int rows, int layers, boolean[] watertight, int from) {
        return dryLayers(cols, rows, layers, watertight, null, from);
    }

    /**
     * Whether any cell in the 3x3x3 around the cell, clipped to the grid, is dry air.
     */
    private static boolean touchesDryAir(boolean[] dryAir, int cols, int rows, int top, int x, int layer, int z) {
        // The upper bound is top, not last, so the extra flooded layer is seen, and a cell on the
        // top reported layer can be skin under dry air.
        for (int l = Math.max(layer - 1, 0); l <= Math.min(layer + 1, top); ++l) {
            for (int zz = Math.max(z - 1, 0); zz <= Math.min(z + 1, rows - 1); ++zz) {
                int row = (l * rows + zz) * cols;
                for (int xx = Math.max(x - 1, 0); xx <= Math.min(x + 1, cols - 1); ++xx) {
                    if (dryAir[row + xx]) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Whether the cell's openings let the sea in: none of its open sides faces dry air, and at
     * least one faces a cell that is neither dry air nor watertight.
     */
    private static boolean letsSeaIn(boolean[] watertight, byte[] openSides, boolean[] dryAir, int cols, int rows, int x, int z, int i) {
        int open = openSides[i];
        // OPEN is 0 here, so a cell with no open sides is compared as 0 and never lets the sea in.
        if (open == OPEN) {
            return false;
        }

        int dry = 0;
        int sea = 0;
        if (x > 0) {
            if (dryAir[i - 1]) {
                dry |= WEST;
            } else if (!watertight[i - 1]) {
                sea |= WEST;
            }
        }
        if (x < cols - 1) {
            if (dryAir[i + 1]) {
                dry |= EAST;
            } else if (!watertight[i + 1]) {
                sea |= EAST;
            }
        }
        if (z > 0) {
            if (dryAir[i - cols]) {
                dry |= NORTH;
            } else if (!watertight[i - cols]) {
                sea |= NORTH;
            }
        }
        if (z < rows - 1) {
            if (dryAir[i + cols]) {
                dry |= SOUTH;
            } else if (!watertight[i + cols]) {
                sea |= SOUTH;
            }
        }
        // An opening that faces any dry air keeps the cell as skin, even if other openings face
        // the sea.
        return (open & dry) == 0 && (open & sea) != 0;
    }

    /**
     * Marks j wet and queues it only if it is still OPEN. Cells that are TIGHT or already WET are
     * left alone, so no cell is queued twice and the queue never outgrows cell.length.
     */
    private static int flood(byte[] cell, int[] queue, int tail, int j) {
        if (cell[j] != OPEN) {
            return tail;
        }
        cell[j] = WET;
        queue[tail] = j;
        return tail + 1;
    }

    /**
     * Whether the segment from {@code q} back along {@code u} by {@code lift} crosses a set bit,
     * walked column by column (DDA) through the mask.
     *
     * @param toKeel when set and the ray rises, the segment is lengthened to reach at least
     *               one below the mask's bottom
     * @return whether any column the segment crosses has a set bit in the layers it spans
     */
    public static boolean holds(int[] words, int cols, int rows, double qx, double qy, double qz, double ux, double uy, double uz, double lift, boolean toKeel) {
        double ax;
        double ay;
        double az;
        double bx;
        double by;
        double bz;
        {
            double reach = lift;
            if (toKeel && uy > 0.0) {
                // Lengthen the reach so the far end drops to qy - reach*uy <= -1, one below the
                // mask bottom. Worked number: qy 5 with uy 0.5 gives reach at least 12.
                reach = Math.max(lift, (qy + 1.0) / uy);
            }

            double wx = qx - reach * ux;
            double wy = qy - reach * uy;
            double wz = qz - reach * uz;
            // Order the endpoints so a is the lower one.
            ax = wx;
            ay = wy;
            az = wz;
            bx = qx;
            by = qy;
            bz = qz;
            if (wy > qy) {
                ax = qx;
                ay = qy;
                az = qz;
                bx = wx;
                by = wy;
                bz = wz;
            }
        }

        // If the segment lies wholly below the mask or wholly above it, it misses the mask.
        if (by < 0.0 || ay >= LAYERS) {
            return false;
        }

        double dx = bx - ax;
        double dy = by - ay;
        double dz = bz - az;

        double lx = ax;
        double ly = ay;
        double lz = az;
        double hx = bx;
        double hy = by;
        double hz = bz;

        // Clip the segment to the bottom of the mask.
        if (ay < 0.0) {
            // Here dy > 0, because ay < 0 <= by and a is the lower endpoint, so the division is
            // finite.
            double t = -ay / dy;
            lx = ax + dx * t;
            ly = 0.0;
            lz = az + dz * t;
        }
        // Clip the segment to the top of the mask.
        if (by > TOP && dy > 0.0001) {
            double t = (TOP - ay) / dy;
            hx = ax + dx * t;
            hy = TOP;
            hz = az + dz * t;
        }

        double sx = hx - lx;
        double sy = hy - ly;
        double sz = hz - lz;

        /*
         * Walk the columns the clipped segment crosses, at most WALK of them, testing each against
         * the layers the segment spans inside it.
         */
        int cx = (int) Math.floor(lx);
        int cz = (int) Math.floor(lz);
        int stepX = 0;
        int stepZ = 0;
        // The value 2.0 lies past the segment's end at t = 1. An axis the segment does not move
        // along is therefore never stepped.
        double tMaxX = 2.0;
        double tMaxZ = 2.0;
        double tDeltaX = 2.0;
        double tDeltaZ = 2.0;

        if (sx > 0.0) {
            stepX = 1;
            tMaxX = ((cx + 1) - lx) / sx;
            tDeltaX = 1.0 / sx;
        } else if (sx < 0.0) {
            stepX = -1;
            tMaxX = (lx - cx) / -sx;
            tDeltaX = -1.0 / sx;
        }
        if (sz > 0.0) {
            stepZ = 1;
            tMaxZ = ((cz + 1) - lz) / sz;
            tDeltaZ = 1.0 / sz;
        } else if (sz < 0.0) {
            stepZ = -1;
            tMaxZ = (lz - cz) / -sz;
            tDeltaZ = -1.0 / sz;
        }

        double tIn = 0.0;
        for (int k = 0; k < WALK; ++k) {
            // tOut is capped at 1, the end of the clipped segment, so the last column spans only
            // up to the segment's end.
            double tOut = Math.min(Math.min(tMaxX, tMaxZ), 1.0);
            double yIn = ly + sy * tIn;
            double yOut = ly + sy * tOut;
            // Both heights are clamped into 0..31 before building the bit span, so column never
            // shifts by more than 31.
            int lo = clampLayer(Math.floor(Math.min(yIn, yOut)));
            int hi = clampLayer(Math.floor(Math.max(yIn, yOut)));
            if (column(words, cols, rows, cx, cz, lo, hi)) {
                return true;
            }
            if (tOut >= 1.0) {
                return false;
            }
            if (tMaxX < tMaxZ) {
                cx += stepX;
                tIn = tMaxX;
                tMaxX += tDeltaX;
            } else {
                cz += stepZ;
                tIn = tMaxZ;
                tMaxZ += tDeltaZ;
            }
        }
        return false;
    }

    static boolean column(int[] words, int cols, int rows, int x, int z, int lo, int hi) {
        if (x < 0 || z < 0 || x >= cols || z >= rows) {
            return false;
        }
        int word = words[z * cols + x];
        // These are the bits lo..hi inclusive. Worked number: lo 2 and hi 4 give 0b11100. The
        // method expects 0 <= lo <= hi <= 31.
        int span = (-1 >>> (31 - hi)) & (-1 << lo);
        return (word & span) != 0;
    }

    private static int clampLayer(double layer) {
        return (int) Math.max(0, Math.min(LAYERS - 1, layer));
    }
}
