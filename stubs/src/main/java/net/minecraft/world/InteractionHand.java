// Stand-in for Minecraft 1.21.1 (not served by any registry here): only what Whitecap calls.
package net.minecraft.world;

public enum InteractionHand { MAIN_HAND, OFF_HAND }
