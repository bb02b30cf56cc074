// Stand-in for Sable's mod entry (not served by any registry here): what Sable does when NeoForge starts it.
package dev.ryanhcode.sable;

import dev.ryanhcode.sable.api.sublevel.ClientSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.command.SableCommands;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/**
 * Sable's part of the game: its /sable commands, a ship container on each server level as it loads, stepped once per
 * server tick before the level's own tick, and on a client level, while it is loaded, the ships of the integrated
 * server's level.
 */
@Mod("sable")
public final class SableMod {
    public SableMod(IEventBus modBus) {
        NeoForge.EVENT_BUS.addListener(SableCommands::onRegisterCommands);
        NeoForge.EVENT_BUS.addListener(LevelEvent.Load.class, SableMod::onLevelLoad);
        NeoForge.EVENT_BUS.addListener(LevelEvent.Unload.class, event -> {
            if (event.getLevel() instanceof ClientLevel level) ClientSubLevelContainer.detach(level);
        });
        NeoForge.EVENT_BUS.addListener(LevelTickEvent.Pre.class, event -> {
            if (event.getLevel() instanceof ServerLevel level) ServerSubLevelContainer.attach(level).getPhysicsSystem().tick();
        });
    }

    private static void onLevelLoad(LevelEvent.Load event) {
        if (event.getLevel() instanceof ServerLevel level) {
            ServerSubLevelContainer.attach(level);
        } else if (event.getLevel() instanceof ClientLevel level) {
            MinecraftServer server = Minecraft.getInstance().getSingleplayerServer();
            ServerLevel source = server == null ? null : server.getLevel(level.dimension());
            if (source != null) ClientSubLevelContainer.attach(level, ServerSubLevelContainer.attach(source));
        }
    }
}
