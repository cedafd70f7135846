// Stand-in for Minecraft's ServerGamePacketListenerImpl: a player's connection on the server.
package net.minecraft.server.network;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ServerboundInteractPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.InteractionResult;

import standin.GameHooks;

public class ServerGamePacketListenerImpl {
    public ServerPlayer player;
    // the payload channels the client declared; a plain client declares none
    private final Set<Identifier> channels = new HashSet<>();
    // where payloads for this client go; a plain client receives none
    private Consumer<CustomPacketPayload> clientReceiver;

    public ServerGamePacketListenerImpl(ServerPlayer player) {
        this.player = player;
    }

    public void handleInteract(ServerboundInteractPacket packet) {
        Entity target = ((ServerLevel) player.level()).getEntityOrPart(packet.entityId());
        if (target == null) {
            return;
        }
        // There is no reach check here, while Minecraft ignores a target beyond the player's
        // interaction range.
        for (GameHooks hooks : GameHooks.ALL) {
            InteractionResult result = hooks.entityInteract(player, target, packet.hand());
            if (result != null) {
                return;
            }
        }
        // vanilla's own leash rules are not modelled: nothing else happens
    }

    public boolean hasChannel(CustomPacketPayload.Type<?> type) {
        return channels.contains(type.id());
    }

    public Set<Identifier> getChannels() {
        return channels;
    }

    public void setClientReceiver(Consumer<CustomPacketPayload> clientReceiver) {
        this.clientReceiver = clientReceiver;
    }

    /** Hands a payload to the client, when the client has its channel. */
    public void send(CustomPacketPayload payload) {
        if (clientReceiver != null && hasChannel(payload.type())) {
            clientReceiver.accept(payload);
        }
    }
}
