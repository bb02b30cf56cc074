// Stand-in for Sable (not served by any registry here): only what Whitecap calls, written from its callers.
package dev.ryanhcode.sable.api.sublevel;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * The ships of a server level and the physics system that moves them.
 *
 * <p>A host attaches one to a level with {@link #attach}, makes ships with {@link #assemble} and
 * steps them with {@code getPhysicsSystem().tick()} once per server tick.
 */
public class ServerSubLevelContainer extends SubLevelContainer {
    private final ServerLevel level;
    private final List<ServerSubLevel> subLevels = new ArrayList<>();
    private final List<ServerSubLevel> view = Collections.unmodifiableList(subLevels);
    private final SubLevelPhysicsSystem physics;

    protected ServerSubLevelContainer(ServerLevel level) {
        super(level);
        this.level = level;
        this.physics = new SubLevelPhysicsSystem(level, this);
    }

    /** The level's container, made and registered the first time. */
    public static ServerSubLevelContainer attach(ServerLevel level) {
        synchronized (SubLevelContainer.class) {
            SubLevelContainer c = registered(level);
            if (c instanceof ServerSubLevelContainer s) {
                return s;
            }
            ServerSubLevelContainer s = new ServerSubLevelContainer(level);
            register(level, s);
            return s;
        }
    }

    @Override
    public ServerLevel getLevel() {
        return level;
    }

    public SubLevelPhysicsSystem getPhysicsSystem() {
        return physics;
    }

    @Override
    public List<ServerSubLevel> getAllSubLevels() {
        return view;
    }

    /**
     * Makes a ship of the blocks between two corners (inclusive): each block that is not air moves
     * into a new plot (same height, the area centred in the plot), leaving air behind, and the ship's
     * pose puts it back where it stood. Its mass is worked out at once. Null when the area holds
     * nothing but air.
     *
     * @throws IllegalArgumentException when the area is wider than a plot
     */
    @Nullable
    public ServerSubLevel assemble(BlockPos a, BlockPos b) {
        int x0 = Math.min(a.getX(), b.getX()), x1 = Math.max(a.getX(), b.getX());
        int y0 = Math.min(a.getY(), b.getY()), y1 = Math.max(a.getY(), b.getY());
        int z0 = Math.min(a.getZ(), b.getZ()), z1 = Math.max(a.getZ(), b.getZ());
        int side = PLOT_CHUNKS * 16;
        if (x1 - x0 + 1 > side || z1 - z0 + 1 > side) {
            throw new IllegalArgumentException("an area wider than a plot (" + side + " blocks) cannot be assembled");
        }
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        boolean any = false;
        for (int x = x0; x <= x1 && !any; x++) {
            for (int y = y0; y <= y1 && !any; y++) {
                for (int z = z0; z <= z1 && !any; z++) {
                    any = !level.getBlockState(m.set(x, y, z)).isAir();
                }
            }
        }
        if (!any) {
            return null;
        }

        LevelPlot plot = allocatePlot();
        int dx = plot.getMinBlockX() + (side - (x1 - x0 + 1)) / 2 - x0;
        int dz = plot.getMinBlockZ() + (side - (z1 - z0 + 1)) / 2 - z0;
        BlockState air = Blocks.AIR.defaultBlockState();
        for (int x = x0; x <= x1; x++) {
            for (int y = y0; y <= y1; y++) {
                for (int z = z0; z <= z1; z++) {
                    BlockState st = level.getBlockState(m.set(x, y, z));
                    if (st.isAir()) {
                        continue;
                    }
                    level.setBlock(new BlockPos(x + dx, y, z + dz), st, 3);
                    level.setBlock(m, air, 3);
                }
            }
        }

        ServerSubLevel ship = new ServerSubLevel(UUID.randomUUID(), level, plot);
        plot.setSubLevel(ship);
        // Plot to world is a plain shift until the mass puts the rotation point on the centre of mass.
        ship.logicalPose().position().set(-dx, 0.0D, -dz);
        subLevels.add(ship);
        physics.refresh(ship);
        return ship;
    }

    /** Takes a ship out: it is marked removed, leaves the list and the physics, and its plot and blocks go. */
    public void removeSubLevel(ServerSubLevel ship, SubLevelRemovalReason reason) {
        if (!subLevels.remove(ship)) {
            return;
        }
        ship.markRemoved();
        physics.remove(ship);
        ship.getPlot().setSubLevel(null);
        freePlot(ship.getPlot());
    }
}
