/*
 * Mod entry point, run once when the loader builds the mod. It registers the server config, two
 * config listeners and network registration on the mod bus, then the leash, follow and
 * custom-leash handlers on the game bus, and adds the client handler only on a client.
 */
package dev.welvotra.leashall;

import com.mojang.logging.LogUtils;

import dev.welvotra.leashall.config.NeoForgeLeashConfig;
import dev.welvotra.leashall.custom.NeoForgeCustomLeashClient;
import dev.welvotra.leashall.custom.NeoForgeCustomLeashHandler;
import dev.welvotra.leashall.custom.NeoForgeCustomLeashNetworking;
import dev.welvotra.leashall.custom.NeoForgeInteractSubscriptions;
import dev.welvotra.leashall.event.NeoForgeLeashFollowHandler;
import dev.welvotra.leashall.event.NeoForgeLeashHandler;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.NeoForge;

import org.slf4j.Logger;

@Mod(value = LeashAllCommon.MOD_ID)
public class LeashAll {
    public static final Logger LOGGER = LogUtils.getLogger();

    public LeashAll(IEventBus modEventBus, ModContainer modContainer) {
        modContainer.registerConfig(ModConfig.Type.SERVER, NeoForgeLeashConfig.SPEC);
        modEventBus.addListener(NeoForgeLeashConfig::onLoad);
        modEventBus.addListener(NeoForgeLeashConfig::onReload);
        modEventBus.addListener(NeoForgeCustomLeashNetworking::register);
        NeoForge.EVENT_BUS.register(new NeoForgeLeashHandler());
        NeoForge.EVENT_BUS.register(new NeoForgeLeashFollowHandler());

        // One handler object is both registered on the event bus and handed to the per-entity
        // interaction subscription, so both routes feed the same instance.
        NeoForgeCustomLeashHandler customLeashHandler = new NeoForgeCustomLeashHandler();
        NeoForge.EVENT_BUS.register(customLeashHandler);
        NeoForgeInteractSubscriptions.subscribeToEveryEntityInteraction(customLeashHandler);

        // Guarded by the physical side, so a dedicated server does not register the client
        // handler.
        if (FMLEnvironment.getDist().isClient()) {
            NeoForge.EVENT_BUS.register(new NeoForgeCustomLeashClient());
        }

        LOGGER.info("{} initialized", LeashAllCommon.MOD_NAME);
    }
}
