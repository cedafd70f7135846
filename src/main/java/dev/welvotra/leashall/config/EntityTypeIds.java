/*
 * Collects the registry lookups the entity filter needs: parsing and normalizing ids, checking
 * registration, reading a type's id and testing tag membership. Input that cannot be parsed yields
 * null rather than an exception.
 */
package dev.welvotra.leashall.config;

import lombok.experimental.UtilityClass;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;

@UtilityClass
public final class EntityTypeIds {

    public static String normalizeOrNull(String rawId) {
        Identifier identifier = Identifier.tryParse(rawId);
        // Normalizing means parsing and printing again, so "zombie" comes back as
        // "minecraft:zombie".
        return identifier == null ? null : identifier.toString();
    }

    public static boolean isRegistered(String id) {
        return BuiltInRegistries.ENTITY_TYPE.containsKey(Identifier.tryParse(id));
    }

    public static String getIdOrNull(EntityType<?> type) {
        Identifier key = BuiltInRegistries.ENTITY_TYPE.getKey(type);
        return key == null ? null : key.toString();
    }

    public static TagKey<EntityType<?>> createTagOrNull(String tagId) {
        Identifier identifier = Identifier.tryParse(tagId);
        return identifier == null ? null : TagKey.create(Registries.ENTITY_TYPE, identifier);
    }

    public static boolean isInTag(EntityType<?> type, TagKey<EntityType<?>> tag) {
        // Membership is read from the type's built-in registry holder.
        return type.builtInRegistryHolder().is(tag);
    }
}
