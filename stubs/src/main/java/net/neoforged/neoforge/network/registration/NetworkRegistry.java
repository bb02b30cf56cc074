// Stand-in for NeoForge 21.1 (not served by any registry here): only what Whitecap calls.
// The hand-off: a payload sent to a player is written with its codec to bytes, read back on the other
// side and given to the handler registered for it there.
package net.neoforged.neoforge.network.registration;

import java.util.LinkedHashMap;
import java.util.Map;

import io.netty.buffer.Unpooled;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public final class NetworkRegistry {
    public record Entry(StreamCodec<? super FriendlyByteBuf, ?> codec, IPayloadHandler<?> handler, String version, boolean optional, boolean toClient) {}

    private static final Map<ResourceLocation, Entry> ENTRIES = new LinkedHashMap<>();

    private NetworkRegistry() {}

    static void register(CustomPacketPayload.Type<?> type, StreamCodec<? super FriendlyByteBuf, ?> codec, IPayloadHandler<?> handler,
            String version, boolean optional, boolean toClient) {
        ENTRIES.put(type.id(), new Entry(codec, handler, version, optional, toClient));
    }

    public static Map<ResourceLocation, Entry> entries() { return ENTRIES; }
    public static boolean has(ResourceLocation id) { return ENTRIES.containsKey(id); }

    /** Writes the payload to bytes and reads it back, as the wire would. */
    @SuppressWarnings("unchecked")
    public static CustomPacketPayload roundTrip(CustomPacketPayload payload) {
        Entry e = ENTRIES.get(payload.type().id());
        if (e == null) throw new IllegalStateException("Unknown payload " + payload.type().id());
        StreamCodec<FriendlyByteBuf, Object> codec = (StreamCodec<FriendlyByteBuf, Object>) e.codec();
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        codec.encode(buf, payload);
        CustomPacketPayload read = (CustomPacketPayload) codec.decode(buf);
        if (buf.readableBytes() != 0) throw new IllegalStateException(buf.readableBytes() + " bytes left over reading " + payload.type().id());
        return read;
    }

    /** Hands a received payload to the handler registered for it. */
    @SuppressWarnings("unchecked")
    public static void handle(CustomPacketPayload payload, Player receiver) {
        Entry e = ENTRIES.get(payload.type().id());
        if (e == null) return;
        IPayloadContext ctx = new IPayloadContext() {
        };
        ((IPayloadHandler<CustomPacketPayload>) e.handler()).handle(payload, ctx);
    }
}
