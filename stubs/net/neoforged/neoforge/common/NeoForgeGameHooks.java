// Stand-in for NeoForge's game patches: posts NeoForge's events where the game calls its loaders, and has FML load the server configs.
package net.neoforged.neoforge.common;

import com.mojang.blaze3d.vertex.PoseStack;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.renderer.SubmitNodeCollector;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ConfigTracker;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import standin.GameHooks;

public class NeoForgeGameHooks implements GameHooks {
    // the key of getPersistentData() in an entity's saved tag
    private static final String PERSISTENT_DATA_KEY = "NeoForgeData";

    private final List<ModContainer> mods;

    public NeoForgeGameHooks(List<ModContainer> mods) {
        this.mods = List.copyOf(mods);
    }

    @Override
    public void serverStarting(MinecraftServer server) {
        loadServerConfigs(server, false);
    }

    /**
     * Server configs are read again when the game's reload command runs, unlike NeoForge, which
     * posts Reloading when it sees a config file change on disk.
     */
    @Override
    public void reload(MinecraftServer server) {
        loadServerConfigs(server, true);
    }

    private void loadServerConfigs(MinecraftServer server, boolean reloading) {
        Path configDir = server.getWorldPath(LevelResource.ROOT).resolve("serverconfig");
        Path defaultsDir = server.getServerDirectory().resolve("defaultconfigs");
        for (ModContainer mod : mods) {
            ConfigTracker.loadConfigs(mod, ModConfig.Type.SERVER, configDir, defaultsDir, reloading);
        }
    }

    /**
     * Only the Post event is posted, after the level tick, unlike NeoForge, which also posts
     * LevelTickEvent.Pre before it.
     */
    @Override
    public void levelTickEnd(ServerLevel level) {
        NeoForge.EVENT_BUS.post(new LevelTickEvent.Post(level));
    }

    @Override
    public InteractionResult entityInteract(Player player, Entity target, InteractionHand hand) {
        return getCancellationResultOrNull(NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(player, hand, target)));
    }

    @Override
    public InteractionResult rightClickBlock(ServerPlayer player, BlockPos pos, InteractionHand hand) {
        return getCancellationResultOrNull(NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(player, hand, pos)));
    }

    private static InteractionResult getCancellationResultOrNull(PlayerInteractEvent event) {
        return event.isCanceled() ? event.getCancellationResult() : null;
    }

    @Override
    public String describeEntity(Entity entity) {
        return entity.getPersistentData().keySet().isEmpty() ? null : entity.getPersistentData().toString();
    }

    @Override
    public void clientJoined(ServerPlayer player) {
        player.connection.getChannels().addAll(NetworkRegistry.getPlayToClientChannels());
        player.connection.setClientReceiver(NetworkRegistry::deliverToClient);
    }

    @Override
    public void frame(PoseStack poseStack, SubmitNodeCollector collector) {
        NeoForge.EVENT_BUS.post(new SubmitCustomGeometryEvent(poseStack, collector));
    }

    @Override
    public void saveEntity(Entity entity, CompoundTag tag) {
        if (!entity.getPersistentData().keySet().isEmpty()) {
            tag.put(PERSISTENT_DATA_KEY, entity.getPersistentData().copy());
        }
    }

    @Override
    public void loadEntity(Entity entity, CompoundTag tag) {
        tag.getCompound(PERSISTENT_DATA_KEY).ifPresent(data -> entity.setPersistentData(data.copy()));
    }
}
