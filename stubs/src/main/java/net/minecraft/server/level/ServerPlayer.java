// Stand-in for Minecraft 1.21.1 (not served by any registry here): only what Whitecap calls.
package net.minecraft.server.level;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;

/** A player on the server: where its client moves it, or where the server puts it (the client is told). */
public class ServerPlayer extends Player implements CommandSource {
    public final MinecraftServer server;
    public ServerGamePacketListenerImpl connection;
    private GameType gameMode = GameType.SURVIVAL;

    public ServerPlayer(MinecraftServer server, ServerLevel level, String name) {
        super(level, name);
        this.server = server;
    }

    public ServerLevel serverLevel() { return (ServerLevel) level(); }

    public boolean setGameMode(GameType mode) {
        if (mode == gameMode) return false;
        gameMode = mode;
        // Spectators get no flight or invulnerability here; the game gives them both and sets them
        // flying.
        getAbilities().mayfly = getAbilities().invulnerable = mode == GameType.CREATIVE;
        if (mode != GameType.CREATIVE) getAbilities().flying = false;
        return true;
    }

    @Override public boolean isSpectator() { return gameMode == GameType.SPECTATOR; }

    public void teleportTo(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
        stopRiding();
        if (level != level()) { level().entityList().remove(this); setLevel(level); level.addFreshEntity(this); }
        moveTo(x, y, z, yRot, xRot);
        if (connection != null) connection.teleport(x, y, z, yRot, xRot);
    }

    public boolean hasDisconnected() { return connection == null || connection.isDisconnected(); }

    @Override public void sendSystemMessage(Component message) { if (connection != null) connection.sendSystemMessage(message); }
    @Override public void displayClientMessage(Component message, boolean actionBar) { sendSystemMessage(message); }

    public CommandSourceStack createCommandSourceStack() {
        // Permission is 4 in single player and 0 otherwise here, while the game takes the player's
        // level from the op list.
        return new CommandSourceStack(this, position(), serverLevel(), server.isSingleplayer() ? 4 : 0, server, this);
    }
}
