/*
 * Carries one SeaSettings and a set of flag bits from server to client on the whitecap:sea
 * channel. write and read handle the same values in the same fixed order: floats, quality as a
 * VarInt third, and flags as a VarInt last. read passes the decoded settings through clamped()
 * before building the record.
 */
package dev.galvimex.whitecap.net;

import dev.galvimex.whitecap.wave.SeaSettings;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Server to client: one sea. */
public record SeaPayload(SeaSettings sea, int flags) implements CustomPacketPayload {

    /**
     * Each flag is a distinct power of two, so several can be OR-ed into flags; has tests one bit
     * at a time.
     */
    public static final int EXEMPT = 1;
    /** The host simulates players' boats. */
    public static final int SERVER_BOATS = 2;
    public static final int SHIPS = 4;
    /** Inland water. */
    public static final int INLAND = 8;

    public static final CustomPacketPayload.Type<SeaPayload> TYPE =
        new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("whitecap", "sea"));

    public static final StreamCodec<FriendlyByteBuf, SeaPayload> STREAM_CODEC =
        CustomPacketPayload.codec(SeaPayload::write, SeaPayload::read);

    /**
     * For flags 6 (SERVER_BOATS | SHIPS), has(SHIPS) is true and has(INLAND) is false.
     */
    public boolean has(int flag) { return (flags & flag) != 0; }

    /**
     * This order must match read exactly, since nothing in the stream marks fields. Changing one
     * side alone would misread every value after the change.
     */
    private void write(FriendlyByteBuf buf) {
        buf.writeFloat(sea.swellHeight());
        buf.writeFloat(sea.surfStrength());
        buf.writeVarInt(sea.quality());
        buf.writeFloat(sea.rainSwell());
        buf.writeFloat(sea.thunderSwell());
        buf.writeFloat(sea.swellPeriod());
        buf.writeFloat(sea.swellDirection());
        buf.writeFloat(sea.swellSpread());
        buf.writeFloat(sea.crossSwell());
        buf.writeFloat(sea.windSea());
        buf.writeFloat(sea.variety());
        buf.writeFloat(sea.surfInterval());
        buf.writeFloat(sea.surfSets());
        buf.writeFloat(sea.surfIrregularity());
        buf.writeVarInt(flags);
    }

    private static SeaPayload read(FriendlyByteBuf buf) {
        // The arguments are evaluated left to right, so the buffer is consumed in write's order.
        SeaSettings sea = new SeaSettings(
            buf.readFloat(), buf.readFloat(), buf.readVarInt(),
            buf.readFloat(), buf.readFloat(), buf.readFloat(),
            buf.readFloat(), buf.readFloat(), buf.readFloat(),
            buf.readFloat(), buf.readFloat(), buf.readFloat(),
            buf.readFloat(), buf.readFloat()
        );
        // flags is read only after all settings values, matching its position last in write.
        return new SeaPayload(sea.clamped(), buf.readVarInt());
    }

    @Override
    public CustomPacketPayload.Type<SeaPayload> type() {
        return TYPE;
    }
}
