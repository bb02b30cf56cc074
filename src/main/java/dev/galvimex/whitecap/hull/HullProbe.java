/*
 * Measures, in a debug pass, how well the hull cut lines up with the hull shapes, and keeps the
 * results in public static counters and text samples. While armed, each frame walks through stages
 * 0 to 3: beforeSheet projects the hull boxes to size a screen rectangle and reads the base depth;
 * afterSheet reads depth after the sheet and after the held draw into a private target; afterLids
 * reads depth again; the translucent-stage event makes the last read and calls analyse. Each step
 * checks the stage the one before it set, so a skipped step makes the rest of that frame do
 * nothing. The rectangle, inverse projection, camera and hull snapshots are static fields shared
 * by every step.
 */
package dev.galvimex.whitecap.hull;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.galvimex.whitecap.Whitecap;
import dev.galvimex.whitecap.render.SeaState;
import dev.galvimex.whitecap.render.WaveSurface;
import dev.galvimex.whitecap.render.WhitecapRenderer;
import dev.galvimex.whitecap.render.WhitecapShaders;
import dev.galvimex.whitecap.render.WhitecapVertexFormats;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4d;
import org.joml.Matrix4f;
import org.joml.Vector3d;
import org.joml.Vector4d;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL30;
import org.lwjgl.system.MemoryUtil;

// Reads depth back around every drawn hull at several points of the frame and counts the pixels
// where the water was cut inside a hull (UNDER), a held quad showed outside one (OVER), or the
// translucent water plane still shows inside one (VANILLA).
//
// Enable with -Dwhitecap.tourplan=hulls.
public final class HullProbe {

    /**
     * Read once when the class loads; true only when the system property is exactly "hulls".
     */
    public static final boolean ENABLED = "hulls".equals(
            System.getProperty("whitecap.tourplan", ""));

    /**
     * Gates beforeSheet and afterApply; while false, beforeSheet leaves stage at 0, so no later
     * read or analysis runs that frame.
     */
    public static boolean armed;
    /**
     * When set, the read rectangle is the whole framebuffer, and a frame is measured even if no
     * hull box projects on screen.
     */
    public static boolean wholeScreen;
    /**
     * armedFrames counts armed beforeSheet calls, frames counts analysed frames, and
     * framesWithHull counts analysed frames where the hull registry held any hull.
     */
    public static long armedFrames, frames, framesWithHull;
    /**
     * Pixel totals per class, summed over analysed frames.
     */
    public static long heldPx, drawnPx, underPx, overPx, vanillaPx;
    public static long framesUnder, framesOver, framesVanilla;
    /**
     * framesCrestOverRim counts frames where a wave sample rose above a boat rim; framesTilted
     * counts frames where a boat tilted more than 5 degrees.
     */
    public static long framesCrestOverRim, framesTilted;
    public static long maxHeldPx, maxUnderPx;
    // Time spent inside the probe itself, summed around every read-back.
    public static long probeNanos;
    /**
     * Sum of rw*rh over analysed frames, the number of pixels examined.
     */
    public static long regionPx;
    /**
     * bindChecks counts afterApply checks; bindMisses counts those where unit 4 did not hold the
     * atlas.
     */
    public static long bindChecks, bindMisses;
    /**
     * atlasChecks counts atlas read-backs, atlasBadFrames those with any mismatched texel,
     * atlasWorstTexels the largest mismatch count in one frame.
     */
    public static long atlasChecks, atlasBadFrames, atlasWorstTexels;
    public static double maxCrestOverRim, maxTiltDeg;
    /**
     * Text lines for diagnosis: at most four per pixel class, three bind misses, and GL error
     * lines only while fewer than 16 entries exist; reset empties it.
     */
    public static final List<String> samples = new ArrayList<>();
    /**
     * Per-class sample counters; they keep counting past the cap of four.
     */
    private static int underSamples, overSamples, vanillaSamples;

    /**
     * Base classification tolerance in blocks, widened with distance in inside.
     */
    private static final double TOL = 0.002;

    /**
     * Created lazily by cutType and then reused.
     */
    private static RenderType cutType;
    /**
     * Own depth target at framebuffer size; its depth is copied from the main target before the
     * held draw so held quads are depth-tested against the scene.
     */
    private static TextureTarget cutTarget;
    /**
     * One depth snapshot per read point, rw*rh floats each, row by row from the rectangle's
     * lower-left corner; pixel (i, j) is at index j*rw + i.
     */
    private static FloatBuffer depthBase, depthDrawn, depthHeld, depthLids, depthTranslucent;
    /**
     * capacity is the pixel count the buffers were allocated for; stage is how far the current
     * frame got (0 to 3).
     */
    private static int capacity, stage;

    // The rectangle every depth read is limited to, and the framebuffer size.
    private static int rx, ry, rw, rh, fbW, fbH;

