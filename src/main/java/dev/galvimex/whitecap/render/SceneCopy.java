package dev.galvimex.whitecap.render;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.GlStateManager;

import dev.galvimex.whitecap.Whitecap;

import net.minecraft.client.Minecraft;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

/**
 * The rendered scene's colour and depth, made readable: a copy of the main target that clear
 * water can sample while the main target is still being drawn to.
 *
 * <p>The copy is a blit off the main target with {@link GlStateManager}. It is owned here and
 * recreated when the main target's size or stencil changes. If the copy ever fails, it is
 * given up for the rest of the session and clear water falls back to its simpler look.
 */
public final class SceneCopy {
    @Nullable
    private static TextureTarget copy;

    private static boolean broken;

    /** Set for a freshly built copy: the next blit is checked for GL errors. */
    private static boolean unchecked;

    @Nullable
    private static String problem;

    private SceneCopy() {}

    /**
     * Copies the main target — colour AND depth — into the copy's own textures.
     *
     * <p>False means no copy is available this frame: the copy failed before, or the main
     * target has no depth or no size.
     */
    public static boolean capture() {
        // Once failed, the copy stays off for the rest of the session and is never retried.
        if (broken) return false;
        RenderTarget main = Minecraft.getInstance().getMainRenderTarget();
        // Without depth or a live, sized framebuffer there is nothing clear water could sample.
        if (!main.useDepth || main.frameBufferId < 0 || main.width <= 0 || main.height <= 0)
            return false;
        try {
            // A stencil mismatch also forces a rebuild, because the blit's depth formats must
            // agree.
            if (copy == null || copy.width != main.width || copy.height != main.height
                    || copy.isStencilEnabled() != main.isStencilEnabled()) {
                rebuild(main);
            }
            var dst = copy;
            // Clear stale errors so the check after the first blit sees only its own.
            if (unchecked) drainErrors();
            GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, main.frameBufferId);
            GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, dst.frameBufferId);
            GlStateManager._glBlitFrameBuffer(
                0, 0, main.width, main.height,
                0, 0, dst.width, dst.height,
                GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT, GL11.GL_NEAREST);
            // Put the write target back before anything else draws — the water goes on top
            // of the scene that was just read.
            main.bindWrite(false);
            // Only the first blit into a new copy pays for a glGetError query. Later blits return
            // right away.
            if (!unchecked) return true;
            unchecked = false;
            // First blit into a new copy: see whether the driver accepted it.
            int err = GL11.glGetError();
            if (err == GL11.GL_NO_ERROR) return true;
            fail("the driver refused the copy (GL error 0x" + Integer.toHexString(err) + ")", null);
            return false;
        } catch (RuntimeException e) {
            // Rebinds the main target before giving up, so drawing carries on into the right
            // framebuffer.
            main.bindWrite(false);
            fail("could not be made: " + e.getMessage(), e);
            return false;
        }
    }

    public static int depthTexture() {
        return copy == null ? 0 : copy.getDepthTextureId();
    }

    public static int colorTexture() {
        return copy == null ? 0 : copy.getColorTextureId();
    }

    public static int width() {
        // Returns 1 rather than 0 when there is no copy.
        return copy == null ? 1 : copy.width;
    }

    public static int height() {
        return copy == null ? 1 : copy.height;
    }

    @Nullable
    public static String problem() {
        // The reason is reported only once the copy has been given up.
        return broken ? problem : null;
    }

    /** Frees the copy's GL objects. */
    public static void release() {
        if (copy != null) {
            copy.destroyBuffers();
            copy = null;
            // Rebind the main target as the write target.
            Minecraft.getInstance().getMainRenderTarget().bindWrite(false);
        }
    }

    private static void rebuild(RenderTarget main) {
        release();
        // With depth: the depth texture is what clear water samples.
        TextureTarget c = new TextureTarget(main.width, main.height, true, Minecraft.ON_OSX);
        // Match the main target's stencil so the blit's depth formats agree.
        if (main.isStencilEnabled()) c.enableStencil();
        // Linear filtering on the copy's textures.
        c.setFilterMode(GL11.GL_LINEAR);
        copy = c;
        // The first blit into a new copy is checked for errors.
        unchecked = true;
        // Restore the write target the allocation bound.
        main.bindWrite(false);
    }

    private static void drainErrors() {
        // Reads at most 16 queued errors, so a driver that keeps reporting cannot hang this loop.
        for (int i = 0; i < 16 && GL11.glGetError() != 0; i++) {}
    }

    private static void fail(String what, @Nullable Exception cause) {
        broken = true;
        problem = what;
        release();
        Whitecap.LOGGER.warn(
                "[Whitecap] clear water's copy of the scene {} — the water falls back to the 1.1 look,"
                        + " clear only in the shallows",
                what, cause);
    }
}
