// Stand-in for Minecraft 1.21.1 (not served by any registry here): only what Whitecap calls.
package net.minecraft.client.multiplayer;

import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** The client's end of the connection: the channels the server has, and where commands and payloads go. */
public class ClientPacketListener {
    private final Set<ResourceLocation> serverChannels;
    private final Consumer<String> commands;
    private final Consumer<CustomPacketPayload> payloads;
    private final Consumer<Component> disconnected;

    public ClientPacketListener(Set<ResourceLocation> serverChannels, Consumer<String> commands,
            Consumer<CustomPacketPayload> payloads, Consumer<Component> disconnected) {
        this.serverChannels = serverChannels; this.commands = commands; this.payloads = payloads; this.disconnected = disconnected;
    }

    public boolean hasChannel(CustomPacketPayload.Type<?> type) { return serverChannels.contains(type.id()); }
    public void send(CustomPacketPayload payload) { payloads.accept(payload); }
    /** A command line without its slash, run by the server. */
    public void sendCommand(String command) { commands.accept(command); }
    public void sendChat(String message) { commands.accept("say " + message); }
    public void disconnect(Component reason) { disconnected.accept(reason); }
}
