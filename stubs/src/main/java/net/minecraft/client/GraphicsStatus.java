// Stand-in for Minecraft 1.21.1 (not served by any registry here): only what Whitecap calls.
package net.minecraft.client;

public enum GraphicsStatus { FAST, FANCY, FABULOUS }
