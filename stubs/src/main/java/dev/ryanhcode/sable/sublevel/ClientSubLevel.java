// Stand-in for Sable (not served by any registry here): only what Whitecap calls, written from its callers.
package dev.ryanhcode.sable.sublevel;

import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.plot.ClientLevelPlot;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;

/**
 * A ship as the client sees it: a copy of a server ship, kept by its
 * {@link dev.ryanhcode.sable.api.sublevel.ClientSubLevelContainer}. Its logical pose is the server's
 * pose as of the last client tick; the pose before that is kept so the ship can be drawn between the
 * two ({@link #renderPose()}).
 */
public class ClientSubLevel extends SubLevel {
    private final Pose3d previousPose = new Pose3d();
    private final Pose3d renderPose = new Pose3d();
    private boolean finalized;

    public ClientSubLevel(UUID id, ClientLevel level, ClientLevelPlot plot) {
        super(id, level, plot);
    }

    @Override
    public ClientLevelPlot getPlot() {
        return (ClientLevelPlot) super.getPlot();
    }

    /** Whether the ship's blocks have all arrived in its plot; a ship is not to be read before. */
    public boolean isFinalized() {
        return finalized;
    }

    public void setFinalized(boolean finalized) {
        this.finalized = finalized;
    }

    /** The logical pose of the tick before the last one; the live pose. */
    public Pose3d previousPose() {
        return previousPose;
    }

    /**
     * Where the ship is drawn this frame: between {@link #previousPose()} and {@link #logicalPose()},
     * at the frame's partial tick ({@code Minecraft.getInstance().getTimer()}); the logical pose when no
     * game runs. The pose handed out is reused by the next call.
     */
    public Pose3dc renderPose() {
        Minecraft mc = Minecraft.getInstance();
        return renderPose(mc == null ? 1.0F : mc.getTimer().getGameTimeDeltaPartialTick(true));
    }

    /**
     * The pose at {@code partialTick} between the previous and the logical pose: position, rotation
     * point and scale in a straight line, orientation along the shorter arc. The pose handed out is
     * reused by the next call.
     */
    public Pose3dc renderPose(float partialTick) {
        double t = Math.max(0.0D, Math.min(1.0D, partialTick));
        Pose3d now = logicalPose();
        previousPose.position().lerp(now.position(), t, renderPose.position());
        previousPose.rotationPoint().lerp(now.rotationPoint(), t, renderPose.rotationPoint());
        previousPose.scale().lerp(now.scale(), t, renderPose.scale());
        previousPose.orientation().slerp(now.orientation(), t, renderPose.orientation());
        return renderPose;
    }
}
