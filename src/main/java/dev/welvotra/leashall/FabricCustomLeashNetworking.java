package dev.welvotra.leashall;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_2338;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3222;

/**
 * Custom-leash networking (Fabric). Sends a snapshot of custom-holder leash data from the
 * server to clients that have the mod installed.
 */
public final class FabricCustomLeashNetworking {

    /**
     * One id serves the presence check, the send and the client receiver.
     */
    public static final class_2960 SNAPSHOT_ID =
            new class_2960("leashall", "custom_leash_snapshot");

    private FabricCustomLeashNetworking() {}

    /**
     * One custom-leash entry as it crosses the wire.
     */
    public record CustomLeashEntry(
            int entityId,
            FabricCustomLeashData.CustomHolderType holderType,
            int holderEntityId,
            class_2338 fencePos
    ) {}

    /**
     * Presence check: the client can receive the snapshot channel only if it has the mod.
     */
    public static boolean isModPresent(class_3222 player) {
        return ServerPlayNetworking.canSend(player, SNAPSHOT_ID);
    }

    /**
     * Sends a full custom-leash snapshot to one player.
     */
    public static void sync(class_3222 player, List<CustomLeashEntry> entries) {
        // Players without the channel get nothing and see no error.
        if (!isModPresent(player)) return;
        class_2540 buf = new class_2540(Unpooled.buffer());
        buf.method_10804(entries.size());
        for (CustomLeashEntry e : entries) {
            buf.method_10804(e.entityId());
            buf.method_10817(e.holderType());
            buf.method_10804(e.holderEntityId());
            // The presence flag must come before the position, and the field order here must match
            // the decoder in registerClientReceiver exactly.
            buf.writeBoolean(e.fencePos() != null);
            if (e.fencePos() != null) buf.method_10807(e.fencePos());
        }
        ServerPlayNetworking.send(player, SNAPSHOT_ID, buf);
    }

    /**
     * Wires the client-side receiver.
     */
    public static void registerClientReceiver() {
        ClientPlayNetworking.registerGlobalReceiver(SNAPSHOT_ID, (client, handler, buf, responseSender) -> {
            // Decode on the network thread so a malformed payload is logged and dropped
            // here. Then hop to the main thread for state mutation.
            List<CustomLeashEntry> decoded = new ArrayList<>();
            try {
                int count = buf.method_10816();
                for (int i = 0; i < count; i++) {
                    int entityId = buf.method_10816();
                    FabricCustomLeashData.CustomHolderType type =
                            buf.method_10818(FabricCustomLeashData.CustomHolderType.class);
                    int holderId = buf.method_10816();
                    class_2338 fencePos = buf.readBoolean() ? buf.method_10811() : null;
                    decoded.add(new CustomLeashEntry(entityId, type, holderId, fencePos));
                }
            } catch (Throwable t) {
                LeashAllFabric.LOGGER.error("[LeashAll] failed to decode custom-leash snapshot", t);
                // On any decode failure the partial list is dropped and the current client state
                // stays as it was.
                return;
            }
            client.execute(() -> {
                // If field_1687 is null, the snapshot is not applied and the held entries are
                // cleared instead.
                if (client.field_1687 == null) {
                    ClientState.clear();
                    return;
                }
                ClientState.replace(decoded);
            });
        });
    }

    /** Client-side state holder. */
    public static final class ClientState {
        /**
         * Readers may hold the map that entries() returned. replace() and clear() never change
         * that map. They build a new map and swap the field, so each reader sees one whole
         * snapshot.
         */
        private static volatile Map<Integer, CustomLeashEntry> entries = new HashMap<>();

        private ClientState() {}

        public static Map<Integer, CustomLeashEntry> entries() {
            return entries;
        }

        private static void replace(List<CustomLeashEntry> list) {
            Map<Integer, CustomLeashEntry> next = new HashMap<>();
            for (CustomLeashEntry e : list) {
                // If an entityId appears twice, the later entry replaces the earlier one.
                next.put(e.entityId(), e);
            }
            entries = next;
        }

        public static void clear() {
            entries = new HashMap<>();
        }
    }
}
