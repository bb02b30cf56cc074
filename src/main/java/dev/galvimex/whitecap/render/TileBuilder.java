package dev.galvimex.whitecap.render;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.galvimex.whitecap.field.ColumnChunk;
import dev.galvimex.whitecap.field.ShoreSolver;

import java.nio.ByteBuffer;

import net.minecraft.client.renderer.LightTexture;

import org.jetbrains.annotations.Nullable;

/**
 * Builds one {@link Tile}'s quads: solves the column snapshot, then meshes every water
 * column plus the run-up columns. Each corner averages the adjacent cells that share the
 * same surface level.
 */
public final class TileBuilder {
    /** One build's input. */
    static final class Job {
        final Tile tile;
        /** The {@link Tile#generation} captured when the job was made. */
        final int generation;
        final int epoch;
        final ColumnChunk[] chunks;
        final boolean degraded;
        final ShoreSolver.Settings settings;

        Job(Tile tile, int epoch, ColumnChunk[] chunks, boolean degraded, ShoreSolver.Settings settings) {
            this.tile = tile;
            // Taken at construction time; if the tile's generation changes later, the result of
            // this job is stale.
            this.generation = tile.generation;
            this.epoch = epoch;
            this.chunks = chunks;
            this.degraded = degraded;
            this.settings = settings;
        }
    }

    /** One finished build's output. */
    static final class Built {
        final Job job;
        /** The built mesh; null when nothing was emitted. */
        @Nullable MeshData mesh;
        /** The arena {@link #mesh} bytes live in; set only when a mesh was built. */
        @Nullable ByteBufferBuilder arena;
        /** Surface height for every column in tile coords, NaN where not passable. */
        float[] colSurfH;
        float[] colD;
        float[] colEnergy;
        float[] colDepth;
        float[] colAmp;
        byte[] colClear;
        /** The run-up columns ({@link Tile#colRun}). */
        @Nullable float[] colRun;
        /** Height extent of the emitted geometry. */
        float minY;
        float maxY;
        /** Hash of the finished vertex bytes. */
        long hash;
        long solveNanos;
        boolean cancelled;
        boolean failed;

        Built(Job job) {
            this.job = job;
        }
    }

    private final ShoreSolver solver = new ShoreSolver();

    /** Meshes the tile: all column quads first, then the run-up quads. */
    Built build(Job job, ByteBufferBuilder arena) {
        long t0 = System.nanoTime();
        Built out = new Built(job);
        solver.solve(job.chunks, job.settings);

        // One entry per column of the 16×16 tile, indexed as (lz << 4) | lx.
        out.colSurfH = new float[256];
        out.colD = new float[out.colSurfH.length];
        out.colEnergy = new float[out.colSurfH.length];
        out.colDepth = new float[out.colSurfH.length];
        out.colAmp = new float[out.colSurfH.length];
        out.colClear = new byte[out.colSurfH.length];

        BufferBuilder bb = new BufferBuilder(arena, VertexFormat.Mode.QUADS, WhitecapVertexFormats.WAVE);

        // If nothing is emitted these sentinels stay in place, but they are copied only when a
        // mesh exists.
        float minY = Float.MAX_VALUE;
        float maxY = -Float.MAX_VALUE;
        for (int lz = 0; lz < 16; lz++) {
            for (int lx = 0; lx < 16; lx++) {
                // The tile's columns sit at offset 32 in the solver grid.
                int wx = 32 + lx;
                int wz = 32 + lz;
                int i = ShoreSolver.index(wx, wz);
                // Column index inside the tile, row-major by z. For example, lx=3 and lz=2 give
                // index 35.
                int ci = (lz << 4) | lx;

                if (solver.passable(i)) {
                    float h = solver.surfH(i);
                    out.colSurfH[ci] = h;
                    out.colD[ci] = solver.d(i);
                    out.colEnergy[ci] = solver.surfEnergy(i);
                    out.colDepth[ci] = solver.depth(i);
                    out.colAmp[ci] = solver.amp(i);
                    out.colClear[ci] = (byte)solver.clearance(i);
                    emitWater(bb, wx, wz, i, h);
                    minY = Math.min(minY, h);
                    maxY = Math.max(maxY, h);
                }
                else {
                    out.colSurfH[ci] = Float.NaN;
                    // A crust column still gets a water quad, but no per-column data.
                    if (solver.crust(i)) {
                        float h = solver.surfH(i);
                        emitWater(bb, wx, wz, i, h);
                        minY = Math.min(minY, h);
                        maxY = Math.max(maxY, h);
                    }
                }
            }
        }

        // Second pass: run-up quads, written after every column quad.
        for (int lz = 0; lz < 16; lz++) {
            for (int lx = 0; lx < 16; lx++) {
                int wx = 32 + lx;
                int wz = 32 + lz;
                int i = ShoreSolver.index(wx, wz);
                if (!solver.hasRunUp(i)) continue;
                emitRunUp(bb, wx, wz, i);

                float h = solver.runUpWaterH(i);
                if (out.colRun == null) {
                    // Four floats per column, allocated only when the tile has its first run-up
                    // column. Entries of columns without run-up keep NaN in the first slot.
                    out.colRun = new float[1024];
                    for (int k = 0; k < 256; k++) out.colRun[k * 4] = Float.NaN;
                }
                int ri = ((lz << 4) | lx) * 4;
                out.colRun[ri] = solver.runUpD(i);
                // Energy of the water cell this run-up comes from, its water height, and the land top.
                out.colRun[ri + 1] = solver.surfEnergy(solver.runUpWaterCell(i));
                out.colRun[ri + 2] = h;
                out.colRun[ri + 3] = solver.topLandY(i) + 1.0f;
                minY = Math.min(minY, h);
                // The extent reaches from the water height up to the land top.
                maxY = Math.max(maxY, solver.topLandY(i) + 1.0f);
            }
        }

        // Run-up quads come after every water quad because of the two passes above.
        out.mesh = bb.build();
        // A null mesh leaves arena unset, with zero extent and hash.
        if (out.mesh != null) {
            out.arena = arena;

            out.minY = minY;
            out.maxY = maxY;
            out.hash = hash(out.mesh.vertexBuffer());
        }
        out.solveNanos = System.nanoTime() - t0;
        return out;
    }

