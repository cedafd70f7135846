/*
 * Decides whether a player may leash an entity: the entity type must pass block and allow lists
 * from the settings, and the player must be under a per-player lead cap. The lists are parsed into
 * id and tag sets only when a different settings object arrives, and the results are kept in
 * static volatile fields shared by all callers. The cap is checked by walking every loaded entity
 * on the server and counting both vanilla leashes and custom-held targets owned by the player.
 */
package dev.welvotra.leashall.config;

import dev.welvotra.leashall.FabricCustomLeashData;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1308;
import net.minecraft.class_1657;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_6862;
import net.minecraft.class_7923;
import net.minecraft.class_7924;

@Slf4j
public final class FabricLeashRules {
    private FabricLeashRules() {}

    private static volatile LeashAllSettings cachedSettings;
    private static volatile EntityListMatcher cachedAllowMatcher;
    private static volatile EntityListMatcher cachedBlockMatcher;

    public static boolean canLeash(class_1657 player, class_1297 entity, LeashAllSettings settings) {
        if (!isEntityAllowed(entity, settings)) {
            return false;
        }

        return !hasReachedLeashLimit(player, entity, settings.maxLeashesPerPlayer());
    }

    /**
     * Settings are compared by reference, so passing the same object skips parsing, while any new
     * object reparses even if its content is equal; cachedSettings is written last so a thread
     * that sees it also sees both matchers.
     */
    private static void ensureMatchers(LeashAllSettings settings) {
        if (settings != cachedSettings) {
            cachedAllowMatcher = EntityListMatcher.parse(settings.allowedEntities(), "allowedEntities");
            cachedBlockMatcher = EntityListMatcher.parse(settings.blockedEntities(), "blockedEntities");
            cachedSettings = settings;
        }
    }

    public static boolean isEntityAllowed(class_1297 entity, LeashAllSettings settings) {
        ensureMatchers(settings);

        class_1299<?> type = entity.method_5864();
        // The block list wins, so a type listed in both lists is refused; the allow list applies
        // only when useEntityAllowList is on.
        if (cachedBlockMatcher.matches(type)) {
            return false;
        }
        if (settings.useEntityAllowList() && !cachedAllowMatcher.matches(type)) {
            return false;
        }
        return true;
    }

    private static boolean hasReachedLeashLimit(class_1657 player, class_1297 target, int max) {
        // A negative cap means unlimited.
        if (max < 0) {
            return false;
        }

        // Re-leashing a mob whose method_60952 result is this player does not count against the
        // cap.
        if (target instanceof class_1308 targetMob && targetMob.method_60952() == player) {
            return false;
        }

        // A target this player already holds does not count as a new lead.
        if (FabricCustomLeashData.isSupportedTarget(target)
                && FabricCustomLeashData.getHolderType(target) == FabricCustomLeashData.CustomHolderType.ENTITY
                && player.method_5667().equals(FabricCustomLeashData.getHolderUuid(target))) {
            return false;
        }

        // Only server-side players are counted; any other player object never reaches the cap.
        if (player instanceof class_3222 serverPlayer) {
            int count = 0;
            // Scans every loaded entity in every level and stops as soon as the count reaches max;
            // with max 3, finding the third held entity returns true.
            for (class_3218 level : serverPlayer.method_51469().method_8503().method_3738()) {
                for (class_1297 leashed : level.method_27909()) {
                    if (leashed instanceof class_1308 mob && mob.method_60953() && mob.method_60952() == player) {
                        count++;
                    } else if (FabricCustomLeashData.isSupportedTarget(leashed)
                            && FabricCustomLeashData.getHolderType(leashed) == FabricCustomLeashData.CustomHolderType.ENTITY
                            && player.method_5667().equals(FabricCustomLeashData.getHolderUuid(leashed))) {
                        count++;
                    }
                    if (count >= max) {
                        return true;
                    }
                }
            }
            return false;
        }

        return false;
    }

    private record EntityListMatcher(Set<class_2960> entityIds, Set<class_6862<class_1299<?>>> tags) {
        /**
         * Entries are trimmed and blanks are skipped. A leading '#' marks an entity type tag, so
         * '#minecraft:foo' becomes a tag on minecraft:foo. Other entries must parse as ids present
         * in the entity type registry. Bad entries are logged with their config key and dropped,
         * so one typo does not void the whole list.
         */
        static EntityListMatcher parse(List<String> entries, String configKey) {
            Set<class_2960> entityIds = new HashSet<>();
            Set<class_6862<class_1299<?>>> tags = new HashSet<>();

            for (String rawEntry : entries) {
                String entry = rawEntry.trim();
                if (entry.isEmpty()) {
                    continue;
                }

                if (entry.startsWith("#")) {
                    class_2960 tagId = class_2960.method_12829(entry.substring(1));
                    if (tagId == null) {
                        log.warn("[LeashAll] ignoring invalid tag '{}' in {}", rawEntry, configKey);
                        continue;
                    }
                    // Tags are kept without checking that they exist, unlike plain ids.
                    tags.add(class_6862.method_40092(class_7924.field_41266, tagId));
                    continue;
                }

                class_2960 entityId = class_2960.method_12829(entry);
                if (entityId == null) {
                    log.warn("[LeashAll] ignoring invalid entity id '{}' in {}", rawEntry, configKey);
                    continue;
                }
                if (!class_7923.field_41177.method_10250(entityId)) {
                    log.warn("[LeashAll] ignoring unknown entity id '{}' in {}", rawEntry, configKey);
                    continue;
                }
                entityIds.add(entityId);
            }

            return new EntityListMatcher(entityIds, tags);
        }

        /**
         * Matches on the type's registry id first, then on membership in any listed tag; an empty
         * matcher matches nothing.
         */
        boolean matches(class_1299<?> entityType) {
            class_2960 id = class_1299.method_5890(entityType);
            if (id != null && entityIds.contains(id)) {
                return true;
            }

            for (class_6862<class_1299<?>> tag : tags) {
                if (entityType.method_40124().method_40220(tag)) {
                    return true;
                }
            }

            return false;
        }
    }
}
