package dev.galvimex.whitecap.net;

import java.util.function.Consumer;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Pushes this server's sea settings down to the players playing on it.
 *
 * <p>{@code optional()} on the channel lets either side connect without it.
 */
public final class SeaSync {

    private SeaSync() {}

    /**
     * Changing the payload layout needs a new value here.
     */
    private static final String VERSION = "2";

    /**
     * Registers the channel; received payloads go to the current receiver, if any.
     */
    public static void register(RegisterPayloadHandlersEvent event) {
        event.registrar(VERSION)
            .optional()
            .playToClient(SeaPayload.TYPE, SeaPayload.STREAM_CODEC, (payload, context) -> {
                // Read once into a local so a concurrent setReceiver cannot swap it between the
                // null check and the call; payloads that arrive before any receiver is set are
                // dropped.
                var r = SeaSync.receiver;
                if (r != null) r.accept(payload);
            });
    }

    /**
     * Volatile because it is set from one thread and read on the network handler thread.
     */
    private static volatile @Nullable Consumer<SeaPayload> receiver;

    public static void setReceiver(Consumer<SeaPayload> r) {
        receiver = r;
    }

    /** Sends only to players whose connection has the channel. */
    public static void send(ServerPlayer player, SeaPayload payload) {
        // The channel is optional, so a player without it gets nothing rather than an unknown
        // packet.
        if (!player.connection.hasChannel(SeaPayload.TYPE)) return;
        player.connection.send(payload);
    }
}