    /** 64-bit mix hash over the vertex bytes, eight at a time; trailing bytes are not mixed in. */
    private static long hash(ByteBuffer vb) {
        int n = vb.remaining(); // absolute reads: the buffer's position is not moved
        long h = 0x9E3779B97F4A7C15L ^ n;
        int k = 0;
        // Only whole 8-byte words are mixed in. The length is already folded into the seed, so
        // buffers that differ only in their trailing bytes still hash the same.
        for (; k + 8 <= n; k += 8) {
            h = Long.rotateLeft(h ^ vb.getLong(k) * 0xC2B2AE3D27D4EB4FL, 31) * 0x9E3779B97F4A7C15L;
        }
        // The final shifts and multiply spread the high bits into the low bits.
        h ^= h >>> 33;
        h *= 0xFF51AFD7ED558CCDL;
        return h ^ (h >>> 33);
    }

    /**
     * The corners go around the cell in the order (0,0), (0,1), (1,1), (1,0), as quad mode
     * expects.
     */
    private static final int[] CORNER_X = {0, 0, 1, 1};
    private static final int[] CORNER_Z = {0, 1, 1, 0};

    private void emitWater(BufferBuilder bb, int wx, int wz, int i, float h) {
        int sy0 = solver.surfaceY(i);
        for (int k = 0; k < 4; k++) {
            int dx = CORNER_X[k];
            int dz = CORNER_Z[k];
            // A corner touching a run-up cell fed from this surface level is flagged as shore.
            boolean shore = false;
            probe:
            for (int v = 0; v < 2; v++)
                for (int u = 0; u < 2; u++) {
                    // The four cells that meet at this corner: for u and v in 0..1, the cell sits
                    // at corner minus 1 plus u (or v).
                    int j = ShoreSolver.index(wx + dx - 1 + u, wz + dz - 1 + v);
                    if (solver.hasRunUp(j) && solver.surfaceY(solver.runUpWaterCell(j)) == sy0) {
                        shore = true;
                        break probe;
                    }
                }
            // Bit 32768 marks a shore corner.
            waterCorner(bb, wx, wz, dx, dz, sy0, h, shore ? 32768 : 0, solver.current(i));
        }
    }

    /**
     * A run-up column's quad: corners next to passable water of the same surface level are
     * written as water corners at the run-up water height; the others sit at the land top
     * and average the data of the adjacent run-up cells with the same water height.
     */
    private void emitRunUp(BufferBuilder bb, int wx, int wz, int i) {
        int src = solver.runUpWaterCell(i);
        int sy0 = solver.surfaceY(src);
        float ref = solver.runUpWaterH(i);
        float top = solver.topLandY(i) + 1.0f;
        for (int k = 0; k < 4; k++) {
            int dx = CORNER_X[k];
            int dz = CORNER_Z[k];

            boolean wet = false;
            for (int v = 0; v < 2 && !wet; v++)
                for (int u = 0; u < 2; u++) {
                    int j = ShoreSolver.index(wx + dx - 1 + u, wz + dz - 1 + v);
                    if (solver.passable(j) && solver.surfaceY(j) == sy0) {
                        wet = true;
                        break;
                    }
                }
            if (wet) {
                // A wet corner uses water-corner averaging with flags 32769 (the shore bit plus
                // the dry bit) and no current.
                waterCorner(bb, wx, wz, dx, dz, sy0, ref, 32769, 0);
            }
            else {
                float sD = 0, sEnergy = 0;
                float sR = 0, sG = 0, sB = 0;
                float sBlk = 0, sSky = 0;
                int n = 0;
                for (int v = 0; v < 2; v++)
                    for (int u = 0; u < 2; u++) {
                        int j = ShoreSolver.index(wx + dx - 1 + u, wz + dz - 1 + v);
                        if (!solver.hasRunUp(j) || solver.runUpWaterH(j) != ref) continue;
                        int w = solver.runUpWaterCell(j);
                        sD += solver.runUpD(j);
                        sEnergy += solver.surfEnergy(w);
                        int tint = solver.tint(w);
                        sR += (tint >> 16) & 0xFF;
                        sG += (tint >> 8) & 0xFF;
                        sB += tint & 0xFF;
                        short lm = solver.light(j);
                        sBlk += lm & 0xF;
                        sSky += (lm >> 4) & 0xF;
                        n++;
                    }
                // The run-up cell itself always matches ref at one of its own corners, so n is at
                // least 1 here.
                float inv = 1.0f / n;
                // Flag word: dry bit, partial support (fewer than four cells), the corner's
                // position within its cell, and a full clearance field.
                int flags = 1
                        | (n < 4 ? 1024 : 0)
                        | (dx != 0 ? 2 : 0)
                        | (dz != 0 ? 4 : 0)
                        | 0x7F << 3;
                // Vertex positions are tile-local: the solver coordinate minus 32.
                bb.addVertex(wx - 32 + dx, top, wz - 32 + dz).setUv(sD * inv, 0f)
                        .setColor(Math.round(sR * inv), Math.round(sG * inv), Math.round(sB * inv),
                                Math.round(sEnergy * inv * 255f))
                        .setUv1(0, (short)flags)
                        .setLight(LightTexture.pack(Math.round(sBlk * inv), Math.round(sSky * inv)));
            }
        }
    }

