package dev.galvimex.whitecap;

import dev.galvimex.whitecap.hull.Hulls;
import dev.galvimex.whitecap.render.TileStore;
import dev.galvimex.whitecap.render.WaveSurface;
import dev.galvimex.whitecap.render.WhitecapRenderer;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.phys.Vec3;

/**
 * Whether the camera is below the wave surface, and the colour to fog the water with.
 * The verdict is cached per eye position and partial tick, since it may be asked more than
 * once per frame.
 *
 * <p>Riding a boat or standing aboard a hull counts as dry.
 */
public final class WaveFog {
    private WaveFog() {}

    /**
     * NaN never equals any coordinate, so the first call always misses the cache, and the jump
     * test below treats it as no previous verdict.
     */
    private static double lastX = Double.NaN, lastY, lastZ;
    /**
     * -1 is outside the 0..1 partial-tick range, so the first call cannot match it.
     */
    private static float  lastPartial = -1f;
    private static boolean lastResult;

    /**
     * The verdict uses hysteresis: the surface crosses the camera continuously, so without a
     * band the fog would flicker each time a swell tops the eye. A jump of the camera does not
     * inherit the old verdict.
     */
    private static final double HYSTERESIS = 0.02;
    private static final double JUMP = 2.0;

    /**
     * True while the eye is below the local wave surface. Computed at most once per eye
     * position and partial tick.
     *
     * <p>The test is the <em>local swell surface</em> rather than the raw block top, since the
     * crest can rise above the water block.
     */
    public static boolean submerged(Camera camera, float partialTick) {
        Vec3 eye = camera.getPosition();
        if (eye.x == lastX && eye.y == lastY && eye.z == lastZ && partialTick == lastPartial) {
            return lastResult;
        }
        // Whether the eye was under the line last time, with the camera not having jumped since.
        boolean was = lastResult && !Double.isNaN(lastX)
                && Math.abs(eye.x - lastX) + Math.abs(eye.y - lastY) + Math.abs(eye.z - lastZ) < JUMP;
        lastX = eye.x; lastY = eye.y; lastZ = eye.z; lastPartial = partialTick;
        lastResult = compute(camera, eye, partialTick, was);
        return lastResult;
    }

    private static boolean compute(Camera camera, Vec3 eye, float partialTick, boolean wasBelow) {
        // While Whitecap stands down, vanilla decides submersion alone.
        if (Whitecap.standingDown()) return false;

        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) return false;

        // In a boat or aboard a hull: dry.
        Entity viewer = camera.getEntity();
        if (viewer != null) {
            // The root vehicle is checked so riding something that is itself in a boat still
            // counts as dry.
            if (viewer.getRootVehicle() instanceof Boat) return false;
            if (Hulls.INSTANCE.aboard(viewer)) return false;
        }

        // Under water requires a water block at or just below the eye.
        BlockPos p = BlockPos.containing(eye.x, eye.y, eye.z);
        if (!level.getFluidState(p).is(FluidTags.WATER)
                && !level.getFluidState(p.below()).is(FluidTags.WATER)) {
            return false;
        }

        // The resting surface: an eye below it is left to vanilla's own test.
        float base = WaveSurface.baseSurfaceY(store(), eye.x, eye.z);
        // At or above the resting surface only the swell can put the eye under; below it vanilla
        // already fogs, so this test answers false.
        if (Float.isNaN(base) || eye.y < base) return false;

        // The swell surface; unavailable answers false.
        float surface = WaveSurface.surfaceY(level, partialTick, eye.x, eye.z);
        if (Float.isNaN(surface)) return false;
        // Once below, the eye must rise 0.02 above the surface to surface again; once above, it
        // must sink 0.02 below it. This band keeps the verdict from toggling.
        if (eye.y >= surface + (wasBelow ? HYSTERESIS : -HYSTERESIS)) return false;

        // A hull holding the water out at this column keeps the eye dry.
        return !Hulls.INSTANCE.holds(eye.x, eye.z, surface, base, false);
    }

    private static TileStore store() {
        return WhitecapRenderer.INSTANCE.store();
    }

    /** The biome's water fog colour at the eye, 0xRRGGBB. */
    public static int waterFogColour(Camera camera) {
        ClientLevel level = Minecraft.getInstance().level;
        // Fallback colour when no level is loaded.
        if (level == null) return 0x050533;
        Vec3 eye = camera.getPosition();
        return level.getBiome(BlockPos.containing(eye.x, eye.y, eye.z)).value().getWaterFogColor();
    }
}
