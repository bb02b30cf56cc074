// Stand-in for Minecraft 1.21.1's GameRenderer (not served by any registry here): only what Whitecap calls, and
// renderLevel, which the client runs once per frame: it sets the camera up, fogs the view by the fluid the camera
// is in, makes vanilla's projection and camera rotation, has the LevelRenderer run the level's stages, then draws
// the screen effects in first person.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.shaders.FogShape;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexSorting;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.material.FogType;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

public class GameRenderer implements AutoCloseable {
    public static final float PROJECTION_Z_NEAR = 0.05F;

    private final Minecraft minecraft;
    private final Camera mainCamera = new Camera();
    private final LightTexture lightTexture;
    /**
     * Fixed at 70; vanilla takes the fov option and its modifiers.
     */
    private float fov = 70.0F;
    private boolean renderBlockOutline = true;

    public GameRenderer(Minecraft minecraft) {
        this.minecraft = minecraft;
        this.lightTexture = new LightTexture(this, minecraft);
    }

    public Camera getMainCamera() { return mainCamera; }

    public LightTexture lightTexture() { return lightTexture; }

    public float getRenderDistance() { return minecraft.options.getEffectiveRenderDistance() * 16.0F; }

    /** Vanilla's perspective: the fov, the main target's aspect, near 0.05, far four times the render distance. */
    public Matrix4f getProjectionMatrix(double fov) {
        var target = minecraft.getMainRenderTarget();
        return new Matrix4f().perspective((float) Math.toRadians(fov), (float) target.width / (float) target.height,
                PROJECTION_Z_NEAR, Math.max(getRenderDistance() * 4.0F, 32.0F));
    }

    /**
     * One frame of the level: the camera follows the camera entity, then the LevelRenderer posts each
     * RenderLevelStageEvent with the camera's rotation as the model-view matrix and vanilla's projection.
     */
    public void renderLevel(DeltaTracker deltaTracker) {
        if (minecraft.level == null) return;
        Entity eye = minecraft.getCameraEntity();
        if (eye == null) return;
        float partialTick = deltaTracker.getGameTimeDeltaPartialTick(true);
        mainCamera.setup(minecraft.level, eye, !minecraft.options.getCameraType().isFirstPerson(),
                minecraft.options.getCameraType() == net.minecraft.client.CameraType.THIRD_PERSON_FRONT, partialTick);
        // The fog, as vanilla sets it up for the fluid the camera is in.
        boolean water = mainCamera.getFluidInCamera() == FogType.WATER;
        // Vanilla shortens water fog by biome and water vision; here the end is fixed at 96.
        RenderSystem.setShaderFogStart(water ? -8.0F : getRenderDistance() - Mth.clamp(getRenderDistance() / 10.0F, 4.0F, 64.0F));
        RenderSystem.setShaderFogEnd(water ? 96.0F : getRenderDistance());
        RenderSystem.setShaderFogShape(water ? FogShape.SPHERE : FogShape.CYLINDER);
        // Unlike vanilla, no view bobbing or hurt tilt is applied.
        Matrix4f projection = getProjectionMatrix(fov);
        RenderSystem.setProjectionMatrix(projection, VertexSorting.DISTANCE_TO_ORIGIN);
        Quaternionf rotation = new Quaternionf().rotationYXZ((float) Math.PI - mainCamera.getYRot() * ((float) Math.PI / 180F),
                -mainCamera.getXRot() * ((float) Math.PI / 180F), 0.0F);
        Matrix4f modelView = new Matrix4f().rotation(rotation.conjugate(new Quaternionf()));
        minecraft.levelRenderer.renderLevel(deltaTracker, renderBlockOutline, mainCamera, this, lightTexture, modelView, projection);
        if (minecraft.options.getCameraType().isFirstPerson()) ScreenEffectRenderer.renderScreenEffect(minecraft, new PoseStack());
    }

    @Override
    public void close() { lightTexture.close(); }
}
