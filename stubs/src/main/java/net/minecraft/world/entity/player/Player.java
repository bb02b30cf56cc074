// Stand-in for Minecraft 1.21.1 (not served by any registry here): only what Whitecap calls.
package net.minecraft.world.entity.player;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    private final String name;
    private final Abilities abilities = new Abilities();
    public @org.jetbrains.annotations.Nullable net.minecraft.world.entity.projectile.FishingHook fishing;

    protected Player(Level level, String name) {
        super(EntityType.PLAYER, level);
        this.name = name;
    }

    @Override public Component getName() { return Component.literal(name); }
    private net.minecraft.world.item.ItemStack mainHand = net.minecraft.world.item.ItemStack.EMPTY;

    public Abilities getAbilities() { return abilities; }
    /**
     * Only the main hand holds an item here: the off hand always reads as empty and setting it is
     * ignored, unlike the game's Player, which keeps a separate off-hand slot.
     */
    public net.minecraft.world.item.ItemStack getItemInHand(net.minecraft.world.InteractionHand hand) { return hand == net.minecraft.world.InteractionHand.MAIN_HAND ? mainHand : net.minecraft.world.item.ItemStack.EMPTY; }
    public void setItemInHand(net.minecraft.world.InteractionHand hand, net.minecraft.world.item.ItemStack stack) { if (hand == net.minecraft.world.InteractionHand.MAIN_HAND) mainHand = stack; }
    public void onUpdateAbilities() {}
    public boolean isLocalPlayer() { return false; }
    @Override public boolean isControlledByLocalInstance() { return isLocalPlayer() || !level().isClientSide() && !isPassenger(); }
    public abstract void displayClientMessage(Component message, boolean actionBar);

    @Override
    protected void causeFallDamage(float blocks) { if (!abilities.invulnerable) super.causeFallDamage(blocks); }
}
