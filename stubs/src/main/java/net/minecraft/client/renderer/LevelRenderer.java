// Stand-in for Minecraft 1.21.1's LevelRenderer (not served by any registry here): only what Whitecap calls, and
// renderLevel, which a host reaches through GameRenderer.renderLevel: it draws no terrain or entities, but posts
// NeoForge's RenderLevelStageEvent for every stage in vanilla's order (with the highlight event after the block
// entities) and flushes the buffer source where vanilla does. Sections marked dirty are recorded.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderHighlightEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

public class LevelRenderer implements AutoCloseable {
    private final Minecraft minecraft;
    @Nullable private ClientLevel level;
    private int ticks;
    private final Set<SectionPos> dirtySections = new LinkedHashSet<>();

    public LevelRenderer(Minecraft minecraft) { this.minecraft = minecraft; }

    public void setLevel(@Nullable ClientLevel level) {
        this.level = level;
        dirtySections.clear();
    }

    public void tick() { ticks++; }

    /**
     * Only forgets the recorded sections, where vanilla throws away and rebuilds every section of
     * the view.
     */
    public void allChanged() { dirtySections.clear(); }

    public void setBlockDirty(BlockPos pos, BlockState oldState, BlockState newState) {
        setBlocksDirty(pos.getX(), pos.getY(), pos.getZ(), pos.getX(), pos.getY(), pos.getZ());
    }

    public void setBlocksDirty(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        for (int z = minZ - 1; z <= maxZ + 1; z++)
            for (int x = minX - 1; x <= maxX + 1; x++)
                for (int y = minY - 1; y <= maxY + 1; y++)
                    setSectionDirty(SectionPos.blockToSectionCoord(x), SectionPos.blockToSectionCoord(y), SectionPos.blockToSectionCoord(z));
    }

    public void setSectionDirtyWithNeighbors(int sectionX, int sectionY, int sectionZ) {
        for (int z = sectionZ - 1; z <= sectionZ + 1; z++)
            for (int x = sectionX - 1; x <= sectionX + 1; x++)
                for (int y = sectionY - 1; y <= sectionY + 1; y++) setSectionDirty(x, y, z);
    }

    public void setSectionDirty(int sectionX, int sectionY, int sectionZ) { setSectionDirty(sectionX, sectionY, sectionZ, false); }

    private void setSectionDirty(int sectionX, int sectionY, int sectionZ, boolean reRenderOnMainThread) {
        // The flag is ignored and the position is only recorded, so nothing is recompiled, unlike
        // vanilla, which marks that section of its view area to be rebuilt.
        dirtySections.add(SectionPos.of(sectionX, sectionY, sectionZ));
    }

    /** Every entity in view but the camera's own (in first person), posed relative to the camera. */
    private void renderEntities(Camera camera, float partialTick, PoseStack poseStack, MultiBufferSource buffers) {
        if (level == null) return;
        Vec3 cam = camera.getPosition();
        var dispatcher = minecraft.getEntityRenderDispatcher();
        for (var e : level.entitiesForRendering()) {
            if (e == camera.getEntity() && !camera.isDetached()) continue;
            Vec3 p = e.getPosition(partialTick);
            // Every entity is drawn full-bright and none is skipped by the frustum, where vanilla
            // reads each entity's packed light and leaves out those its renderer says are out of
            // view.
            dispatcher.render(e, p.x - cam.x, p.y - cam.y, p.z - cam.z, e.getViewYRot(partialTick), partialTick, poseStack, buffers, 0xF000F0);
        }
    }

