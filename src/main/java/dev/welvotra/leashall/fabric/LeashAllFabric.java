/*
 * Connects the mod to Fabric's server lifecycle. At initialization it registers leash storage and
 * three listeners. The listeners load the config when a server starts, reset it after the server
 * stops, and drop a player's cached interaction on disconnect. Config is therefore read once per
 * server start, not once per game launch.
 */
package dev.welvotra.leashall.fabric;

import com.mojang.logging.LogUtils;

import dev.welvotra.leashall.LeashAllConstants;
import dev.welvotra.leashall.ServerDirectories;
import dev.welvotra.leashall.config.LeashAllConfig;
import dev.welvotra.leashall.config.LeashAllConfigKeyConstants;

import java.nio.file.Path;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.world.level.storage.LevelResource;

import org.slf4j.Logger;

/**
 * Fabric entry point. Registers storage, loads and resets the server config with the
 * server lifecycle, and clears a player's interaction cache on disconnect.
 */
public final class LeashAllFabric implements ModInitializer {
    public static final Logger LOGGER = LogUtils.getLogger();

    @Override
    public void onInitialize() {
        // This runs inside onInitialize, not in a lifecycle listener, so storage is registered
        // once per launch even if several servers start and stop.
        FabricLeashStorage.register();

        ServerLifecycleEvents.SERVER_STARTING.register((server) -> {
            // Two candidate files share the same file name: one under the world's root folder, so
            // it belongs to that world, and one under the server directory.
            Path worldDirectory = server.getWorldPath(LevelResource.ROOT);
            Path serverDirectory = ServerDirectories.getServerDirectory(server);
            LeashAllConfig.load(
                    worldDirectory.resolve("serverconfig").resolve(LeashAllConfigKeyConstants.FILE_NAME),
                    serverDirectory.resolve("defaultconfigs").resolve(LeashAllConfigKeyConstants.FILE_NAME)
            );
        });

        // Reset pairs with the load on SERVER_STARTING, so each server start reads the files of
        // the world being opened.
        ServerLifecycleEvents.SERVER_STOPPED.register((server) -> LeashAllConfig.reset());

        // Forgetting the disconnecting player stops cached snapshots from outliving the
        // connection.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> FabricInteractionCache.forget(handler.player));

        LOGGER.info("{} initialized on Fabric", LeashAllConstants.MOD_NAME);
    }
}
