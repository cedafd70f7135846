/*
 * Treats a player as having the mod when the server may send them the presence payload type, which
 * holds once their client has registered a receiver for it.
 */
package dev.welvotra.leashall.fabric;

import lombok.experimental.UtilityClass;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.server.level.ServerPlayer;

@UtilityClass
public final class FabricLeashPresence {
    public static boolean hasMod(ServerPlayer player) {
        return ServerPlayNetworking.canSend(player, LeashPresencePayload.TYPE);
    }

}
