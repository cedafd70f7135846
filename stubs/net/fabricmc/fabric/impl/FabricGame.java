// Stand-in for Fabric Loader's entry point calls and Fabric API's game side: fires Fabric's events and keeps attachments where the game calls.
package net.fabricmc.fabric.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.logging.LogUtils;

import io.netty.buffer.Unpooled;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import org.slf4j.Logger;

import standin.GameHooks;

public final class FabricGame implements GameHooks {
    /** Where an entity's saved tag keeps its persistent attachments, by attachment id. */
    public static final String ATTACHMENTS_KEY = "fabric:attachments";
    /** The channels the mod client can receive (its global receivers), by id. */
    public static final Map<Identifier, ClientPlayNetworking.PlayPayloadHandler<?>> CLIENT_RECEIVERS = new ConcurrentHashMap<>();

    private static final Logger LOGGER = LogUtils.getLogger();
    // The channels each player's client declared; plain clients declare none.
    private static final Map<UUID, Set<Identifier>> CLIENT_CHANNELS = new ConcurrentHashMap<>();

    private ServerPlayer modClientPlayer;

    /** Called by the launcher inside the weaving class loader: the entry points, then the game's hooks. */
    public static void initialize(boolean client, List<String> mainEntrypoints, List<String> clientEntrypoints) throws ReflectiveOperationException {
        for (String name : mainEntrypoints) {
            ((ModInitializer) createEntrypoint(name)).onInitialize();
        }
        if (client) {
            for (String name : clientEntrypoints) {
                ((ClientModInitializer) createEntrypoint(name)).onInitializeClient();
            }
        }
        GameHooks.ALL.add(new FabricGame());
    }

    private static Object createEntrypoint(String className) throws ReflectiveOperationException {
        return Class.forName(className, true, FabricGame.class.getClassLoader()).getDeclaredConstructor().newInstance();
    }

    public static Set<Identifier> getClientChannels(ServerPlayer player) {
        return CLIENT_CHANNELS.getOrDefault(player.getUUID(), Set.of());
    }

    @Override
    public void serverStarting(MinecraftServer server) {
        ServerLifecycleEvents.SERVER_STARTING.invoker().onServerStarting(server);
    }

    @Override
    public void serverStopped(MinecraftServer server) {
        ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(server);
    }

    @Override
    public void clientJoined(ServerPlayer player) {
        modClientPlayer = player;
        // The mod client's channels are a snapshot of its global receivers at join; Fabric API
        // learns each player's channels from the registration packets that client sends.
        CLIENT_CHANNELS.put(player.getUUID(), Set.copyOf(CLIENT_RECEIVERS.keySet()));
    }

    @Override
    public void playerLeft(ServerPlayer player) {
        MinecraftServer server = ((ServerLevel) player.level()).getServer();
        ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(player.connection, server);
        CLIENT_CHANNELS.remove(player.getUUID());
        if (player == modClientPlayer) {
            modClientPlayer = null;
        }
    }

    @Override
    public void playerRespawned(ServerPlayer oldPlayer, ServerPlayer newPlayer) {
        // Only copy-on-death types are copied, on every respawn; Fabric API copies all attachments
        // when the player comes back alive from the End.
        for (AttachmentType<?> type : AttachmentRegistry.getRegisteredTypes()) {
            if (type.copyOnDeath()) {
                copyAttachment(type, oldPlayer, newPlayer);
            }
        }
        if (oldPlayer == modClientPlayer) {
            modClientPlayer = newPlayer;
        }
    }

    private static <A> void copyAttachment(AttachmentType<A> type, Entity from, Entity to) {
        A value = from.getAttached(type);
        if (value != null) {
            to.setAttached(type, value);
        }
    }

    @Override
    public void saveEntity(Entity entity, CompoundTag tag) {
        CompoundTag attachments = new CompoundTag();
        for (AttachmentType<?> type : AttachmentRegistry.getRegisteredTypes()) {
            if (type.isPersistent()) {
                saveAttachment(type, entity, attachments);
            }
        }
        if (!attachments.keySet().isEmpty()) {
            tag.put(ATTACHMENTS_KEY, attachments);
        }
    }

    private static <A> void saveAttachment(AttachmentType<A> type, Entity entity, CompoundTag into) {
        A value = entity.getAttached(type);
        if (value != null) {
            into.put(type.identifier().toString(), type.persistenceCodec().encode(value));
        }
    }

    @Override
    public void loadEntity(Entity entity, CompoundTag tag) {
        CompoundTag attachments = tag.getCompound(ATTACHMENTS_KEY).orElse(null);
        if (attachments == null) {
            return;
        }
        for (String key : attachments.keySet()) {
            AttachmentType<?> type = AttachmentRegistry.getOrNull(Identifier.tryParse(key));
            if (type == null || !type.isPersistent()) {
                LOGGER.warn("[Fabric] unknown saved attachment {} on {}; dropped", key, entity.getName().getString());
                continue;
            }
            loadAttachment(type, entity, attachments.get(key));
        }
    }

    private static <A> void loadAttachment(AttachmentType<A> type, Entity entity, Tag saved) {
        try {
            entity.setAttached(type, type.persistenceCodec().decode(saved));
        } catch (RuntimeException failure) {
            LOGGER.warn("[Fabric] cannot read attachment {} on {}: {}", type, entity.getName().getString(), failure.getMessage());
        }
    }

    @Override
    public String describeEntity(Entity entity) {
        List<String> parts = new ArrayList<>();
        entity.getAttachments().forEach((type, value) -> parts.add(type + "=" + value));
        return parts.isEmpty() ? null : String.join(" ", parts);
    }

    // The mod client's copy gets each synced attachment through its stream codec, as the network would carry it.
    @Override
    public void mirrorEntity(Entity serverEntity, Entity clientEntity) {
        for (AttachmentType<?> type : AttachmentRegistry.getRegisteredTypes()) {
            if (type.syncCodec() != null) {
                mirrorAttachment(type, serverEntity, clientEntity);
            }
        }
    }

    private <A> void mirrorAttachment(AttachmentType<A> type, Entity serverEntity, Entity clientEntity) {
        A value = serverEntity.getAttached(type);
        if (value == null || modClientPlayer == null || !type.syncPredicate().test(serverEntity, modClientPlayer)) {
            clientEntity.removeAttached(type);
            return;
        }
        // The value makes a round trip through a fresh buffer on each mirror call, where Fabric
        // API sends it to the client in a packet.
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer());
        type.syncCodec().encode(buffer, value);
        clientEntity.setAttached(type, type.syncCodec().decode(buffer));
    }

    @Override
    public void frame(PoseStack poseStack, SubmitNodeCollector collector) {
        LevelRenderEvents.COLLECT_SUBMITS.invoker().collectSubmits(new LevelRenderContext(poseStack, collector));
    }
}
