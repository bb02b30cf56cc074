package dev.galvimex.whitecap.field;

import dev.galvimex.whitecap.WhitecapConfig;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.lighting.LevelLightEngine;

import org.jetbrains.annotations.Nullable;

/**
 * Build a {@link ColumnChunk} on the client from a loaded chunk, using
 * {@link ColumnChunk#loadedTop} and {@link ColumnChunk#classify}.
 */
public final class ClientScan {

    private ClientScan() {}

    /** Build the chunk, or null when it is not in the client's world.
     *
     *  Returns {@link ColumnChunk#NOT_LIT} when light is not yet on in a section
     *  just above a column's top, so the chunk can be scanned again later. */
    @Nullable
    public static ColumnChunk scan(ClientLevel level, int cx, int cz, TintLattice lattice) {
        // Passing false means a chunk that is not already loaded at FULL is never requested or
        // generated here.
        LevelChunk c = level.getChunkSource().getChunk(cx, cz, ChunkStatus.FULL, false);
        if (c == null) return null;

        LevelLightEngine lights = level.getLightEngine();
        LevelChunkSection[] sections = c.getSections();
        int checkedSection = Integer.MIN_VALUE;
        for (int lz = 0; lz < 16; lz++) {
            for (int lx = 0; lx < 16; lx++) {
                int top = ColumnChunk.loadedTop(c, sections, lx, lz,
                        c.getHeight(Heightmap.Types.MOTION_BLOCKING, lx, lz));
                if (top == Integer.MIN_VALUE) continue;
                // Skip the lookup when this column's section is the one just checked.
                int secY = SectionPos.blockToSectionCoord(top + 1);
                // Columns often share a section, so consecutive repeats skip the lookup;
                // non-consecutive repeats are checked again.
                if (secY == checkedSection) continue;
                checkedSection = secY;
                // A single unlit section aborts the whole scan, so no light or tint is stored from
                // partial light data.
                if (!lights.lightOnInSection(SectionPos.of(cx, secY, cz))) return ColumnChunk.NOT_LIT;
            }
        }

        // Whether all eight neighbouring chunks are loaded; if not, the chunk is
        // still scanned but its tint is marked provisional.
        boolean whole = true;
        // Once one neighbour is missing, the outer condition ends both loops.
        for (int dz = -1; dz <= 1 && whole; dz++) for (int dx = -1; dx <= 1; dx++) {
            if ((dx != 0 || dz != 0)
                    && level.getChunkSource().getChunk(cx + dx, cz + dz, ChunkStatus.FULL, false) == null) {
                whole = false;
                break;
            }
        }

        ColumnChunk out = ColumnChunk.classify(c);
        if (Currents.ACTIVE && out.anyWater && WhitecapConfig.get().streamCurrents) {
            Currents.mark(level, c, out);
        }
        // Set after classify and Currents.mark, so neither of them can overwrite it.
        out.tintProvisional = !whole;

        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        int ox = cx << 4, oz = cz << 4;
        for (int lz = 0; lz < 16; lz++) for (int lx = 0; lx < 16; lx++) {
            int i = ColumnChunk.index(lx, lz);
            m.set(ox + lx, out.lightY(i), oz + lz);
            int blk = level.getBrightness(LightLayer.BLOCK, m);
            int sky = level.getBrightness(LightLayer.SKY, m);
            // COVERED with zero clearance also reads light one block above the surface, and the
            // brighter value of each layer is kept.
            if (out.flags[i] == ColumnChunk.COVERED && out.clearance[i] == 0) {
                m.setY(out.surfaceY[i] + 1);
                blk = Math.max(blk, level.getBrightness(LightLayer.BLOCK, m));
                sky = Math.max(sky, level.getBrightness(LightLayer.SKY, m));
            }
            // Packs sky light into the high nibble and block light into the low one; sky 15 and
            // block 3 give 243.
            out.light[i] = (short) (sky << 4 | blk);
            // Tint is computed only for passable, HEAD and CRUST columns; every other column
            // keeps whatever classify left there.
            if (out.passable(i) || out.flags[i] == ColumnChunk.HEAD || out.flags[i] == ColumnChunk.CRUST) {
                out.tint[i] = lattice.tint(level, ox, oz, lx, out.surfaceY[i], lz, whole);
            }
        }
        return out;
    }
}
