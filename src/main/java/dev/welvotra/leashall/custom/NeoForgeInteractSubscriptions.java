package dev.welvotra.leashall.custom;

/**
 * Placeholder for a per-type interaction hook, which this platform does not need.
 */
public final class NeoForgeInteractSubscriptions {
    /**
     * No-op on NeoForge: {@link net.neoforged.neoforge.event.entity.player.PlayerInteractEvent.EntityInteract}
     * fires for every entity type, so no per-type subscription is needed.
     */
    public static void subscribeToEveryEntityInteraction(NeoForgeCustomLeashHandler handler) {
        // intentional no-op
    }
}