    /**
     * One frame of the level, as vanilla orders it. {@code frustumMatrix} is the camera's rotation (the events'
     * model-view matrix); the pose stack handed to the events starts at identity.
     */
    public void renderLevel(DeltaTracker deltaTracker, boolean renderBlockOutline, Camera camera, GameRenderer gameRenderer,
                            LightTexture lightTexture, Matrix4f frustumMatrix, Matrix4f projectionMatrix) {
        RenderSystem.assertOnRenderThread();
        Vec3 cam = camera.getPosition();
        Frustum frustum = new Frustum(frustumMatrix, projectionMatrix);
        frustum.prepare(cam.x, cam.y, cam.z);
        PoseStack poseStack = new PoseStack();
        MultiBufferSource.BufferSource buffers = minecraft.renderBuffers().bufferSource();
        RenderSystem.getModelViewStack().pushMatrix();
        RenderSystem.getModelViewStack().mul(frustumMatrix);
        RenderSystem.applyModelViewMatrix();
        try {
            Stage stages = new Stage(poseStack, frustumMatrix, projectionMatrix, deltaTracker, camera, frustum);
            stages.post(RenderLevelStageEvent.Stage.AFTER_SKY);
            stages.post(RenderLevelStageEvent.Stage.AFTER_SOLID_BLOCKS);
            stages.post(RenderLevelStageEvent.Stage.AFTER_CUTOUT_MIPPED_BLOCKS_BLOCKS);
            stages.post(RenderLevelStageEvent.Stage.AFTER_CUTOUT_BLOCKS);
            renderEntities(camera, deltaTracker.getGameTimeDeltaPartialTick(false), poseStack, buffers);
            buffers.endLastBatch();
            stages.post(RenderLevelStageEvent.Stage.AFTER_ENTITIES);
            stages.post(RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES);
            buffers.endLastBatch();
            buffers.endBatch(Sheets.translucentCullBlockSheet());
            buffers.endBatch(Sheets.bannerSheet());
            buffers.endBatch(Sheets.shieldSheet());
            buffers.endBatch(RenderType.armorEntityGlint());
            buffers.endBatch(RenderType.glint());
            buffers.endBatch(RenderType.glintTranslucent());
            buffers.endBatch(RenderType.entityGlint());
            buffers.endBatch(RenderType.entityGlintDirect());
            buffers.endBatch(RenderType.waterMask());
            if (renderBlockOutline && minecraft.hitResult instanceof BlockHitResult hit && hit.getType() == HitResult.Type.BLOCK) {
                // Vanilla draws its outline unless a listener cancelled the event (nothing is drawn here).
                NeoForge.EVENT_BUS.post(new RenderHighlightEvent.Block(this, camera, hit, deltaTracker, poseStack, buffers));
                buffers.endBatch(RenderType.lines());
            }
            buffers.endBatch();
            stages.post(RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS);
            stages.post(RenderLevelStageEvent.Stage.AFTER_TRIPWIRE_BLOCKS);
            stages.post(RenderLevelStageEvent.Stage.AFTER_PARTICLES);
            stages.post(RenderLevelStageEvent.Stage.AFTER_WEATHER);
            buffers.endBatch();
            stages.post(RenderLevelStageEvent.Stage.AFTER_LEVEL);
        } finally {
            RenderSystem.getModelViewStack().popMatrix();
            RenderSystem.applyModelViewMatrix();
        }
    }

    /** What each stage's event carries. */
    private final class Stage {
        private final PoseStack poseStack;
        private final Matrix4f modelView;
        private final Matrix4f projection;
        private final DeltaTracker deltaTracker;
        private final Camera camera;
        private final Frustum frustum;

        Stage(PoseStack poseStack, Matrix4f modelView, Matrix4f projection, DeltaTracker deltaTracker, Camera camera, Frustum frustum) {
            this.poseStack = poseStack;
            this.modelView = modelView;
            this.projection = projection;
            this.deltaTracker = deltaTracker;
            this.camera = camera;
            this.frustum = frustum;
        }

        void post(RenderLevelStageEvent.Stage stage) {
            NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(stage, LevelRenderer.this, poseStack, modelView, projection, ticks,
                    deltaTracker, camera, frustum));
        }
    }

    /**
     * Frees nothing, unlike vanilla, which closes its post-effect chains here.
     */
    @Override
    public void close() {}
}
