// Stand-in for Fabric API's ClientPlayNetworking: the client declares the channels it receives and their handlers.
package net.fabricmc.fabric.api.client.networking.v1;

import net.fabricmc.fabric.impl.FabricGame;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public final class ClientPlayNetworking {
    private ClientPlayNetworking() {
    }

    // False when that channel has a receiver already.
    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type, PlayPayloadHandler<T> handler) {
        // Fabric API throws for a payload type whose codec was never registered. This stub accepts
        // any type.
        return FabricGame.CLIENT_RECEIVERS.putIfAbsent(type.id(), handler) == null;
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    public interface Context {
    }
}
