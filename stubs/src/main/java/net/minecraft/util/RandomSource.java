// Stand-in for Minecraft 1.21.1 (not served by any registry here): only what Whitecap calls.
package net.minecraft.util;

import java.util.Random;

public interface RandomSource {
    /**
     * Minecraft seeds via RandomSupport.generateUniqueSeed(); this takes System.nanoTime() alone.
     */
    static RandomSource create() { return create(System.nanoTime()); }
    static RandomSource create(long seed) {
        Random r = new Random(seed);
        return new RandomSource() {
            @Override public int nextInt(int bound) { return r.nextInt(bound); }
            @Override public boolean nextBoolean() { return r.nextBoolean(); }
            @Override public float nextFloat() { return r.nextFloat(); }
            @Override public double nextDouble() { return r.nextDouble(); }
        };
    }

    int nextInt(int bound);
    boolean nextBoolean();
    float nextFloat();
    double nextDouble();
}
