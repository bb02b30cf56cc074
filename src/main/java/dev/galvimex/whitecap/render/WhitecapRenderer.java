/*
 * Draws a sea sheet over the visible tiles once per frame, with an optional outline for a targeted
 * block under that sheet. At frame start the wave clock is advanced and SeaMap is told whether to
 * pack tiles out to the store's effective radius. At the AFTER_BLOCK_ENTITIES stage the renderer
 * takes the visible tiles nearest first and draws the outline. It then flushes pending batches and
 * may capture the scene, before running a sheet pass, an optional probe pass and the lid passes
 * through drawPass. Fields carry state between these steps: outlineDrawn is read by onHighlight,
 * and sceneThisFrame, invProjection, portalPass and clip are read by drawPass.
 */
package dev.galvimex.whitecap.render;

import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.galvimex.whitecap.IrisDetect;
import dev.galvimex.whitecap.Perf;
import dev.galvimex.whitecap.Whitecap;
import dev.galvimex.whitecap.WhitecapConfig;
import dev.galvimex.whitecap.compat.portals.Portals;
import dev.galvimex.whitecap.hull.HullProbe;
import dev.galvimex.whitecap.hull.Hulls;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.RenderHighlightEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

/**
 * Draws the whitecap sheet over the visible tiles, its lids and hull passes,
 * and the outline of a targeted block that lies under the sea.
 */
public final class WhitecapRenderer {

    public static final WhitecapRenderer INSTANCE = new WhitecapRenderer();

    /**
     * Shared with callers through clock(); it is advanced both at frame start and again in the
     * stage event with that stage's partial tick.
     */
    private final WaveClock clock = new WaveClock();
    private final TileStore store = new TileStore();

    /**
     * Wall-clock deadline in milliseconds; it starts at 0, so testing() is false until forceTest
     * is called.
     */
    private long testUntilMillis;

    /**
     * Reset at the start of every AFTER_BLOCK_ENTITIES stage, before any early return, so a frame
     * that draws nothing reports 0.
     */
    private int drawnLastFrame;

    /** How long a freshly shown tile takes to fade in. */
    private static final float TILE_FADE_NANOS = 750_000_000f;

    /** Whether the scene was captured this frame. */
    private boolean sceneThisFrame;

    /** This frame's portal clip plane, for PortalClip. */
    private final float[] clip = {0, 0, 0, 1};

    /** This frame is a portal pass: the hull count is forced to 0. */
    private boolean portalPass;

    /** Inverse of this frame's projection, set when the scene was captured. */
    private final Matrix4f invProjection = new Matrix4f();

    /** Whether the block outline was drawn under the sea this frame. */
    private boolean outlineDrawn;

    private WhitecapRenderer() {}

    public TileStore store() { return store; }

    public WaveClock clock() { return clock; }

    /** Marks a test as running for the given number of milliseconds. */
    public void forceTest(long millis) {
        // For example, forceTest(5000) keeps testing() true for the next five seconds of wall
        // time.
        testUntilMillis = System.currentTimeMillis() + millis;
    }

    public boolean testing() {
        return System.currentTimeMillis() < testUntilMillis;
    }

    /** Tiles drawn by the most recent frame. */
    public int drawnLastFrame() {
        return drawnLastFrame;
    }

    @SubscribeEvent
    public void onFrameStart(RenderFrameEvent.Pre event) {
        ClientLevel level = Portals.fieldLevel();
        // With no level, SeaMap is told packing is not wanted, at radius 0, and the clock is left
        // as it was.
        if (level == null) {
            SeaMap.INSTANCE.want(false, store, 0f);
            return;
        }
        clock.update(level, event.getPartialTick().getGameTimeDeltaPartialTick(false));
        // Packing is wanted only while the sheet is hidden and Whitecap is not standing down; only
        // then are the aux textures bound.
        boolean pack = Whitecap.sheetHidden() && !Whitecap.standingDown();
        SeaMap.INSTANCE.want(pack, store, store.effectiveRadius());
        if (pack) WhitecapRenderTypes.bindAux();
    }

