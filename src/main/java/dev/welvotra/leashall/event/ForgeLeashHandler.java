/*
 * Intercepts player right-clicks on blocks and entities so that leash actions go through this mod.
 * A block click with an empty hand or a lead, on a block in the checked tag, moves the player's
 * vanilla and custom leashes onto that fence. Clicks on mobs or fence knots are passed to
 * ForgeLeashInteractions. Whenever something is handled, the event is cancelled with CONSUME so
 * the default interaction does not also run, and each handler logs any Throwable instead of
 * letting it propagate.
 */
package dev.welvotra.leashall.event;

import dev.welvotra.leashall.ForgePartTarget;
import dev.welvotra.leashall.LeashAll;
import dev.welvotra.leashall.LeashFenceBindingHelper;
import dev.welvotra.leashall.config.ForgeLeashConfig;
import dev.welvotra.leashall.custom.ForgeCustomLeashData;
import dev.welvotra.leashall.custom.ForgeCustomLeashInteractions;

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
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class ForgeLeashHandler {
    @SubscribeEvent
    public void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        try {
            // Either hand is accepted; any other value returns early.
            if (event.getHand() != InteractionHand.MAIN_HAND && event.getHand() != InteractionHand.OFF_HAND) {
                return;
            }

            ItemStack heldItem = event.getItemStack();
            // Any item other than a lead, in a stack that is not empty, leaves the click to
            // vanilla.
            if (!heldItem.m_41619_() && !heldItem.m_150930_(Items.f_42655_)) {
                return;
            }

            Player player = event.getEntity();
            // The client side and blocks outside the tag return early, so binding happens only on
            // the server.
            if (player.m_9236_().f_46443_ || !player.m_9236_().m_8055_(event.getPos()).m_204336_(BlockTags.f_13039_)) {
                return;
            }

            if (!hasPlayerLeashes(player)) {
                return;
            }

            // Vanilla and custom binding counts are added together; the custom part runs only on a
            // ServerLevel.
            int moved = LeashFenceBindingHelper.bindPlayerLeashesToFence(player, player.m_9236_(), event.getPos());
            if (player.m_9236_() instanceof ServerLevel serverLevel) {
                moved += ForgeCustomLeashInteractions.bindPlayerLeashesToFence(player, serverLevel, event.getPos());
            }

            // When nothing moved, the click goes on normally.
            if (moved <= 0) {
                return;
            }

            event.setCancellationResult(InteractionResult.CONSUME);
            event.setCanceled(true);
        } catch (Throwable t) {
            LeashAll.LOGGER.error("[LeashAll] error in onRightClickBlock", t);
        }
    }

    /**
     * Vanilla leashes are searched only in a box of size 32 on each axis around the player's
     * position, while custom leashes are found by scanning every entity in the server level, so a
     * custom leash held from farther away still counts.
     */
    private boolean hasPlayerLeashes(Player player) {
        for (Mob mob : player.m_9236_().m_45976_(Mob.class, AABB.m_165882_(player.m_20182_(), 32.0D, 32.0D, 32.0D))) {
            if (mob.m_21523_() && mob.m_21524_() == player) {
                return true;
            }
        }

        if (player.m_9236_() instanceof ServerLevel serverLevel) {
            for (Entity entity : serverLevel.m_8583_()) {
                if (ForgeCustomLeashData.isSupportedTarget(entity) && ForgeCustomLeashData.isHeldByEntity(entity, player)) {
                    return true;
                }
            }
        }

        return false;
    }

    @SubscribeEvent
    public void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
        try {
            Entity target = ForgePartTarget.resolve(event.getTarget());
            // Entities with custom leash support return early and never reach the mob or knot path
            // below.
            if (ForgeCustomLeashData.isSupportedTarget(target)) {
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

            // Mobs use the config-aware check, and knots use the overload that takes no settings.
            boolean shouldHandle = target instanceof Mob mob
                    ? ForgeLeashInteractions.shouldHandle(player, mob, heldItem, ForgeLeashConfig.settings())
                    : ForgeLeashInteractions.shouldHandle(player, (LeashFenceKnotEntity) target, heldItem);
            if (!shouldHandle) {
                return;
            }

            // On the client the click is claimed as SUCCESS whenever shouldHandle agrees, without
            // trying it, and the server decides the real outcome.
            if (player.m_9236_().f_46443_) {
                event.setCancellationResult(InteractionResult.SUCCESS);
                event.setCanceled(true);
                return;
            }

            boolean handled = target instanceof Mob mob
                    ? ForgeLeashInteractions.tryHandle(player, mob, heldItem, ForgeLeashConfig.settings())
                    : ForgeLeashInteractions.tryHandle(player, (LeashFenceKnotEntity) target, heldItem);
            // A failed attempt still cancels when a lead would leash an unheld mob that policy
            // forbids, so vanilla cannot leash it either; every other failure lets vanilla go
            // ahead.
            if (!handled) {
                if (target instanceof Mob blockedMob
                        && ForgeLeashInteractions.isVanillaLeashBlockedByPolicy(player, blockedMob, heldItem, ForgeLeashConfig.settings())) {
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
