/*
 * Carries a server-built snapshot of custom leash links to clients and keeps the latest one in a
 * client-side map keyed by leashed entity id. register adds an optional play-to-client payload
 * type, and sync sends the full entry list to one player. handleSnapshot queues its work onto the
 * client main thread, where it either swaps in a fresh map or clears the map when no client level
 * is loaded. Each snapshot replaces the previous state as a whole rather than merging into it.
 */
package dev.welvotra.leashall.custom;

import dev.welvotra.leashall.LeashAllCommon;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class NeoForgeCustomLeashNetworking {
    private static final String PROTOCOL_VERSION = "1";

    private NeoForgeCustomLeashNetworking() {
    }

    public static void register(RegisterPayloadHandlersEvent event) {
        // optional() lets connections that lack this payload type still join, and
        // NeoForgeModPresence relies on that by asking the connection whether it has this channel.
        PayloadRegistrar registrar = event.registrar(PROTOCOL_VERSION).optional();
        registrar.playToClient(
                CustomLeashSnapshotPayload.TYPE,
                CustomLeashSnapshotPayload.STREAM_CODEC,
                NeoForgeCustomLeashNetworking::handleSnapshot
        );
    }

    /**
     * The complete list is sent every time, and an empty list leaves the client with an empty map
     * because replace rebuilds the map from scratch.
     */
    public static void sync(ServerPlayer player, List<CustomLeashEntry> entries) {
        PacketDistributor.sendToPlayer(player, new CustomLeashSnapshotPayload(entries));
    }

    private static void handleSnapshot(CustomLeashSnapshotPayload payload, IPayloadContext context) {
        // enqueueWork defers the update to the client main thread, so ClientState is swapped there
        // and not on the network thread.
        context.enqueueWork(() -> {
            // With no level loaded, the entity ids have no world to refer to, so the snapshot is
            // dropped and any stale entries are cleared.
            if (Minecraft.getInstance().level == null) {
                ClientState.clear();
                return;
            }
            ClientState.replace(payload.entries());
        });
    }

    public record CustomLeashSnapshotPayload(List<CustomLeashEntry> entries) implements CustomPacketPayload {
        public static final Type<CustomLeashSnapshotPayload> TYPE = new Type<>(
                Identifier.fromNamespaceAndPath(LeashAllCommon.MOD_ID, "custom_leash_snapshot"));
        public static final StreamCodec<RegistryFriendlyByteBuf, CustomLeashSnapshotPayload> STREAM_CODEC = StreamCodec.of(
                CustomLeashSnapshotPayload::encode,
                CustomLeashSnapshotPayload::decode
        );

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }

        /**
         * Wire layout per entry is a varint entity id, the holder type via writeEnum, a varint
         * holder id, a presence flag, and then the block position only when the flag is true;
         * decode must read the fields in exactly this order.
         */
        private static void encode(RegistryFriendlyByteBuf buffer, CustomLeashSnapshotPayload payload) {
            buffer.writeVarInt(payload.entries.size());
            for (CustomLeashEntry entry : payload.entries) {
                buffer.writeVarInt(entry.entityId());
                buffer.writeEnum(entry.holderType());
                buffer.writeVarInt(entry.holderEntityId());
                buffer.writeBoolean(entry.fencePos() != null);
                if (entry.fencePos() != null) {
                    buffer.writeBlockPos(entry.fencePos());
                }
            }
        }

        private static CustomLeashSnapshotPayload decode(RegistryFriendlyByteBuf buffer) {
            int size = buffer.readVarInt();
            List<CustomLeashEntry> entries = new ArrayList<>(size);
            for (int i = 0; i < size; i++) {
                int entityId = buffer.readVarInt();
                NeoForgeCustomLeashData.CustomHolderType holderType = buffer.readEnum(NeoForgeCustomLeashData.CustomHolderType.class);
                int holderEntityId = buffer.readVarInt();
                // Mirrors the presence flag written by encode, so an entry with no fence decodes
                // back to a null fencePos.
                BlockPos fencePos = buffer.readBoolean() ? buffer.readBlockPos() : null;
                entries.add(new CustomLeashEntry(entityId, holderType, holderEntityId, fencePos));
            }
            return new CustomLeashSnapshotPayload(entries);
        }
    }

    /**
     * One leash link: the leashed entity's id, whether the holder is an entity or a fence, the
     * holder's entity id, and a fence position that may be null.
     */
    public record CustomLeashEntry(int entityId, NeoForgeCustomLeashData.CustomHolderType holderType, int holderEntityId, BlockPos fencePos) {
    }

    public static final class ClientState {
        /**
         * replace and clear assign a new map rather than mutating the current one, so a map
         * obtained from entries() keeps the snapshot it was taken from.
         */
        private static Map<Integer, CustomLeashEntry> entries = new HashMap<>();

        private ClientState() {
        }

        public static Map<Integer, CustomLeashEntry> entries() {
            return entries;
        }

        private static void replace(List<CustomLeashEntry> newEntries) {
            Map<Integer, CustomLeashEntry> updated = new HashMap<>();
            for (CustomLeashEntry entry : newEntries) {
                // When the list holds duplicate entity ids, the entry that comes last in the list
                // wins.
                updated.put(entry.entityId(), entry);
            }
            entries = updated;
        }

        public static void clear() {
            entries = new HashMap<>();
        }
    }
}
