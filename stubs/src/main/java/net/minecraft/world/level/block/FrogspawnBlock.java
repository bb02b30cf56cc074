// Stand-in for Minecraft 1.21.1 (not served by any registry here): only what Whitecap calls.
package net.minecraft.world.level.block;

import java.util.Set;

public class FrogspawnBlock extends Block {
    public FrogspawnBlock() { super(false, Set.of()); }
}
