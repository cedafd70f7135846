/*
 * Server-side entry point. It bootstraps LeashAttachment, then ties LeashAllConfig to the server
 * lifecycle: the config is loaded when a server starts and reset after it stops. Per-player state
 * in FabricInteractionCache is dropped on disconnect, so it does not outlive that player's
 * connection.
 */
package dev.welvotra.leashall;

import com.mojang.logging.LogUtils;

import dev.welvotra.leashall.config.LeashAllConfig;

import java.nio.file.Path;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_5218;

import org.slf4j.Logger;

public final class LeashAllFabric implements ModInitializer {
    public static final Logger LOGGER = LogUtils.getLogger();

    @Override
    public void onInitialize() {
        LeashAttachment.bootstrap();
        ServerLifecycleEvents.SERVER_STARTING.register(server -> {
            Path worldDir = server.method_27050(class_5218.field_24188);
            Path serverDir = FabricEntityCompat.getServerDir(server);
            // The world-specific serverconfig file is passed first and the defaultconfigs file
            // under the server directory second. Both use the same file name, and how they are
            // combined is left to LeashAllConfig.load.
            LeashAllConfig.load(
                    worldDir.resolve("serverconfig").resolve("leashall-server.toml"),
                    serverDir.resolve("defaultconfigs").resolve("leashall-server.toml")
            );
        });
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> LeashAllConfig.reset());
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> FabricInteractionCache.forget(handler.field_14140));
        LOGGER.info("{} initialized on Fabric", "LeashAll");
    }
}
