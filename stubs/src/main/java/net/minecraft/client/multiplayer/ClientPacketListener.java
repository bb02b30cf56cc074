// Stand-in for Minecraft 1.21.1 (not served by any registry here): only what Whitecap calls.
package net.minecraft.client.multiplayer;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * The client's end of the connection: what the server tells of the player's level (entities, riders, weather, the
 * player's teleports) applied to the client's copy of it; and the player's moves, commands and item uses sent to the
 * server's end.
 */
public class ClientPacketListener {
    private final Minecraft minecraft;
    private ServerGamePacketListenerImpl server;

    public ClientPacketListener(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** The server's end of this connection, which links itself here as it is made. */
    public void connect(ServerGamePacketListenerImpl server) { this.server = server; }

    // ---- to the server ----

    /** A command line without its slash, run by the server. */
    public void sendCommand(String command) { server.handleChatCommand(command); }
    public void sendMovePlayer(Entity player) {
        server.handleMovePlayer(player.getX(), player.getY(), player.getZ(), player.getYRot(), player.getXRot(), player.onGround());
    }
    public void sendMoveVehicle(Entity vehicle) { server.handleMoveVehicle(vehicle.getX(), vehicle.getY(), vehicle.getZ(), vehicle.getYRot(), vehicle.getXRot()); }
    public void sendUseItem(InteractionHand hand) { server.handleUseItem(hand); }
    /** The client leaves: the server hears the connection close. */
    public void disconnect() { server.onDisconnect(); }

    // ---- from the server ----

    /** The client makes its own entity of the server's type, with its id; types it cannot make (other players) are left out. */
    public void handleAddEntity(int id, EntityType<?> type, double x, double y, double z, float yRot, float xRot, Vec3 motion, int data) {
        Entity e = type.create(minecraft.level);
        if (e == null) return;
        e.setId(id);
        e.moveTo(x, y, z, yRot, xRot);
        e.setDeltaMovement(motion);
        e.recreateFromPacket(data);
        minecraft.level.addEntity(e);
    }

    /** An entity moved on the server; one this client moves itself (the vehicle its player steers) keeps its own place. */
    public void handleMoveEntity(int id, double x, double y, double z, float yRot, float xRot, Vec3 motion) {
        Entity e = minecraft.level.getEntity(id);
        if (e == null || e.isControlledByLocalInstance()) return;
        e.lerpTo(x, y, z, yRot, xRot);
        e.setDeltaMovement(motion);
    }

    public void handleRemoveEntity(int id) { minecraft.level.removeEntity(id, Entity.RemovalReason.DISCARDED); }

    /** Who rides an entity, in order (this client's player among them by its id). */
    public void handleSetPassengers(int vehicleId, List<Integer> passengerIds) {
        Entity vehicle = minecraft.level.getEntity(vehicleId);
        if (vehicle == null) return;
        vehicle.ejectPassengers();
        for (int id : passengerIds) {
            Entity p = minecraft.level.getEntity(id);
            if (p != null) p.startRiding(vehicle, true);
        }
    }

    /** The player was put somewhere by the server. */
    public void handlePlayerPosition(double x, double y, double z, float yRot, float xRot) {
        // The place is always taken as absolute and no teleport confirmation goes back, unlike
        // vanilla's relative flags and accept-teleport reply.
        minecraft.player.moveTo(x, y, z, yRot, xRot);
        minecraft.player.setDeltaMovement(Vec3.ZERO);
    }

    /** The player went to another dimension: a new level of it, with the server's biomes (its chunks are not carried). */
    public void handleRespawn(ResourceKey<Level> dimension, Level.BiomeLayout biomes) {
        minecraft.setLevel(new ClientLevel(dimension, biomes));
    }

    public void handleWeather(float rain, float thunder) {
        minecraft.level.setRainLevel(rain);
        minecraft.level.setThunderLevel(thunder);
    }

    /** The server dropped this player: the client leaves the level. */
    public void handleDisconnect() { minecraft.disconnect(); }
}