    /**
     * Inverse of projection times model-view, used by unproject to map depth pixels back to
     * camera-relative space.
     */
    private static final Matrix4d invPV = new Matrix4d();
    /**
     * Camera world position; box and pixel positions are relative to it.
     */
    private static Vec3 cam = Vec3.ZERO;
    /**
     * Hull snapshots for the current frame, rebuilt in beforeSheet and tested by inside.
     */
    private static final List<Probed> hulls = new ArrayList<>();

    /**
     * One hull as seen this frame: boats keep the inverted pose and model-space down, ships keep
     * the Hull and the water plane height.
     */
    private static final class Probed {
        Hull.Kind kind;
        // Set on the boat path; null on the ship path.
        BoatHulls.Shape shape;
        /** The recorded pose, inverted. */
        final Matrix4d invPose = new Matrix4d();
        /**
         * World down (0, -1, 0) in the boat's model space, the direction boatHolds sweeps along.
         */
        final Vector3d down = new Vector3d();
        /**
         * Set only on the ship path.
         */
        Hull ship;
        long id;
        // Camera-relative footprint with 0.1 blocks of slack.
        double plane, minX, minZ, maxX, maxZ;
    }

    /**
     * Clears the counters and samples only; armed, wholeScreen, the buffers and the cut target are
     * kept.
     */
    public static void reset() {
        heldPx = drawnPx = underPx = overPx = vanillaPx = 0;
        frames = armedFrames = framesWithHull = framesUnder = framesOver = framesVanilla = 0;
        framesCrestOverRim = framesTilted = 0;
        maxHeldPx = maxUnderPx = regionPx = probeNanos = 0;
        atlasChecks = atlasBadFrames = atlasWorstTexels = 0;
        bindChecks = bindMisses = 0;
        maxCrestOverRim = maxTiltDeg = 0;
        samples.clear();
        underSamples = overSamples = vanillaSamples = 0;
    }

    /**
     * Depth-writing quads with LEQUAL test, no culling and no blending, in the wave vertex format;
     * the output state sends them into cutTarget, which beforeSheet creates, so the type can only
     * draw once a frame has reached that point.
     */
    public static RenderType cutType() {
        if (cutType == null) {
            cutType = RenderType.create("whitecap:probe_cut", WhitecapVertexFormats.WAVE,
                    VertexFormat.Mode.QUADS, 4, false, false,
                    RenderType.CompositeState.builder()
                            .setShaderState(new RenderStateShard.ShaderStateShard(
                                    WhitecapShaders::sheet))
                            .setTextureState(RenderStateShard.BLOCK_SHEET_MIPPED)
                            .setLightmapState(RenderStateShard.LIGHTMAP)
                            .setTransparencyState(RenderStateShard.NO_TRANSPARENCY)
                            .setCullState(RenderStateShard.NO_CULL)
                            .setDepthTestState(RenderStateShard.LEQUAL_DEPTH_TEST)
                            .setWriteMaskState(RenderStateShard.DEPTH_WRITE)
                            // The cut draw lands in cutTarget; the main target is bound again after.
                            .setOutputState(new RenderStateShard.OutputStateShard("whitecap:probe_target",
                                    () -> cutTarget.bindWrite(false),
                                    () -> Minecraft.getInstance().getMainRenderTarget().bindWrite(false)))
                            .createCompositeState(false));
        }
        return cutType;
    }

