// Stand-in for Minecraft 1.21.1 (not served by any registry here): only what Whitecap calls.
package net.minecraft.util;

public class Tuple<A, B> {
    private A a;

    /**
     * b is dropped in this stub.
     */
    public Tuple(A a, B b) { this.a = a; }

    public A getA() { return a; }
}
