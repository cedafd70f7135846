/*
 * Instance state links a packet's custom handling to later vanilla logging.
 * handleMobOrCustomTarget records the target id and hand and sets trackVanillaResult.
 * consumeVanillaResultTracking reports that flag once and clears it, and logVanillaResult prints
 * the mob's leash state afterwards. startPacket must run before each packet so a flag from an
 * earlier packet is not read, and targets are mapped from dragon parts to their owner before
 * routing.
 */
package dev.welvotra.leashall.fabric;

import dev.welvotra.leashall.McCompat;
import dev.welvotra.leashall.custom.CustomLeashTargets;
import dev.welvotra.leashall.custom.DragonParts;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.decoration.LeashFenceKnotEntity;
import net.minecraft.world.item.ItemStack;

/**
 * Per-packet decision pipeline for {@code ServerboundInteractPacket}.
 *
 * <p>The controller calls {@link #tryLeash} for the leash-relevant traffic and uses
 * {@link #consumeVanillaResultTracking}, {@link #logVanillaResult}, and {@link #startPacket}
 * for bookkeeping.
 */
public final class FabricInteractPacketHandler {

    /**
     * Entity id and hand of the last interaction the custom handler took up, with -1 meaning none
     * yet; startPacket does not reset them, so logVanillaResult compares against the latest
     * tracked target.
     */
    private int lastTargetId = -1;
    private InteractionHand lastHand;
    private boolean trackVanillaResult;

    public void startPacket() {
        // Reset packet-scoped bookkeeping so only the current packet's result is tracked.
        trackVanillaResult = false;
    }

    /**
     * Any exception from the handling is logged and reported as false, meaning not handled.
     */
    public boolean tryLeash(ServerPlayer player, Entity entity, InteractionHand hand) {
        try {
            return handleLeash(player, entity, hand);
        } catch (final Throwable throwable) {
            LeashAllFabric.LOGGER.error("[LeashAll] error handling interact for player {}", player.getName().getString(), throwable);
            return false;
        }
    }

    public boolean consumeVanillaResultTracking() {
        // Returns true at most once per tracked interaction, and false while no hand has ever been
        // recorded.
        if (!trackVanillaResult || lastHand == null) {
            return false;
        }

        trackVanillaResult = false;
        return true;
    }

    public void logVanillaResult(ServerPlayer player, Entity packetTarget) {
        // Logs only when the packet target is the same mob the custom handler last tracked.
        if (!(packetTarget instanceof Mob trackedMob) || trackedMob.getId() != lastTargetId) {
            return;
        }

        final var heldItem = player.getItemInHand(lastHand);
        final var holder = trackedMob.getLeashHolder();

        LeashAllFabric.LOGGER.debug(
            "[Fabric Lead] post-vanilla player={} hand={} target={} holder={} leashed={} leadCount={}",
            player.getName().getString(),
            lastHand,
            describe(trackedMob),
            holder == null ? "null" : describe(holder),
            trackedMob.isLeashed(),
            heldItem.getCount()
        );
    }

    private boolean handleLeash(ServerPlayer player, Entity rawEntity, InteractionHand hand) {
        final var entity = DragonParts.resolveOwner(rawEntity);

        if (hand != InteractionHand.MAIN_HAND && hand != InteractionHand.OFF_HAND) {
            return false;
        }

        final var heldItem = player.getItemInHand(hand);

        // Mobs and custom targets share one path; fence knots are handled separately and never set
        // up vanilla-result tracking.
        if (entity instanceof Mob || CustomLeashTargets.isSupportedTarget(entity)) {
            return handleMobOrCustomTarget(player, entity, hand, heldItem);
        }

        if (entity instanceof LeashFenceKnotEntity knot && LeashAllFabricInteractions.shouldHandle(player, knot, heldItem)) {
            logPacket(player, hand, knot, heldItem);
            if (!LeashAllFabricInteractions.tryHandle(player, knot, heldItem)) {
                LeashAllFabric.LOGGER.debug("[Fabric Lead] custom handler returned false player={} target={}", player.getName().getString(), describe(knot));
                return false;
            }

            LeashAllFabric.LOGGER.debug("[Fabric Lead] custom handler consumed interaction player={} target={}", player.getName().getString(), describe(knot));
            McCompat.swingHand(player, hand);
            return true;
        }

        return false;
    }

    private boolean handleMobOrCustomTarget(ServerPlayer player, Entity entity, InteractionHand hand, ItemStack heldItem) {
        if (!LeashAllFabricInteractions.shouldHandle(player, entity, heldItem)) {
            // When the custom rules do not apply, a mob interaction can still be swallowed with
            // true if the cache marks it as a follow-up to one already handled.
            if (entity instanceof Mob && FabricInteractionCache.shouldSuppressFollowUp(player, entity)) {
                LeashAllFabric.LOGGER.debug("[Fabric Lead] suppressed follow-up vanilla interact player={} target={}", player.getName().getString(), describe(entity));
                return true;
            }

            return false;
        }

        logPacket(player, hand, entity, heldItem);
        // Tracking is set before the duplicate check and the custom attempt, so vanilla's result
        // is logged even when the custom handler declines.
        trackVanillaResult = true;
        lastTargetId = entity.getId();
        lastHand = hand;

        if (FabricInteractionCache.shouldSkipDuplicateCustom(player, entity)) {
            LeashAllFabric.LOGGER.debug("[Fabric Lead] skipped duplicate custom interaction player={} hand={} target={}", player.getName().getString(), hand, describe(entity));
            return true;
        }

        if (!LeashAllFabricInteractions.tryHandle(player, entity, heldItem)) {
            // A mob the policy forbids from vanilla leashing returns true, so the interaction
            // counts as handled although nothing was leashed.
            if (entity instanceof Mob blockedMob && LeashAllFabricInteractions.isVanillaLeashBlockedByPolicy(player, blockedMob, heldItem)) {
                LeashAllFabric.LOGGER.debug("[Fabric Lead] policy blocked vanilla leash, cancelled player={} target={}", player.getName().getString(), describe(entity));
                return true;
            }

            LeashAllFabric.LOGGER.debug("[Fabric Lead] custom handler returned false player={} target={}", player.getName().getString(), describe(entity));
            return false;
        }

        // Recording the handled interaction lets later duplicate or follow-up packets for the same
        // player and target be skipped.
        FabricInteractionCache.rememberCustomHandled(player, entity);
        LeashAllFabric.LOGGER.debug("[Fabric Lead] custom handler consumed interaction player={} target={}", player.getName().getString(), describe(entity));
        McCompat.swingHand(player, hand);
        return true;
    }

    private static void logPacket(ServerPlayer player, InteractionHand hand, Entity target, ItemStack heldItem) {
        LeashAllFabric.LOGGER.debug(
            "[Fabric Lead] packet player={} hand={} target={} item={} count={}",
            player.getName().getString(),
            hand,
            describe(target),
            heldItem.getItem(),
            heldItem.getCount()
        );
    }

    private static String describe(Entity entity) {
        return entity.getType() + "#" + entity.getId();
    }
}
