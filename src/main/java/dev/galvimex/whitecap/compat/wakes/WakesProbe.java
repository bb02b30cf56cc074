package dev.galvimex.whitecap.compat.wakes;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.galvimex.whitecap.render.SheetCorners;

import it.unimi.dsi.fastutil.floats.FloatArrayList;
import it.unimi.dsi.fastutil.longs.LongArrayList;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.Arrays;
import java.util.Locale;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4d;
import org.joml.Matrix4f;
import org.joml.Vector4d;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;

/**
 * Renderer instrumentation for the wakes compatibility path. For each probed sheet brick and
 * wake bundle it reads the framebuffer pixel at the draw's centre before and after the draw to
 * see whether the draw survived the depth test, checks the stored depth hit against the sheet
 * heights from {@link SheetCorners}, and counts covered samples with occlusion queries.
 * {@link #ENABLED} is read from {@code -Dwhitecap.wakes.probe}.
 */
public final class WakesProbe {
    /**
     * True only when the system property is set to "true".
     */
    public static final boolean ENABLED = Boolean.getBoolean("whitecap.wakes.probe");
    public static boolean bypass;

    /** Distance from the probed point within which a hit counts as in view. */
    private static final double IN_VIEW = 0.3;

    /** Largest vertical offset from the sheet height that still counts as a hit on the sheet. */
    private static final double GEOMETRY_DEPTH = 0.05;

    /** Hits farther from the eye than this are left out of the geometry check. */
    private static final double GEOMETRY_REACH = 24.0;

    private static int frames;
    private static int sheetDraws;
    private static int wakesDraws;

    /** Index 0 counts every on-screen draw, index 1 only those whose hit lies near the probed point. */
    private static final int[] SHEET_SEEN = new int[2];

    private static final int[] SHEET_CHANGED = new int[2];
    private static final int[] WAKES_SEEN = new int[2];
    private static final int[] WAKES_CHANGED = new int[2];

    /** Hits with no sheet height at that spot or too far above or below it. */
    private static int geometryOther;

    /**
     * Occlusion-query sample counts, index 0 for the sheet and 1 for the wakes. A patch is
     * counted once at least 64 samples were possible, and is patchy when under 90% of them
     * passed.
     */
    private static final long[] COVER_PASSED = new long[2];

    private static final long[] COVER_POSSIBLE = new long[2];
    private static final int[] COVER_PATCHES = new int[2];
    private static final int[] COVER_PATCHY = new int[2];

    /** Vertical offsets of depth hits from the sheet height. */
    private static final FloatArrayList GEOMETRY = new FloatArrayList();

    /** Estimated depth resolution at each hit's distance. */
    private static final FloatArrayList GEOMETRY_QUANTUM = new FloatArrayList();

    /** Per-frame corner-height cost and brick count. */
    private static final LongArrayList FRAME_NANOS = new LongArrayList();

    private static final LongArrayList FRAME_BRICKS = new LongArrayList();
    private static long frameNanos;
    private static int frameBricks;

    /**
     * LWJGL reads GL results into direct buffers, which these are; clear() resets the position
     * before each read.
     */
    private static final ByteBuffer PIXEL = BufferUtils.createByteBuffer(4);
    private static final FloatBuffer DEPTH = BufferUtils.createFloatBuffer(1);

    private static final Matrix4d MVP = new Matrix4d();
    private static final Matrix4d MVP_INV = new Matrix4d();
    private static final Matrix4d PART = new Matrix4d();
    private static final Vector4d V = new Vector4d();

    private static boolean pending;
    private static boolean pendingSheet;
    private static boolean pendingInView;
    private static int px, py, colourBefore;
    private static double hitX, hitY, hitZ, hitDist;

    private static int queryPassed = -1;
    private static int queryPossible = -1;
    private static boolean covering;
    private static boolean coveringSheet;

    /** Footprint of the last wakes draw, redrawn by {@link #flatQuad} for the coverage query. */
    private static Matrix4f flatPose;

