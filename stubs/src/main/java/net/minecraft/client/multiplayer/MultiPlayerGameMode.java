// Stand-in for Minecraft 1.21.1 (not served by any registry here): only what Whitecap calls.
package net.minecraft.client.multiplayer;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;

/** Using an item: the use goes to the server, which uses what the player holds there (the client is not told what that is). */
public class MultiPlayerGameMode {
    private final ClientPacketListener connection;

    public MultiPlayerGameMode(ClientPacketListener connection) { this.connection = connection; }

    public InteractionResult useItem(Player player, InteractionHand hand) {
        connection.sendUseItem(hand);
        // Always PASS; vanilla also uses the item on the client.
        return InteractionResult.PASS;
    }
}
