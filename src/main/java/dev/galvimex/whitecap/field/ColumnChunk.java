package dev.galvimex.whitecap.field;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.tags.BiomeTags;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Per-column classification of a loaded chunk: for each (x, z) cell,
 * whether it is land or water, where the surface lies, how much cover sits
 * over the water, and a few biome bits.
 */
public final class ColumnChunk {

    /** Solid ground; surface at {@link #surfaceY}. */
    public static final byte LAND = 0;
    /** Source water open at the top, held by a liquid block. */
    public static final byte OPEN = 1;
    /** Source water open at the top, held by a non-liquid (waterlogged) block. */
    public static final byte SOFT = 2;
    /** No data for this column. */
    public static final byte UNKNOWN = 3;
    /** Source water under a cover; {@link #clearance} holds the headroom. */
    public static final byte COVERED = 4;
    /**
     * Source water whose column carries a non-zero current; not assigned by the classification
     * shown here.
     */
    public static final byte STREAM = 5;
    /** Land over water under a cover that sees no sky; {@link #surfaceY} is the water row. */
    public static final byte HIDDEN = 6;
    /** Source water resting on flowing water. */
    public static final byte HEAD = 7;
    /** Land directly over water at a known level; {@link #surfaceY} is the water row. */
    public static final byte CRUST = 8;
    /** Clearance of water open to the sky. */
    public static final byte CLEAR_SKY = 127;

    /** Clearance of a land column topped by ice. */
    public static final byte AFLOAT = -1;
    /** Clearance of a land column whose top block holds water. */
    public static final byte FLOWING = -2;

    /** Solid blocks allowed over water before carver-replaceable ground ends the walk. */
    private static final int COVER_MAX = 6;
    /** Solid blocks allowed over water before the walk gives up. */
    private static final int BUILD_MAX = 16;
    /** How far below the top the cover walk reaches. */
    private static final int PROBE_MAX = 96;
    /** Number of non-sea water levels remembered per chunk. */
    private static final int LAKES_MAX = 3;

    /** Thin posts in the four corners of a block; a shape touching none of them is a post itself. */
    private static final VoxelShape EDGES = Shapes.or(
            Shapes.box(0, 0, 0, 1 / 8d, 1, 1 / 8d),
            Shapes.box(7 / 8d, 0, 0, 1, 1, 1 / 8d),
            Shapes.box(0, 0, 7 / 8d, 1 / 8d, 1, 1),
            Shapes.box(7 / 8d, 0, 7 / 8d, 1, 1, 1));

    /** No data yet: every column {@link #UNKNOWN}. */
    public static final ColumnChunk UNLOADED = unloaded();

    /**
     * Built once for the shared UNLOADED instance; every flag is UNKNOWN and every other array
     * stays zero.
     */
    private static ColumnChunk unloaded() {
        var c = new ColumnChunk();
        // classification flags are legitimately zero elsewhere (zero is LAND);
        // only no-data must be told apart from ground.
        java.util.Arrays.fill(c.flags, UNKNOWN);
        return c;
    }

    /** An all-zero classification. */
    public static final ColumnChunk NOT_LIT = new ColumnChunk();

    /** Index = lz * 16 + lx. */
    public static int index(int lx, int lz) {
        // Row-major with x fastest, so lx and lz must both lie in 0..15 or indices of different
        // cells collide.
        return lz << 4 | lx;
    }

