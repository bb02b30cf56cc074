// Stand-in for Minecraft 1.21.1's SingleQuadParticle (not served by any registry here): only what Whitecap and the Wakes stand-in call.
package net.minecraft.client.particle;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** A particle drawn as one quad facing the camera, at its position between the last tick and this one. */
public abstract class SingleQuadParticle extends Particle {
    protected float quadSize;

    protected SingleQuadParticle(ClientLevel level, double x, double y, double z) {
        super(level, x, y, z);
        this.quadSize = 0.1F * (level.random.nextFloat() * 0.5F + 0.5F) * 2.0F;
    }

    public void render(VertexConsumer buffer, Camera camera, float partialTicks) {
        // The facing comes from the camera's yaw and pitch only, with no roll; in Minecraft a
        // particle's roll also turns the quad.
        Quaternionf facing = new Quaternionf().rotationYXZ(-camera.getYRot() * Mth.DEG_TO_RAD, camera.getXRot() * Mth.DEG_TO_RAD, 0.0F);
        renderRotatedQuad(buffer, camera, facing, partialTicks);
    }

    protected void renderRotatedQuad(VertexConsumer buffer, Camera camera, Quaternionf rotation, float partialTicks) {
        Vec3 cam = camera.getPosition();
        float x = (float) (Mth.lerp(partialTicks, xo, this.x) - cam.x);
        float y = (float) (Mth.lerp(partialTicks, yo, this.y) - cam.y);
        float z = (float) (Mth.lerp(partialTicks, zo, this.z) - cam.z);
        renderRotatedQuad(buffer, rotation, x, y, z, partialTicks);
    }

    /** The quad around (x, y, z), a point relative to the camera. */
    protected void renderRotatedQuad(VertexConsumer buffer, Quaternionf rotation, float x, float y, float z, float partialTicks) {
        float size = getQuadSize(partialTicks);
        int light = getLightColor(partialTicks);
        renderVertex(buffer, rotation, x, y, z, 1.0F, -1.0F, size, getU1(), getV1(), light);
        renderVertex(buffer, rotation, x, y, z, 1.0F, 1.0F, size, getU1(), getV0(), light);
        renderVertex(buffer, rotation, x, y, z, -1.0F, 1.0F, size, getU0(), getV0(), light);
        renderVertex(buffer, rotation, x, y, z, -1.0F, -1.0F, size, getU0(), getV1(), light);
    }

    private void renderVertex(VertexConsumer buffer, Quaternionf rotation, float x, float y, float z, float cornerX, float cornerY,
                              float size, float u, float v, int light) {
        Vector3f corner = new Vector3f(cornerX, cornerY, 0.0F).rotate(rotation).mul(size).add(x, y, z);
        buffer.addVertex(corner.x(), corner.y(), corner.z()).setUv(u, v).setColor(rCol, gCol, bCol, alpha).setLight(light);
    }

    public float getQuadSize(float partialTicks) { return quadSize; }

    protected abstract float getU0();
    protected abstract float getU1();
    protected abstract float getV0();
    protected abstract float getV1();
}
