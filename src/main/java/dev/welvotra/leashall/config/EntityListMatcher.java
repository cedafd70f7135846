/*
 * Turns one raw config list into a set of entity ids and a set of entity-type tags, then answers
 * whether a given entity type belongs to either set. Parsing trims each entry and treats a leading
 * # as a tag. Blank entries are dropped, and malformed or unregistered ones are dropped with a
 * warning that names the list, so one typo does not stop the rest from loading. Matching checks
 * the id set first and then each tag in turn.
 */
package dev.welvotra.leashall.config;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public record EntityListMatcher(Set<String> entityIds, Set<TagKey<EntityType<?>>> tags) {
    private static final Logger LOGGER = LoggerFactory.getLogger( EntityListMatcher.class );

    public static EntityListMatcher createAndGetParsed( List<String> rawEntries, String listName ) {

        Set<String> ids = new HashSet<>();
        Set<TagKey<EntityType<?>>> parsedTags = new HashSet<>();

        for ( String rawEntry : rawEntries ) {

            String entry = rawEntry.trim();
            // Blank and whitespace-only entries are skipped without a warning.
            if ( entry.isEmpty() ) continue;

            if ( entry.startsWith( "#" ) ) {

                // The # is removed before parsing, so "#c:bosses" becomes the tag c:bosses.
                TagKey<EntityType<?>> tag = EntityTypeIds.createTagOrNull(entry.substring(1));
                if ( tag == null ) {
                    LOGGER.warn( "[LeashAll] ignoring invalid tag '{}' in {}", rawEntry, listName );
                    continue;
                }
                parsedTags.add( tag );
            } else {

                String id = EntityTypeIds.normalizeOrNull(entry);
                if (id == null) {
                    LOGGER.warn( "[LeashAll] ignoring invalid entity id '{}' in {}", rawEntry, listName );
                    continue;
                }
                // Tags are not checked against the registry, but a plain id must name a registered
                // type.
                if (!EntityTypeIds.isRegistered(id)) {
                    LOGGER.warn( "[LeashAll] ignoring unknown entity id '{}' in {}", rawEntry, listName );
                    continue;
                }
                // Ids are stored in normalized form, for example "zombie" as "minecraft:zombie",
                // so they compare equal to the spelling getIdOrNull returns.
                ids.add(id);
            }
        }

        return new EntityListMatcher(ids, parsedTags);
    }

    public boolean matches(EntityType<?> type) {
        String id = EntityTypeIds.getIdOrNull(type);
        // A type without a registry key can still match through a tag.
        if (id != null && entityIds.contains(id)) return true;
        for (TagKey<EntityType<?>> tag : tags) {
            if (EntityTypeIds.isInTag(type, tag)) return true;
        }
        return false;
    }
}