    /** Surface row of the column: the land top, or the water row. */
    public final int[] surfaceY = new int[256];
    /** World Y of the precise water surface. */
    public final float[] surfH = new float[256];
    /**
     * One of the class constants LAND..CRUST per column; a fresh instance starts every column at
     * LAND (0).
     */
    public final byte[] flags = new byte[256];
    /** Contiguous water blocks below the surface, capped at 32. */
    public final byte[] depth = new byte[256];
    /**
     * Left at zero by classify; a caller fills it.
     */
    public final short[] light = new short[256];
    /** Top of the land or of the cover in the column. */
    public final int[] topLandY = new int[256];
    /** 1 when the land top is a full, occluding block without fluid. */
    public final byte[] landFull = new byte[256];
    /** Free rows between covered water and its cover; {@link #CLEAR_SKY} when open. */
    public final byte[] clearance = new byte[256];
    /** 1 when the water's biome is a river. */
    public final byte[] river = new byte[256];
    /** 1 when the water's biome is an ocean or a beach. */
    public final byte[] ocean = new byte[256];
    /**
     * Not compared by sameButTint, so a tint-only change there still counts as equal.
     */
    public final int[] tint = new int[256];
    /** Flow direction: 0 = still; 1..255 = angle, see {@code Currents.code}. */
    public final byte[] current = new byte[256];
    /** The column's top as read: the heightmap top, or the loaded top below it. */
    public final int[] topY = new int[256];
    /** Lowest row the classification read in this column. */
    public final int[] readLo = new int[256];
    /** Row of the sea surface (sea level - 1). */
    public int seaWaterY = Integer.MIN_VALUE;
    /** 1 when a cover search tested the sea row and found no open source there. */
    public final byte[] seaWatch = new byte[256];

    /** Any water column in the chunk. */
    public boolean anyWater;
    /** Any column carries a non-zero current. */
    public boolean anyStream;
    /** Some column's heightmap top lay in an all-air section. */
    public boolean sparse;
    /**
     * Not set by classify.
     */
    public boolean tintProvisional;

    /**
     * Instances come only from classify or the two shared constants, so the array sizes stay fixed
     * at 256.
     */
    private ColumnChunk() {}

    /** Whether column {@code i} is open, waterlogged or covered water. */
    public boolean passable(int i) {
        return passable(flags[i]);
    }

    /** Whether row {@code y} lies in the column's read range, or is the sea row it tested. */
    public boolean watches(int i, int y) {
        // Rows below readLo were never read, so a block change there cannot alter this column's
        // result; the sea row is the one exception, since coverAt may test it far below the walk.
        return y >= readLo[i] || y == seaWaterY && seaWatch[i] != 0;
    }

    /** The rule {@link #passable(int)} holds chunk-locally, callable by
     *  neighbours whose {@link #flags} belong to another chunk. */
    public static boolean passable(byte flag) {
        // Static so neighbour lookups apply the same rule to a flag byte without needing the
        // owning chunk; HEAD, HIDDEN and CRUST hold water but are not passable.
        return flag == OPEN || flag == SOFT || flag == COVERED;
    }

    /** Smoothstep of the clearance from 1 block (0) to 3 blocks (1). */
    public static float coverFactor(byte clearance) {
        // Clearance 1 gives t = 0, 2 gives 0.5 and 3 or more gives 1, so covers lower than a block
        // apart fade out fully; CLEAR_SKY (127) also clamps to 1.
        float t = net.minecraft.util.Mth.clamp((clearance - 1f) * 0.5f, 0f, 1f);
        // At t = 0.5 this gives 0.5; the curve is flat at both ends, so changes near 1 and 3
        // blocks stay gradual.
        return t * t * (3f - 2f * t);
    }

    /** Equality on every field except the tint. */
    public boolean sameButTint(ColumnChunk o) {
        // Keep this list in step with the public arrays; a field left out here would not count as
        // a change.
        return java.util.Arrays.equals(flags, o.flags)
                && java.util.Arrays.equals(surfaceY, o.surfaceY)
                && java.util.Arrays.equals(surfH, o.surfH)
                && java.util.Arrays.equals(depth, o.depth)
                && java.util.Arrays.equals(light, o.light)
                && java.util.Arrays.equals(topLandY, o.topLandY)
                && java.util.Arrays.equals(landFull, o.landFull)
                && java.util.Arrays.equals(clearance, o.clearance)
                && java.util.Arrays.equals(river, o.river)
                && java.util.Arrays.equals(ocean, o.ocean)
                && java.util.Arrays.equals(current, o.current);
    }