    private static double flatX, flatY, flatZ;
    private static int flatDim;

    private WakesProbe() {
    }

    public static void reset() {
        frames = 0;
        wakesDraws = 0;
        sheetDraws = 0;
        Arrays.fill(SHEET_SEEN, 0);
        Arrays.fill(SHEET_CHANGED, 0);
        Arrays.fill(WAKES_SEEN, 0);
        Arrays.fill(WAKES_CHANGED, 0);
        geometryOther = 0;
        Arrays.fill(COVER_PASSED, 0);
        Arrays.fill(COVER_POSSIBLE, 0);
        Arrays.fill(COVER_PATCHES, 0);
        Arrays.fill(COVER_PATCHY, 0);
        covering = false;
        GEOMETRY.clear();
        GEOMETRY_QUANTUM.clear();
        FRAME_NANOS.clear();
        FRAME_BRICKS.clear();
        frameNanos = 0;
        frameBricks = 0;
        pending = false;
    }

    /** Once per frame: records the frame's cost and brick count and starts new ones. */
    public static void endFrame() {
        // Per-frame totals are appended even when zero, so frames without bricks still weigh on
        // the percentiles.
        frames++;
        FRAME_NANOS.add(frameNanos);
        FRAME_BRICKS.add(frameBricks);
        frameNanos = 0;
        frameBricks = 0;
    }

    /** Probes one sheet brick at its centre, lifted by the corner height there. */
    static void decal(Matrix4f pose, Vec3 cam, int x0, int y, float base, int z0, int dim, float[] lift, long nanos) {
        frameNanos += nanos;
        frameBricks++;
        sheetDraws++;

        // Integer half; for an odd dim the centre rounds toward x0 and z0.
        int c = dim / 2;
        // The lift grid is row-major with dim + 1 corners per row. With dim = 8 and c = 4 the
        // centre index is 4*9+4 = 40.
        before(pose, cam, x0 + c, (double) base + lift[c * (dim + 1) + c], z0 + c, true);
        // Only a probe that landed on screen has a fresh hit to compare.
        if (pending) {
            geometry(y, base);
        }
    }

    /**
     * Probes one wake bundle at its centre and opens the coverage query for it; the footprint is
     * kept so {@link #afterWakes} can redraw it.
     */
    static void wakes(Matrix4f pose, Vec3 cam, int x0, float base, int z0, int dim) {
        frameBricks++;
        wakesDraws++;
        int c = dim / 2;

        before(pose, cam, x0 + c, base, z0 + c, false);
        // For wakes, the geometry check runs only when bypass is set and SheetCorners.begin
        // accepts the camera.
        if (pending && bypass && SheetCorners.begin(cam)) {
            geometry(Mth.floor(base), base);
        }

        // Stored camera-relative, matching the offsets used for the probe, so flatQuad can rebuild
        // the footprint later.
        flatPose = pose;
        flatX = x0 - cam.x;
        flatY = base - cam.y;
        flatZ = z0 - cam.z;
        flatDim = dim;

        // Stays open until afterWakes ends it through endCoverage.
        beginCoverage(false);
    }

    /** Opens the passed-samples query, ending any query still open. */
    static void beginCoverage(boolean sheet) {
        // Both query objects are created lazily on first use and reused afterwards.
        if (queryPassed < 0) {
            queryPassed = GL15.glGenQueries();
            queryPossible = GL15.glGenQueries();
        }

        // Only one GL_SAMPLES_PASSED query can be active at a time, so a query still open is ended
        // first.
        if (covering) {
            GL15.glEndQuery(GL15.GL_SAMPLES_PASSED);
        }
        GL15.glBeginQuery(GL15.GL_SAMPLES_PASSED, queryPassed);
        covering = true;
        coveringSheet = sheet;
    }

