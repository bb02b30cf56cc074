// Stand-in for Minecraft 1.21.1's Frustum (not served by any registry here): only what Whitecap calls. Real
// culling: JOML's FrustumIntersection on projection x model-view, boxes tested relative to the camera.
package net.minecraft.client.renderer.culling;

import net.minecraft.world.phys.AABB;

import org.joml.FrustumIntersection;
import org.joml.Matrix4f;

public class Frustum {
    private final FrustumIntersection intersection = new FrustumIntersection();
    private final Matrix4f matrix = new Matrix4f();
    private double camX;
    private double camY;
    private double camZ;

    public Frustum(Matrix4f frustum, Matrix4f projection) {
        projection.mul(frustum, matrix);
        intersection.set(matrix);
    }

    public void prepare(double camX, double camY, double camZ) {
        this.camX = camX;
        this.camY = camY;
        this.camZ = camZ;
    }

    public boolean isVisible(AABB aabb) {
        return intersection.testAab((float) (aabb.minX - camX), (float) (aabb.minY - camY), (float) (aabb.minZ - camZ),
                (float) (aabb.maxX - camX), (float) (aabb.maxY - camY), (float) (aabb.maxZ - camZ));
    }
}