    /** {@link #sameButTint} with the tint included. */
    public boolean sameSolverInputs(ColumnChunk o) {
        // Same list as sameButTint plus tint; topY, readLo and seaWatch are compared by neither.
        return java.util.Arrays.equals(flags, o.flags)
                && java.util.Arrays.equals(surfaceY, o.surfaceY)
                && java.util.Arrays.equals(surfH, o.surfH)
                && java.util.Arrays.equals(depth, o.depth)
                && java.util.Arrays.equals(light, o.light)
                && java.util.Arrays.equals(topLandY, o.topLandY)
                && java.util.Arrays.equals(landFull, o.landFull)
                && java.util.Arrays.equals(clearance, o.clearance)
                && java.util.Arrays.equals(river, o.river)
                && java.util.Arrays.equals(ocean, o.ocean)
                && java.util.Arrays.equals(current, o.current)
                && java.util.Arrays.equals(tint, o.tint);
    }

    /** The row light is sampled at for column {@code i}. */
    public int lightY(int i) {
        // HIDDEN and CRUST sample above the land top because surfaceY is the buried water row;
        // covered water with no headroom samples the water row, since the row above is the cover.
        return flags[i] == HIDDEN || flags[i] == CRUST ? topLandY[i] + 1
                : flags[i] == COVERED && clearance[i] == 0 ? surfaceY[i] : surfaceY[i] + 1;
    }

