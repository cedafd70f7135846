/*
 * Connects the custom leash logic to two NeoForge events. On an entity interaction, the target is
 * resolved and checked. The client answers SUCCESS without changing anything, and the server runs
 * the handling once through NeoForgeInteractionCache and cancels the event with CONSUME. On each
 * server level tick, every leashed supported entity has its holder resolved. The leash is cleared
 * with a lead drop when the holder is gone or the controller reports a break; otherwise the
 * controller is ticked toward the anchor and a sync entry is collected. Every tenth game tick the
 * entries go to modded players as packets and to other viewers as particles.
 */
package dev.welvotra.leashall.custom;

import dev.welvotra.leashall.LeashAll;
import dev.welvotra.leashall.NeoForgePartTarget;
import dev.welvotra.leashall.config.NeoForgeLeashConfig;
import dev.welvotra.leashall.custom.NeoForgeCustomLeashData.CustomHolderType;
import dev.welvotra.leashall.custom.NeoForgeCustomLeashData.HolderResolution;
import dev.welvotra.leashall.custom.NeoForgeCustomLeashNetworking.CustomLeashEntry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

public final class NeoForgeCustomLeashHandler {
    /**
     * IGNORE becomes null, so the event is left alone; ACK_ON_CLIENT becomes SUCCESS and HANDLED
     * becomes CONSUME.
     */
    private enum Outcome {
        IGNORE,
        ACK_ON_CLIENT,
        HANDLED
    }

    @SubscribeEvent
    public void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
        InteractionResult result = getInteractionCancellationResultOrNull(
                event.getEntity(),
                event.getTarget(),
                event.getHand(),
                event.getItemStack()
        );
        if (result == null) {
            return;
        }

        event.setCancellationResult(result);
        event.setCanceled(true);
    }

    /**
     * Any Throwable is logged and turned into null, so an error lets the normal interaction
     * proceed instead of cancelling it.
     */
    public InteractionResult getInteractionCancellationResultOrNull(
            Player player,
            Entity rawTarget,
            InteractionHand hand,
            ItemStack heldItem
    ) {
        try {
            Outcome outcome = resolveOutcome(player, rawTarget, hand, heldItem);
            if (outcome == Outcome.IGNORE) {
                return null;
            }

            return outcome == Outcome.ACK_ON_CLIENT ? InteractionResult.SUCCESS : InteractionResult.CONSUME;
        } catch (Throwable t) {
            LeashAll.LOGGER.error("[LeashAll] error while deciding an entity interaction", t);
            return null;
        }
    }

    private Outcome resolveOutcome(Player player, Entity rawTarget, InteractionHand hand, ItemStack heldItem) {
        // The raw target is first passed through NeoForgePartTarget.resolve, and every later check
        // uses the result.
        Entity target = NeoForgePartTarget.resolve(rawTarget);
        if (!shouldHandle(player, target, hand, heldItem)) {
            return Outcome.IGNORE;
        }

        // The client only acknowledges the interaction; leash state changes only on the server.
        if (player.level().isClientSide()) {
            return Outcome.ACK_ON_CLIENT;
        }

        // If handleOnce returns false, the result is IGNORE and the event is not cancelled.
        return NeoForgeInteractionCache.handleOnce(player, target, hand, () -> handle(player, target, heldItem))
                ? Outcome.HANDLED
                : Outcome.IGNORE;
    }

    private boolean shouldHandle(Player player, Entity target, InteractionHand hand, ItemStack heldItem) {
        if (!NeoForgeCustomLeashData.isSupportedTarget(target)) {
            return false;
        }

        if (hand != InteractionHand.MAIN_HAND && hand != InteractionHand.OFF_HAND) {
            return false;
        }

        return NeoForgeCustomLeashInteractions.shouldHandle(player, target, heldItem, NeoForgeLeashConfig.settings());
    }

    private boolean handle(Player player, Entity target, ItemStack heldItem) {
        return NeoForgeCustomLeashInteractions.tryHandle(player, target, heldItem, NeoForgeLeashConfig.settings());
    }

    @SubscribeEvent
    public void onLevelTick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }

        List<CustomLeashEntry> entries = new ArrayList<>();
        // Read once per tick and applied to every entity in the loop.
        boolean disableLeashBreak = NeoForgeLeashConfig.settings().disableLeashBreak();

        for (Entity entity : NeoForgeCustomLeashData.getAllEntitiesIncludingPlayers(level)) {
            try {
                if (!NeoForgeCustomLeashData.isSupportedTarget(entity) || !NeoForgeCustomLeashData.isLeashed(entity)) {
                    continue;
                }

                HolderResolution resolution = NeoForgeCustomLeashData.resolve(level, entity);
                // A player holder that is not in any level keeps the leash untouched and is left
                // out of this tick's sync.
                if (resolution.isHolderNotLoaded()) {
                    continue;
                }

                if (resolution.holderType() == CustomHolderType.NONE) {
                    NeoForgeCustomLeashData.clear(entity, true);
                    continue;
                }

                if (resolution.holderType() == CustomHolderType.ENTITY) {
                    // The break check runs before tick, so a leash that breaks is cleared and its
                    // target is not pulled this tick.
                    if (!disableLeashBreak && NeoForgeCustomLeashController.shouldBreak(
                            entity,
                            NeoForgeCustomLeashController.getAnchor(resolution.entityHolder())
                    )) {
                        NeoForgeCustomLeashData.clear(entity, true);
                        continue;
                    }

                    NeoForgeCustomLeashController.tick(
                            entity,
                            NeoForgeCustomLeashController.getAnchor(resolution.entityHolder())
                    );
                    // Entity-holder entries carry the holder's network id and no fence position.
                    entries.add(new CustomLeashEntry(entity.getId(), resolution.holderType(), resolution.entityHolder().getId(), null));
                    continue;
                }

                BlockPos fencePos = resolution.fencePos();
                if (fencePos == null) {
                    NeoForgeCustomLeashData.clear(entity, true);
                    continue;
                }

                if (!disableLeashBreak && NeoForgeCustomLeashController.shouldBreak(
                        entity,
                        NeoForgeCustomLeashController.getFenceAnchor(fencePos)
                )) {
                    NeoForgeCustomLeashData.clear(entity, true);
                    continue;
                }

                NeoForgeCustomLeashController.tick(entity, NeoForgeCustomLeashController.getFenceAnchor(fencePos));
                // Fence entries use holder id 0 and carry the fence position instead.
                entries.add(new CustomLeashEntry(entity.getId(), resolution.holderType(), 0, fencePos));
            } catch (Throwable t) {
                LeashAll.LOGGER.error("[LeashAll] error in onLevelTick for entity {}", entity, t);
            }
        }

        // Entries are built every tick but sent only when game time is a multiple of 10, such as
        // ticks 0, 10 and 20; controller ticks still run every tick.
        if (level.getGameTime() % 10L != 0L) {
            return;
        }

        broadcast(level, entries);
    }

    private void broadcast(ServerLevel level, List<CustomLeashEntry> entries) {
        for (ServerPlayer player : level.players()) {
            if (NeoForgeModPresence.hasMod(player)) {
                NeoForgeCustomLeashNetworking.sync(player, entries);
            }
        }

        NeoForgeLeashParticles.emitForModlessViewers(level, entries);
    }
}
