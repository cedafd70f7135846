// Stand-in for Fabric API's ServerPlayNetworking: whether a player's client declared it can receive a channel.
package net.fabricmc.fabric.api.networking.v1;

import net.fabricmc.fabric.impl.FabricGame;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

public final class ServerPlayNetworking {
    private ServerPlayNetworking() {
    }

    public static boolean canSend(ServerPlayer player, CustomPacketPayload.Type<?> type) {
        return FabricGame.getClientChannels(player).contains(type.id());
    }
}
