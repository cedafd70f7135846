/*
 * Client-side mirror of the server's interaction checks. A click is swallowed only when the server
 * would treat it as a leash action, judged from the client's own entity view and client-side
 * custom leash data. Plain mobs, fence knots and custom targets each follow their own branch.
 */
package dev.welvotra.leashall.fabric;

import dev.welvotra.leashall.EntityAccess;
import dev.welvotra.leashall.custom.CustomLeashTargets;

import lombok.experimental.UtilityClass;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.decoration.LeashFenceKnotEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Client-side predicate deciding when to swallow a leash interaction so it is handled
 * by the server instead.
 */
@UtilityClass
public class LeashAllFabricClientInteractions {
    public static boolean shouldIntercept(LocalPlayer player, Entity target, ItemStack heldItem) {
        if (!CustomLeashTargets.isSupportedTarget(target)) {
            if (target instanceof Mob targetMob) {
                // The lead term makes any lead click on a plain mob intercepted. The first three
                // terms matter only for an empty hand, and any other item returns false. For
                // example, holding a stick gives false from every term.
                return isTransferAttempt(player, targetMob, heldItem)
                        || isDetachAttempt(player, targetMob, heldItem)
                        || isTakeBackAttempt(heldItem, targetMob)
                        || heldItem.is(Items.LEAD);
            }
            // A knot click counts only when the hand holds a lead or nothing and something
            // client-visible is tied to that knot.
            if (target instanceof LeashFenceKnotEntity knot
                    && EntityAccess.getLevel(player) instanceof ClientLevel level) {
                return isLeadOrEmpty(heldItem) && hasAnyLeashesTo(level, knot);
            }
            return false;
        }

        // On a custom target, holding a lead is enough, whether or not anything is leashed yet.
        if (heldItem.is(Items.LEAD)) {
            return true;
        }

        if (EntityAccess.getLevel(player) instanceof ClientLevel level) {
            // && binds tighter than ||, so there are two alternatives: a sneaking transfer of
            // other leashes onto the target, or an empty-handed click on a target this player
            // already holds.
            return player.isShiftKeyDown() && isLeadOrEmpty(heldItem) && hasPlayerLeashes(level, player, target)
                    || heldItem.isEmpty() && FabricCustomLeashClientData.isClientHeldByEntity(target, player);
        }

        return false;
    }

    private static boolean isTransferAttempt(LocalPlayer player, Mob targetMob, ItemStack heldItem) {
        if (EntityAccess.getLevel(player) instanceof ClientLevel level) {
            return player.isShiftKeyDown() && isLeadOrEmpty(heldItem) && hasPlayerLeashes(level, player, targetMob);
        }

        return false;
    }

    private static boolean isDetachAttempt(LocalPlayer player, Mob targetMob, ItemStack heldItem) {
        return heldItem.isEmpty() && isHeldByPlayer(targetMob, player);
    }

    private static boolean isTakeBackAttempt(ItemStack heldItem, Mob targetMob) {
        return isLeadOrEmpty(heldItem) && isHeldByNonPlayer(targetMob);
    }

    private static boolean isLeadOrEmpty(ItemStack heldItem) {
        return heldItem.isEmpty() || heldItem.is(Items.LEAD);
    }

    private static boolean hasPlayerLeashes(ClientLevel level, LocalPlayer player, Entity target) {
        // The search covers only entities this client has loaded, so leashes on entities it does
        // not track are not counted.
        for (Entity entity : level.entitiesForRendering()) {
            // The clicked entity is excluded, so a mob already led by the player does not count as
            // a leash to transfer onto itself.
            if (entity instanceof Mob mob && mob != target && mob.isLeashed() && mob.getLeashHolder() == player) {
                return true;
            }

            if (CustomLeashTargets.isSupportedTarget(entity) && entity != target) {
                if (FabricCustomLeashClientData.isClientHeldByEntity(entity, player)) {
                    return true;
                }
            }
        }

        return false;
    }

    private static boolean hasAnyLeashesTo(ClientLevel level, Entity holder) {
        for (Entity entity : level.entitiesForRendering()) {
            if (entity instanceof Mob mob && mob.isLeashed() && mob.getLeashHolder() == holder) {
                return true;
            }

            if (CustomLeashTargets.isSupportedTarget(entity) && isCustomLeashedTo(entity, holder)) {
                return true;
            }
        }

        return false;
    }

    private static boolean isCustomLeashedTo(Entity entity, Entity holder) {
        // Custom leashes tied to a fence are stored by block position rather than by entity, so
        // knots are matched through their position.
        if (holder instanceof LeashFenceKnotEntity knot) {
            return FabricCustomLeashClientData.isClientHeldByFence(entity, knot.getPos());
        }

        return FabricCustomLeashClientData.isClientHeldByEntity(entity, holder);
    }

    private static boolean isHeldByPlayer(Mob targetMob, Player player) {
        Entity leashHolder = targetMob.getLeashHolder();
        // Identity is compared by UUID rather than by reference.
        return leashHolder instanceof Player leashPlayer && leashPlayer.getUUID().equals(player.getUUID());
    }

    private static boolean isHeldByNonPlayer(Mob targetMob) {
        Entity leashHolder = targetMob.getLeashHolder();
        // A null holder means unleashed. Any other holder that is not a player, such as a knot or
        // another mob, counts.
        return leashHolder != null && !(leashHolder instanceof Player);
    }
}
