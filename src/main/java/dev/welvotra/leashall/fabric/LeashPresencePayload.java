package dev.welvotra.leashall.fabric;

import dev.welvotra.leashall.LeashAllIds;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Empty S2C packet telling the client the server runs Leash All. The payload
 * carries no fields.
 */
public record LeashPresencePayload() implements CustomPacketPayload {
    /** Payload id. */
    public static final Type<LeashPresencePayload> TYPE =
            new Type<>(LeashAllIds.createAndGet("presence"));

    /** Unit codec; nothing crosses the wire beyond the packet id itself. */
    public static final StreamCodec<RegistryFriendlyByteBuf, LeashPresencePayload> CODEC =
            StreamCodec.unit(new LeashPresencePayload());

    @Override
    public Type<LeashPresencePayload> type() {
        // Returns the shared TYPE, which FabricPresencePayloadRegistry registers together with
        // CODEC.
        return TYPE;
    }
}
