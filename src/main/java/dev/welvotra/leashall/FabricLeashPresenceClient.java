/*
 * Registers the LeashPresencePayload type, then a global client receiver for that type whose
 * handler takes no action on received payloads.
 */
package dev.welvotra.leashall;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;

public final class FabricLeashPresenceClient {
    private FabricLeashPresenceClient() {
    }

    public static void register() {
        LeashPresencePayload.registerType();
        ClientPlayNetworking.registerGlobalReceiver(LeashPresencePayload.TYPE, (payload, context) -> {
        });
    }
}
