package dev.galvimex.whitecap.compat.wakes;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.galvimex.whitecap.Whitecap;
import dev.galvimex.whitecap.render.SheetCorners;

import java.lang.reflect.Method;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.client.event.RenderFrameEvent;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

/**
 * Draws Wakes' trail decals on Whitecap's wave sheet, each grid knot raised
 * by the sheet's lift there, and hands a brick back to Wakes where there is
 * no sheet under it.
 */
public final class WakeDecals {

    /** Height of a water source's surface above its block's floor. */
    private static final float SOURCE_HEIGHT = 128F / 144F;

    /** Polygon offset that keeps the decal in front of the sheet it lies on. */
    private static final float OFFSET_FACTOR = -1F;
    /**
     * Negative factor and units pull the decal toward the camera so it is not depth-fought by the
     * sheet at the same height.
     */
    private static final float OFFSET_UNITS = -20F;

    /** Lift at each grid knot of the current draw; grown as needed. */
    private static float[] lift = new float[5 * 5];

    /** Patches drawn on the sheet this frame, patches handed back to the mod, and the counts of the frame before. */
    static int onSheet, handedBack;
    private static int lastOnSheet, lastHandedBack;

    /**
     * Null until first asked; then it caches whether the decal hook was mixed in.
     */
    private static Boolean hooked;

    private WakeDecals() {
    }

    /**
     * Draws one brick's trail on the sheet and returns {@code true}, or
     * returns {@code false} to leave it to Wakes.
     */
    public static boolean draw(Matrix4f pose, Camera camera, Vec3 brickPos, int dim) {
        Vec3 cam = camera.getPosition();
        int x0 = Mth.floor(brickPos.x);
        int y = Mth.floor(brickPos.y);
        int z0 = Mth.floor(brickPos.z);
        // Decal rests on a source block's water surface: y 62 gives base 62 + 128/144, about
        // 62.889.
        float base = y + SOURCE_HEIGHT;

        long t0 = WakesProbe.ENABLED ? System.nanoTime() : 0L;
        // With the probe's bypass set, or no sheet this frame, the brick goes back to Wakes
        // uncounted as drawn.
        if (WakesProbe.ENABLED && WakesProbe.bypass || !SheetCorners.begin(cam)) {
            handBack(pose, cam, x0, base, z0, dim);
            return false;
        }

        // Knots without sheet get the epsilon lift; with no sheet at any
        // knot the brick goes back to Wakes.
        int n = dim + 1;
        // The array only grows, and is reused across draws; it is shared static state, so draws
        // must not overlap.
        if (lift.length < n * n) lift = new float[n * n];
        boolean any = false;
        for (int j = 0; j < n; j++) {
            for (int i = 0; i < n; i++) {
                float l = SheetCorners.lift(x0 + i, z0 + j, y, base);
                // NaN marks a knot with no sheet; the epsilon lift keeps it from sinking under the
                // knots that have sheet.
                if (Float.isNaN(l)) l = SheetCorners.epsilon(x0 + i, base, z0 + j);
                else any = true;
                lift[j * n + i] = l;
            }
        }
        if (!any) {
            handBack(pose, cam, x0, base, z0, dim);
            return false;
        }
        if (WakesProbe.ENABLED) WakesProbe.decal(pose, cam, x0, y, base, z0, dim, lift, System.nanoTime() - t0);

        // Vertices are relative to the camera, so the pose need carry no world translation.
        double ox = x0 - cam.x, oy = base - cam.y, oz = z0 - cam.z;
        // Culling is off so the decal shows from below, and the polygon offset is reset to 0 and
        // disabled after drawing so later draws are unaffected.
        RenderSystem.disableCull();
        RenderSystem.enablePolygonOffset();
        RenderSystem.polygonOffset(OFFSET_FACTOR, OFFSET_UNITS);
        if (WakesProbe.ENABLED) WakesProbe.beginCoverage(true);
        BufferUploader.drawWithShader(grid(pose, ox, oy, oz, dim));
        if (WakesProbe.ENABLED) WakesProbe.endCoverage(() -> grid(pose, ox, oy, oz, dim));
        RenderSystem.polygonOffset(0F, 0F);
        RenderSystem.disablePolygonOffset();
        RenderSystem.enableCull();
        if (WakesProbe.ENABLED) WakesProbe.after();
        onSheet++;
        return true;
    }

