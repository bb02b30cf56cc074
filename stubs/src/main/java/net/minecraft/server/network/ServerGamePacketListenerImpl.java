// Stand-in for Minecraft 1.21.1 (not served by any registry here): only what Whitecap calls.
package net.minecraft.server.network;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.jetbrains.annotations.Nullable;

/**
 * A player's connection. Payloads cross it through their codecs, and chat goes to the other end. When that end is a
 * game client's listener (the game's local connection in single player), the client is also told of the player's
 * level: its entities added, moved and removed, their riders, the weather, the player's teleports; and the client's
 * moves, commands and item uses come back here.
 */
public class ServerGamePacketListenerImpl {
    public final ServerPlayer player;
    private final MinecraftServer server;
    private final Set<ResourceLocation> channels;
    private final @Nullable ClientPacketListener client;
    private final Consumer<CustomPacketPayload> payloads;
    private final Consumer<Component> chat;
    private int aboveGroundVehicleTickCount;
    private double vehicleY;
    private boolean disconnected;

    /** What the client was last told of each entity of the level it is in. */
    private record Sent(Vec3 pos, float yRot, float xRot, Vec3 motion, List<Integer> passengers) {
        static Sent of(Entity e) {
            List<Integer> passengers = new ArrayList<>();
            for (Entity p : e.getPassengers()) passengers.add(p.getId());
            return new Sent(e.position(), e.getYRot(), e.getXRot(), e.getDeltaMovement(), passengers);
        }

        boolean samePlace(Sent o) { return pos.equals(o.pos) && yRot == o.yRot && xRot == o.xRot && motion.equals(o.motion); }
    }

    private final Map<Integer, Sent> sent = new HashMap<>();
    private Level sentLevel;
    private float sentRain = -1, sentThunder = -1;

    /**
     * @param channels the payload channels the client said it has; @param client the game client's listener on the
     * other end, or null for an end that only takes payloads and chat; @param payloads what the client does with a
     * payload it receives
     */
    public ServerGamePacketListenerImpl(MinecraftServer server, ServerPlayer player, Set<ResourceLocation> channels,
            @Nullable ClientPacketListener client, Consumer<CustomPacketPayload> payloads, Consumer<Component> chat) {
        this.server = server; this.player = player; this.channels = channels; this.client = client; this.payloads = payloads; this.chat = chat;
        this.sentLevel = player.level();
        player.connection = this;
        if (client != null) client.connect(this);
    }

    public boolean hasChannel(CustomPacketPayload.Type<?> type) { return channels.contains(type.id()) && NetworkRegistry.has(type.id()); }

    public void send(CustomPacketPayload payload) {
        if (disconnected) return;
        payloads.accept(NetworkRegistry.roundTrip(payload));
    }

    public void sendSystemMessage(Component message) { if (!disconnected) chat.accept(message); }

    /** The server drops the player, saying why in its chat: the client leaves. */
    public void disconnect(Component reason) {
        if (disconnected) return;
        chat.accept(Component.literal("Disconnected: ").append(reason));
        onDisconnect();
        if (client != null) client.handleDisconnect();
    }

    /** The connection closed: the player leaves the server. */
    public void onDisconnect() {
        if (disconnected) return;
        disconnected = true;
        server.getPlayerList().remove(player);
    }

    public boolean isDisconnected() { return disconnected; }

    /**
     * Kicks a player whose vehicle has hung in the air (over air, and not falling) for over 80 ticks on a server that
     * allows no flight; then tells the client what changed.
     */
    public void tick() {
        Entity vehicle = player.getRootVehicle();
        boolean falling = vehicle.getY() < vehicleY - 0.03125;
        vehicleY = vehicle.getY();
        if (vehicle != player && vehicle.getControllingPassenger() == player && !falling && floating(vehicle)) {
            if (++aboveGroundVehicleTickCount > 80 && !server.isFlightAllowed()) {
                disconnect(Component.literal("Flying is not enabled on this server"));
            }
        } else {
            aboveGroundVehicleTickCount = 0;
        }
        if (client != null && !disconnected) sendChanges();
    }

