// Stand-in for Wakes Reforged 1.21.1's WakeRenderer (not served by any registry here): only what Whitecap reads and hooks.
package com.leclowndu93150.wakes.render;

import com.leclowndu93150.wakes.simulation.Brick;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.Camera;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/** Draws each brick's trail as one flat quad on the plane of the surface it was laid on. */
public final class WakeRenderer {
    private WakeRenderer() {}

    /** One brick: its trail goes into the texture, then a quad {@code dim} blocks square at the brick's height, relative to the camera. */
    public static void render(Matrix4f matrix, Camera camera, Brick brick, WakeTexture texture) {
        if (!brick.hasPopulatedPixels()) return;
        texture.loadTexture(brick);
        RenderSystem.setShaderTexture(0, texture.getId());
        Vec3 cam = camera.getPosition();
        float x = (float) (brick.pos.x - cam.x), y = (float) (brick.pos.y - cam.y), z = (float) (brick.pos.z - cam.z);
        BufferBuilder buffer = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
        buffer.addVertex(matrix, x, y, z).setUv(0.0F, 0.0F).setColor(1.0F, 1.0F, 1.0F, 1.0F);
        buffer.addVertex(matrix, x, y, z + brick.dim).setUv(0.0F, 1.0F).setColor(1.0F, 1.0F, 1.0F, 1.0F);
        buffer.addVertex(matrix, x + brick.dim, y, z + brick.dim).setUv(1.0F, 1.0F).setColor(1.0F, 1.0F, 1.0F, 1.0F);
        buffer.addVertex(matrix, x + brick.dim, y, z).setUv(1.0F, 0.0F).setColor(1.0F, 1.0F, 1.0F, 1.0F);
        BufferUploader.drawWithShader(buffer.buildOrThrow());
    }
}
