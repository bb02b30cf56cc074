package dev.galvimex.whitecap.render;

import com.mojang.blaze3d.vertex.VertexBuffer;

import net.minecraft.world.level.ChunkPos;

import org.jetbrains.annotations.Nullable;

/**
 * One 16×16-column surface tile. {@link TileBuilder} builds its mesh and per-column data;
 * the uploaded mesh lives in {@link #vb}.
 */
public final class Tile {
    /** Tile coordinates ({@code x = cx*16}). */
    public final int cx;
    public final int cz;
    /** World-space origin (north-west corner). */
    public final int ax;
    public final int az;
    public final long key;

    /** The uploaded mesh, or {@code null}. */
    public @Nullable VertexBuffer vb;

    public enum State { PENDING, BUILT, EMPTY }

    public final float[] seaOrigin = new float[4];

    public float foamX;
    public float foamZ;

    /** Surface-height extremes of the built mesh. */
    public float surfMinY;
    public float surfMaxY;

    public State state = State.PENDING;

    public long readyTick;

    /** Build token: a finished build is only current if it captured the same value. */
    public volatile int generation;

    /** In-flight guard — at most one build per tile. */
    public boolean inFlight;

    /** -1 = not deferring. */
    public long deferSince = -1;

    /** Content hash of the built mesh. */
    public long meshHash;

    /** Per-column data from the last build (see {@link TileBuilder.Built}). */
    public @Nullable float[] colD;
    public @Nullable float[] colEnergy;
    public @Nullable float[] colSurfH;
    public @Nullable float[] colDepth;
    public @Nullable float[] colAmp;
    public @Nullable byte[] colClear;

    /** Run-up data, 4 floats per column; {@code null} when the tile has no run-up. */
    public @Nullable float[] colRun;

    public float rain = -1.0f;

    public long shownAt = -1;

    public double sortKey;

    public int vramBytes;

    public Tile(int cx, int cz) {
        this.cx = cx;
        this.cz = cz;
        // The origin is the tile coordinate times 16; the shift also holds for negative tiles.
        this.ax = cx << 4;
        this.az = cz << 4;
        // The key is packed the same way as a chunk position for this coordinate pair.
        this.key = ChunkPos.asLong(cx, cz);
    }
}
