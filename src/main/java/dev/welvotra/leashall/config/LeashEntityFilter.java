/*
 * Decides whether an entity's type may be leashed under the given settings, and caches the parsed
 * matchers for each settings instance. The block list wins over the allow list, and the allow list
 * applies only when it is enabled.
 */
package dev.welvotra.leashall.config;

import lombok.experimental.UtilityClass;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

@UtilityClass
public final class LeashEntityFilter {

    static volatile LeashAllSettings cachedSettings;
    static volatile EntityListMatcher cachedAllowMatcher;
    static volatile EntityListMatcher cachedBlockMatcher;

    public static boolean isEntityAllowed(Entity entity, LeashAllSettings settings) {

        ensureMatchers(settings);

        EntityType<?> type = entity.getType();
        if (cachedBlockMatcher.matches(type)) return false;
        return !settings.useEntityAllowList() || cachedAllowMatcher.matches(type);
    }

    // Rebuilds the matchers only when a different settings instance is passed in.
    private static void ensureMatchers(LeashAllSettings settings) {
        // Settings are compared by identity; each read builds a new settings object, so a reload
        // causes one rebuild.
        if (settings == cachedSettings) return;
        cachedAllowMatcher = EntityListMatcher.createAndGetParsed(settings.allowedEntities(), LeashAllConfigKeyConstants.ALLOWED_ENTITIES);
        cachedBlockMatcher = EntityListMatcher.createAndGetParsed(settings.blockedEntities(), LeashAllConfigKeyConstants.BLOCKED_ENTITIES);
        // This is stored after both matchers, so a caller that sees this instance cached also sees
        // the matchers built for it.
        cachedSettings = settings;
    }
}
