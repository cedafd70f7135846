package dev.welvotra.leashall.fabric;

import lombok.experimental.UtilityClass;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;

/**
 * Registers {@link LeashPresencePayload} as a clientbound payload.
 */
@UtilityClass
public class FabricPresencePayloadRegistry {
    /** Registers the payload type for play phase. */
    public static void registerType() {
        // Registered for the play phase only, so the payload cannot be sent during configuration.
        PayloadTypeRegistry.clientboundPlay().register(LeashPresencePayload.TYPE, LeashPresencePayload.CODEC);
    }
}