    /** Sizes the read rectangle around the drawn hulls and records the depth before the sheet. */
    public static void beforeSheet(Matrix4f modelView, Matrix4f projection, Vec3 camera) {
        // Cleared first so that any early return below leaves the later stages inert for this
        // frame.
        stage = 0;
        if (!armed) return;
        armedFrames++;
        long t0 = System.nanoTime();
        Minecraft mc = Minecraft.getInstance();
        RenderTarget main = mc.getMainRenderTarget();
        // The framebuffer size is stored for screen and unproject.
        fbW = main.width;
        fbH = main.height;
        cam = camera;
        // JOML mul multiplies on the right, so pv applies model-view first, then projection,
        // taking camera-relative points to clip space.
        final Matrix4d pv = new Matrix4d().set(projection).mul(new Matrix4d().set(modelView));
        pv.invert(invPV);

        hulls.clear();
        // These are screen-space bounds of all hull boxes. They start empty (min > max), so the
        // test below catches a frame where no corner was projected.
        double minX = Double.POSITIVE_INFINITY, minY = minX, maxX = -minX, maxY = -minX;

        // Boats drawn this frame, plus staged ships.
        final List<Object> drawn = new ArrayList<>(
                Hulls.INSTANCE.boatsDrawn());
        // Boats come from the drawn list; of the staged hulls, only ships are added.
        for (Hull h : Hulls.INSTANCE.staged()) {
            if (h.kind == Hull.Kind.SHIP) drawn.add(h);
        }
        for (Object o : drawn) {
            Probed p = new Probed();
            double[] box;
            // Box in camera-relative coordinates.
            if (o instanceof Hull h) {
                p.kind = h.kind;
                p.ship = h;
                p.id = h.owner;
                // Y bounds stay NaN until the water plane under the ship's centre is known.
                box = new double[] {h.minX - cam.x, Double.NaN, h.minZ - cam.z,
                        h.maxX - cam.x, Double.NaN, h.maxZ - cam.z};
                double plane = WaveSurface.baseSurfaceY(WhitecapRenderer.INSTANCE.store(),
                        0.5 * (h.minX + h.maxX), 0.5 * (h.minZ + h.maxZ));
                if (Double.isNaN(plane)) continue; // no water surface under this ship
                p.plane = plane;
                // The ship box spans from 2 blocks below the plane to the highest wave reach plus
                // 1; for example a plane at 62.9 with a maximum displacement of 1.5 gives world y
                // 60.9 to 65.4.
                box[1] = plane - 2.0 - cam.y;
                box[4] = plane + SeaState.maxDisplacement() + 1.0 - cam.y;
            } else {
                BoatHulls.Drawn d = (BoatHulls.Drawn) o;
                // The raft shape becomes kind RAFT; every other boat shape becomes BOAT.
                p.kind = d.shape == BoatHulls.Shape.RAFT ? Hull.Kind.RAFT : Hull.Kind.BOAT;
                p.shape = d.shape;
                p.id = d.id;
                // boatBox treats the pose as model blocks to camera-relative, so the inverse takes
                // camera-relative points back into model blocks.
                p.invPose.set(d.pose).invert();
                // World down expressed in model space.
                p.invPose.transformDirection(p.down.set(0, -1, 0));
                box = boatBox(d);
            }
            // Only the horizontal footprint is kept, grown by 0.1; inside uses it as a quick
            // reject.
            p.minX = box[0] - 0.1; p.minZ = box[2] - 0.1;
            p.maxX = box[3] + 0.1; p.maxZ = box[5] + 0.1;
            hulls.add(p);
            // Corner c takes x from bit 0, y from bit 1 and z from bit 2; c = 5 is (maxX, minY,
            // maxZ).
            Vector4d[] v = new Vector4d[8];
            for (int c = 0; c < 8; c++) {
                v[c] = pv.transform(new Vector4d(
                        (c & 1) == 0 ? box[0] : box[3],
                        (c & 2) == 0 ? box[1] : box[4],
                        (c & 4) == 0 ? box[2] : box[5], 1));
            }
            for (int c = 0; c < 8; c++) {
                // Corners with w below NEAR_W are near or behind the eye and would project to
                // wrong screen points, so they are skipped.
                if (v[c].w >= NEAR_W) {
                    double[] sxy = screen(v[c]);
                    minX = Math.min(minX, sxy[0]); maxX = Math.max(maxX, sxy[0]);
                    minY = Math.min(minY, sxy[1]); maxY = Math.max(maxY, sxy[1]);
                }
                // Edges crossing the near plane contribute their crossing point.
                for (int bit = 1; bit < 8; bit <<= 1) {
                    // Each edge is visited once, from its corner with that bit clear; when c
                    // already has the bit, e equals c and the pair is skipped.
                    int e = c | bit;
                    if (e == c) continue;
                    Vector4d a = v[c], b = v[e];
                    if ((a.w < NEAR_W) != (b.w < NEAR_W)) {
                        // t puts the crossing at w = NEAR_W; with a.w = -0.95 and b.w = 1.05, t =
                        // 1.0 / 2.0 = 0.5.
                        double t = (NEAR_W - a.w) / (b.w - a.w);
                        double[] sxy = screen(new Vector4d(a).lerp(b, t));
                        minX = Math.min(minX, sxy[0]); maxX = Math.max(maxX, sxy[0]);
                        minY = Math.min(minY, sxy[1]); maxY = Math.max(maxY, sxy[1]);
                    }
                }
            }
        }

        if (wholeScreen) {
            rx = ry = 0; rw = fbW; rh = fbH;
        } else {
            // No hulls, or no point projected, leaves stage at 0, so nothing is read this frame.
            if (hulls.isEmpty() || minX > maxX) return;
            // Two pixels of margin, clamped to the framebuffer; minX 100.3 gives rx 98, and maxX
            // 200.2 gives a right edge of 203 and rw 105.
            rx = (int) Math.max(0, Math.floor(minX) - 2);
            ry = (int) Math.max(0, Math.floor(minY) - 2);
            rw = (int) Math.min(fbW, Math.ceil(maxX) + 2) - rx;
            rh = (int) Math.min(fbH, Math.ceil(maxY) + 2) - ry;
            // A box lying wholly off one side of the screen leaves a width or height of zero or
            // less.
            if (rw <= 0 || rh <= 0) return;
        }
        // Every read fills rw*rh floats, so the five buffers must hold at least that many.
        ensureBuffers(rw * rh);

        // Created at framebuffer size with a depth buffer, and resized whenever the window size
        // changes.
        if (cutTarget == null) {
            cutTarget = new TextureTarget(fbW, fbH, true, Minecraft.ON_OSX);
        } else if (cutTarget.width != fbW || cutTarget.height != fbH) {
            cutTarget.resize(fbW, fbH, Minecraft.ON_OSX);
        }
        checkAtlas();
        // Base depth before the sheet, the reference for both the sheet and the held draw.
        read(main.frameBufferId, depthBase);
        // The cut target starts each frame with the scene depth, so a held quad shows in depthHeld
        // only where it is nearer than the base.
        cutTarget.copyDepthFrom(main);
        // Reached only after a full rectangle and base read, which lets afterSheet run.
        stage = 1;
        probeNanos += System.nanoTime() - t0;
    }

