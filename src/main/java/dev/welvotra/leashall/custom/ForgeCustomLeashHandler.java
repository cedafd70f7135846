/*
 * Connects the custom leash to Forge events. Both entity interaction events pass through one
 * handler that maps the raw target with ForgePartTarget.resolve and asks
 * ForgeCustomLeashInteractions whether the click is a leash action. If so, the client cancels the
 * interaction and the server carries it out. At the end of each server level tick, every custom
 * leash is resolved, cleared or moved by ForgeCustomLeashController, and the surviving leashes are
 * collected as entries. Every 10 game ticks these entries are sent to each player and handed to
 * the particle emitter.
 */
package dev.welvotra.leashall.custom;

import dev.welvotra.leashall.ForgePartTarget;
import dev.welvotra.leashall.LeashAll;
import dev.welvotra.leashall.config.ForgeLeashConfig;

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
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class ForgeCustomLeashHandler {
   @SubscribeEvent
   public void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
      // Any throwable is logged rather than passed to the event bus, and the event stays
      // uncanceled.
      try {
         handleEntityInteract(event.getEntity(), event.getTarget(), event.getHand(), event.getItemStack(), event);
      } catch (Throwable t) {
         LeashAll.LOGGER.error("[LeashAll] error in onEntityInteract", t);
      }

   }

   @SubscribeEvent
   public void onEntityInteractSpecific(PlayerInteractEvent.EntityInteractSpecific event) {
      try {
         handleEntityInteract(event.getEntity(), event.getTarget(), event.getHand(), event.getItemStack(), event);
      } catch (Throwable t) {
         LeashAll.LOGGER.error("[LeashAll] error in onEntityInteractSpecific", t);
      }
   }

   private void handleEntityInteract(Player player, Entity rawTarget, InteractionHand hand, ItemStack heldItem, PlayerInteractEvent event) {
      Entity target = ForgePartTarget.resolve(rawTarget);
      if (ForgeCustomLeashData.isSupportedTarget(target)) {
         if (hand != InteractionHand.MAIN_HAND && hand != InteractionHand.OFF_HAND) {
            return;
         }

         // Checked on both sides so the client cancels the same clicks the server will try to
         // handle.
         boolean shouldHandle = ForgeCustomLeashInteractions.shouldHandle(player, target, heldItem, ForgeLeashConfig.settings());
         if (!shouldHandle) {
            return;
         }

         // The client only cancels the interaction; the server performs it
         if (player.m_9236_().f_46443_) {
            event.setCancellationResult(InteractionResult.SUCCESS);
            event.setCanceled(true);
            return;
         }

         // When the server declines, the event is left uncanceled and the normal interaction goes
         // ahead.
         boolean handled = ForgeCustomLeashInteractions.tryHandle(player, target, heldItem, ForgeLeashConfig.settings());
         if (!handled) {
            return;
         }

         event.setCancellationResult(InteractionResult.CONSUME);
         event.setCanceled(true);
      }

   }

   @SubscribeEvent
   public void onLevelTick(TickEvent.LevelTickEvent event) {
      // Only the END phase is handled, so the work runs once per level tick.
      if (event.phase != TickEvent.Phase.END) {
         return;
      } else if (event.level instanceof ServerLevel level) {
         // Built fresh each tick, although it is only used on ticks that sync.
         List<ForgeCustomLeashNetworking.CustomLeashEntry> entries = new ArrayList<>();
         boolean disableLeashBreak = ForgeLeashConfig.settings().disableLeashBreak();

         for (Entity entity : level.m_8583_()) {
            try {
               if (!ForgeCustomLeashData.isSupportedTarget(entity) || !ForgeCustomLeashData.isLeashed(entity)) {
                  continue;
               }

               ForgeCustomLeashData.HolderResolution resolution = ForgeCustomLeashData.resolve(level, entity);
               // The leash data stays and the entity is not moved. No entry is added, so clients
               // draw nothing for it until the holder loads again.
               if (resolution.isHolderNotLoaded()) {
                  continue;
               }

               if (resolution.holderType() == ForgeCustomLeashData.CustomHolderType.NONE) {
                  ForgeCustomLeashData.clear(entity, true);
                  continue;
               }

               // Any resolved type that is not ENTITY here is a fence. The break check is skipped
               // when disableLeashBreak is set.
               if (resolution.holderType() != ForgeCustomLeashData.CustomHolderType.ENTITY) {
                  BlockPos fencePos = resolution.fencePos();
                  if (fencePos == null) {
                     ForgeCustomLeashData.clear(entity, true);
                     continue;
                  }

                  if (!disableLeashBreak && ForgeCustomLeashController.shouldBreak(entity, ForgeCustomLeashController.getFenceAnchor(fencePos))) {
                     ForgeCustomLeashData.clear(entity, true);
                     continue;
                  }

                  ForgeCustomLeashController.tick(entity, ForgeCustomLeashController.getFenceAnchor(fencePos));
                  // Fence entries carry 0 as the holder id and the fence position instead.
                  entries.add(new ForgeCustomLeashNetworking.CustomLeashEntry(entity.m_19879_(), resolution.holderType(), 0, fencePos));
                  continue;
               }

               // Entity holder: tick toward the holder unless breaking is enabled and shouldBreak
               // says the leash snaps, in which case the leash is cleared below and the item
               // dropped.
               if (disableLeashBreak || !ForgeCustomLeashController.shouldBreak(entity, ForgeCustomLeashController.getAnchor(resolution.entityHolder()))) {
                  ForgeCustomLeashController.tick(entity, ForgeCustomLeashController.getAnchor(resolution.entityHolder()));
                  entries.add(new ForgeCustomLeashNetworking.CustomLeashEntry(entity.m_19879_(), resolution.holderType(), resolution.entityHolder().m_19879_(), (BlockPos)null));
                  continue;
               }

               ForgeCustomLeashData.clear(entity, true);
            } catch (Throwable t) {
               // An error for one entity is logged and the loop goes on with the next.
               LeashAll.LOGGER.error("[LeashAll] error in onLevelTick for entity {}", entity, t);
            }
         }

         // Leash state is sent to clients every 10 ticks
         if (level.m_46467_() % 10L != 0L) {
            return;
         }

         for (ServerPlayer player : level.m_6907_()) {
            ForgeCustomLeashNetworking.sync(player, entries);
         }

         ForgeLeashParticles.emitForModlessViewers(level, entries);
      }
   }
}
