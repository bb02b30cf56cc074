// Stand-in for Minecraft 1.21.1's RenderTarget with NeoForge 21.1's stencil switch (not served by any registry
// here): only what Whitecap calls. A target is a real OpenGL framebuffer with a colour texture and, with depth, a
// depth (and stencil) texture.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.platform.GlStateManager;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

/**
 * Wraps one OpenGL framebuffer with a colour texture and an optional depth or depth-stencil
 * texture, which it creates, clears, blits and resizes.
 */
public abstract class RenderTarget {
    public int width;
    public int height;
    public int viewWidth;
    public int viewHeight;
    public final boolean useDepth;
    public int frameBufferId = -1;
    protected int colorTextureId = -1;
    protected int depthBufferId = -1;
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
        // Only sizes below one are refused here; Minecraft also refuses any side above its largest
        // supported texture size.
        if (width <= 0 || height <= 0) throw new IllegalArgumentException("Invalid render target size: " + width + "x" + height);
        this.viewWidth = width;
        this.viewHeight = height;
        this.width = width;
        this.height = height;
        this.frameBufferId = GlStateManager.glGenFramebuffers();
        this.colorTextureId = GlStateManager._genTexture();
        GlStateManager._bindTexture(colorTextureId);
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, width, height, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, (java.nio.ByteBuffer) null);
        GlStateManager._glBindFramebuffer(GL30.GL_FRAMEBUFFER, frameBufferId);
        GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, GL11.GL_TEXTURE_2D, colorTextureId, 0);
        if (useDepth) {
            // This depth texture gets no filter or wrap parameters, unlike Minecraft, which sets
            // nearest filtering and edge clamping on it.
            this.depthBufferId = GlStateManager._genTexture();
            GlStateManager._bindTexture(depthBufferId);
            GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, stencilEnabled ? GL30.GL_DEPTH32F_STENCIL8 : GL11.GL_DEPTH_COMPONENT, width, height, 0,
                    stencilEnabled ? GL30.GL_DEPTH_STENCIL : GL11.GL_DEPTH_COMPONENT,
                    stencilEnabled ? GL30.GL_FLOAT_32_UNSIGNED_INT_24_8_REV : GL11.GL_FLOAT, (java.nio.ByteBuffer) null);
            GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, stencilEnabled ? GL30.GL_DEPTH_STENCIL_ATTACHMENT : GL30.GL_DEPTH_ATTACHMENT,
                    GL11.GL_TEXTURE_2D, depthBufferId, 0);
        }
        int status = GL30.glCheckFramebufferStatus(GL30.GL_FRAMEBUFFER);
        if (status != GL30.GL_FRAMEBUFFER_COMPLETE) throw new RuntimeException("glCheckFramebufferStatus returned 0x" + Integer.toHexString(status));
        setFilterMode(GL11.GL_NEAREST);
        clear(clearError);
    }

    /** Copies the other target's depth into this one. */
    public void copyDepthFrom(RenderTarget other) {
        GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, other.frameBufferId);
        GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, frameBufferId);
        GlStateManager._glBlitFrameBuffer(0, 0, other.width, other.height, 0, 0, width, height,
                GL11.GL_DEPTH_BUFFER_BIT, GL11.GL_NEAREST);
        GlStateManager._glBindFramebuffer(GL30.GL_FRAMEBUFFER, 0);
    }

    public void setFilterMode(int filterMode) {
        GlStateManager._bindTexture(colorTextureId);
        GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, filterMode);
        GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, filterMode);
        GlStateManager._bindTexture(0);
    }

    public void unbindRead() { GlStateManager._bindTexture(0); }

    public void bindWrite(boolean setViewport) {
        GlStateManager._glBindFramebuffer(GL30.GL_FRAMEBUFFER, frameBufferId);
        if (setViewport) GL11.glViewport(0, 0, viewWidth, viewHeight);
    }

    public void unbindWrite() { GlStateManager._glBindFramebuffer(GL30.GL_FRAMEBUFFER, 0); }

    /**
     * clearError is ignored here; Minecraft checks for a GL error after clearing when it is true.
     */
    public void clear(boolean clearError) {
        bindWrite(true);
        GL11.glClearColor(clearChannels[0], clearChannels[1], clearChannels[2], clearChannels[3]);
        GL11.glClearDepth(1.0);
        GL11.glClear(GL11.GL_COLOR_BUFFER_BIT | (useDepth ? GL11.GL_DEPTH_BUFFER_BIT : 0));
        unbindWrite();
    }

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
