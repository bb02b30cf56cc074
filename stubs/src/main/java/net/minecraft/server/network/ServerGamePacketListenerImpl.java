// Stand-in for Minecraft 1.21.1 (not served by any registry here): only what Whitecap calls.
package net.minecraft.server.network;

import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

/** A player's connection: payloads cross it through their codecs to the client on the other end; chat goes there too. */
public class ServerGamePacketListenerImpl {
    public final ServerPlayer player;
    private final MinecraftServer server;
    private final Set<ResourceLocation> channels;
    private final Consumer<CustomPacketPayload> client;
    private final Consumer<Component> chat;
    private int aboveGroundVehicleTickCount;
    private boolean disconnected;

    /** @param channels the payload channels the client said it has; @param client what the client does with a payload it receives */
    public ServerGamePacketListenerImpl(MinecraftServer server, ServerPlayer player, Set<ResourceLocation> channels,
            Consumer<CustomPacketPayload> client, Consumer<Component> chat) {
        this.server = server; this.player = player; this.channels = channels; this.client = client; this.chat = chat;
        player.connection = this;
    }

    public boolean hasChannel(CustomPacketPayload.Type<?> type) { return channels.contains(type.id()) && NetworkRegistry.has(type.id()); }

    public void send(CustomPacketPayload payload) {
        if (disconnected) return;
        client.accept(NetworkRegistry.roundTrip(payload));
    }

    public void sendSystemMessage(Component message) { if (!disconnected) chat.accept(message); }

    public void disconnect(Component reason) {
        if (disconnected) return;
        chat.accept(Component.literal("Disconnected: ").append(reason));
        disconnected = true;
        server.getPlayerList().remove(player);
    }

    public boolean isDisconnected() { return disconnected; }

    /** Kicks a player whose vehicle has hung in the air for over 80 ticks on a server that allows no flight. */
    public void tick() {
        Entity vehicle = player.getRootVehicle();
        if (vehicle != player && vehicle.getControllingPassenger() == player && floating(vehicle)) {
            if (++aboveGroundVehicleTickCount > 80 && !server.isFlightAllowed()) {
                disconnect(Component.literal("Flying is not enabled on this server"));
            }
        } else {
            aboveGroundVehicleTickCount = 0;
        }
    }

    private static boolean floating(Entity e) {
        BlockPos below = BlockPos.containing(e.getX(), e.getBoundingBox().minY - 0.0625, e.getZ());
        var st = e.level().getBlockState(below);
        return st.isAir() && st.getFluidState().isEmpty();
    }
}
