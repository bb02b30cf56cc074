// Stand-in for NeoForge 21.1's RenderLevelStageEvent (not served by any registry here): only what Whitecap calls.
// Posted on the game bus once per stage of the level's rendering (LevelRenderer.renderLevel posts them in order).
package net.neoforged.neoforge.client.event;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.culling.Frustum;
import net.neoforged.bus.api.Event;

import org.joml.Matrix4f;

public class RenderLevelStageEvent extends Event {
    private final Stage stage;
    private final PoseStack poseStack;
    private final Matrix4f modelViewMatrix;
    private final Matrix4f projectionMatrix;
    private final DeltaTracker partialTick;
    private final Camera camera;
    private final Frustum frustum;

    /**
     * NeoForge keeps the level renderer and render tick for getLevelRenderer and getRenderTick;
     * this stub drops both arguments and has no such getters.
     */
    public RenderLevelStageEvent(Stage stage, LevelRenderer levelRenderer, PoseStack poseStack, Matrix4f modelViewMatrix,
                                 Matrix4f projectionMatrix, int renderTick, DeltaTracker partialTick, Camera camera,
                                 Frustum frustum) {
        this.stage = stage;
        this.poseStack = poseStack;
        this.modelViewMatrix = modelViewMatrix;
        this.projectionMatrix = projectionMatrix;
        this.partialTick = partialTick;
        this.camera = camera;
        this.frustum = frustum;
    }

    public Stage getStage() { return stage; }
    public PoseStack getPoseStack() { return poseStack; }
    public Matrix4f getModelViewMatrix() { return modelViewMatrix; }
    public Matrix4f getProjectionMatrix() { return projectionMatrix; }
    public DeltaTracker getPartialTick() { return partialTick; }
    public Camera getCamera() { return camera; }
    public Frustum getFrustum() { return frustum; }

    /** A point in the level's rendering, in the order the stages come. */
    public static final class Stage {
        private static final List<Stage> ORDER = new ArrayList<>();

        public static final Stage AFTER_SKY = register("after_sky");
        public static final Stage AFTER_SOLID_BLOCKS = register("after_solid_blocks");
        public static final Stage AFTER_CUTOUT_MIPPED_BLOCKS_BLOCKS = register("after_cutout_mipped_blocks");
        public static final Stage AFTER_CUTOUT_BLOCKS = register("after_cutout_blocks");
        public static final Stage AFTER_ENTITIES = register("after_entities");
        public static final Stage AFTER_BLOCK_ENTITIES = register("after_block_entities");
        public static final Stage AFTER_TRANSLUCENT_BLOCKS = register("after_translucent_blocks");
        public static final Stage AFTER_TRIPWIRE_BLOCKS = register("after_tripwire_blocks");
        public static final Stage AFTER_PARTICLES = register("after_particles");
        public static final Stage AFTER_WEATHER = register("after_weather");
        public static final Stage AFTER_LEVEL = register("after_level");

        private final String name;

        private Stage(String name) { this.name = name; }

        /**
         * NeoForge lets mods add stages through its RegisterStageEvent; here the stages are only
         * the constants above, made by this private method.
         */
        private static Stage register(String name) {
            Stage stage = new Stage(name);
            ORDER.add(stage);
            return stage;
        }

        @Override
        public String toString() { return name; }
    }
}
