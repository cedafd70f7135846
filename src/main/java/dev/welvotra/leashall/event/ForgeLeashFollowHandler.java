/*
 * Runs the custom leash-follow logic on each server level tick, in the END phase only. For each
 * mob that passes the leash check and that LeashFollowController accepts, it either breaks the
 * leash, when the controller asks and config has not disabled breaking, or runs one follow step
 * toward the holder. Failures are logged per entity, so one bad mob does not halt the loop.
 */
package dev.welvotra.leashall.event;

import dev.welvotra.leashall.LeashAll;
import dev.welvotra.leashall.LeashFollowController;
import dev.welvotra.leashall.config.ForgeLeashConfig;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class ForgeLeashFollowHandler {
    @SubscribeEvent
    public void onLevelTick(TickEvent.LevelTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.level instanceof ServerLevel level)) {
            return;
        }

        // Read once per tick, so a config change takes effect from the next tick.
        boolean disableLeashBreak = ForgeLeashConfig.settings().disableLeashBreak();
        for (Entity entity : level.m_8583_()) {
            try {
                if (!(entity instanceof Mob mob)) {
                    continue;
                }

                if (!mob.m_21523_() || !LeashFollowController.shouldApplyCustomFollow(mob)) {
                    continue;
                }

                Entity leashHolder = mob.m_21524_();
                if (leashHolder == null) {
                    continue;
                }

                if (!disableLeashBreak && LeashFollowController.shouldBreakLeash(mob, leashHolder)) {
                    // After a break, this mob's follow step is skipped for the rest of the tick.
                    mob.m_21455_(true, true);
                    continue;
                }

                LeashFollowController.tickLeashedMob(mob, leashHolder, mob.m_20096_());
            } catch (Throwable t) {
                LeashAll.LOGGER.error("[LeashAll] error in onLevelTick for entity {}", entity, t);
            }
        }
    }
}