    /** Draws the masked test and reads both counts back, blocking. */
    static void endCoverage(Supplier<MeshData> again) {
        if (!covering) {
            return;
        }
        covering = false;
        GL15.glEndQuery(GL15.GL_SAMPLES_PASSED);

        // The current depth state is captured so it can be restored exactly after the all-pass
        // redraw.
        int depthFunc = GL11.glGetInteger(GL11.GL_DEPTH_FUNC);
        boolean depthMask = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
        RenderSystem.depthFunc(GL11.GL_ALWAYS);
        RenderSystem.depthMask(false);
        // Colour writes are off so the redraw only counts samples and leaves the frame unchanged.
        RenderSystem.colorMask(false, false, false, false);
        GL15.glBeginQuery(GL15.GL_SAMPLES_PASSED, queryPossible);
        // Same footprint with the depth test always passing: every sample the draw could cover.
        BufferUploader.drawWithShader(again.get());
        GL15.glEndQuery(GL15.GL_SAMPLES_PASSED);
        // Restore in the reverse order of the changes above.
        RenderSystem.colorMask(true, true, true, true);
        RenderSystem.depthMask(depthMask);
        RenderSystem.depthFunc(depthFunc);

        // GL_QUERY_RESULT waits for the GPU to finish both queries, which stalls the frame.
        int passed = GL15.glGetQueryObjecti(queryPassed, GL15.GL_QUERY_RESULT);
        int possible = GL15.glGetQueryObjecti(queryPossible, GL15.GL_QUERY_RESULT);
        int i = coveringSheet ? 0 : 1;
        COVER_PASSED[i] += passed;
        COVER_POSSIBLE[i] += possible;
        // Patches under 64 possible samples add to the totals but are not classed. For example, 89
        // of 100 passed is under 90 and counts as patchy.
        if (possible >= 64) {
            COVER_PATCHES[i]++;
            if (passed < 0.9 * possible) {
                COVER_PATCHY[i]++;
            }
        }
    }

    /** Flat quad over the last wakes footprint at its base height. */
    private static MeshData flatQuad() {
        BufferBuilder b = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
        // All four corners share one height, so the quad is flat at base and spans dim in x and z.
        float x = (float) flatX, y = (float) flatY, z = (float) flatZ, d = flatDim;
        b.addVertex(flatPose, x, y, z).setColor(1f, 1f, 1f, 1f).setUv(0f, 0f);
        b.addVertex(flatPose, x, y, z + d).setColor(1f, 1f, 1f, 1f).setUv(0f, 1f);
        b.addVertex(flatPose, x + d, y, z + d).setColor(1f, 1f, 1f, 1f).setUv(1f, 1f);
        b.addVertex(flatPose, x + d, y, z).setColor(1f, 1f, 1f, 1f).setUv(1f, 0f);
        return b.buildOrThrow();
    }

    static void after() {
        settle(true);
    }

    public static void afterWakes() {
        endCoverage(WakesProbe::flatQuad);
        settle(false);
    }

