// Stand-in for Minecraft 1.21.1's RenderSystem (not served by any registry here): only what Whitecap calls and
// what a host sets: the GL state (set through GlStateManager), the shader and textures bound for the next draw,
// and the matrices.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.shaders.FogShape;
import com.mojang.blaze3d.vertex.VertexSorting;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Matrix4fStack;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL11;

/**
 * Keeps the render thread, the shader, the texture ids (up to twelve) for the next draw, fog, line
 * and light values, and the matrices in static fields, and passes fixed-function state calls on to
 * GlStateManager.
 */
public final class RenderSystem {
    private RenderSystem() {}

    @Nullable private static Thread renderThread;

    private static final int[] shaderTextures = new int[12];
    @Nullable private static ShaderInstance shader;
    private static final float[] shaderColor = {1.0F, 1.0F, 1.0F, 1.0F};
    private static float shaderFogStart;
    private static float shaderFogEnd = 1.0F;
    private static final float[] shaderFogColor = {0.0F, 0.0F, 0.0F, 0.0F};
    private static FogShape shaderFogShape = FogShape.SPHERE;
    private static float shaderGameTime;
    private static float shaderLineWidth = 1.0F;
    private static float shaderGlintAlpha = 1.0F;
    private static final Vector3f[] shaderLightDirections = {new Vector3f(), new Vector3f()};
    private static Matrix4f projectionMatrix = new Matrix4f();
    private static final Matrix4fStack modelViewStack = new Matrix4fStack(16);
    private static Matrix4f modelViewMatrix = new Matrix4f();
    private static Matrix4f textureMatrix = new Matrix4f();

    // ---- threads ----

    /** Makes the calling thread the render thread (Minecraft does this at start-up). */
    public static void initRenderThread() {
        // A second call from the thread already chosen passes here; Minecraft throws whenever a
        // render thread is already set.
        if (renderThread != null && renderThread != Thread.currentThread())
            throw new IllegalStateException("Could not initialize render thread");
        renderThread = Thread.currentThread();
    }

    public static boolean isOnRenderThread() { return Thread.currentThread() == renderThread; }

    public static void assertOnRenderThread() {
        if (!isOnRenderThread()) throw new IllegalStateException("Rendersystem called from wrong thread");
    }

    // ---- fixed-function state ----
    public static void enableBlend() { GlStateManager._enableBlend(); }
    public static void disableBlend() { GlStateManager._disableBlend(); }
    public static void blendFuncSeparate(int srcRgb, int dstRgb, int srcAlpha, int dstAlpha) {
        GlStateManager._blendFuncSeparate(srcRgb, dstRgb, srcAlpha, dstAlpha);
    }
    public static void defaultBlendFunc() {
        blendFuncSeparate(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA, GL11.GL_ONE, GL11.GL_ZERO);
    }
    public static void enableDepthTest() { GlStateManager._enableDepthTest(); }
    public static void disableDepthTest() { GlStateManager._disableDepthTest(); }
    public static void depthFunc(int func) { GlStateManager._depthFunc(func); }
    public static void depthMask(boolean mask) { GlStateManager._depthMask(mask); }
    public static void colorMask(boolean r, boolean g, boolean b, boolean a) { GlStateManager._colorMask(r, g, b, a); }
    public static void enableCull() { GlStateManager._enableCull(); }
    public static void disableCull() { GlStateManager._disableCull(); }
    public static void enablePolygonOffset() { GlStateManager._enablePolygonOffset(); }
    public static void disablePolygonOffset() { GlStateManager._disablePolygonOffset(); }
    public static void polygonOffset(float factor, float units) { GlStateManager._polygonOffset(factor, units); }

    // ---- shader and its textures ----
    public static void setShader(Supplier<ShaderInstance> supplier) { shader = supplier.get(); }

    @Nullable
    public static ShaderInstance getShader() { return shader; }

    public static void setShaderTexture(int unit, int textureId) {
        if (unit >= 0 && unit < shaderTextures.length) shaderTextures[unit] = textureId;
    }

    /** Binds the texture the client's TextureManager holds for the location (loading it on first use). */
    public static void setShaderTexture(int unit, ResourceLocation location) {
        if (unit >= 0 && unit < shaderTextures.length)
            shaderTextures[unit] = Minecraft.getInstance().getTextureManager().getTexture(location).getId();
    }

    public static int getShaderTexture(int unit) {
        return unit >= 0 && unit < shaderTextures.length ? shaderTextures[unit] : 0;
    }

    public static float[] getShaderColor() { return shaderColor; }

    public static void setShaderFogStart(float start) { shaderFogStart = start; }
    public static float getShaderFogStart() { return shaderFogStart; }
    public static void setShaderFogEnd(float end) { shaderFogEnd = end; }
    public static float getShaderFogEnd() { return shaderFogEnd; }
    public static float[] getShaderFogColor() { return shaderFogColor; }
    public static void setShaderFogShape(FogShape shape) { shaderFogShape = shape; }
    public static FogShape getShaderFogShape() { return shaderFogShape; }
    /**
     * Nothing in this stub sets the game time, so it stays 0; Minecraft updates it while the game
     * runs.
     */
    public static float getShaderGameTime() { return shaderGameTime; }
    public static void lineWidth(float width) { shaderLineWidth = width; }
    public static float getShaderLineWidth() { return shaderLineWidth; }
    public static float getShaderGlintAlpha() { return shaderGlintAlpha; }

    public static void setupShaderLights(ShaderInstance instance) {
        if (instance.LIGHT0_DIRECTION != null) instance.LIGHT0_DIRECTION.set(shaderLightDirections[0]);
        if (instance.LIGHT1_DIRECTION != null) instance.LIGHT1_DIRECTION.set(shaderLightDirections[1]);
    }

    // ---- matrices ----
    public static void setProjectionMatrix(Matrix4f projection, VertexSorting sorting) {
        // The vertex sorting is ignored here; Minecraft keeps it alongside the projection.
        projectionMatrix = new Matrix4f(projection);
    }
    public static Matrix4f getProjectionMatrix() { return projectionMatrix; }
    public static Matrix4fStack getModelViewStack() { return modelViewStack; }
    /** Takes the model-view stack's top as the model-view matrix of the next draws. */
    public static void applyModelViewMatrix() { modelViewMatrix = new Matrix4f(modelViewStack); }
    public static Matrix4f getModelViewMatrix() { return modelViewMatrix; }
    public static Matrix4f getTextureMatrix() { return textureMatrix; }

    // ---- draws ----
    /** One indexed draw (the stand-in renderer draws nothing). */
    public static void drawElements(int mode, int count, int type) {
        assertOnRenderThread();
    }
}
