/*
 * Decides what a player's click on a supported target does with the custom leash and carries it
 * out on the server. tryHandle tries, in order: a sneaking transfer of all the player's leashes to
 * the target, detaching a target the player holds, taking a target from a non-player holder, and
 * leashing a free target with Items.f_42655_. shouldHandle lets the event handler know in advance
 * whether to intercept the click. Lookups scan every entity in the player's level, so leashes in
 * other levels are not seen.
 */
package dev.welvotra.leashall.custom;

import dev.welvotra.leashall.config.ForgeLeashRules;
import dev.welvotra.leashall.config.LeashAllSettings;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.decoration.LeashFenceKnotEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class ForgeCustomLeashInteractions {
   private ForgeCustomLeashInteractions() {
   }

   /**
    * On the client the level is not a ServerLevel, so the transfer and take-back checks are false
    * there and the result comes down to the detach check or holding Items.f_42655_.
    */
   public static boolean shouldHandle(Player player, Entity target, ItemStack heldItem, LeashAllSettings settings) {
      return ForgeCustomLeashData.isSupportedTarget(target) && (isTransferAttempt(player, target, heldItem, settings) || isDetachAttempt(player, target, heldItem) || isTakeBackAttempt(target, heldItem) || heldItem.m_150930_(Items.f_42655_));
   }

   public static boolean tryHandle(Player player, Entity target, ItemStack heldItem, LeashAllSettings settings) {
      if (player.m_9236_() instanceof ServerLevel serverLevel) {
         if (ForgeCustomLeashData.isSupportedTarget(target)) {
            // A transfer counts only when at least one leash actually moved; otherwise the later
            // steps still run.
            if (player.m_6144_() && isTransferAttempt(player, target, heldItem, settings)) {
               int moved = movePlayerLeashesToTarget(serverLevel, player, target);
               if (moved > 0) {
                  return true;
               }
            }

            if (tryDetachFromPlayer(player, target, heldItem)) {
               return true;
            } else if (tryTakeLeashFromNonPlayerHolder(player, target, settings)) {
               return true;
            } else if (!heldItem.m_150930_(Items.f_42655_)) {
               return false;
            } else if (isHeldBy(player, target)) {
               return true;
            } else if (ForgeCustomLeashData.isLeashed(target)) {
               return false;
            } else if (!ForgeLeashRules.canLeash(player, target, settings)) {
               return false;
            } else {
               ForgeCustomLeashData.leashToEntity(target, player);
               // Re-checked because leashToEntity can write nothing, for instance when a player
               // targets itself.
               if (!ForgeCustomLeashData.isLeashed(target)) {
                  return false;
               } else {
                  // One item is used up unless the f_35937_ ability flag is set.
                  if (!player.m_150110_().f_35937_) {
                     heldItem.m_41774_(1);
                  }

                  return true;
               }
            }
         } else {
            return false;
         }
      } else {
         return false;
      }
   }

   /**
    * Moves only custom leashes, not the vanilla leashes of mobs. leashToFence refuses entities
    * more than 12 blocks from the fence, so those stay with the player and are not counted.
    */
   public static int bindPlayerLeashesToFence(Player player, ServerLevel level, BlockPos fencePos) {
      int moved = 0;

      for (Entity entity : level.m_8583_()) {
         if (ForgeCustomLeashData.isSupportedTarget(entity) && isHeldBy(player, entity) && ForgeCustomLeashData.leashToFence(entity, level, fencePos)) {
            ++moved;
         }
      }

      return moved;
   }

   /**
    * Needs a server level, sneaking, a different target allowed by the rules, an empty hand or
    * Items.f_42655_, and at least one other leash held by the player.
    */
   private static boolean isTransferAttempt(Player player, Entity target, ItemStack heldItem, LeashAllSettings settings) {
      if (player.m_9236_() instanceof ServerLevel serverLevel) {
         return player.m_6144_() && player != target && ForgeLeashRules.isEntityAllowed(target, settings) && isLeadOrEmpty(heldItem) && hasPlayerLeashes(serverLevel, player, target);
      } else {
         return false;
      }
   }

   private static boolean isDetachAttempt(Player player, Entity target, ItemStack heldItem) {
      return heldItem.m_41619_() && isHeldBy(player, target);
   }

   private static boolean isTakeBackAttempt(Entity target, ItemStack heldItem) {
      return isLeadOrEmpty(heldItem) && isHeldByNonPlayer(target);
   }

   private static boolean isLeadOrEmpty(ItemStack heldItem) {
      return heldItem.m_41619_() || heldItem.m_150930_(Items.f_42655_);
   }

   /**
    * Counts both vanilla mob leashes and custom leashes, and skips the target so a leash on the
    * target itself does not count.
    */
   private static boolean hasPlayerLeashes(ServerLevel level, Player player, Entity target) {
      for (Entity entity : level.m_8583_()) {
         if (entity == target) {
            continue;
         }

         if (entity instanceof Mob mob && mob.m_21523_() && mob.m_21524_() == player) {
            return true;
         }

         if (ForgeCustomLeashData.isSupportedTarget(entity) && isHeldBy(player, entity)) {
            return true;
         }
      }

      return false;
   }

   /**
    * A mob counts only if its holder is the target afterwards, and a custom leash only if it now
    * resolves to the target. Example: two mobs and one boat held by the player, with one mob
    * refusing the new holder, gives 2.
    */
   private static int movePlayerLeashesToTarget(ServerLevel level, Player player, Entity target) {
      int moved = 0;

      for (Entity entity : level.m_8583_()) {
         if (entity == target) {
            continue;
         }

         if (entity instanceof Mob mob && mob.m_21523_() && mob.m_21524_() == player) {
            mob.m_21463_(target, true);
            if (mob.m_21524_() == target) {
               ++moved;
            }
            continue;
         }

         if (ForgeCustomLeashData.isSupportedTarget(entity) && isHeldBy(player, entity)) {
            ForgeCustomLeashData.leashToEntity(entity, target);
            if (isHeldBy(target, entity)) {
               ++moved;
            }
         }
      }

      return moved;
   }

   /**
    * The item is dropped unless the f_35937_ ability flag is set, and the detach succeeds only if
    * the leash is gone afterwards.
    */
   private static boolean tryDetachFromPlayer(Player player, Entity target, ItemStack heldItem) {
      if (!isDetachAttempt(player, target, heldItem)) {
         return false;
      } else {
         ForgeCustomLeashData.clear(target, !player.m_150110_().f_35937_);
         return !ForgeCustomLeashData.isLeashed(target);
      }
   }

   /**
    * Overwrites the stored holder with the player; a fence leash becomes an entity leash.
    */
   private static boolean tryTakeLeashFromNonPlayerHolder(Player player, Entity target, LeashAllSettings settings) {
      if (isHeldByNonPlayer(target) && ForgeLeashRules.canLeash(player, target, settings)) {
         ForgeCustomLeashData.leashToEntity(target, player);
         return isHeldBy(player, target);
      } else {
         return false;
      }
   }

   /**
    * A knot holder is compared by fence position, any other holder by UUID.
    */
   private static boolean isHeldBy(Entity holder, Entity target) {
      if (!ForgeCustomLeashData.isSupportedTarget(target)) {
         return false;
      } else {
         return holder instanceof LeashFenceKnotEntity knot ? ForgeCustomLeashData.isHeldByFence(target, knot.m_31748_()) : ForgeCustomLeashData.isHeldByEntity(target, holder);
      }
   }

   /**
    * Resolving can create a knot for a fence leash. A fence holder counts as a non-player because
    * its entityHolder is the knot, and a not-loaded result has type NONE, so it gives false.
    */
   private static boolean isHeldByNonPlayer(Entity target) {
      if (target.m_9236_() instanceof ServerLevel serverLevel) {
         if (ForgeCustomLeashData.isSupportedTarget(target)) {
            ForgeCustomLeashData.HolderResolution resolution = ForgeCustomLeashData.resolve(serverLevel, target);
            return resolution.holderType() != ForgeCustomLeashData.CustomHolderType.NONE && !(resolution.entityHolder() instanceof Player);
         }
      }

      return false;
   }
}
