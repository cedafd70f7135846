/*
 * Decides on the server what a player's right-click on an entity does to custom leashes.
 * shouldHandle reports whether any case applies. tryHandle tries the cases in a fixed order: a
 * sneaking transfer of the player's leashes onto the target, detaching a lead the player holds
 * with an empty hand, taking over a leash held by a non-player, and finally leashing the target
 * with a held lead. The first case that succeeds ends the handling with true.
 */
package dev.welvotra.leashall.fabric;

import dev.welvotra.leashall.EntityAccess;
import dev.welvotra.leashall.config.LeashAllSettings;

import lombok.experimental.UtilityClass;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

@UtilityClass
public final class FabricCustomLeashInteractions {
    public static boolean shouldHandle(ServerPlayer player, Entity target, ItemStack heldItem, LeashAllSettings settings) {
        return isTransferAttempt(player, target, heldItem, settings)
            || isDetachAttempt(player, target, heldItem)
            || isTakeBackAttempt(target, heldItem)
            || heldItem.is(Items.LEAD);
    }

    public static boolean tryHandle(ServerPlayer player, Entity target, ItemStack heldItem, LeashAllSettings settings) {
        final var level = (ServerLevel) EntityAccess.getLevel(player);

        // A transfer that moves nothing falls through to the later cases, so sneaking with a lead
        // can still leash the target.
        if (player.isShiftKeyDown() && isTransferAttempt(player, target, heldItem, settings)) {
            final int moved = FabricLeashTransfers.movePlayerLeashesToTarget(level, player, target);
            if (moved > 0) {
                return true;
            }
        }

        if (tryDetachFromPlayer(player, target, heldItem)) {
            return true;
        }

        if (tryTakeLeashFromNonPlayerHolder(player, target, settings)) {
            return true;
        }

        return tryLeashToPlayer(player, target, heldItem, settings);
    }

    private static boolean tryLeashToPlayer(ServerPlayer player, Entity target, ItemStack heldItem, LeashAllSettings settings) {
        if (!heldItem.is(Items.LEAD)) {
            return false;
        }

        // Clicking a target this player already holds counts as handled and uses no extra lead.
        if (FabricCustomLeashData.isHeldByEntity(target, player)) {
            return true;
        }

        if (FabricCustomLeashData.isLeashed(target) || !FabricLeashRules.canLeash(player, target, settings)) {
            return false;
        }

        // leashToEntity reports nothing, so success is checked by reading the record back, and the
        // lead is used up only after that.
        FabricCustomLeashData.leashToEntity(target, player);
        if (!FabricCustomLeashData.isHeldByEntity(target, player)) {
            return false;
        }

        FabricHeldLeads.consumeLead(player, heldItem);
        return true;
    }

    private static boolean isTransferAttempt(ServerPlayer player, Entity target, ItemStack heldItem, LeashAllSettings settings) {
        if (!(EntityAccess.getLevel(player) instanceof ServerLevel serverLevel)) {
            return false;
        }

        return player.isShiftKeyDown()
            && player != target
            && FabricHeldLeads.isLeadOrEmpty(heldItem)
            && FabricLeashRules.isEntityAllowed(target, settings)
            && FabricLeashGraph.hasPlayerLeashes(serverLevel, player, target);
    }

    private static boolean isDetachAttempt(ServerPlayer player, Entity target, ItemStack heldItem) {
        return heldItem.isEmpty() && FabricCustomLeashData.isHeldByEntity(target, player);
    }

    private static boolean isTakeBackAttempt(Entity target, ItemStack heldItem) {
        return FabricHeldLeads.isLeadOrEmpty(heldItem) && FabricLeashGraph.isCustomHeldByNonPlayer(target);
    }

    private static boolean tryDetachFromPlayer(ServerPlayer player, Entity target, ItemStack heldItem) {
        if (!isDetachAttempt(player, target, heldItem)) {
            return false;
        }

        // The lead comes back as an item unless the player is in instant-build mode; success means
        // no record remains afterwards.
        FabricCustomLeashData.clear(target, !player.getAbilities().instabuild);
        return !FabricCustomLeashData.isLeashed(target);
    }

    private static boolean tryTakeLeashFromNonPlayerHolder(ServerPlayer player, Entity target, LeashAllSettings settings) {
        if (!FabricLeashGraph.isCustomHeldByNonPlayer(target)) {
            return false;
        }

        if (!FabricLeashRules.canLeash(player, target, settings)) {
            return false;
        }

        // Taking over a non-player's leash overwrites the holder with this player and uses no
        // lead, even when one is held.
        FabricCustomLeashData.leashToEntity(target, player);
        return FabricCustomLeashData.isHeldByEntity(target, player);
    }
}
