/*
 * Applies the mod's follow behaviour to leashed mobs after each server level tick. It walks every
 * entity and handles only leashed mobs that LeashFollowController selects. The leash is dropped
 * when the controller says it should break, unless the config disables breaking; otherwise the mob
 * is ticked toward its holder.
 */
package dev.welvotra.leashall.event;

import dev.welvotra.leashall.LeashAll;
import dev.welvotra.leashall.LeashFollowController;
import dev.welvotra.leashall.config.NeoForgeLeashConfig;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

public final class NeoForgeLeashFollowHandler {
    @SubscribeEvent
    public void onLevelTick(LevelTickEvent.Post event) {
        // Client levels fire this event too and are ignored.
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }

        // Read once per tick, so every mob in this pass uses the same setting.
        boolean disableLeashBreak = NeoForgeLeashConfig.settings().disableLeashBreak();
        for (Entity entity : level.getAllEntities()) {
            try {
                if (entity instanceof Mob mob
                        && mob.isLeashed()
                        && LeashFollowController.shouldApplyCustomFollow(mob)) {
                    Entity leashHolder = mob.getLeashHolder();
                    // A leashed mob can report no holder entity, and it is then left alone for
                    // this tick.
                    if (leashHolder == null) {
                        continue;
                    }

                    if (!disableLeashBreak && LeashFollowController.shouldBreakLeash(mob, leashHolder)) {
                        mob.dropLeash();
                        continue;
                    }

                    LeashFollowController.tickLeashedMob(mob, leashHolder, mob.onGround());
                }
            } catch (Throwable t) {
                // The catch is per entity, so one failing mob does not stop the rest of the
                // level's pass.
                LeashAll.LOGGER.error("[LeashAll] error in onLevelTick for entity {}", entity, t);
            }
        }
    }
}
