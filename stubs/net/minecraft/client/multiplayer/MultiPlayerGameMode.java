// Stand-in for Minecraft's MultiPlayerGameMode: the client's clicks, sent to the server.
package net.minecraft.client.multiplayer;

import net.minecraft.network.protocol.game.ServerboundInteractPacket;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.EntityHitResult;

import standin.GameHooks;

public class MultiPlayerGameMode {
    private final ClientPacketListener connection;

    public MultiPlayerGameMode(ClientPacketListener connection) {
        this.connection = connection;
    }

    /** Sends the click to the server, then lets the client side answer it. */
    public InteractionResult interact(Player player, Entity target, EntityHitResult hitResult, InteractionHand hand) {
        connection.send(new ServerboundInteractPacket(target.getId(), hand, hitResult.getLocation(), player.isShiftKeyDown()));
        // Mod hooks answer here; Minecraft calls player.interactOn for players who are not
        // spectators.
        for (GameHooks hooks : GameHooks.ALL) {
            InteractionResult result = hooks.entityInteract(player, target, hand);
            if (result != null) {
                return result;
            }
        }
        return InteractionResult.PASS;
    }
}
