package dev.galvimex.whitecap.field;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModList;

import org.jetbrains.annotations.Nullable;

/**
 * Flow directions of the passable water columns of a classified chunk.
 */
public final class Currents {

    /** Whether the streamsreflowing mod is loaded. */
    public static final boolean ACTIVE = ModList.get().isLoaded("streamsreflowing");

    /**
     * Static helpers only.
     */
    private Currents() {}

    /** Stores the surface fluid's flow direction for each passable column. */
    static void mark(Level level, LevelChunk c, ColumnChunk out) {
        // The view passes block and fluid reads straight through to the level, so flow can
        // consider neighbouring chunks.
        var view = new View(level);
        var m = new BlockPos.MutableBlockPos();
        int ox = c.getPos().getMinBlockX(), oz = c.getPos().getMinBlockZ();
        boolean stream = false;
        for (int lz = 0; lz < 16; lz++) for (int lx = 0; lx < 16; lx++) {
            int i = ColumnChunk.index(lx, lz);
            // Only open, waterlogged or covered water has a flow stored; other columns, and still
            // ones, are set to 0, so a column whose flow stopped reads as still.
            out.current[i] = 0;
            if (!out.passable(i)) continue;
            m.set(ox + lx, out.surfaceY[i], oz + lz);
            Vec3 flow = c.getFluidState(m).getFlow(view, m);
            // Only horizontal flow is coded; a purely vertical flow keeps the column still.
            if (flow.x != 0 || flow.z != 0) {
                out.current[i] = code(flow.x, flow.z);
                stream = true;
            }
        }
        // Overwritten each call, so a chunk whose flow stopped reads as without streams.
        out.anyStream = stream;
    }

    /** Direction angle quantized to 1..255: 0 stays reserved for "still". */
    static byte code(double x, double z) {
        // atan2 returns -pi..pi; adding a full turn maps it to 0..2pi.
        double a = Math.atan2(z, x);
        if (a < 0) a += Math.PI * 2;
        int n = (int) Math.round(a / (Math.PI * 2) * 255);
        // An angle near a full turn rounds to 255 and wraps to 0, so east maps to 1 from either
        // side.
        if (n >= 255) n -= 255;
        // Results run 1..255, leaving 0 for still water; values above 127 come out negative as a
        // byte.
        return (byte) (n + 1);
    }

    /** Level view for the flow computation, without block entities. */
    private record View(Level level) implements BlockGetter {
        @Nullable
        public BlockEntity getBlockEntity(BlockPos pos) {
            // Flow reads only block and fluid states here, so block entities are never looked up.
            return null;
        }
        public BlockState getBlockState(BlockPos pos) {
            return level.getBlockState(pos);
        }
        public FluidState getFluidState(BlockPos pos) {
            return level.getFluidState(pos);
        }
        public int getHeight()            { return level.getHeight(); }
        public int getMinBuildHeight()    { return level.getMinBuildHeight(); }
    }
}