    /**
     * Scans every column of a loaded chunk once; probe and the mutable position are reused across
     * columns, so each column must reset whatever it reads from them.
     */
    public static ColumnChunk classify(LevelChunk c) {
        var out = new ColumnChunk();
        var m = new BlockPos.MutableBlockPos();
        var sections = c.getSections();
        int minY = c.getMinBuildHeight();
        int ox = c.getPos().getMinBlockX();
        int oz = c.getPos().getMinBlockZ();
        // [0] lowest row read, [1] clearance, [2] sea row tested dry,
        // [3] hidden water row, [4] crust water row
        var probe = new int[5];
        // The sea surface row is one below the level's sea level, matching the way surfaceY holds
        // the water block row.
        int sea = c.getLevel().getSeaLevel() - 1;
        out.seaWaterY = sea;
        var lakes = new int[LAKES_MAX];
        // Lake levels come from this chunk and its loaded neighbours, so the result can differ
        // depending on which neighbours are loaded at the time.
        int lakeCount = lakeLevels(c, ox >> 4, oz >> 4, m, sea, lakes);

        for (int lz = 0; lz < 16; lz++) for (int lx = 0; lx < 16; lx++) {
            int i = index(lx, lz);
            int x = ox + lx, z = oz + lz;
            int top = c.getHeight(Heightmap.Types.MOTION_BLOCKING, lx, lz);
            // The heightmap may point into an all-air section; use the highest loaded block then.
            int loaded = loadedTop(c, sections, lx, lz, top);
            // A heightmap top in an all-air section means the section data lags the heightmap.
            if (loaded != top) {
                out.sparse = true;
                // With nothing loaded below, or water ending exactly at a section top, the column
                // is marked LAND at the heightmap top rather than guessed.
                if (loaded == Integer.MIN_VALUE || (loaded & 15) == 15 && c.getFluidState(
                        m.set(x, loaded, z)).is(FluidTags.WATER)) {
                    out.topY[i] = top;
                    out.surfaceY[i] = top;
                    out.flags[i] = LAND;
                    out.topLandY[i] = top;
                    out.readLo[i] = top;
                    continue;
                }
                top = loaded;
            }
            out.topY[i] = top;
            var f = c.getFluidState(m.set(x, top, z));
            // Source water resting on flowing water is a head, not a surface.
            boolean head = false;
            // The top - 1 > minY guard keeps the lookup below above the build floor.
            if (f.is(FluidTags.WATER) && f.isSource() && top - 1 > minY) {
                var under = c.getFluidState(m.set(x, top - 1, z));
                head = under.is(FluidTags.WATER) && !under.isSource();
            }
            int wy;
            if (f.is(FluidTags.WATER) && f.isSource() && !head) {
                wy = top;
                out.flags[i] = c.getBlockState(m.set(x, top, z)).getBlock() instanceof LiquidBlock
                        ? OPEN : SOFT;
                out.clearance[i] = CLEAR_SKY;
                // A non-solid block resting on the water covers it.
                if (floats(c.getBlockState(m.set(x, top + 1, z)), c, m)) {
                    out.flags[i] = COVERED;
                    out.clearance[i] = 0;
                    out.topLandY[i] = top + 1;
                }
            } else {
                // A head column skips the cover search and is treated as land-topped flowing water
                // below.
                wy = head ? Integer.MIN_VALUE
                        : probeCovered(c, sections, m, lx, lz, x, z, top, minY, sea, lakes, lakeCount, probe);
                if (wy == Integer.MIN_VALUE) {
                    out.surfaceY[i] = top;
                    out.flags[i] = LAND;
                    out.topLandY[i] = top;
                    var topState = c.getBlockState(m.set(x, top, z));
                    out.landFull[i] = (byte) (topState.getFluidState().isEmpty()
                            && topState.isCollisionShapeFullBlock(c, m) && topState.canOcclude() ? 1 : 0);
                    if (topState.is(BlockTags.ICE)) {
                        out.clearance[i] = AFLOAT;
                    } else if (topState.getFluidState().is(FluidTags.WATER)) {
                        out.clearance[i] = FLOWING;
                        int d = 0;
                        // Counts at most 32 rows and stops above minY, so depth fits in the byte
                        // array.
                        for (int y = top - 1; y >= top - 32 && y > minY
                                && c.getFluidState(m.set(x, y, z)).is(FluidTags.WATER); y--) d++;
                        out.depth[i] = (byte) d;
                        // The lowest row read is the first non-water row under the run.
                        out.readLo[i] = top - d - 1;
                        if (head) {
                            out.flags[i] = HEAD;
                            out.anyWater = true;
                            out.readBiome(c, i, x, top, z);
                            out.surfH[i] = top + f.getHeight(c, m.set(x, top, z));
                        }
                        continue;
                    }
                    // probe[0] holds the lowest row the walk reached; probe[2] says whether the
                    // sea row was tested dry.
                    out.readLo[i] = probe[0];
                    out.seaWatch[i] = (byte) probe[2];
                    if (probe[3] != Integer.MIN_VALUE) {
                        out.flags[i] = HIDDEN;
                        out.surfaceY[i] = probe[3];
                    } else if (probe[4] != Integer.MIN_VALUE && knownLevel(probe[4], sea, lakes, lakeCount)) {
                        out.flags[i] = CRUST;
                        out.surfaceY[i] = probe[4];
                        out.surfH[i] = probe[4] + c.getFluidState(m.set(x, probe[4], z)).getHeight(c, m);
                    }
                    continue;
                }
                f = c.getFluidState(m.set(x, wy, z));
                out.flags[i] = COVERED;
                // Capped at 126 so covered water never reads as CLEAR_SKY (127).
                out.clearance[i] = (byte) Math.min(probe[1], 126);
                // Under thick cover the sea row may have been tested dry before a lake level held
                // water, so watches() keeps covering it.
                out.seaWatch[i] = (byte) probe[2];
                // A cover more than 12 rows above the water is reported as 12 above it.
                out.topLandY[i] = Math.min(top, wy + 12);
            }
            out.anyWater = true;
            out.surfaceY[i] = wy;
            out.readBiome(c, i, x, wy, z);
            out.surfH[i] = wy + f.getHeight(c, m.set(x, wy, z));
            int d = 0;
            int lo = wy;
            // Walks at most 32 rows below the surface and keeps above minY; lo ends at the last
            // row tested, whether or not it held water.
            for (int y = wy - 1; y >= wy - 32 && y > minY; y--) {
                lo = y;
                if (!c.getFluidState(m.set(x, y, z)).is(FluidTags.WATER)) break;
                d++;
            }
            out.depth[i] = (byte) Math.min(d, 32);
            out.readLo[i] = lo;
        }
        return out;
    }

