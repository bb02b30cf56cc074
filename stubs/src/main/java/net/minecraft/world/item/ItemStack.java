// Stand-in for Minecraft 1.21.1 (not served by any registry here): only what Whitecap calls.
package net.minecraft.world.item;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(Items.AIR, 0);
    private final Item item;

    public ItemStack(Item item) { this(item, 1); }
    /**
     * The count is dropped here, unlike Minecraft, which keeps it.
     */
    public ItemStack(Item item, int count) { this.item = item; }

    public boolean is(Item i) { return item == i; }
}
