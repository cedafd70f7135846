/*
 * Decides whether a player may leash an entity by combining the config allow and block lists with
 * a per-player leash cap. canLeash runs the list check first and the cap second. The list check
 * turns the settings' string lists into matchers on demand and reuses them until a different
 * settings instance is passed. The cap counts leashes by scanning all loaded entities on the
 * server. It covers both vanilla mob leashes and the mod's custom leash data, which is keyed by
 * holder UUID.
 */
package dev.welvotra.leashall.config;

import dev.welvotra.leashall.custom.NeoForgeCustomLeashData;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;

@Slf4j
public final class NeoForgeLeashRules {
    /** Settings instance the current matchers were parsed from (config objects are swapped wholesale on reload). */
    private static volatile LeashAllSettings cachedSettings;
    private static volatile EntityListMatcher cachedAllowMatcher;
    private static volatile EntityListMatcher cachedBlockMatcher;

    private NeoForgeLeashRules() {
    }

    public static boolean canLeash(Player player, Mob mob, LeashAllSettings settings) {
        return canLeash(player, (Entity) mob, settings);
    }

    /**
     * The cheap list test runs first, so the full entity scan in the limit check is only paid for
     * entities the lists allow.
     */
    public static boolean canLeash(Player player, Entity entity, LeashAllSettings settings) {
        if (!isEntityAllowed(entity, settings)) {
            return false;
        }

        return !hasReachedLeashLimit(player, entity, settings.maxLeashesPerPlayer());
    }

    public static boolean isEntityAllowed(Mob mob, LeashAllSettings settings) {
        return isEntityAllowed((Entity) mob, settings);
    }

    /**
     * Compares by identity, not equals. A reload produces a new settings object and triggers a
     * reparse, while repeated calls with the same snapshot reuse the matchers. cachedSettings is
     * written after both matchers, so if parsing throws it keeps its old value and the next call
     * parses again.
     */
    private static void ensureMatchers(LeashAllSettings settings) {
        if (settings != cachedSettings) {
            cachedAllowMatcher = EntityListMatcher.parse(settings.allowedEntities(), "allowedEntities");
            cachedBlockMatcher = EntityListMatcher.parse(settings.blockedEntities(), "blockedEntities");
            cachedSettings = settings;
        }
    }

    public static boolean isEntityAllowed(Entity entity, LeashAllSettings settings) {
        ensureMatchers(settings);
        EntityType<?> entityType = entity.getType();

        // The block list is checked first and wins: an entity matched by both lists is refused
        // even in allow-list mode.
        if (cachedBlockMatcher.matches(entityType)) {
            return false;
        }

        // In allow-list mode, an empty or fully invalid allow list refuses every entity.
        if (settings.useEntityAllowList() && !cachedAllowMatcher.matches(entityType)) {
            return false;
        }

        return true;
    }

    private static boolean hasReachedLeashLimit(Player player, Entity targetEntity, int maxLeashesPerPlayer) {
        // -1, the config default, or any other negative value disables the cap.
        if (maxLeashesPerPlayer < 0) {
            return false;
        }

        // Re-leashing an entity this player already holds adds no leash, so the cap does not block
        // it even when the player is at the limit.
        if (targetEntity instanceof Mob targetMob && targetMob.getLeashHolder() == player) {
            return false;
        }

        if (NeoForgeCustomLeashData.isSupportedTarget(targetEntity)
                && NeoForgeCustomLeashData.getHolderType(targetEntity) == NeoForgeCustomLeashData.CustomHolderType.ENTITY
                && player.getUUID().equals(NeoForgeCustomLeashData.getHolderUuid(targetEntity))) {
            return false;        }

        // Only a ServerPlayer is counted; for any other Player this method reports no limit. With
        // a cap of 2, the scan returns true as soon as the second held leash is found. With a cap
        // of 0, it returns true after the first entity it checks.
        if (player instanceof ServerPlayer) {
            int leashCount = 0;
            for (ServerLevel level : player.level().getServer().getAllLevels()) {
                for (Entity entity : level.getAllEntities()) {
                    // The else-if stops a mob from being counted twice when it also carries custom
                    // leash data for this player.
                    if (entity instanceof Mob mob && mob.isLeashed() && mob.getLeashHolder() == player) {
                        leashCount++;
                    } else if (NeoForgeCustomLeashData.isSupportedTarget(entity)
                            && NeoForgeCustomLeashData.getHolderType(entity) == NeoForgeCustomLeashData.CustomHolderType.ENTITY
                            && player.getUUID().equals(NeoForgeCustomLeashData.getHolderUuid(entity))) {
                        leashCount++;
                    }

                    if (leashCount >= maxLeashesPerPlayer) {
                        return true;
                    }
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Parsed form of one config list: exact entity type ids plus entity type tags. The sets drop
     * duplicate entries.
     */
    private record EntityListMatcher(Set<Identifier> entityIds, Set<TagKey<EntityType<?>>> tags) {
        static EntityListMatcher parse(List<String> entries, String configKey) {
            Set<Identifier> entityIds = new HashSet<>();
            Set<TagKey<EntityType<?>>> tags = new HashSet<>();

            // Each entry is trimmed and blank ones are skipped. A leading # marks a tag, and
            // anything else must be a registered entity type id. An invalid entry is logged with
            // its original text and config key, then dropped without failing the whole list.
            // Example: " #minecraft:raiders " becomes a tag key, and "minecraft:warden" becomes an
            // id.
            for (String rawEntry : entries) {
                String entry = rawEntry.trim();
                if (entry.isEmpty()) {
                    continue;
                }

                if (entry.startsWith("#")) {
                    Identifier tagId = Identifier.tryParse(entry.substring(1));
                    if (tagId == null) {
                        log.warn("Ignoring invalid tag '{}' in {}.", rawEntry, configKey);
                        continue;
                    }
                    // Tag ids are kept without the registry check that plain ids get below.
                    tags.add(TagKey.create(Registries.ENTITY_TYPE, tagId));
                    continue;
                }

                Identifier entityId = Identifier.tryParse(entry);
                if (entityId == null) {
                    log.warn("Ignoring invalid entity id '{}' in {}.", rawEntry, configKey);
                    continue;
                }

                if (!BuiltInRegistries.ENTITY_TYPE.containsKey(entityId)) {
                    log.warn("Ignoring unknown entity id '{}' in {}.", rawEntry, configKey);
                    continue;
                }

                entityIds.add(entityId);
            }

            return new EntityListMatcher(entityIds, tags);
        }

        /**
         * Tries the exact id first, then tests each tag in turn against the type's built-in
         * registry holder, and returns true on the first hit.
         */
        boolean matches(EntityType<?> entityType) {
            Identifier entityId = BuiltInRegistries.ENTITY_TYPE.getKey(entityType);
            if (entityId != null && entityIds.contains(entityId)) {
                return true;
            }

            for (TagKey<EntityType<?>> tag : tags) {
                if (entityType.builtInRegistryHolder().is(tag)) {
                    return true;
                }
            }

            return false;
        }
    }
}
