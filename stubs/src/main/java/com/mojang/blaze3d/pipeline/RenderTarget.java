// Stand-in for Minecraft 1.21.1's RenderTarget with NeoForge 21.1's stencil switch (not served by any registry
// here): only what Whitecap calls. No GL exists: a target holds its size and the ids of its (recorded)
// framebuffer and textures; binding records the framebuffer.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.platform.GlStateManager;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

public abstract class RenderTarget {
    public int width;
    public int height;
    public int viewWidth;
    public int viewHeight;
    public final boolean useDepth;
    public int frameBufferId = -1;
    protected int colorTextureId = -1;
    protected int depthBufferId = -1;
    public int filterMode;
    private boolean stencilEnabled;
    private final float[] clearChannels = {1.0F, 1.0F, 1.0F, 0.0F};

    public RenderTarget(boolean useDepth) { this.useDepth = useDepth; }

    public void resize(int width, int height, boolean clearError) {
        destroyBuffers();
        createBuffers(width, height, clearError);
        unbindWrite();
    }

    public void destroyBuffers() {
        unbindRead();
        unbindWrite();
        if (depthBufferId > -1) {
            GlStateManager._deleteTexture(depthBufferId);
            depthBufferId = -1;
        }
        if (colorTextureId > -1) {
            GlStateManager._deleteTexture(colorTextureId);
            colorTextureId = -1;
        }
        if (frameBufferId > -1) {
            GlStateManager._glBindFramebuffer(GL30.GL_FRAMEBUFFER, 0);
            GlStateManager._glDeleteFramebuffers(frameBufferId);
            frameBufferId = -1;
        }
    }

    public void createBuffers(int width, int height, boolean clearError) {
        if (width <= 0 || height <= 0) throw new IllegalArgumentException("Invalid render target size: " + width + "x" + height);
        this.viewWidth = width;
        this.viewHeight = height;
        this.width = width;
        this.height = height;
        this.frameBufferId = GlStateManager.glGenFramebuffers();
        this.colorTextureId = GlStateManager._genTexture();
        if (useDepth) this.depthBufferId = GlStateManager._genTexture();
        setFilterMode(GL11.GL_NEAREST);
        clear(clearError);
    }

    /** Copies the other target's depth into this one (a recorded blit). */
    public void copyDepthFrom(RenderTarget other) {
        GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, other.frameBufferId);
        GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, frameBufferId);
        GlStateManager._glBlitFrameBuffer(0, 0, other.width, other.height, 0, 0, width, height,
                GL11.GL_DEPTH_BUFFER_BIT, GL11.GL_NEAREST);
        GlStateManager._glBindFramebuffer(GL30.GL_FRAMEBUFFER, 0);
    }

    public void setFilterMode(int filterMode) { this.filterMode = filterMode; }

    public void bindRead() { GlStateManager._bindTexture(colorTextureId); }

    public void unbindRead() { GlStateManager._bindTexture(0); }

    public void bindWrite(boolean setViewport) { GlStateManager._glBindFramebuffer(GL30.GL_FRAMEBUFFER, frameBufferId); }

    public void unbindWrite() { GlStateManager._glBindFramebuffer(GL30.GL_FRAMEBUFFER, 0); }

    public void setClearColor(float red, float green, float blue, float alpha) {
        clearChannels[0] = red; clearChannels[1] = green; clearChannels[2] = blue; clearChannels[3] = alpha;
    }

    public void clear(boolean clearError) { bindWrite(true); unbindWrite(); }

    public int getColorTextureId() { return colorTextureId; }

    public int getDepthTextureId() { return depthBufferId; }

    /** NeoForge: turns the stencil on (the buffers are made again with it). */
    public void enableStencil() {
        if (stencilEnabled) return;
        stencilEnabled = true;
        resize(viewWidth, viewHeight, false);
    }

    public boolean isStencilEnabled() { return stencilEnabled; }
}
