/*
 * Runs per-tick leash behaviour for one server level. For each entity, a leashed mob under custom
 * follow is pulled toward its holder or has its leash broken. A custom-leashed target is resolved
 * to an entity or fence holder and is then pulled toward that anchor or released. Each custom
 * leash that survives becomes a CustomLeashEntry in a list that is passed to
 * FabricLeashSync.publish. Errors are caught and logged per entity.
 */
package dev.welvotra.leashall.fabric;

import dev.welvotra.leashall.EntityAccess;
import dev.welvotra.leashall.config.LeashAllConfig;
import dev.welvotra.leashall.custom.CustomHolderType;
import dev.welvotra.leashall.custom.CustomLeashController;
import dev.welvotra.leashall.custom.CustomLeashEntry;
import dev.welvotra.leashall.custom.CustomLeashPhysics;
import dev.welvotra.leashall.custom.CustomLeashTargets;
import dev.welvotra.leashall.custom.HolderResolution;
import dev.welvotra.leashall.follow.LeashFollowController;
import dev.welvotra.leashall.follow.MobLeashes;

import java.util.ArrayList;
import java.util.List;

import lombok.experimental.UtilityClass;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

@UtilityClass
public final class FabricLeashTicker {
    public static void tickLevel(ServerLevel level) {
        // The setting is read once per level tick, so every entity in the pass sees the same
        // value.
        boolean disableLeashBreak = LeashAllConfig.getSettings().disableLeashBreak();
        List<CustomLeashEntry> entries = new ArrayList<>();

        for (Entity entity : level.getAllEntities()) {
            try {
                tickEntity(level, entity, disableLeashBreak, entries);
            } catch (Throwable failure) {
                // Catching per entity keeps one failure from skipping the remaining entities and
                // the publish step.
                LeashAllFabric.LOGGER.error("[LeashAll] error in leashall$tick for entity {}", entity, failure);
            }
        }

        FabricLeashSync.publish(level, entries);
    }

    private static void tickEntity(
            ServerLevel level,
            Entity entity,
            boolean disableLeashBreak,
            List<CustomLeashEntry> entries
    ) {
        // Mobs handled by the follow controller stop here and skip custom leash handling.
        if (entity instanceof Mob mob && mob.isLeashed() && LeashFollowController.shouldApplyCustomFollow(mob)) {
            tickFollowingMob(mob, disableLeashBreak);
            return;
        }

        if (!CustomLeashTargets.isSupportedTarget(entity) || !FabricCustomLeashData.isLeashed(entity)) {
            return;
        }

        HolderResolution resolution = FabricCustomLeashData.resolve(level, entity);
        // A holder in an unloaded area leaves the leash as it is, neither pulled nor cleared.
        if (resolution.isHolderNotLoaded()) {
            return;
        }

        // When no holder is found, the custom leash data is cleared.
        if (resolution.holderType() == CustomHolderType.NONE) {
            FabricCustomLeashData.clear(entity, true);
            return;
        }

        if (resolution.holderType() == CustomHolderType.ENTITY) {
            Vec3 holderAnchor = CustomLeashPhysics.getAnchor(resolution.entityHolder());
            if (pullOrBreak(entity, holderAnchor, disableLeashBreak)) {
                // An entry is recorded only if the leash survived pullOrBreak.
                entries.add(new CustomLeashEntry(
                        entity.getId(),
                        CustomHolderType.ENTITY,
                        resolution.entityHolder().getId(),
                        null
                ));
            }
            return;
        }

        BlockPos fencePos = resolution.fencePos();
        // A fence-type resolution without a position is treated as a broken leash and cleared.
        if (fencePos == null) {
            FabricCustomLeashData.clear(entity, true);
            return;
        }

        if (pullOrBreak(entity, CustomLeashPhysics.getFenceAnchor(fencePos), disableLeashBreak)) {
            entries.add(new CustomLeashEntry(
                    entity.getId(),
                    CustomHolderType.FENCE,
                    0,
                    fencePos
            ));
        }
    }

    private static void tickFollowingMob(Mob mob, boolean disableLeashBreak) {
        Entity leashHolder = mob.getLeashHolder();
        if (leashHolder == null) {
            return;
        }

        // Breaking is skipped entirely when the config disables it; the mob is still pulled.
        if (!disableLeashBreak && LeashFollowController.shouldBreakLeash(mob, leashHolder)) {
            MobLeashes.detachLeash(mob, true);
            return;
        }

        LeashFollowController.applyFollowPull(mob, leashHolder, EntityAccess.isOnGround(mob));
    }

    /**
     * Checks for a break before pulling. Returns true after applying a pull, or false after the
     * break clears the leash data.
     */
    private static boolean pullOrBreak(Entity entity, Vec3 holderAnchor, boolean disableLeashBreak) {
        if (!disableLeashBreak && CustomLeashController.shouldBreak(entity, holderAnchor)) {
            FabricCustomLeashData.clear(entity, true);
            return false;
        }
        CustomLeashController.applyFollowPull(entity, holderAnchor);
        return true;
    }

}
