package dev.welvotra.leashall.fabric;

import dev.welvotra.leashall.custom.CustomLeashEntry;

import java.util.List;

import lombok.experimental.UtilityClass;

import net.minecraft.server.level.ServerLevel;

@UtilityClass
public final class FabricLeashSync {
    public static void publish(ServerLevel level, List<CustomLeashEntry> entries) {
        // Particles for players without the mod are only emitted every 10 ticks.
        if (level.getGameTime() % 10L == 0L) {
            // At 20 ticks per second this runs twice a second, on ticks 0, 10, 20 and so on.
            FabricLeashParticles.emitForModlessViewers(level);
        }
    }

}