    /** World Y is the local sea level or one of the remembered lake levels. */
    private static boolean knownLevel(int y, int sea, int[] lakes, int lakeCount) {
        if (y == sea) return true;
        for (int k = 0; k < lakeCount; k++) if (lakes[k] == y) return true;
        return false;
    }

    /** Biome-derived class bits for columns that carry water. */
    private void readBiome(LevelChunk c, int i, int x, int y, int z) {
        // Noise biomes are on a 4-block grid, hence the shifts by 2.
        var biome = c.getNoiseBiome(x >> 2, y >> 2, z >> 2);
        river[i] = (byte) (biome.is(BiomeTags.IS_RIVER) ? 1 : 0);
        ocean[i] = (byte) (biome.is(BiomeTags.IS_OCEAN) || biome.is(BiomeTags.IS_BEACH) ? 1 : 0);
    }

    /**
     * Water levels other than the sea found at heightmap tops: every column
     * of this chunk first, then a sparse grid of each loaded neighbour.
     * Neighbours that are not loaded are skipped.
     */
    private static int lakeLevels(
            LevelChunk c, int cx, int cz, BlockPos.MutableBlockPos m, int sea, int[] into) {
        // Step 1 reads every column here; neighbours use step 4, sampling columns 2, 6, 10 and 14
        // on each axis.
        int n = lakeLevels(c, cx, cz, 1, m, sea, into, 0);
        for (int dz = -1; dz <= 1; dz++) for (int dx = -1; dx <= 1; dx++) {
            if (dx != 0 || dz != 0) {
                // getChunkNow returns null for chunks not fully loaded, so classifying never
                // forces a load.
                var nb = c.getLevel().getChunkSource().getChunkNow(cx + dx, cz + dz);
                if (nb != null) n = lakeLevels(nb, cx + dx, cz + dz, 4, m, sea, into, n);
            }
        }
        return n;
    }

    private static int lakeLevels(LevelChunk c, int cx, int cz, int step,
            BlockPos.MutableBlockPos m, int sea, int[] into, int n) {
        // Both loops stop as soon as LAKES_MAX levels are stored, so earlier chunks take
        // precedence.
        for (int lz = step >> 1; lz < 16 && n < into.length; lz += step)
            for (int lx = step >> 1; lx < 16 && n < into.length; lx += step) {
                int top = c.getHeight(Heightmap.Types.MOTION_BLOCKING, lx, lz);
                if (top == sea) continue;
                boolean known = false;
                for (int k = 0; k < n; k++) if (into[k] == top) { known = true; break; }
                if (known) continue;
                var f = c.getFluidState(m.set((cx << 4) + lx, top, (cz << 4) + lz));
                if (f.is(FluidTags.WATER) && f.isSource()) into[n++] = top;
            }
        return n;
    }

    /**
     * When {@code top} lies in an all-air section, the highest non-air block
     * of the sections below it, or {@link Integer#MIN_VALUE} if there is none;
     * otherwise {@code top} itself.
     */
    public static int loadedTop(LevelChunk c, LevelChunkSection[] sections, int lx, int lz, int top) {
        int si = c.getSectionIndex(top);
        // An index outside the section array, or a section holding blocks, leaves the top
        // unchanged.
        if (si < 0 || si >= sections.length || !sections[si].hasOnlyAir()) return top;
        for (int s = si - 1; s >= 0; s--) {
            var sec = sections[s];
            if (sec.hasOnlyAir()) continue;
            int base = SectionPos.sectionToBlockCoord(c.getSectionYFromSectionIndex(s));
            for (int ly = 15; ly >= 0; ly--)
                if (!sec.getBlockState(lx, ly, lz).isAir()) return base + ly;
        }
        return Integer.MIN_VALUE;
    }

    /** A dry block that doesn't block motion but has a collision shape (or is frogspawn). */
    private static boolean floats(BlockState st, LevelChunk c, BlockPos pos) {
        // Air, anything holding fluid and anything that blocks motion never float.
        if (st.isAir() || !st.getFluidState().isEmpty() || st.blocksMotion()) return false;
        return st.getBlock() instanceof net.minecraft.world.level.block.FrogspawnBlock
                || !st.getCollisionShape(c, pos).isEmpty();
    }