    /** Records the depth after the sheet, then draws the held quads into the cut target. */
    public static void afterSheet(Runnable drawHeld) {
        // Runs only when beforeSheet finished this frame.
        if (stage != 1) return;
        long t0 = System.nanoTime();
        read(Minecraft.getInstance().getMainRenderTarget().frameBufferId, depthDrawn);
        // The read below takes cutTarget's depth, so only what drawHeld writes into cutTarget
        // counts as held.
        drawHeld.run();
        read(cutTarget.frameBufferId, depthHeld);
        stage = 2;
        probeNanos += System.nanoTime() - t0;
    }

    /**
     * The depth after the lids becomes the reference the translucent read is compared with.
     */
    public static void afterLids() {
        if (stage != 2) return;
        long t0 = System.nanoTime();
        read(Minecraft.getInstance().getMainRenderTarget().frameBufferId, depthLids);
        stage = 3;
        probeNanos += System.nanoTime() - t0;
    }

    /**
     * Finishes the frame at the translucent-blocks stage, and only once afterLids has run.
     */
    @SubscribeEvent
    public static void onStage(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;
        if (stage != 3) return;
        long t0 = System.nanoTime();
        read(Minecraft.getInstance().getMainRenderTarget().frameBufferId, depthTranslucent);
        // Set back before the analysis so the next frame starts from beforeSheet.
        stage = 0;
        // The partial tick is used by crestAndTilt to sample the animated wave surface.
        analyse(event.getPartialTick().getGameTimeDeltaPartialTick(false));
        probeNanos += System.nanoTime() - t0;
    }

    private static void analyse(float partialTick) {
        frames++;
        if (Hulls.INSTANCE.count() > 0) framesWithHull++;
        // A long cast keeps the product from overflowing int before it is added.
        regionPx += (long) rw * rh;

        int held = 0, drawn = 0, under = 0, over = 0, vanilla = 0;
        final Vector3d camRel = new Vector3d();
        // UNDER: the sheet wrote a pixel that lies inside a hull.
        // OVER: the held draw wrote a pixel that lies outside every hull.
        // VANILLA: translucent water on the base plane still shows inside a hull.
        for (int j = 0; j < rh; j++) for (int i = 0; i < rw; i++) {
            int k = j * rw + i;
            float z0 = depthBase.get(k), za = depthDrawn.get(k);
            float zc = depthHeld.get(k), zl = depthLids.get(k), zt = depthTranslucent.get(k);

            // A smaller depth is nearer, so za < z0 means something landed in front of the base.
            if (za < z0) { // the sheet wrote this pixel
                drawn++;
                unproject(rx + i, ry + j, za, camRel);
                // Slack -1 shrinks the hulls so pixels at a hull's edge are not counted as UNDER.
                if (inside(camRel, -1)) { under++; sample("UNDER", i, j, camRel); }
            }
            if (zc < z0) { // the held draw wrote this pixel
                held++;
                unproject(rx + i, ry + j, zc, camRel);
                // Slack +1 grows the hulls so held pixels at a hull's edge are not counted as
                // OVER.
                if (!inside(camRel, +1)) { over++; sample("OVER", i, j, camRel); }
            }
            // Compared with the depth after the lids, so only pixels the translucent pass made
            // nearer count.
            if (zt < zl) { // the translucent pass wrote this pixel
                unproject(rx + i, ry + j, zt, camRel);
                // Only translucent pixels on the flat base plane count; wave geometry elsewhere is
                // ignored.
                if (onThePlane(camRel) && inside(camRel, -1)) {
                    vanilla++;
                    sample("VANILLA", i, j, camRel);
                }
            }
        }
        heldPx += held; drawnPx += drawn; underPx += under; overPx += over; vanillaPx += vanilla;
        if (under > 0) framesUnder++;
        if (over > 0) framesOver++;
        if (vanilla > 0) framesVanilla++;
        maxHeldPx = Math.max(maxHeldPx, held);
        maxUnderPx = Math.max(maxUnderPx, under);

        // Runs even when the pixel counts are zero; it samples boats, not depth.
        crestAndTilt(partialTick);
    }