    @SubscribeEvent
    public void onRenderLevelStage(RenderLevelStageEvent event) {
        // Every other stage returns here, before drawnLastFrame is touched.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES) return;
        drawnLastFrame = 0;

        ShaderInstance sh = WhitecapShaders.sheet();
        // sheet() is null whenever the last reload failed to load or link the program, so nothing
        // is drawn until a reload succeeds.
        if (sh == null || Whitecap.standingDown()) return;
        if (Whitecap.sheetHidden()) return;

        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) return;
        if (!Portals.drawsHere()) return;

        boolean portal = Portals.renderingPortal();
        // Portal passes leave the flag as the main view set it, so onHighlight still sees that
        // value.
        if (!portal) outlineDrawn = false;      // recompute for this frame

        Vec3 cam = event.getCamera().getPosition();
        // clip is filled here and uploaded as PortalClip in every pass, whether or not a cut is
        // active.
        boolean cut = Portals.clipPlane(clip, cam);
        float partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        clock.update(level, partialTick);
        // Hulls are staged only for the main view; in portal passes drawPass forces HullCount to 0
        // instead.
        if (!portal) Hulls.INSTANCE.stage(cam, event.getFrustum());

        List<Tile> visible = store.visibleNearestFirst(cam, event.getFrustum());
        if (Perf.ENABLED) Perf.visible(visible.size());
        // Returning here skips the outline, the flush and the scene capture for this frame.
        if (visible.isEmpty()) return;

        long drawStart = Perf.ENABLED ? System.nanoTime() : 0L;

        clock.setSkyColor(level.getSkyColor(cam, partialTick));

        Matrix4f modelView = event.getModelViewMatrix();
        Matrix4f projection = event.getProjectionMatrix();

        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();

        // Outline of a targeted block under the sea; the vanilla one is cancelled in onHighlight.
        if (!portal) outlineDrawn = drawOutlineUnderSea(mc, buffers, event.getPoseStack(), cam);

        // Ending the lines batch now puts the outline into the depth and colour buffers before the
        // sheet covers it.
        buffers.endBatch(RenderType.lines());

        // Flush pending batches before the sheet draws.
        drawWaiting(buffers);

        // Capture runs after the pending batches are flushed, so the copy holds what they drew;
        // portal passes never capture.
        sceneThisFrame = !portal && captureScene();
        // Derived only when a capture succeeded; drawPass reads it only in a sheet pass that uses
        // the scene.
        if (sceneThisFrame) invProjection.set(projection).invert();

        buffers.endBatch(RenderType.waterMask());

        if (HullProbe.ENABLED) HullProbe.beforeSheet(modelView, projection, cam);
        // Stored in a field because drawPass reads it, including in the probe callback.
        portalPass = portal;
        if (cut) Portals.beginClip();
        // Only this pass, with lidPass 0 and hullPass 0, counts toward drawnLastFrame.
        drawnLastFrame = drawPass(sh, mc, modelView, projection, visible, cam, WhitecapRenderTypes.SHEET, 0, 0);
        if (HullProbe.ENABLED) {
            HullProbe.afterSheet(() -> drawPass(sh, mc, modelView, projection, visible, cam, HullProbe.cutType(), 0,
                    1));
        }

        // Lid mode: 0 none, 1 near the surface, 2 below it.
        int lid = lidMode(cam);
        // lidMode gives 2 when the camera is below the base surface and 1 when it is within
        // maxDisplacement plus 0.5 above it; otherwise no lid pass runs.
        if (lid != 0) drawPass(sh, mc, modelView, projection, visible, cam, WhitecapRenderTypes.LID, lid, 0);
        if (!portal && Hulls.INSTANCE.anyDryLid()) {
            // A dry-lid hull pass runs even when lid is 0; it keeps mode 2 below the surface and
            // uses 1 in every other case.
            drawPass(sh, mc, modelView, projection, visible, cam, WhitecapRenderTypes.LID, lid == 2 ? 2 : 1, 1);
        }
        if (HullProbe.ENABLED) HullProbe.afterLids();

        // Clipping is ended only after every pass, so the probe and lid passes are cut by the same
        // plane.
        if (cut) Portals.endClip();

