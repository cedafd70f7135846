package dev.welvotra.leashall.custom;

import net.minecraft.server.level.ServerPlayer;

/**
 * Detects server-side whether a player has the mod, by checking whether their connection
 * supports the optional leash snapshot channel.
 */
public final class NeoForgeModPresence {
    private NeoForgeModPresence() {
    }

    /**
     * A player whose connection is null counts as not having the mod, so that player is treated as
     * a particle viewer.
     */
    public static boolean hasMod(ServerPlayer player) {
        return player.connection != null
                && player.connection.hasChannel(NeoForgeCustomLeashNetworking.CustomLeashSnapshotPayload.TYPE);
    }
}