    /**
     * Walks down from the top looking for source water under a cover. Returns
     * the water row, or {@link Integer#MIN_VALUE} with the findings left in
     * {@code probe}.
     */
    private static int probeCovered(LevelChunk c, LevelChunkSection[] sections,
            BlockPos.MutableBlockPos m, int lx, int lz, int x, int z,
            int top, int minY, int sea, int[] lakes, int lakeCount, int[] probe) {
        probe[2] = 0;
        probe[3] = Integer.MIN_VALUE;
        probe[4] = Integer.MIN_VALUE;
        int covers = 0, lastCover = top;
        BlockState resting = null, notIce = null;
        // The walk reaches at most PROBE_MAX rows below the top and never goes below minY.
        int floor = Math.max(minY, top - PROBE_MAX);
        for (int y = top; y >= floor; y--) {
            // Recorded every row so a return from anywhere leaves the lowest row reached.
            probe[0] = y;
            var s = sections[c.getSectionIndex(y)];
            // Skip an empty section; the loop step then moves below it.
            if (s.hasOnlyAir()) { y = SectionPos.sectionToBlockCoord(SectionPos.blockToSectionCoord(y)); continue; }
            var st = s.getBlockState(lx, y & 15, lz);
            var fs = st.getFluidState();
            if (!fs.isEmpty()) {
                // Lava, or flowing water, under the cover ends the search with no water found.
                if (!fs.is(FluidTags.WATER) || !fs.isSource()) return Integer.MIN_VALUE;
                // A solid waterlogged block is still part of the cover.
                if (st.blocksMotion() && !post(st, c, m.set(x, y, z))) {
                    if (++covers > BUILD_MAX) {
                        return underThickCover(c, sections, m, lx, lz, x, z, y, minY, sea, lakes, lakeCount, probe);
                    }
                    lastCover = y;
                    resting = st;
                    continue;
                }
                // With no cover above, the source row is open apart from non-solid blocks; 126
                // keeps it below CLEAR_SKY.
                probe[1] = covers == 0 ? 126 : lastCover - y - 1;
                // Water directly under carver-replaceable ground is a crust rather than covered
                // water.
                if (probe[1] == 0 && resting != null
                        && resting.is(BlockTags.OVERWORLD_CARVER_REPLACEABLES)) {
                    probe[4] = y;
                    return Integer.MIN_VALUE;
                }
                return y;
            }
            if (st.blocksMotion() && !post(st, c, m.set(x, y, z))) {
                // An ice cover ends the search; only a new block state needs the test.
                if (st != notIce) {
                    if (st.is(BlockTags.ICE)) return Integer.MIN_VALUE;
                    notIce = st;
                }
                // Past COVER_MAX solid blocks a natural ground block ends the walk, while built
                // blocks may run to BUILD_MAX before it gives up; either way the remembered levels
                // are tried instead.
                if (++covers > COVER_MAX && (covers > BUILD_MAX
                        || st.is(BlockTags.OVERWORLD_CARVER_REPLACEABLES))) {
                    return underThickCover(c, sections, m, lx, lz, x, z, y, minY, sea, lakes, lakeCount, probe);
                }
                lastCover = y;
                resting = st;
            }
        }
        probe[0] = floor;
        // If the walk ran out of range under a cover above sea level, the sea or a lake level may
        // still lie below it.
        if (covers > 0 && floor > sea) {
            return underThickCover(c, sections, m, lx, lz, x, z,
                    lastCover, minY, sea, lakes, lakeCount, probe);
        }
        return Integer.MIN_VALUE;
    }

    /** Not a full block and clear of the corner posts. */
    private static boolean post(BlockState st, LevelChunk c, BlockPos pos) {
        // A block counts as a post only when its shape misses every corner post, e.g. a centred
        // fence post; such blocks are treated as not covering.
        return !st.isCollisionShapeFullBlock(c, pos)
                && !Shapes.joinIsNotEmpty(
                        st.getCollisionShape(c, pos), EDGES,
                        net.minecraft.world.phys.shapes.BooleanOp.AND);
    }

