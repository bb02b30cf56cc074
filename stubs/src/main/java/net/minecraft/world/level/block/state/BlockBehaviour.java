// Stand-in for Minecraft 1.21.1 (not served by any registry here): only what Whitecap calls.
package net.minecraft.world.level.block.state;

public abstract class BlockBehaviour {
    public abstract static class BlockStateBase {
        public abstract boolean isAir();
    }
}