        if (Perf.ENABLED) Perf.drew(System.nanoTime() - drawStart, lid);
    }

    /** Draw the visible tiles through the given layer. Returns how many tiles went out. */
    private int drawPass(ShaderInstance sh, Minecraft mc, Matrix4f modelView, Matrix4f projection,
                         List<Tile> visible, Vec3 cam, RenderType type, int lidPass, int hullPass) {
        // Per-tile rain, fade, noise and sprite uniforms are looked up only in the sheet pass; in
        // other passes they stay null and are skipped.
        boolean sheetPass = lidPass == 0 && hullPass == 0;
        type.setupRenderState();
        WhitecapRenderTypes.bindAux();
        Hulls hulls = Hulls.INSTANCE;
        hulls.bindMasks();

        // Only the plain sheet pass reads the captured scene.
        boolean scene = sceneThisFrame && sheetPass;
        // Units 5 and 6 are bound to 0 when the scene is not used, so no earlier copy is sampled;
        // the finally block clears them again.
        RenderSystem.setShaderTexture(5, scene ? SceneCopy.depthTexture() : 0);
        RenderSystem.setShaderTexture(6, scene ? SceneCopy.colorTexture() : 0);
        int drawn = 0;
        try {
            // Frame-wide uniforms are set before apply(); uniforms that change per tile are
            // uploaded one at a time inside the loop.
            sh.setDefaultUniforms(VertexFormat.Mode.QUADS, modelView, projection, mc.getWindow());
            if (sh.COLOR_MODULATOR != null) sh.COLOR_MODULATOR.set(1f, 1f, 1f, 1f);

            clock.uploadFrameUniforms(sh, store.effectiveRadius());
            Uniform lid = sh.getUniform("LidPass");
            if (lid != null) lid.set(lidPass);
            Uniform sceneMode = sh.getUniform("SceneMode");
            if (sceneMode != null) sceneMode.set(scene ? 1 : 0);
            if (scene) {
                Uniform size = sh.getUniform("SceneSize");
                if (size != null) size.set((float) SceneCopy.width(), (float) SceneCopy.height());
                Uniform inv = sh.getUniform("InvProjMat");
                if (inv != null) inv.set(invProjection);
            }
            hulls.upload(sh);
            // This must follow hulls.upload, because it overwrites the HullCount that upload set.
            if (portalPass) {
                Uniform hc = sh.getUniform("HullCount");
                if (hc != null) hc.set(0);
            }
            Uniform pc = sh.getUniform("PortalClip");
            if (pc != null) pc.set(clip[0], clip[1], clip[2], clip[3]);
            Uniform hp = sh.getUniform("HullPass");
            if (hp != null) hp.set(hullPass);
            Uniform hullTile = sh.getUniform("HullTile");
            if (hullTile != null) hullTile.set(0);

            // Vertices stay tile-local; the camera is subtracted here in double.
            double ox = Math.floor(cam.x), oz = Math.floor(cam.z);
            Uniform fraction = sh.getUniform("CameraFraction");
            // For example, cam.x = -3.25 gives ox = -4 and a fraction of 0.75, so the large part
            // of the position stays in double.
            if (fraction != null) fraction.set((float) (cam.x - ox), (float) (cam.z - oz));
            // After apply, per-tile changes only reach the program through an explicit upload().
            sh.apply();
            if (HullProbe.ENABLED) HullProbe.afterApply(hulls.atlasTexture());

            Uniform origin = sh.getUniform("Origin");
            Uniform seaOrigin = sh.getUniform("SeaOrigin");
            Uniform foamOrigin = sh.getUniform("FoamOrigin");
            Uniform tRain = sheetPass ? sh.getUniform("TileRain") : null;
            Uniform tFade = sheetPass ? sh.getUniform("TileFade") : null;
            Uniform noiseOrigin = sheetPass ? sh.getUniform("NoiseOrigin") : null;
            int sprScale = WhitecapRenderTypes.waterSpriteScale();
            // SpriteOrigin is used only when the water sprite scale is above 1.
            Uniform gridOrigin = sheetPass && sprScale > 1 ? sh.getUniform("SpriteOrigin") : null;
            // These start values match HullTile's 0 set above, while -1 can never equal a real
            // rain or fade value, so the first tile always uploads both.
            int lastMask = 0;
            float lastTileRain = -1f;
            float lastFade = -1f;
            long fadeNow = System.nanoTime();
            for (Tile t : visible) {
                VertexBuffer vb = t.vb;
                // Tiles with no buffer, or an invalid one, are skipped and not counted.
                if (vb == null || vb.isInvalid()) continue;

                // With no hulls, every tile gets mask 0. The lid flag is passed only in the hull
                // lid pass.
                int mask = hulls.count() == 0 ? 0
                        : hulls.tileMask(t, hullPass == 1 && type == WhitecapRenderTypes.LID);
                // A hull pass skips tiles no hull reaches.
                if (hullPass == 1 && mask == 0) continue;
                // Upload only when the mask changes from the previous tile.
                if (hullTile != null && mask != lastMask) {
                    hullTile.set(mask);
                    hullTile.upload();
                    lastMask = mask;
                }
                if (origin != null) {
                    // Origin is relative to the floored camera, so small integer offsets stay
                    // exact as floats; y carries the whole camera height.
                    origin.set((float) (t.ax - ox), (float) -cam.y, (float) (t.az - oz));
                    origin.upload();
                }
                if (seaOrigin != null) {
                    seaOrigin.set(t.seaOrigin[0], t.seaOrigin[1], t.seaOrigin[2], t.seaOrigin[3]);
                    seaOrigin.upload();
                }
                if (foamOrigin != null) {
                    foamOrigin.set(t.foamX, t.foamZ);
                    foamOrigin.upload();
                }
                if (noiseOrigin != null) {
                    // Wraps into 0..1023, so ax = -16 gives 1008.
                    noiseOrigin.set((float) Math.floorMod(t.ax, 1024), (float) Math.floorMod(t.az, 1024));
                    noiseOrigin.upload();
                }
                if (gridOrigin != null) {
                    gridOrigin.set(Math.floorMod(t.ax, sprScale), Math.floorMod(t.az, sprScale));
                    gridOrigin.upload();
                }
                if (tFade != null) {
                    // 1 once settled; otherwise the fraction of the fade-in time elapsed.
                    float f = 1f;
                    // A shownAt of zero or more means the tile is still fading in.
                    if (t.shownAt >= 0) {
                        // For example, 375 ms after shownAt, f = 0.5; at 750 ms or later f is 1,
                        // and shownAt is set to -1 so later frames skip this step.
                        f = Math.min(1f, (fadeNow - t.shownAt) / TILE_FADE_NANOS);
                        if (f >= 1f) t.shownAt = -1;        // settled: stop asking
                    }
                    if (f != lastFade) {
                        tFade.set(f);
                        tFade.upload();
                        lastFade = f;
                    }
                }
                if (tRain != null && mc.level != null) {
                    // Sampled once per tile, then held.
                    if (t.rain < 0f) t.rain = rainsOn(mc.level, t);
                    if (t.rain != lastTileRain) {
                        tRain.set(t.rain);
                        tRain.upload();
                        lastTileRain = t.rain;
                    }
                }
                vb.bind();
                vb.draw();
                drawn++;
            }
            if (origin != null) origin.set(0f, 0f, 0f);
            if (fraction != null) fraction.set(0f, 0f);
            sh.clear();
            VertexBuffer.unbind();
        } finally {
            type.clearRenderState();
            RenderSystem.setShaderTexture(5, 0);
            RenderSystem.setShaderTexture(6, 0);
        }
        return drawn;
    }

    /** Cancels the vanilla outline on a frame where it was already drawn under the sea. */
    @SubscribeEvent
    public void onHighlight(RenderHighlightEvent.Block event) {
        // The flag is consumed, so at most one vanilla highlight is cancelled for each outline
        // drawn.
        if (!outlineDrawn) return;
        outlineDrawn = false;
        event.setCanceled(true);
    }

    /**
     * Draws the outline of the targeted block when it lies at or below the reach
     * of the local sea surface. Returns whether it did.
     */
    private boolean drawOutlineUnderSea(Minecraft mc, MultiBufferSource.BufferSource buffers,
                                        PoseStack poseStack, Vec3 cam) {
        // Returning false in these cases leaves the vanilla outline in place.
        if (mc.options.hideGui || mc.level == null || mc.player == null
                || mc.player.isSpectator() || !mc.player.getAbilities().mayBuild) return false;
        if (!(mc.hitResult instanceof BlockHitResult hit) || hit.getType() != HitResult.Type.BLOCK) return false;

        BlockPos pos = hit.getBlockPos();
        BlockState state = mc.level.getBlockState(pos);
        if (state.isAir() || !mc.level.getWorldBorder().isWithinBounds(pos)) return false;

        // No surface where no tile stands.
        float base = WaveSurface.baseSurfaceY(store, pos.getX() + 0.5, pos.getZ() + 0.5);
        // NaN means no tile covers the column. With base 62 and a displacement of 1.5, a block at
        // y 63 is outlined but one at y 64 is not.
        if (Float.isNaN(base) || pos.getY() > base + SeaState.maxDisplacement()) return false;

        // The camera entity is used when there is one, so the shape matches the current view;
        // otherwise the player is used.
        Entity eye = mc.getCameraEntity() != null ? mc.getCameraEntity() : mc.player;
        VoxelShape shape = state.getShape(mc.level, pos, CollisionContext.of(eye));

        VertexConsumer vc = buffers.getBuffer(RenderType.lines());
        PoseStack.Pose pose = poseStack.last();
        // Offsets are taken in double relative to the camera before narrowing to float.
        double ox = pos.getX() - cam.x, oy = pos.getY() - cam.y, oz = pos.getZ() - cam.z;
        shape.forAllEdges((x1, y1, z1, x2, y2, z2) -> {
            float dx = (float) (x2 - x1), dy = (float) (y2 - y1), dz = (float) (z2 - z1);
            // Each edge's direction is normalised and used as the line normal for both of its
            // vertices.
            float len = Mth.sqrt(dx * dx + dy * dy + dz * dz);
            dx /= len; dy /= len; dz /= len;
            // Translucent black.
            vc.addVertex(pose, (float) (x1 + ox), (float) (y1 + oy), (float) (z1 + oz))
              .setColor(0f, 0f, 0f, 0.4f).setNormal(pose, dx, dy, dz);
            vc.addVertex(pose, (float) (x2 + ox), (float) (y2 + oy), (float) (z2 + oz))
              .setColor(0f, 0f, 0f, 0.4f).setNormal(pose, dx, dy, dz);
        });
        return true;
    }

    /** Flushes the batches still waiting in the buffer source. */
    private static void drawWaiting(MultiBufferSource.BufferSource buffers) {
        // Matched by type name: that buffer source is flushed whole, unless a shader pack is active.
        if (buffers.getClass().getName().endsWith("FullyBufferedMultiBufferSource")) {
            if (!IrisDetect.shaderPackActive())
                buffers.endBatch();
            return;
        }
        // In every other case, the last batch and then each listed sheet and glint type are ended
        // by name.
        buffers.endLastBatch();
        buffers.endBatch(Sheets.translucentCullBlockSheet());
        buffers.endBatch(Sheets.bannerSheet());
        buffers.endBatch(Sheets.shieldSheet());
        buffers.endBatch(RenderType.armorEntityGlint());
        buffers.endBatch(RenderType.glint());
        buffers.endBatch(RenderType.glintTranslucent());
        buffers.endBatch(RenderType.entityGlint());
        buffers.endBatch(RenderType.entityGlintDirect());
    }

    /** Captures the scene for clear water; releases the copy when the option is off. */
    private static boolean captureScene() {
        if (!WhitecapConfig.get().clearWater) {
            // When clear water is off, the copy is released and no scene is used.
            SceneCopy.release();
            return false;
        }
        return SceneCopy.capture();
    }

    /** 1 when it rains at the tile's centre at its highest surface, else 0. */
    private static float rainsOn(ClientLevel level, Tile t) {
        // The sample is taken at the centre column (ax + 8, az + 8) and at the tile's highest
        // surface.
        BlockPos pos = BlockPos.containing(t.ax + 8, t.surfMaxY, t.az + 8);
        return level.getBiome(pos).value().getPrecipitationAt(pos) == Biome.Precipitation.RAIN ? 1f : 0f;
    }

    private int lidMode(Vec3 cam) {
        float base = WaveSurface.baseSurfaceY(store, cam.x, cam.z);
        if (Float.isNaN(base)) return 0;
        if (cam.y < base) return 2;
        // 0 above that band means no lid.
        return cam.y < base + SeaState.maxDisplacement() + 0.5 ? 1 : 0;
    }

}