    private static void before(Matrix4f pose, Vec3 cam, double x, double y, double z, boolean sheet) {
        pending = false;
        RenderTarget target = Minecraft.getInstance().getMainRenderTarget();
        // Composes projection × model-view × pose, the same chain the draw uses. PART is scratch
        // and is re-set before each multiply.
        MVP.set(RenderSystem.getProjectionMatrix()).mul(PART.set(RenderSystem.getModelViewMatrix())).mul(PART.set(pose));
        Vector4d v = MVP.transform(V.set(x - cam.x, y - cam.y, z - cam.z, 1.0));
        // A point at or behind the eye (w <= 0) would flip sign under the perspective divide, so
        // the probe is dropped and pending stays false.
        if (v.w <= 0.0) {
            return;
        }
        double nx = v.x / v.w, ny = v.y / v.w;
        // Keeps a 5% margin inside the viewport so the pixel derived below always falls within the
        // render target.
        if (Math.abs(nx) > 0.95 || Math.abs(ny) > 0.95) {
            return;
        }
        // Maps NDC from -1..1 to pixels; for example, nx = 0 on a 1920-wide target gives px = 960.
        px = (int) ((nx * 0.5 + 0.5) * target.width);
        py = (int) ((ny * 0.5 + 0.5) * target.height);

        PIXEL.clear();
        GL11.glReadPixels(px, py, 1, 1, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, PIXEL);
        colourBefore = PIXEL.getInt(0);

        // Unproject the stored depth at that pixel to find what is already there.
        DEPTH.clear();
        GL11.glReadPixels(px, py, 1, 1, GL11.GL_DEPTH_COMPONENT, GL11.GL_FLOAT, DEPTH);
        // The +0.5 samples the pixel centre. Stored depth in 0..1 is mapped back to -1..1 NDC
        // before inverting, so the result is a camera-relative position.
        Vector4d p = MVP.invert(MVP_INV).transform(V.set(
            2.0 * (px + 0.5) / target.width - 1.0,
            2.0 * (py + 0.5) / target.height - 1.0,
            2.0 * DEPTH.get(0) - 1.0,
            1.0
        ));
        // Divides by w to leave homogeneous space. The hit is then moved back to world coordinates
        // by adding the camera position.
        double rx = p.x / p.w, ry = p.y / p.w, rz = p.z / p.w;
        hitX = cam.x + rx;
        hitY = cam.y + ry;
        hitZ = cam.z + rz;
        hitDist = Math.sqrt(rx * rx + ry * ry + rz * rz);

        double ex = hitX - x, ey = hitY - y, ez = hitZ - z;
        // Squared distances are compared to avoid a sqrt; a hit within 0.3 of the probed point
        // counts as in view.
        pendingInView = ex * ex + ey * ey + ez * ez < IN_VIEW * IN_VIEW;

        pending = true;
        pendingSheet = sheet;
    }

    private static void settle(boolean sheet) {
        // A settle only consumes the probe of its own kind. A sheet after() cannot close a pending
        // wakes probe, or the reverse.
        if (!pending || pendingSheet != sheet) {
            return;
        }
        // Cleared before reading so each probe is counted at most once.
        pending = false;

        PIXEL.clear();
        GL11.glReadPixels(px, py, 1, 1, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, PIXEL);
        boolean changed = PIXEL.getInt(0) != colourBefore;

        int[] seen = sheet ? SHEET_SEEN : WAKES_SEEN;
        int[] hits = sheet ? SHEET_CHANGED : WAKES_CHANGED;
        // Index 0 is always counted; index 1 is counted only when the hit was in view.
        for (int i = 0; i < (pendingInView ? 2 : 1); i++) {
            seen[i]++;
            if (changed) {
                hits[i]++;
            }
        }
    }

    /** Compares the last depth hit with the sheet height at that spot. */
    private static void geometry(int y, float base) {
        // Hits beyond 24 blocks are skipped entirely and are not counted as other either.
        if (hitDist > GEOMETRY_REACH) {
            return;
        }

        float lift = SheetCorners.liftAt(hitX, hitZ, y, base);
        // NaN means SheetCorners has no height at that spot.
        if (Float.isNaN(lift)) {
            geometryOther++;
            return;
        }
        double dy = hitY - (base + (double) lift);
        if (Math.abs(dy) > GEOMETRY_DEPTH) {
            geometryOther++;
            return;
        }

        GEOMETRY.add((float) dy);

        // Depth resolution estimate at the hit, growing with the square of the distance.
        GEOMETRY_QUANTUM.add((float) (hitDist * hitDist / 838860.8));
    }

    /** Share of in-view probed draws whose pixel changed, or NaN if none were seen. */
    public static double survival() {
        int seen = SHEET_SEEN[1] + WAKES_SEEN[1];
        return seen == 0 ? Double.NaN : (double) (SHEET_CHANGED[1] + WAKES_CHANGED[1]) / seen;
    }