    private void waterCorner(BufferBuilder bb, int wx, int wz, int dx, int dz, int sy0, float h,
            int extraFlags, int current) {
        float sD = 0, sDepth = 0;
        float sEnergy = 0, sAmp = 0;

        float sR = 0, sG = 0, sB = 0;
        float sBlk = 0, sSky = 0;
        float sHand = 0;
        int n = 0;
        int clear = 0x7F;

        // Average the passable cells around this corner that share its surface level.
        for (int v = 0; v < 2; v++)
            for (int u = 0; u < 2; u++) {
                int jx = wx + dx - 1 + u;
                int jz = wz + dz - 1 + v;
                int j = ShoreSolver.index(jx, jz);
                if (!solver.passable(j) || solver.surfaceY(j) != sy0) continue;
                sD += solver.d(j);
                sDepth += solver.depth(j);
                sEnergy += solver.surfEnergy(j);
                sAmp += solver.amp(j);
                clear = Math.min(clear, solver.clearance(j));
                int tint = solver.tint(j);
                sR += (tint >> 16) & 0xFF;
                sG += (tint >> 8) & 0xFF;
                sB += tint & 0xFF;
                short lm = solver.light(j);
                sBlk += lm & 0xF;
                sSky += (lm >> 4) & 0xF;
                sHand += solver.handOver(j);
                n++;
            }
        // For a current corner: how far (up to 3) it lies inside the current, measured to the
        // nearest passable cell on the same level without a current.
        int inside = 0;
        if (current != 0) {
            inside = 3;
            int cx = wx + dx;
            int cz = wz + dz;
            search:
            for (int r = 1; r <= 3; r++)
                for (int jz = cz - r; jz < cz + r; jz++)
                    for (int jx = cx - r; jx < cx + r; jx++) {
                        int j = ShoreSolver.index(jx, jz);
                        if (solver.passable(j) && solver.surfaceY(j) == sy0 && solver.current(j) == 0) {
                            inside = r - 1;
                            break search;
                        }
                    }
        }
        // If even the crust cells give no support, n stays 0. Then inv becomes infinite, and the
        // averages become NaN or get clamped.
        if (n == 0) {
            // No passable support: take colour and light from crust cells only.
            for (int v = 0; v < 2; v++)
                for (int u = 0; u < 2; u++) {
                    int j = ShoreSolver.index(wx + dx - 1 + u, wz + dz - 1 + v);
                    if (!solver.crust(j) || solver.surfaceY(j) != sy0) continue;
                    int tint = solver.tint(j);
                    sR += (tint >> 16) & 0xFF;
                    sG += (tint >> 8) & 0xFF;
                    sB += tint & 0xFF;
                    short lm = solver.light(j);
                    sBlk += lm & 0xF;
                    sSky += (lm >> 4) & 0xF;
                    n++;
                }
            // A corner with no passable support has zero clearance.
            clear = 0;
        }

        float inv = 1.0f / n;
        int flags = (dx != 0 ? 2 : 0)
                | (dz != 0 ? 4 : 0)
                | clear << 3
                | Math.round(sHand * inv * 15.0f) << 11
                | extraFlags;
        bb.addVertex(wx - 32 + dx, h, wz - 32 + dz).setUv(sD * inv, sDepth * inv)
                .setColor(Math.round(sR * inv), Math.round(sG * inv), Math.round(sB * inv),
                        Math.round(sEnergy * inv * 255f))
                // Current corners store 8192 + (inside << 8) + (current - 1); others the averaged amplitude.
                .setUv1(current != 0 ? 8192 + (inside << 8) + current - 1 : Math.round(sAmp * inv * 4096.0f), (short)flags)
                .setLight(LightTexture.pack(Math.round(sBlk * inv), Math.round(sSky * inv)));
    }
}
