// Stand-in for Minecraft 1.21.1's EntityRenderDispatcher (not served by any registry here): class identity only (Whitecap's mixins
// and tours name it; nothing draws entities here).
package net.minecraft.client.renderer.entity;

public class EntityRenderDispatcher {
}
