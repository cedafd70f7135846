/*
 * Client entry point that registers leash sync and the render hook.
 */
package dev.welvotra.leashall.fabric;

import net.fabricmc.api.ClientModInitializer;

public final class LeashAllFabricClient implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
        FabricLeashSyncClient.register();
        FabricLeashRenderHook.register();
    }
}