    // How far the wave surface rises above each boat's rim, and how far each boat is tilted.
    private static void crestAndTilt(float pt) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        final List<BoatHulls.Drawn> boats = Hulls.INSTANCE.boatsDrawn();
        double frameOver = Double.NEGATIVE_INFINITY, frameTilt = 0;
        for (BoatHulls.Drawn d : boats) {
            Matrix4d m = new Matrix4d().set(d.pose);
            // The rim height in model pixels is keel minus height, divided by 16 to give blocks;
            // keel 3 and height 9 give -0.375.
            double rim = (d.shape.keel - d.shape.height) / 16.0;
            // Centre and four corners of the rim.
            for (int s = 0; s < 5; s++) {
                // s = 0 is the centre; s = 1 to 4 give (0.8, -0.45), (-0.8, 0.45), (0.8, 0.45) and
                // (-0.8, -0.45).
                double px = s == 0 ? 0 : ((s & 1) == 0 ? -0.8 : 0.8);
                double pz = s == 0 ? 0 : ((s & 2) == 0 ? -0.45 : 0.45);
                Vector3d w = m.transformPosition(new Vector3d(px, rim, pz))
                        .add(cam.x, cam.y, cam.z);
                float surf = WaveSurface.surfaceY(mc.level, pt, w.x, w.z);
                // Points with no surface are skipped; if every point is skipped, frameOver stays
                // negative infinity and counts nothing.
                if (!Float.isNaN(surf)) frameOver = Math.max(frameOver, surf - w.y);
            }
            Vector3d up = m.transformDirection(new Vector3d(0, -1, 0)).normalize();
            // Clamping keeps acos defined when rounding pushes up.y past 1; an up.y of 0.9962
            // gives about 5 degrees.
            frameTilt = Math.max(frameTilt, Math.toDegrees(
                    Math.acos(Math.min(1, Math.max(-1, up.y)))));
        }
        if (frameOver > 0) framesCrestOverRim++;
        if (frameOver > maxCrestOverRim) maxCrestOverRim = frameOver;
        if (frameTilt > 5) framesTilted++;
        maxTiltDeg = Math.max(maxTiltDeg, frameTilt);
    }

    // ---- classification -----------------------------------------------------------------------

    // slack < 0 shrinks the hulls by the tolerance, slack > 0 grows them; the tolerance widens
    // with distance from the camera.
    private static boolean inside(Vector3d camRel, int slack) {
        // The tolerance grows with squared distance: 0.00224 at 10 blocks, 0.026 at 100 blocks.
        double tol = TOL + 2.4e-06 * camRel.lengthSquared();
        for (Probed p : hulls) {
            if (camRel.x < p.minX || camRel.x > p.maxX) continue;
            if (camRel.z < p.minZ || camRel.z > p.maxZ) continue;
            // A boat gets a signed distance, slack times tol; a ship gets the six-neighbour test.
            if (p.kind == Hull.Kind.SHIP ? shipHolds(p, camRel, slack, tol)
                    : boatHolds(p, camRel, slack * tol)) {
                return true;
            }
        }
        return false;
    }

    // The point in model pixels, swept along the model's down direction through the hull's
    // height, tested against the boat's footprint rectangles.
    private static boolean boatHolds(Probed p, Vector3d camRel, double grow) {
        Matrix4d m = p.invPose;
        // invPose applied inline as an affine transform and scaled by 16, so mx, my, mz are model
        // pixels.
        double mx = 16.0 * (m.m00() * camRel.x + m.m10() * camRel.y + m.m20() * camRel.z + m.m30());
        double my = 16.0 * (m.m01() * camRel.x + m.m11() * camRel.y + m.m21() * camRel.z + m.m31());
        double mz = 16.0 * (m.m02() * camRel.x + m.m12() * camRel.y + m.m22() * camRel.z + m.m32());
        Vector3d d = p.down;
        double g = grow * 16.0;
        // The hull's vertical band in model pixels, widened by g at both ends; a negative g
        // narrows it.
        double top = p.shape.keel - p.shape.height - g;
        double bottom = p.shape.keel + g;
        double h0, h1;
        // If down has no y part, the sweep never moves in y, so the point must already lie in the
        // band and the sweep is just the point.
        if (Math.abs(d.y) < 1e-9) {
            if (my < top || my > bottom) return false;
            h0 = h1 = 0;
        } else {
            // a and b are where the sweep along down meets top and bottom; h0 is clamped to 0, so
            // only the part from the point onward counts; with my = 2, top = -6, bottom = 3 and
            // d.y = 1, h runs from 0 to 1.
            double a = (top - my) / d.y;
            double b = (bottom - my) / d.y;
            h0 = Math.max(0, Math.min(a, b));
            h1 = Math.max(a, b);
            if (h1 < h0) return false;
        }
        double x0 = mx + d.x * h0, z0 = mz + d.z * h0;
        double x1 = mx + d.x * h1, z1 = mz + d.z * h1;
        // Main body: 28 by 20 model pixels around the model origin, grown by g.
        if (segmentHitsRect(x0, z0, x1, z1, -14 - g, -10 - g, 14 + g, 10 + g)) return true;
        // A raft has only the main body.
        if (p.shape == BoatHulls.Shape.RAFT) return false;
        // Bow and stern.
        return segmentHitsRect(x0, z0, x1, z1, 14 - g, -8 - g, 16 + g, 8 + g)
                || segmentHitsRect(x0, z0, x1, z1, -16 - g, -9 - g, -14 + g, 9 + g);
    }

    /**
     * Scratch for the entry and exit parameters, reset at the start of each segmentHitsRect call.
     */
    private static final double[] CLIP = new double[2];

    // Liang-Barsky clip of the segment against the rectangle.
    private static boolean segmentHitsRect(double x0, double z0, double x1, double z1,
            double minX, double minZ, double maxX, double maxZ) {
        // A negative grow can turn a thin rectangle inside out; the bow's x range 14-g..16+g is
        // empty once g < -1.
        if (minX > maxX || minZ > maxZ) return false;
        double dx = x1 - x0, dz = z1 - z0;
        double[] t = CLIP;
        t[0] = 0;
        t[1] = 1;
        // Each clip narrows [t0, t1] against one side; the segment hits if the interval stays
        // non-empty after all four, and a zero-length segment reduces to a point-in-rectangle
        // check.
        return clip(-dx, x0 - minX, t) && clip(dx, maxX - x0, t)
                && clip(-dz, z0 - minZ, t) && clip(dz, maxZ - z0, t);
    }

    private static boolean clip(double p, double q, double[] t) {
        // A segment parallel to this side is kept only if it starts on the inner side of it.
        if (p == 0) return q >= 0;
        double r = q / p;
        // p < 0 is where the segment enters across this side, which raises t0; p > 0 is where it
        // leaves, which lowers t1.
        if (p < 0) t[0] = Math.max(t[0], r);
        else t[1] = Math.min(t[1], r);
        return t[0] <= t[1];
    }

    // The point and its six neighbours at distance tol: slack < 0 needs all of them held,
    // slack > 0 any of them.
    private static boolean shipHolds(Probed p, Vector3d camRel, int slack, double tol) {
        boolean centre = shipHoldsAt(p, camRel, 0, 0, 0);
        if (slack < 0 && !centre) return false;
        if (slack > 0 && centre) return true;
        // n = 1 to 6 offset by +tol and -tol along x, then y, then z.
        for (int n = 1; n < 7; n++) {
            boolean yes = shipHoldsAt(p, camRel,
                    n == 1 ? tol : n == 2 ? -tol : 0,
                    n == 3 ? tol : n == 4 ? -tol : 0,
                    n == 5 ? tol : n == 6 ? -tol : 0);
            if (slack < 0 && !yes) return false;
            if (slack > 0 && yes) return true;
        }
        // Reached only when no early exit fired: with slack < 0 every point held, with slack > 0
        // none did.
        return slack < 0;
    }

    private static boolean shipHoldsAt(Probed p, Vector3d camRel, double ox, double oy, double oz) {
        double wx = camRel.x + cam.x + ox;
        double wy = camRel.y + cam.y + oy;
        double wz = camRel.z + cam.z + oz;
        // The last argument is the point's height above the ship's water plane.
        return p.ship.holds(wx, wy, wz, wy - p.plane);
    }

    /**
     * Allocated once at SIZE*SIZE*4 bytes and reused for each atlas read.
     */
    private static ByteBuffer atlasPixels;

    // Near plane in clip-space w for the rectangle projection.
    private static final double NEAR_W = 0.05;

    /** Checks that texture unit 4 holds the atlas after a shader apply. */
    public static void afterApply(int atlas) {
        // Queries texture unit 4's binding, then restores the unit that was active.
        if (!armed || atlas == 0) return;
        int slot = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        GL13.glActiveTexture(GL13.GL_TEXTURE4);
        int bound = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        GL13.glActiveTexture(slot);
        bindChecks++;
        if (bound != atlas) {
            bindMisses++;
            if (bindMisses <= 3) samples.add("unit 4 held texture " + bound
                    + ", not the atlas " + atlas);
        }
    }

    // Reads the mask atlas back and compares it texel for texel with the live masks.
    private static void checkAtlas() {
        HullAtlas atlas = Hulls.INSTANCE.atlas();
        // With no live masks there is nothing to compare, and atlasChecks does not grow.
        if (atlas.liveMasks() == 0) return;
        int id = atlas.textureId();
        int size = HullAtlas.SIZE;
        if (atlasPixels == null) atlasPixels = MemoryUtil.memAlloc(size * size * 4);
        // The texture binding is saved and restored around the read so the frame's state is left
        // as found.
        int previous = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, id);
        // Four-byte alignment fits RGBA bytes, so rows are packed with no padding.
        GL11.glPixelStorei(GL11.GL_PACK_ALIGNMENT, 4);
        atlasPixels.clear();
        GL11.glGetTexImage(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, atlasPixels);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, previous);
        long bad = 0;
        for (HullMask m : atlas.masks()) {
            for (int z = 0; z < m.rows; z++) for (int x = 0; x < m.cols; x++) {
                // Texel (m.x + x, m.y + z) is the four bytes at ((m.y + z)*SIZE + m.x + x)*4,
                // compared as one int with the mask word at z*cols + x.
                if (atlasPixels.getInt(((m.y + z) * size + m.x + x) * 4) != m.words[z * m.cols + x]) {
                    bad++;
                }
            }
        }
        atlasChecks++;
        if (bad > 0) {
            atlasBadFrames++;
            atlasWorstTexels = Math.max(atlasWorstTexels, bad);
        }
    }

    // Window pixel and depth back to a camera-relative position, in double throughout.
    private static void unproject(int px, int py, float d, Vector3d out) {
        // Pixel centres (+0.5) to NDC; depth 0..1 becomes -1..1, which matches the default depth
        // range.
        double ndcX = (px + 0.5) / fbW * 2 - 1;
        double ndcY = (py + 0.5) / fbH * 2 - 1;
        double ndcZ = d * 2 - 1;
        Matrix4d m = invPV;
        double w = m.m03() * ndcX + m.m13() * ndcY + m.m23() * ndcZ + m.m33();
        // Inline inverse transform followed by the perspective divide by w.
        out.set((m.m00() * ndcX + m.m10() * ndcY + m.m20() * ndcZ + m.m30()) / w,
                (m.m01() * ndcX + m.m11() * ndcY + m.m21() * ndcZ + m.m31()) / w,
                (m.m02() * ndcX + m.m12() * ndcY + m.m22() * ndcZ + m.m32()) / w);
    }

    private static void sample(String what, int i, int j, Vector3d camRel) {
        // Post-increment yields the count before this call, so the first four calls of a kind get
        // 0 to 3.
        int n = switch (what) {
            case "UNDER" -> underSamples++;
            case "OVER" -> overSamples++;
            default -> vanillaSamples++;
        };
        if (n >= 4) return; // at most four samples of each kind
        StringBuilder s = new StringBuilder(String.format(Locale.ROOT,
                "%s frame %d px(%d,%d) at cam+(%.3f, %.3f, %.3f)",
                what, frames, rx + i, ry + j, camRel.x, camRel.y, camRel.z));
        float baseY = WaveSurface.baseSurfaceY(WhitecapRenderer.INSTANCE.store(),
                camRel.x + cam.x, camRel.z + cam.z);
        // The point's height against the base plane, signed.
        s.append(String.format(Locale.ROOT, " plane%+.3f", camRel.y + cam.y - baseY));
        for (Probed p : hulls) {
            if (p.kind != Hull.Kind.SHIP) {
                Vector3d g = p.invPose.transformPosition(new Vector3d(camRel)).mul(16);
                s.append(String.format(Locale.ROOT,
                        " | boat %d model px (%.2f, %.2f, %.2f) down (%.3f, %.3f, %.3f)",
                        p.id, g.x, g.y, g.z, p.down.x, p.down.y, p.down.z));
                // Adds the CPU test of any staged hull owned by this boat's id, for comparison
                // with the GPU result.
                for (Hull hm : Hulls.INSTANCE.staged()) if (hm.owner == p.id) {
                    s.append(" cpu-holds=").append(hm.holds(
                            camRel.x + cam.x, camRel.y + cam.y, camRel.z + cam.z, camRel.y + cam.y - baseY));
                }
                continue;
            }
            // Ships are described only when the point lies within a block of their footprint.
            if (camRel.x >= p.minX - 1 && camRel.x <= p.maxX + 1
                    && camRel.z >= p.minZ - 1 && camRel.z <= p.maxZ + 1) {
                s.append(describeShip(p, camRel));
            }
        }
        samples.add(s.toString());
    }

    /**
     * Puts the point in grid space twice: in double straight from world space, and in float
     * through the grid matrix joined with the camera translation, so the two results show
     * precision loss in the float path.
     */
    private static String describeShip(Probed p, Vector3d camRel) {
        Hull h = p.ship;
        Matrix4d m = h.gridFromWorld;
        double gx = camRel.x + cam.x, gy = camRel.y + cam.y, gz = camRel.z + cam.z;
        double ux = m.m00() * gx + m.m10() * gy + m.m20() * gz + m.m30();
        double uy = m.m01() * gx + m.m11() * gy + m.m21() * gz + m.m31();
        double uz = m.m02() * gx + m.m12() * gy + m.m22() * gz + m.m32();
        double lift = gy - p.plane;
        // The same point through a float camera-relative matrix.
        Matrix4d c = new Matrix4d(m).translate(cam.x, cam.y, cam.z);
        Matrix4f f = new Matrix4f().set(c);
        float fx = (float) camRel.x, fy = (float) camRel.y, fz = (float) camRel.z;
        float fgx = f.m00() * fx + f.m10() * fy + f.m20() * fz + f.m30();
        float fgy = f.m01() * fx + f.m11() * fy + f.m21() * fz + f.m31();
        float fgz = f.m02() * fx + f.m12() * fy + f.m22() * fz + f.m32();

        StringBuilder s = new StringBuilder(String.format(Locale.ROOT,
                " | ship %d grid (%.3f, %.3f, %.3f) float (%.3f, %.3f, %.3f)"
                        + " up (%.3f, %.3f, %.3f) lift %.3f plane %.3f"
                        + " mask %dx%d cpu-holds=%s box x %.3f..%.3f z %.3f..%.3f cam (%.3f, %.3f, %.3f)"
                        + " world (%.3f, %.3f, %.3f) hull box x %.3f..%.3f z %.3f..%.3f cols",
                p.id, ux, uy, uz, fgx, fgy, fgz, m.m10(), m.m11(), m.m12(), lift, p.plane,
                h.mask.cols, h.mask.rows, h.holds(gx, gy, gz, lift),
                p.minX, p.maxX, p.minZ, p.maxZ, cam.x, cam.y, cam.z, gx, gy, gz,
                h.minX, h.maxX, h.minZ, h.maxZ));
        // Mask words at five steps along the column from the point down to the plane.
        for (int k = 0; k <= 4; k++) {
            // Steps t from 0 to lift in quarters and moves back along the grid's up column; a lift
            // of 2 gives t = 0, 0.5, 1, 1.5 and 2.
            double t = (double) k / 4 * lift;
            int ci = (int) Math.floor(ux - t * m.m10()), cj = (int) Math.floor(uz - t * m.m12());
            s.append(String.format(Locale.ROOT, " (%d,%d)=%08x", ci, cj, h.mask.word(ci, cj)));
        }
        return s.toString();
    }

    // Whether the point lies on the flat water plane just below the base surface.
    private static boolean onThePlane(Vector3d camRel) {
        float baseY = WaveSurface.baseSurfaceY(WhitecapRenderer.INSTANCE.store(),
                camRel.x + cam.x, camRel.z + cam.z);
        // Accepts points within 0.005 of 0.001 below the base; a base of 63.0 accepts y between
        // 62.994 and 63.004.
        return !Float.isNaN(baseY) && Math.abs((camRel.y + cam.y) - (baseY - 0.001)) < 0.005;
    }

    /**
     * No y flip, so the result is in the same lower-left-origin pixels that glReadPixels uses.
     */
    private static double[] screen(Vector4d clip) {
        return new double[] {(clip.x / clip.w * 0.5 + 0.5) * fbW,
                (clip.y / clip.w * 0.5 + 0.5) * fbH};
    }

    /** Camera-relative bounds of a boat's hull, extended upward by the wave reach. */
    private static double[] boatBox(BoatHulls.Drawn d) {
        double minX = Double.POSITIVE_INFINITY, minY = minX, minZ = minX;
        double maxX = -minX, maxY = -minX, maxZ = -minX;
        Matrix4d m = new Matrix4d().set(d.pose);
        for (int c = 0; c < 8; c++) {
            Vector3d w = m.transformPosition(new Vector3d(
                    (c & 1) == 0 ? -1.05 : 1.05,
                    ((c & 2) == 0 ? d.shape.keel - d.shape.height : d.shape.keel) / 16.0,
                    (c & 4) == 0 ? -0.7 : 0.7));
            minX = Math.min(minX, w.x); minY = Math.min(minY, w.y); minZ = Math.min(minZ, w.z);
            maxX = Math.max(maxX, w.x); maxY = Math.max(maxY, w.y); maxZ = Math.max(maxZ, w.z);
        }
        return new double[] {minX, minY - 0.5, minZ, maxX, maxY + SeaState.maxDisplacement() + 1.5, maxZ};
    }

    // ---- glReadPixels -------------------------------------------------------------------------

    private static void read(int framebuffer, FloatBuffer into) {
        // Reads from the given framebuffer for this call only; the caller's read binding is saved
        // and restored.
        int prev = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
        GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, framebuffer);
        into.clear();
        GL11.glReadPixels(rx, ry, rw, rh, GL11.GL_DEPTH_COMPONENT, GL11.GL_FLOAT, into);
        // Restore the previous read framebuffer.
        GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, prev);
        // glGetError returns any flag set since it was last cleared, not only one raised by this
        // read.
        int err = GL11.glGetError();
        if (err != GL11.GL_NO_ERROR && samples.size() < 16) {
            samples.add("GL error " + err + " reading depth");
        }
    }

    // ---- buffers ------------------------------------------------------------------------------

    private static void ensureBuffers(int wantPixels) {
        // Buffers only grow; a smaller rectangle reuses the larger ones.
        if (wantPixels <= capacity) return;
        if (depthBase != null) {
            MemoryUtil.memFree(depthBase); MemoryUtil.memFree(depthDrawn);
            MemoryUtil.memFree(depthHeld); MemoryUtil.memFree(depthLids);
            MemoryUtil.memFree(depthTranslucent);
        }
        depthBase = MemoryUtil.memAllocFloat(wantPixels);
        depthDrawn = MemoryUtil.memAllocFloat(wantPixels);
        depthHeld = MemoryUtil.memAllocFloat(wantPixels);
        depthLids = MemoryUtil.memAllocFloat(wantPixels);
        depthTranslucent = MemoryUtil.memAllocFloat(wantPixels);
        capacity = wantPixels;
        Whitecap.LOGGER.info("[WhitecapHulls] probe buffers {} px", wantPixels);
    }

    /**
     * The class holds only static members and is never instantiated.
     */
    private HullProbe() {}
}
