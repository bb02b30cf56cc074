// Stand-in for Minecraft 1.21.1 (not served by any registry here): only what Whitecap calls.
package net.minecraft.world.item;

public final class Items {
    public static final Item AIR = new Item("air");
    public static final Item FISHING_ROD = new Item("fishing_rod");
    public static final Item OAK_PLANKS = new Item("oak_planks");
    public static final Item OAK_LOG = new Item("oak_log");
    public static final Item PUMPKIN = new Item("pumpkin");
    public static final Item COD = new Item("cod");
    public static final Item CHEST = new Item("chest");

    private Items() {}
}