    private static boolean floating(Entity e) {
        // Only the block under the vehicle's centre is checked, while Minecraft checks every block
        // around and just below its box.
        BlockPos below = BlockPos.containing(e.getX(), e.getBoundingBox().minY - 0.0625, e.getZ());
        var st = e.level().getBlockState(below);
        return st.isAir() && st.getFluidState().isEmpty();
    }

    // ---- to the client ----

    /** The server put the player somewhere: in another dimension the client is first given that level. */
    public void teleport(double x, double y, double z, float yRot, float xRot) {
        if (client == null || disconnected) return;
        if (player.level() != sentLevel) {
            sentLevel = player.level();
            sent.clear();
            sentRain = sentThunder = -1;
            client.handleRespawn(sentLevel.dimension(), sentLevel.biomeLayout());
        }
        client.handlePlayerPosition(x, y, z, yRot, xRot);
    }

    /** The level's entities the client has not seen, has seen elsewhere, or has seen that are gone; their riders; the weather. */
    private void sendChanges() {
        ServerLevel level = player.serverLevel();
        Map<Integer, Sent> now = new HashMap<>();
        for (Entity e : level.getAllEntities()) {
            if (e == player || e.isRemoved()) continue;
            Sent s = Sent.of(e), was = sent.get(e.getId());
            now.put(e.getId(), s);
            if (was == null) {
                client.handleAddEntity(e.getId(), e.getType(), e.getX(), e.getY(), e.getZ(), e.getYRot(), e.getXRot(), e.getDeltaMovement(), e.getAddEntityData());
            } else if (!s.samePlace(was)) {
                client.handleMoveEntity(e.getId(), e.getX(), e.getY(), e.getZ(), e.getYRot(), e.getXRot(), e.getDeltaMovement());
            }
        }
        for (int id : sent.keySet()) if (!now.containsKey(id)) client.handleRemoveEntity(id);
        for (Map.Entry<Integer, Sent> e : now.entrySet()) {
            Sent was = sent.get(e.getKey());
            List<Integer> riders = e.getValue().passengers();
            if (was == null ? !riders.isEmpty() : !was.passengers().equals(riders)) client.handleSetPassengers(e.getKey(), riders);
        }
        sent.clear();
        sent.putAll(now);
        float rain = level.getRainLevel(1F), thunder = level.getThunderLevel(1F);
        if (rain != sentRain || thunder != sentThunder) client.handleWeather(sentRain = rain, sentThunder = thunder);
    }

    // ---- from the client ----

    public void handleChatCommand(String command) {
        if (!disconnected) server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), command);
    }

    /** Where the client has its player; a passenger's place is its vehicle's, so only its look is taken. */
    public void handleMovePlayer(double x, double y, double z, float yRot, float xRot, boolean onGround) {
        if (disconnected) return;
        // Any position is taken as sent, while Minecraft rejects moves that are too fast or end
        // inside blocks.
        if (!player.isPassenger()) { player.absMoveTo(x, y, z); player.setOnGround(onGround); }
        player.setYRot(yRot);
        player.setXRot(xRot);
    }

    /** Where the client has the vehicle its player steers. */
    public void handleMoveVehicle(double x, double y, double z, float yRot, float xRot) {
        Entity vehicle = player.getRootVehicle();
        if (disconnected || vehicle == player || vehicle.getControllingPassenger() != player) return;
        // As with the player, this takes the vehicle's place with no speed check, unlike
        // Minecraft.
        vehicle.absMoveTo(x, y, z);
        vehicle.setYRot(yRot);
        vehicle.setXRot(xRot);
    }

    /** Using an item, with what the player holds here: a rod casts a hook, or reels the cast one in; nothing else is used. */
    public void handleUseItem(InteractionHand hand) {
        // Only fishing rods do anything here, while in Minecraft each item's own use runs.
        if (disconnected || !player.getItemInHand(hand).is(Items.FISHING_ROD)) return;
        if (player.fishing != null) { player.fishing.discard(); return; }
        FishingHook hook = new FishingHook(player, player.level());
        hook.moveTo(player.getX(), player.getEyeY(), player.getZ(), player.getYRot(), 0);
        // Minecraft adds random spread to this 0.6-block-per-tick throw, but here it is exact.
        hook.setDeltaMovement(player.getLookAngle().scale(0.6));
        player.level().addFreshEntity(hook);
    }
}
