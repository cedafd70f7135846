// Stand-in for NeoForge's PacketDistributor: sends a payload to a player whose client has its channel.
package net.neoforged.neoforge.network;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

public final class PacketDistributor {
    private PacketDistributor() {
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        // the connection hands it on only when the client has the channel
        player.connection.send(payload);
    }
}
