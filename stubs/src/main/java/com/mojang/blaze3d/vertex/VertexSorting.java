// Stand-in for Minecraft 1.21.1's VertexSorting (not served by any registry here): what the host hands
// RenderSystem.setProjectionMatrix.
package com.mojang.blaze3d.vertex;

import java.util.Arrays;
import java.util.Comparator;

import org.joml.Vector3f;

public interface VertexSorting {
    VertexSorting DISTANCE_TO_ORIGIN = byDistance(0.0F, 0.0F, 0.0F);

    int[] sort(Vector3f[] centroids);

    static VertexSorting byDistance(float x, float y, float z) { return byDistance(v -> -v.distanceSquared(x, y, z)); }

    /**
     * Indices are sorted by ascending function value here, whereas Minecraft's version sorts by
     * descending value, so a function passed in directly comes out in reverse order.
     */
    static VertexSorting byDistance(DistanceFunction function) {
        return centroids -> {
            Integer[] order = new Integer[centroids.length];
            for (int i = 0; i < order.length; i++) order[i] = i;
            Arrays.sort(order, Comparator.comparingDouble(i -> function.apply(centroids[i])));
            return Arrays.stream(order).mapToInt(Integer::intValue).toArray();
        };
    }

    interface DistanceFunction {
        float apply(Vector3f centroid);
    }
}
