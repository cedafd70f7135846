/*
 * Decides whether a player may leash a target by combining the configured block and allow lists
 * with a per-player limit on held leashes. The entity lists are parsed into matchers only when a
 * different `LeashAllSettings` instance arrives, and the result is cached in static fields.
 * Because `ForgeLeashConfig` publishes a new instance on every reload, a reload causes a re-parse
 * on the next check. Counting leashes covers both vanilla mob leashes and custom leashes held by
 * entity UUID, across every server level.
 */
package dev.welvotra.leashall.config;

import dev.welvotra.leashall.custom.ForgeCustomLeashData;
import dev.welvotra.leashall.custom.ForgeCustomLeashData.CustomHolderType;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Shared rule checker that answers policy questions such as whether a player can leash a mob.
 */
@Slf4j
public final class ForgeLeashRules {
	private static volatile LeashAllSettings cachedSettings;
	private static volatile EntityListMatcher cachedAllowMatcher;
	private static volatile EntityListMatcher cachedBlockMatcher;

	private ForgeLeashRules() {
	}

	public static boolean canLeash(final Player player, final Mob target, final LeashAllSettings settings) {
		if (!isEntityAllowed(target, settings)) {
			return false;
		}
		return !hasReachedLeashLimit(player, target, settings.maxLeashesPerPlayer());
	}

	//Overload for targets that aren't necessarily a Mob (boats, minecarts, players, ...).
	public static boolean canLeash(final Player player, final Entity target, final LeashAllSettings settings) {
		if (!isEntityAllowed(target, settings)) {
			return false;
		}
		return !hasReachedLeashLimit(player, target, settings.maxLeashesPerPlayer());
	}

	public static boolean isEntityAllowed(final Mob target, final LeashAllSettings settings) {
		return isEntityAllowed((Entity) target, settings);
	}

	private static void ensureMatchers(final LeashAllSettings settings) {
		//Rebuild the matchers only when a different settings instance is passed in.
		if (settings != cachedSettings) {
			cachedAllowMatcher = EntityListMatcher.parse(settings.allowedEntities(), "allowedEntities");
			cachedBlockMatcher = EntityListMatcher.parse(settings.blockedEntities(), "blockedEntities");
			// The settings reference is written after both matchers, so a caller that sees this
			// instance here also sees the matchers built from it.
			cachedSettings = settings;
		}
	}

	public static boolean isEntityAllowed(final Entity entity, final LeashAllSettings settings) {
		ensureMatchers(settings);
		final EntityType<?> entityType = entity.m_6095_();
		// The block list is checked first and wins. For example, an entity in both lists with the
		// allow list on is refused. When the allow list is off, `allowedEntities` is ignored
		// entirely.
		if (cachedBlockMatcher.matches(entityType)) {
			return false;
		}
		if (settings.useEntityAllowList() && !cachedAllowMatcher.matches(entityType)) {
			return false;
		}
		return true;
	}

	private static boolean hasReachedLeashLimit(final Player player, final Entity targetEntity,
			final int maxLeashesPerPlayer) {
		// A negative limit means unlimited, so no entities are scanned.
		if (maxLeashesPerPlayer < 0) {
			return false;
		}
		//A target already held by this player doesn't count as a new leash.
		if (targetEntity instanceof Mob targetMob && targetMob.m_21524_() == player) {
			return false;
		}
		// A custom leash stores its holder as a UUID, so re-leashing a target this player already
		// holds is recognised by comparing UUIDs and is not counted as a new leash.
		if (ForgeCustomLeashData.isSupportedTarget(targetEntity)
			&& ForgeCustomLeashData.getHolderType(targetEntity) == CustomHolderType.ENTITY
			&& player.m_20148_().equals(ForgeCustomLeashData.getHolderUuid(targetEntity))) {
			return false;
		}
		//Count vanilla and custom leashes held by this player across all server levels.
		if (player instanceof ServerPlayer serverPlayer) {
			int leashCount = 0;
			for (final ServerLevel level : serverPlayer.f_8924_.m_129785_()) {
				for (final Entity entity : level.m_8583_()) {
					if (entity instanceof Mob mob && mob.m_21523_() && mob.m_21524_() == player) {
						leashCount++;
					} else if (ForgeCustomLeashData.isSupportedTarget(entity)
						&& ForgeCustomLeashData.getHolderType(entity) == CustomHolderType.ENTITY
						&& player.m_20148_().equals(ForgeCustomLeashData.getHolderUuid(entity))) {
						leashCount++;
					}
					// The check runs after every entity and returns as soon as the count meets the
					// limit. With a limit of 2, a player holding one vanilla mob and one
					// custom-leashed boat is refused a third. With a limit of 0, the first entity
					// visited already meets it.
					if (leashCount >= maxLeashesPerPlayer) {
						return true;
					}
				}
			}
			return false;
		}
		//Only server players are counted.
		return false;
	}

	//Parsed form of a config list of entity ids and #tags.
	private record EntityListMatcher(Set<ResourceLocation> entityIds, Set<TagKey<EntityType<?>>> tags) {
		/**
		 * Entries are trimmed and blank ones are skipped. A leading `#` marks an entity-type tag
		 * and anything else is treated as an entity id. Invalid entries are logged with their raw
		 * text and the config key, and are then dropped.
		 */
		static EntityListMatcher parse(final List<String> entries, final String configKey) {
			final Set<ResourceLocation> entityIds = new HashSet<>();
			final Set<TagKey<EntityType<?>>> tags = new HashSet<>();
			for (final String rawEntry : entries) {
				final String entry = rawEntry.trim();
				if (entry.isEmpty()) {
					continue;
				}
				if (entry.startsWith("#")) {
					final ResourceLocation tagId = ResourceLocation.m_135820_(entry.substring(1));
					if (tagId == null) {
						log.warn("Ignoring invalid tag '{}' in {}.", rawEntry, configKey);
						continue;
					}
					// Tag ids are not checked against the registry, unlike plain entity ids below.
					tags.add(TagKey.m_203882_(ForgeRegistries.ENTITY_TYPES.getRegistryKey(), tagId));
				} else {
					final ResourceLocation entityId = ResourceLocation.m_135820_(entry);
					if (entityId == null) {
						log.warn("Ignoring invalid entity id '{}' in {}.", rawEntry, configKey);
						continue;
					}
					// Well-formed ids that the entity registry does not contain are dropped here,
					// so the id set holds only registered types.
					if (!ForgeRegistries.ENTITY_TYPES.containsKey(entityId)) {
						log.warn("Ignoring unknown entity id '{}' in {}.", rawEntry, configKey);
						continue;
					}
					entityIds.add(entityId);
				}
			}
			return new EntityListMatcher(entityIds, tags);
		}

		boolean matches(final EntityType<?> entityType) {
			// A direct id lookup is tried first. If the type has no registry key or its id is not
			// listed, each tag is tested in turn.
			final ResourceLocation entityId = ForgeRegistries.ENTITY_TYPES.getKey(entityType);
			if (entityId != null && this.entityIds.contains(entityId)) {
				return true;
			}
			for (final TagKey<EntityType<?>> tag : this.tags) {
				if (entityType.m_204039_(tag)) {
					return true;
				}
			}
			return false;
		}
	}
}