    public static String summary() {
        float[] dy = GEOMETRY.toFloatArray();
        float[] q = GEOMETRY_QUANTUM.toFloatArray();
        int within = 0;
        for (int i = 0; i < dy.length; i++) {
            dy[i] = Math.abs(dy[i]);
            // A hit is within when |dy| is at most two depth steps plus 0.5 mm. With q = 0.001,
            // the limit is 0.0025.
            if (dy[i] <= 2f * q[i] + 5e-4f) {
                within++;
            }
        }
        // Sorted in place so the percentile helpers can index directly.
        Arrays.sort(dy);
        long[] ns = FRAME_NANOS.toLongArray();
        Arrays.sort(ns);
        long[] bricks = FRAME_BRICKS.toLongArray();
        Arrays.sort(bricks);

        String s = String.format(Locale.ROOT,
            "frames=%d bricks/frame p50=%d max=%d"
                + " | coverage sheet %s (%d of %d patches under 90%%), wakes %s (%d of %d under 90%%)"
                + " | survival in view %s, every on-screen draw %s"
                + " | sheet %d drawn (%s in view), wakes %d drawn (%s in view)"
                + " | geometry n=%d other=%d |dy| p50=%.2fmm p99=%.2fmm max=%.2fmm, within 2 depth steps+0.5mm %.1f%%"
                + " | corner heights per frame p50=%.0fus p99=%.0fus max=%.0fus",
            frames, pct(bricks, 0.50), bricks.length == 0 ? 0 : bricks[bricks.length - 1],
            shareL(COVER_PASSED[0], COVER_POSSIBLE[0]), COVER_PATCHY[0], COVER_PATCHES[0],
            shareL(COVER_PASSED[1], COVER_POSSIBLE[1]), COVER_PATCHY[1], COVER_PATCHES[1],
            share(SHEET_CHANGED[1] + WAKES_CHANGED[1], SHEET_SEEN[1] + WAKES_SEEN[1]),
            share(SHEET_CHANGED[0] + WAKES_CHANGED[0], SHEET_SEEN[0] + WAKES_SEEN[0]),
            sheetDraws, share(SHEET_CHANGED[1], SHEET_SEEN[1]),
            wakesDraws, share(WAKES_CHANGED[1], WAKES_SEEN[1]),
            dy.length, geometryOther, 1e3f * pctF(dy, 0.5), 1e3f * pctF(dy, 0.99),
            dy.length == 0 ? 0 : 1e3f * dy[dy.length - 1],
            dy.length == 0 ? 0.0 : 100.0 * within / dy.length,
            pct(ns, 0.5) / 1e3, pct(ns, 0.99) / 1e3, ns.length == 0 ? 0.0 : ns[ns.length - 1] / 1e3
        );
        // Each summary starts a fresh reporting window; every counter and list is cleared after
        // formatting.
        reset();
        return s;
    }

    /** Share of possible samples that passed, over sheet and wakes, or NaN if none were possible. */
    public static double coverage() {
        long possible = COVER_POSSIBLE[0] + COVER_POSSIBLE[1];
        return possible == 0 ? Double.NaN : (double) (COVER_PASSED[0] + COVER_PASSED[1]) / possible;
    }

    private static String shareL(long hits, long of) {
        // Reports 0.0% rather than dividing by zero when no samples were possible.
        return of == 0 ? "0.0%" : String.format(Locale.ROOT, "%.1f%%", 100.0 * hits / of);
    }

    private static String share(int hits, int of) {
        return String.format(Locale.ROOT, "%d/%d (%.1f%%)", hits, of, of == 0 ? 0.0 : 100.0 * hits / of);
    }

    private static long pct(long[] sorted, double p) {
        // Nearest-rank percentile clamped to the last element. For 10 values and p = 0.99, the
        // index is min(9, 9) = 9.
        return sorted.length == 0 ? 0 : sorted[Math.min(sorted.length - 1, (int) (p * sorted.length))];
    }

    private static float pctF(float[] sorted, double p) {
        return sorted.length == 0 ? 0f : sorted[Math.min(sorted.length - 1, (int) (p * sorted.length))];
    }
}
