/*
 * Server side of leash interactions. The shouldHandle overloads decide whether a click is the
 * mod's, and the tryHandle overloads carry it out. Custom targets are delegated to
 * FabricCustomLeashInteractions, and fence knots hand their leashes to the player. Plain mobs try
 * four actions in a fixed order: transfer the player's leashes, detach from the player, take over
 * from a non-player holder, then leash with a lead. The first action that succeeds ends the click.
 */
package dev.welvotra.leashall.fabric;

import dev.welvotra.leashall.EntityAccess;
import dev.welvotra.leashall.config.LeashAllConfig;
import dev.welvotra.leashall.config.LeashAllSettings;
import dev.welvotra.leashall.custom.CustomLeashTargets;
import dev.welvotra.leashall.follow.MobLeashes;

import lombok.experimental.UtilityClass;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.decoration.LeashFenceKnotEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Decides which leash interactions the mod handles and performs them server-side.
 */
@UtilityClass
public class LeashAllFabricInteractions {
    /**
     * Whether the given player/target/item combination should be intercepted.
     *
     * @param player     interacting player
     * @param target     entity being interacted with
     * @param heldItem   item in the player's hand at the time of interaction
     * @return true if the interaction belongs to Leash All
     */
    public static boolean shouldHandle(ServerPlayer player, Entity target, ItemStack heldItem) {
        // Settings are fetched once per call and passed down, so a single click uses one
        // consistent snapshot.
        LeashAllSettings settings = LeashAllConfig.getSettings();
        if (CustomLeashTargets.isSupportedTarget(target)) {
            return FabricCustomLeashInteractions.shouldHandle(player, target, heldItem, settings);
        } else if (target instanceof Mob targetMob) {
            // As on the client, the lead term claims every lead click on a plain mob. The other
            // terms only decide empty-hand clicks.
            return isTransferAttempt(player, targetMob, heldItem, settings)
                    || isDetachAttempt(player, targetMob, heldItem)
                    || isTakeBackAttempt(heldItem, targetMob)
                    || heldItem.is(Items.LEAD);
        }

        return false;
    }

    /**
     * The cast assumes the player is in a server level. Any leash tied to the knot qualifies,
     * vanilla or custom.
     */
    public static boolean shouldHandle(ServerPlayer player, LeashFenceKnotEntity knot, ItemStack heldItem) {
        return FabricHeldLeads.isLeadOrEmpty(heldItem)
                && FabricLeashGraph.hasAnyLeashesTo((ServerLevel) EntityAccess.getLevel(player), knot);
    }

    /**
     * Whether a lead click on an un-leashed mob is refused by the config, so the
     * click should be left to vanilla handling.
     *
     * @param player     interacting server player
     * @param targetMob  vanilla mob being clicked
     * @param heldItem   item in hand
     * @return true if vanilla must be left to handle (and refuse) the click
     */
    public static boolean isVanillaLeashBlockedByPolicy(ServerPlayer player, Mob targetMob, ItemStack heldItem) {
        // This applies only to unleashed mobs. Clicks on mobs that already have a holder are
        // handled by the take-back or detach paths instead.
        return heldItem.is(Items.LEAD) && targetMob.getLeashHolder() == null
                && !FabricLeashRules.canLeash(player, targetMob, LeashAllConfig.getSettings());
    }

    /**
     * Attempts to handle an entity interaction. Supported custom targets go to the
     * custom leash logic; Mob targets are dispatched to tryHandleMob.
     */
    public static boolean tryHandle(ServerPlayer player, Entity target, ItemStack heldItem) {
        LeashAllSettings settings = LeashAllConfig.getSettings();
        if (CustomLeashTargets.isSupportedTarget(target)) {
            return FabricCustomLeashInteractions.tryHandle(player, target, heldItem, settings);
        }

        // Targets that are neither custom nor a Mob are never handled here.
        return target instanceof Mob targetMob && tryHandleMob(player, targetMob, heldItem, settings);
    }

