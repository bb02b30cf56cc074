// Stand-in for Minecraft 1.21.1's AbstractTexture (not served by any registry here): only what Whitecap calls.
// The GL id is a recorded one; the filter set is kept.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.GlStateManager;

import java.io.IOException;

import net.minecraft.server.packs.resources.ResourceManager;

import org.lwjgl.opengl.GL11;

public abstract class AbstractTexture implements AutoCloseable {
    public static final int NOT_ASSIGNED = -1;

    protected int id = NOT_ASSIGNED;

    public void setFilter(boolean blur, boolean mipmap) {
        bind();
        int min = blur ? (mipmap ? GL11.GL_LINEAR_MIPMAP_LINEAR : GL11.GL_LINEAR) : (mipmap ? GL11.GL_NEAREST_MIPMAP_LINEAR : GL11.GL_NEAREST);
        GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, min);
        GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, blur ? GL11.GL_LINEAR : GL11.GL_NEAREST);
    }

    public int getId() {
        if (id == NOT_ASSIGNED) id = GlStateManager._genTexture();
        return id;
    }

    public void releaseId() {
        if (id != NOT_ASSIGNED) {
            GlStateManager._deleteTexture(id);
            id = NOT_ASSIGNED;
        }
    }

    public abstract void load(ResourceManager resourceManager) throws IOException;

    /**
     * Binds at once; Minecraft defers a bind made off the render thread.
     */
    public void bind() { GlStateManager._bindTexture(getId()); }

    @Override
    public void close() {}
}
