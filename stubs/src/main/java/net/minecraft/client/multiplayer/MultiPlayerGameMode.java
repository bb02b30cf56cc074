// Stand-in for Minecraft 1.21.1 (not served by any registry here): only what Whitecap calls.
package net.minecraft.client.multiplayer;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;

/** Using an item: a rod casts a hook, or reels the cast one in; nothing else is used. */
public class MultiPlayerGameMode {
    public InteractionResult useItem(Player player, InteractionHand hand) {
        if (!player.getItemInHand(hand).is(net.minecraft.world.item.Items.FISHING_ROD)) return InteractionResult.PASS;
        if (player.fishing != null) { player.fishing.discard(); return InteractionResult.SUCCESS; }
        var hook = new net.minecraft.world.entity.projectile.FishingHook(player, player.level());
        hook.moveTo(player.getX(), player.getEyeY(), player.getZ(), player.getYRot(), 0);
        hook.setDeltaMovement(player.getLookAngle().scale(0.6));
        player.level().addFreshEntity(hook);
        return InteractionResult.SUCCESS;
    }
}
