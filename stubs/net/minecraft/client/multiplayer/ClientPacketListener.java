// Stand-in for Minecraft's ClientPacketListener: the client's connection, handing packets to the server.
package net.minecraft.client.multiplayer;

import net.minecraft.network.protocol.game.ServerboundInteractPacket;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

public class ClientPacketListener {
    private final ServerGamePacketListenerImpl server;

    public ClientPacketListener(ServerGamePacketListenerImpl server) {
        this.server = server;
    }

    public void send(ServerboundInteractPacket packet) {
        // Handled at once here; Minecraft sends it over the connection.
        server.handleInteract(packet);
    }
}
