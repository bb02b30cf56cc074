// Stand-in for Minecraft 1.21.1 (not served by any registry here): only what Whitecap calls.
package net.minecraft.commands;

import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public class CommandSourceStack {
    private final CommandSource source;
    private final Vec3 position;
    private final @Nullable ServerLevel level;
    private final int permission;
    private final @Nullable MinecraftServer server;
    private final @Nullable Entity entity;

    public CommandSourceStack(CommandSource source, Vec3 position, @Nullable ServerLevel level, int permission,
            @Nullable MinecraftServer server, @Nullable Entity entity) {
        this.source = source; this.position = position; this.level = level; this.permission = permission; this.server = server; this.entity = entity;
    }

    /**
     * The game can also tell operators; this stub ignores the broadcast flag.
     */
    public void sendSuccess(Supplier<Component> message, boolean broadcast) { source.sendSystemMessage(message.get()); }
    public void sendFailure(Component message) { source.sendSystemMessage(Component.empty().append(message).withStyle(net.minecraft.ChatFormatting.RED)); }

    public @Nullable ServerPlayer getPlayer() { return entity instanceof ServerPlayer p ? p : null; }
    public @Nullable ServerLevel getLevel() { return level; }
    public boolean hasPermission(int level) { return permission >= level; }
    /**
     * The game returns this stack when the level is unchanged.
     */
    public CommandSourceStack withPermission(int level) { return new CommandSourceStack(source, position, this.level, level, server, entity); }
}
