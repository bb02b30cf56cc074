// Stand-in for NeoForge 21.1 (not served by any registry here): only what Whitecap calls.
package net.neoforged.neoforge.event.server;

import net.minecraft.server.MinecraftServer;
import net.neoforged.bus.api.Event;

public class ServerStoppingEvent extends Event {
    /**
     * Server dropped; NeoForge exposes getServer().
     */
    public ServerStoppingEvent(MinecraftServer server) {}
}