    public static boolean tryHandle(ServerPlayer player, LeashFenceKnotEntity knot, ItemStack heldItem) {
        if (!shouldHandle(player, knot, heldItem)) {
            return false;
        }

        ServerLevel level = (ServerLevel) EntityAccess.getLevel(player);
        // This is the case where the player itself is custom-leashed to this fence. Clearing
        // passes whether to drop the lead, which happens only outside creative, and the knot is
        // removed only if nothing else is still tied to it.
        if (heldItem.isEmpty() && FabricCustomLeashData.isHeldByFence(player, knot.getPos())) {
            FabricCustomLeashData.clear(player, !player.getAbilities().instabuild);
            if (!FabricLeashGraph.hasAnyLeashesTo(level, knot)) {
                knot.discard();
            }
            return true;
        }

        // Success needs at least one moved leash, so a knot with nothing transferable returns
        // false.
        return FabricLeashTransfers.moveLeashesFromHolderToPlayer(level, knot, player) > 0;
    }

    private static boolean tryHandleMob(ServerPlayer player, Mob targetMob, ItemStack heldItem,
                                        LeashAllSettings settings) {
        ServerLevel level = (ServerLevel) EntityAccess.getLevel(player);
        // Transfer comes first, but if it moves nothing the click falls through. For example, a
        // sneaking empty-handed click on a mob the player holds can still detach it.
        if (isTransferAttempt(player, targetMob, heldItem, settings)) {
            int movedLeashes = FabricLeashTransfers.movePlayerLeashesToTarget(level, player, targetMob);
            if (movedLeashes > 0) {
                return true;
            }
        }

        if (tryDetachFromPlayer(player, targetMob, heldItem)) {
            return true;
        }

        if (tryTakeLeashFromNonPlayerHolder(player, targetMob, settings)) {
            return true;
        }

        return tryLeashMobToPlayer(player, targetMob, heldItem, settings);
    }

    private static boolean tryLeashMobToPlayer(ServerPlayer player, Mob targetMob, ItemStack heldItem,
                                               LeashAllSettings settings) {
        if (!heldItem.is(Items.LEAD)) {
            return false;
        }

        // If the player already holds this mob, the click is claimed without spending a lead.
        if (FabricLeashGraph.isHeldByPlayer(targetMob, player)) {
            return true;
        }

        // A mob held by anyone else, or refused by the rules, is not leashed here.
        if (targetMob.getLeashHolder() != null || !FabricLeashRules.canLeash(player, targetMob, settings)) {
            return false;
        }

        targetMob.setLeashedTo(player, true);
        // The holder is checked again because setLeashedTo may not take effect. The lead is
        // consumed only after the leash is confirmed.
        if (targetMob.getLeashHolder() != player) {
            return false;
        }

        FabricHeldLeads.consumeLead(player, heldItem);
        return true;
    }

    private static boolean isTransferAttempt(ServerPlayer player, Mob targetMob, ItemStack heldItem,
                                             LeashAllSettings settings) {
        if (EntityAccess.getLevel(player) instanceof ServerLevel serverLevel) {
            // Only the target mob is checked against the allow list here. The leashes being moved
            // are gathered by hasPlayerLeashes.
            return player.isShiftKeyDown() && FabricHeldLeads.isLeadOrEmpty(heldItem)
                    && FabricLeashRules.isEntityAllowed(targetMob, settings)
                    && FabricLeashGraph.hasPlayerLeashes(serverLevel, player, targetMob);
        }

        return false;
    }

    private static boolean isDetachAttempt(ServerPlayer player, Mob targetMob, ItemStack heldItem) {
        return heldItem.isEmpty() && FabricLeashGraph.isHeldByPlayer(targetMob, player);
    }

    private static boolean isTakeBackAttempt(ItemStack heldItem, Mob targetMob) {
        return FabricHeldLeads.isLeadOrEmpty(heldItem) && FabricLeashGraph.isHeldByNonPlayer(targetMob);
    }

    private static boolean tryDetachFromPlayer(ServerPlayer player, Mob targetMob, ItemStack heldItem) {
        if (!isDetachAttempt(player, targetMob, heldItem)) {
            return false;
        }

        // A lead is dropped unless the player is in creative mode. Success is judged by the mob
        // having no holder afterwards.
        MobLeashes.detachLeash(targetMob, !player.getAbilities().instabuild);
        return targetMob.getLeashHolder() == null;
    }

    private static boolean tryTakeLeashFromNonPlayerHolder(ServerPlayer player, Mob targetMob,
                                                           LeashAllSettings settings) {
        if (!FabricLeashGraph.isHeldByNonPlayer(targetMob)) {
            return false;
        }

        if (!FabricLeashRules.canLeash(player, targetMob, settings)) {
            return false;
        }

        // The existing leash is re-pointed to the player, so no lead item is consumed.
        targetMob.setLeashedTo(player, true);
        return targetMob.getLeashHolder() == player;
    }
}
