/*
 * Routes two player interaction events into the mod's leash logic. Right-clicking a fence with a
 * lead or an empty hand ties the leashes the player holds, both vanilla and custom, to that fence,
 * and the event is cancelled only when at least one leash moved. Right-clicking a mob or leash
 * knot that is not a custom-leash target asks NeoForgeLeashInteractions whether to act. In that
 * case the event is cancelled with SUCCESS on the client, and on the server the action runs
 * through NeoForgeInteractionCache. Exceptions are logged and not passed back to the event bus.
 */
package dev.welvotra.leashall.event;

import dev.welvotra.leashall.LeashAll;
import dev.welvotra.leashall.LeashFenceBindingHelper;
import dev.welvotra.leashall.NeoForgePartTarget;
import dev.welvotra.leashall.config.NeoForgeLeashConfig;
import dev.welvotra.leashall.custom.NeoForgeCustomLeashData;
import dev.welvotra.leashall.custom.NeoForgeCustomLeashInteractions;
import dev.welvotra.leashall.custom.NeoForgeInteractionCache;
import dev.welvotra.leashall.fence.LeashReachConstants;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.decoration.LeashFenceKnotEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

public final class NeoForgeLeashHandler {
    @SubscribeEvent
    public void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        try {
            if (event.getHand() != InteractionHand.MAIN_HAND && event.getHand() != InteractionHand.OFF_HAND) {
                return;
            }

            ItemStack heldItem = event.getItemStack();
            // An empty hand or a lead passes, and any other item leaves the fence click to
            // vanilla.
            if (!heldItem.isEmpty() && !heldItem.is(Items.LEAD)) {
                return;
            }

            Player player = event.getEntity();
            // Binding runs only on the server and only for blocks in the fences tag.
            if (player.level().isClientSide() || !player.level().getBlockState(event.getPos()).is(BlockTags.FENCES)) {
                return;
            }

            // Binding is skipped when the player holds no custom leash and no vanilla-leashed mob
            // lies inside the search box.
            if (!hasPlayerLeashes(player)) {
                return;
            }

            // The counts from both binders are summed, so the event is cancelled only when at
            // least one leash moved; a click that binds nothing falls through to normal block use.
            int moved = LeashFenceBindingHelper.bindPlayerLeashesToFence(player, player.level(), event.getPos());
            if (player.level() instanceof ServerLevel serverLevel) {
                moved += NeoForgeCustomLeashInteractions.bindPlayerLeashesToFence(player, serverLevel, event.getPos());
            }
            if (moved <= 0) {
                return;
            }

            event.setCancellationResult(InteractionResult.CONSUME);
            event.setCanceled(true);
        } catch (Throwable t) {
            LeashAll.LOGGER.error("[LeashAll] error in onRightClickBlock", t);
        }
    }

    private boolean hasPlayerLeashes(Player player) {
        if (player.level() instanceof ServerLevel serverLevel
                && NeoForgeCustomLeashInteractions.hasPlayerLeashes(serverLevel, player)) {
            return true;
        }

        // The search is a cube LEASH_SEARCH_BOX_SIZE wide on each side, centred on the player, so
        // mobs leashed to the player outside it are not counted here.
        for (Mob mob : player.level().getEntitiesOfClass(
                Mob.class,
                AABB.ofSize(player.position(), LeashReachConstants.LEASH_SEARCH_BOX_SIZE, LeashReachConstants.LEASH_SEARCH_BOX_SIZE, LeashReachConstants.LEASH_SEARCH_BOX_SIZE)
        )) {
            if (mob.isLeashed() && mob.getLeashHolder() == player) {
                return true;
            }
        }
        return false;
    }

    @SubscribeEvent
    public void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
        try {
            Entity target = NeoForgePartTarget.resolve(event.getTarget());
            // Supported custom-leash targets are left untouched by this handler.
            if (NeoForgeCustomLeashData.isSupportedTarget(target)) {
                return;
            }

            if (!(target instanceof Mob) && !(target instanceof LeashFenceKnotEntity)) {
                return;
            }

            if (event.getHand() != InteractionHand.MAIN_HAND && event.getHand() != InteractionHand.OFF_HAND) {
                return;
            }

            ItemStack heldItem = event.getItemStack();
            Player player = event.getEntity();
            // The mob branch checks config settings, while the knot branch takes none; the cast is
            // safe because the earlier check admits only Mob or LeashFenceKnotEntity.
            boolean shouldHandle = target instanceof Mob mob
                    ? NeoForgeLeashInteractions.shouldHandle(player, mob, heldItem, NeoForgeLeashConfig.settings())
                    : NeoForgeLeashInteractions.shouldHandle(player, (LeashFenceKnotEntity) target, heldItem);
            if (!shouldHandle) {
                return;
            }

            // On the client the click is cancelled with SUCCESS as soon as shouldHandle agrees,
            // and no leash logic runs there.
            if (player.level().isClientSide()) {
                event.setCancellationResult(InteractionResult.SUCCESS);
                event.setCanceled(true);
                return;
            }

            // The action is passed as a supplier to NeoForgeInteractionCache.handleOnce, keyed by
            // this player, target and hand, and its result decides whether the event is cancelled.
            boolean handled = NeoForgeInteractionCache.handleOnce(player, target, event.getHand(), () -> target instanceof Mob mob
                    ? NeoForgeLeashInteractions.tryHandle(player, mob, heldItem, NeoForgeLeashConfig.settings())
                    : NeoForgeLeashInteractions.tryHandle(player, (LeashFenceKnotEntity) target, heldItem));

            if (!handled) {
                // Even when nothing was done, a lead used on an unleashed mob that the rules
                // forbid still cancels the event, so the vanilla lead interaction does not apply.
                if (target instanceof Mob blockedMob && NeoForgeLeashInteractions.isVanillaLeashBlockedByPolicy(
                        player,
                        blockedMob,
                        heldItem,
                        NeoForgeLeashConfig.settings()
                )) {
                    event.setCancellationResult(InteractionResult.CONSUME);
                    event.setCanceled(true);
                }
                return;
            }

            event.setCancellationResult(InteractionResult.CONSUME);
            event.setCanceled(true);
        } catch (Throwable t) {
            LeashAll.LOGGER.error("[LeashAll] error in onEntityInteract", t);
        }
    }
}