    /**
     * The sheet's lift at this point of a water surface in block row
     * {@code y}, or 0 where there is no sheet.
     */
    public static float surfaceLift(double x, double y, double z) {
        // With no sheet this frame the lift is 0, so Wakes keeps its own surface height.
        if (!SheetCorners.begin(Minecraft.getInstance().gameRenderer.getMainCamera().getPosition())) return 0F;
        int surfaceY = Mth.floor(y);
        float lift = SheetCorners.liftAt(x, z, surfaceY, surfaceY + SOURCE_HEIGHT);
        return Float.isNaN(lift) ? 0F : lift;
    }

    /** Leaves the brick to Wakes and counts it. */
    private static void handBack(Matrix4f pose, Vec3 cam, int x0, float base, int z0, int dim) {
        if (WakesProbe.ENABLED) WakesProbe.wakes(pose, cam, x0, base, z0, dim);
        handedBack++;
    }

    /** A {@code dim} by {@code dim} grid of quads over the brick, each knot raised by its lift, UVs spanning the texture. */
    private static MeshData grid(Matrix4f pose, double ox, double oy, double oz, int dim) {
        int n = dim + 1;
        // UVs step by 1/dim, so the last knot lands on 1; dim must be above 0 or this divides by
        // zero.
        float inv = 1F / dim;
        BufferBuilder buffer = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
        for (int j = 0; j < dim; j++) {
            for (int i = 0; i < dim; i++) {
                // Corners go round each cell in the order QUADS expects: (i,j), (i,j+1),
                // (i+1,j+1), (i+1,j).
                vertex(buffer, pose, ox, oy, oz, n, inv, i, j);
                vertex(buffer, pose, ox, oy, oz, n, inv, i, j + 1);
                vertex(buffer, pose, ox, oy, oz, n, inv, i + 1, j + 1);
                vertex(buffer, pose, ox, oy, oz, n, inv, i + 1, j);
            }
        }
        return buffer.buildOrThrow();
    }

    private static void vertex(BufferBuilder buffer, Matrix4f pose, double ox, double oy, double oz, int n, float inv, int i, int j) {
        // Lift is read from the array filled by draw, with the same n; grid must be called only
        // after that fill.
        buffer.addVertex(pose, (float) (ox + i), (float) (oy + lift[j * n + i]), (float) (oz + j))
                .setColor(1F, 1F, 1F, 1F).setUv(i * inv, j * inv);
    }

    /** Keeps the last frame's counts for the status line and starts new ones. */
    public static void onFrame(RenderFrameEvent.Pre event) {
        // Counts are swapped at frame start so the status line shows a whole finished frame.
        lastOnSheet = onSheet;
        lastHandedBack = handedBack;
        onSheet = 0;
        handedBack = 0;
    }

    /** A status line about Wakes, or {@code null} while Wakes is not installed. */
    @Nullable
    public static String status() {
        return ModList.get().getModContainerById("wakes").map(c -> {
            String version = c.getModInfo().getVersion().toString();
            if (!hooked()) return "Wakes " + version
                    + ": not a version Whitecap can draw on the sheet (see the log), so its trails draw on vanilla's water plane, hidden under the waves.";
            if (Whitecap.standingDown()) return "Wakes (Reforged " + version + "): Whitecap is standing down, so Wakes draws its trails itself.";
            return String.format(
                    "Wakes (Reforged %s): trails ride the swell — %d patches drawn on the sheet last frame, %d left to Wakes where there is no sheet under them.",
                    version, lastOnSheet, lastHandedBack);
        }).orElse(null);
    }

    private static boolean hooked() {
        if (hooked == null) {
            boolean found = false;
            try {
                Class<?> renderer = Class.forName("com.leclowndu93150.wakes.render.WakeRenderer", false,
                        WakeDecals.class.getClassLoader());
                for (Method m : renderer.getDeclaredMethods()) {
                    // The mixin's merged method carries this name; contains is used because the
                    // name may carry a prefix.
                    found |= m.getName().contains("whitecap$wakeOnSheet");
                }
            } catch (ClassNotFoundException | LinkageError ignored) {
                // not Wakes, or not loadable now: not hooked
            }
            hooked = found;
        }
        return hooked;
    }
}
