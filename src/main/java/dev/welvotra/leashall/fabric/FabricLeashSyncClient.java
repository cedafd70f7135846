/*
 * Registers the presence payload type and an empty client receiver for it, which lets the server's
 * canSend check recognise this client as having the mod.
 */
package dev.welvotra.leashall.fabric;

import lombok.experimental.UtilityClass;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;

@UtilityClass
public final class FabricLeashSyncClient {
    public static void register() {
        FabricPresencePayloadRegistry.registerType();
        ClientPlayNetworking.registerGlobalReceiver(LeashPresencePayload.TYPE, (payload, context) -> {
        });
    }

}