    /** Tries the sea level, then each lake level, until one decides. */
    private static int underThickCover(LevelChunk c, LevelChunkSection[] sections, BlockPos.MutableBlockPos m,
            int lx, int lz, int x, int z, int stop, int minY, int sea, int[] lakes, int lakeCount, int[] probe) {
        int wy = coverAt(c, sections, m, lx, lz, x, z, stop, minY, sea, sea, probe);
        // Stops at the first level that returns water or records a hidden or crust row, so the sea
        // always takes precedence.
        for (int k = 0; k < lakeCount && wy == Integer.MIN_VALUE
                && probe[3] == Integer.MIN_VALUE && probe[4] == Integer.MIN_VALUE; k++) {
            wy = coverAt(c, sections, m, lx, lz, x, z, stop, minY, lakes[k], sea, probe);
        }
        return wy;
    }

    /**
     * Checks for open source water at row {@code y} and walks up to its cover.
     * Returns {@code y} when the water counts as covered surface water,
     * otherwise {@link Integer#MIN_VALUE}, recording a hidden or crust row in
     * {@code probe}.
     */
    private static int coverAt(LevelChunk c, LevelChunkSection[] sections, BlockPos.MutableBlockPos m,
            int lx, int lz, int x, int z, int stop, int minY, int y, int sea, int[] probe) {
        // Only levels below the stopping row and inside the world are tested.
        if (y >= stop || y < minY) return Integer.MIN_VALUE;
        int si = c.getSectionIndex(y);
        var st = sections[si].hasOnlyAir() ? null
                : sections[si].getBlockState(lx, y & 15, lz);
        var fs = st == null ? null : st.getFluidState();
        if (fs == null || !fs.is(FluidTags.WATER) || !fs.isSource()
                || st.blocksMotion() && !post(st, c, m.set(x, y, z))) {
            // Marks that the sea row was read and found dry, so watches() covers changes there.
            if (y == sea) probe[2] = 1;
            return Integer.MIN_VALUE;
        }
        probe[0] = y;
        {
            // Walks up from the water to the stopping row; the first solid non-post block found is
            // the cover.
            for (int g = y + 1; g <= stop; g++) {
                var s = sections[c.getSectionIndex(g)];
                if (s.hasOnlyAir()) {
                    // Skip an empty section; the loop step then lands on the next one's base.
                    g = SectionPos.sectionToBlockCoord(SectionPos.blockToSectionCoord(g) + 1) - 1;
                    continue;
                }
                var b = s.getBlockState(lx, g & 15, lz);
                if (!b.blocksMotion() || post(b, c, m.set(x, g, z))) {
                    // A fluid between the water and its cover means this is not a sealed headroom.
                    if (!b.getFluidState().isEmpty()) return Integer.MIN_VALUE;
                    continue;
                }
                probe[1] = g - y - 1;
                if (b.is(BlockTags.ICE)) return Integer.MIN_VALUE;
                if (probe[1] == 0 && b.is(BlockTags.OVERWORLD_CARVER_REPLACEABLES)) {
                    probe[4] = y;
                    return Integer.MIN_VALUE;
                }
                // At sea level an ocean, beach or river biome counts as covered surface water
                // regardless of light.
                if (y == sea) {
                    var biome = c.getNoiseBiome(x >> 2, y >> 2, z >> 2);
                    if (biome.is(BiomeTags.IS_OCEAN) || biome.is(BiomeTags.IS_BEACH)
                            || biome.is(BiomeTags.IS_RIVER)) return y;
                }
                // Headroom with sky light above the water counts as a surface.
                if (probe[1] > 0
                        && c.getLevel().getBrightness(LightLayer.SKY, m.set(x, y + 1, z)) > 0) {
                    return y;
                }
                // Dark headroom records the water as hidden under land.
                probe[3] = y;
                return Integer.MIN_VALUE;
            }
            // No cover up to the stopping row leaves probe untouched apart from the row reached.
            return Integer.MIN_VALUE;
        }
    }
}
