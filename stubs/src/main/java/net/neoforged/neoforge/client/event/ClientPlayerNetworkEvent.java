// Stand-in for NeoForge 21.1 (not served by any registry here): only what Whitecap calls.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.player.LocalPlayer;
import net.neoforged.bus.api.Event;

import org.jetbrains.annotations.Nullable;

public abstract class ClientPlayerNetworkEvent extends Event {
    /**
     * Stub drops player; NeoForge exposes getPlayer().
     */
    protected ClientPlayerNetworkEvent(@Nullable LocalPlayer player) {}

    public static class LoggingIn extends ClientPlayerNetworkEvent {
        public LoggingIn(LocalPlayer player) { super(player); }
    }

    public static class LoggingOut extends ClientPlayerNetworkEvent {
        public LoggingOut(@Nullable LocalPlayer player) { super(player); }
    }
}
