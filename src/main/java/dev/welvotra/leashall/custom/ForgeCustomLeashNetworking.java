/*
 * Sends a per-player snapshot of custom leash entries from the server to clients over a versioned
 * channel, and keeps the latest snapshot on the client. register must run before sync, because it
 * adds the only client-bound message type. sync skips players whose connection does not report the
 * channel. On the client, handle replaces the whole ClientState map with the decoded entries, or
 * empties it when the checked client field is null.
 */
package dev.welvotra.leashall.custom;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

public final class ForgeCustomLeashNetworking {

    private static final String PROTOCOL_VERSION = "1";
    /**
     * Both sides accept a peer that lacks the channel entirely or that reports version "1", so
     * players without the mod can still connect; isModPresent is what tells the two kinds of
     * player apart.
     */
    private static final SimpleChannel CHANNEL = NetworkRegistry.ChannelBuilder.named(
                    new ResourceLocation("leashall", "custom_leash"))
            .networkProtocolVersion(() -> PROTOCOL_VERSION)
            .clientAcceptedVersions(NetworkRegistry.acceptMissingOr(PROTOCOL_VERSION))
            .serverAcceptedVersions(NetworkRegistry.acceptMissingOr(PROTOCOL_VERSION))
            .simpleChannel();

    /**
     * Starts at 0 and goes up by one for each message registered, so message ids follow
     * registration order, and both sides must register in the same order.
     */
    private static int packetId;

    private ForgeCustomLeashNetworking() {
    }

    public static void register() {
        CHANNEL.messageBuilder(CustomLeashSnapshotPacket.class, packetId++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(CustomLeashSnapshotPacket::encode)
                .decoder(CustomLeashSnapshotPacket::decode)
                .consumerMainThread(CustomLeashSnapshotPacket::handle)
                .add();
    }

    public static void sync(ServerPlayer player, List<CustomLeashEntry> leashes) {
        // Players without the channel get no packet here; ForgeLeashParticles uses the same check
        // to choose the viewers for its particle fallback.
        if (!isModPresent(player)) {
            return;
        }

        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new CustomLeashSnapshotPacket(leashes));
    }

    public static boolean isModPresent(ServerPlayer player) {
        // A null connection field on the player gives false before the channel is asked whether
        // the remote side has it.
        return player.f_8906_ != null && CHANNEL.isRemotePresent(player.f_8906_.f_9742_);
    }

    /**
     * One leash as sent to clients: entityId names the leashed entity and is the key in the client
     * map, while holderEntityId or fencePos locates the holder depending on holderType, and
     * fencePos may be null.
     */
    public record CustomLeashEntry(
            int entityId,
            ForgeCustomLeashData.CustomHolderType holderType,
            int holderEntityId,
            BlockPos fencePos
    ) {
    }

    private record CustomLeashSnapshotPacket(List<CustomLeashEntry> entries) {
        /**
         * The layout is a count, then for each entry its id, holder type, holder id, a presence
         * flag and, only when the flag is true, the fence position; decode must read the same
         * fields in the same order.
         */
        static void encode(CustomLeashSnapshotPacket packet, FriendlyByteBuf buffer) {
            buffer.m_130130_(packet.entries.size());
            for (CustomLeashEntry entry : packet.entries) {
                buffer.m_130130_(entry.entityId());
                buffer.m_130068_(entry.holderType());
                buffer.m_130130_(entry.holderEntityId());
                buffer.writeBoolean(entry.fencePos() != null);
                if (entry.fencePos() != null) {
                    buffer.m_130064_(entry.fencePos());
                }
            }
        }

        static CustomLeashSnapshotPacket decode(FriendlyByteBuf buffer) {
            int size = buffer.m_130242_();
            List<CustomLeashEntry> entries = new ArrayList<>(size);
            for (int i = 0; i < size; i++) {
                int entityId = buffer.m_130242_();
                ForgeCustomLeashData.CustomHolderType holderType = buffer.m_130066_(ForgeCustomLeashData.CustomHolderType.class);
                int holderEntityId = buffer.m_130242_();
                // The flag written by encode decides whether a position follows, so a null
                // fencePos comes back as null.
                BlockPos fencePos = buffer.readBoolean() ? buffer.m_130135_() : null;
                entries.add(new CustomLeashEntry(entityId, holderType, holderEntityId, fencePos));
            }

            return new CustomLeashSnapshotPacket(entries);
        }

        /**
         * The state change goes through enqueueWork, and the packet is marked handled at once
         * without waiting for that work.
         */
        static void handle(CustomLeashSnapshotPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> {
                if (Minecraft.m_91087_().f_91073_ == null) {
                    ClientState.clear();
                    return;
                }

                ClientState.replace(packet.entries);
            });
            context.setPacketHandled(true);
        }
    }

    /**
     * Client copy of the last snapshot, keyed by leashed entity id; readers get the live map, but
     * it is replaced as a whole and never edited, so a reference taken earlier keeps showing the
     * older snapshot.
     */
    public static final class ClientState {
        private static Map<Integer, CustomLeashEntry> entries = new HashMap<>();

        private ClientState() {
        }

        public static Map<Integer, CustomLeashEntry> entries() {
            return entries;
        }

        /**
         * Builds a fresh map and then swaps the reference; with duplicate entity ids the later
         * entry in the list wins, so two entries for id 5 leave only the second.
         */
        private static void replace(List<CustomLeashEntry> newEntries) {
            Map<Integer, CustomLeashEntry> updated = new HashMap<>();
            for (CustomLeashEntry entry : newEntries) {
                updated.put(entry.entityId(), entry);
            }

            entries = updated;
        }

        public static void clear() {
            entries = new HashMap<>();
        }
    }
}
