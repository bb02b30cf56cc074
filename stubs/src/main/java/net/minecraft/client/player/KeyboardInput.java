// Stand-in for Minecraft 1.21.1 (not served by any registry here): only what Whitecap calls.
package net.minecraft.client.player;

import net.minecraft.client.Options;

/** Keys held: the impulses follow the direction flags. */
public class KeyboardInput extends Input {
    /**
     * Options are ignored; vanilla reads its key mappings from them.
     */
    public KeyboardInput(Options options) {}

    @Override
    public void tick(boolean slow, float slowFactor) {
        forwardImpulse = up == down ? 0 : up ? 1 : -1;
        leftImpulse = left == right ? 0 : left ? 1 : -1;
        if (slow) { forwardImpulse *= slowFactor; leftImpulse *= slowFactor; }
    }
}
