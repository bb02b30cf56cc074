package dev.galvimex.whitecap.wave;

/** A source of per-column wave data. */
public interface WaveColumns {
    /** Slots in the per-column array {@link #column} fills. */
    int BASE = 0, D = 1, DEPTH = 2, AMP = 3, ENERGY = 4, CLEARANCE = 5;
    /**
     * Callers size their column array from SIZE; slot indices differ from the SheetGeometry corner
     * slots.
     */
    int SIZE = 6;

    /**
     * Reads column ({@code cx}, {@code cz}) into {@code out} at the slots above.
     *
     * @return false when the column has no data
     */
    boolean column(int cx, int cz, float[] out);
}
