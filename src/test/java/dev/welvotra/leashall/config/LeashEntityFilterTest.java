/*
 * Parses entry lists into matchers and checks LeashEntityFilter.isEntityAllowed against settings
 * passed on each call; the mobs are only created from a server's overworld, not added to it.
 */
package dev.welvotra.leashall.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.welvotra.leashall.LogCapture;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.EntityTypeTags;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.Mob;

import org.junit.jupiter.api.Test;

// EntityListMatcher, EntityTypeIds and LeashEntityFilter: the allow and block lists.
class LeashEntityFilterTest {
    private final ServerLevel level = new MinecraftServer(Path.of("world"), Path.of(".")).overworld();

    @Test
    void listKeepsIdsAndTagsAndWarnsAboutInvalidAndUnknownEntries() {
        // A one-slot array carries the result out of the lambda, which may not assign a local
        // variable.
        EntityListMatcher[] parsed = new EntityListMatcher[1];
        String log = LogCapture.captureStderr(() -> parsed[0] = EntityListMatcher.createAndGetParsed(
                List.of(" minecraft:cow ", "pig", "", "  ", "Cow!", "minecraft:unicorn", "#minecraft:raiders", "#bad tag"),
                "blockedEntities"));

        // Entries are trimmed and a bare "pig" gains the minecraft namespace, while blank, invalid
        // and unknown entries are left out.
        assertEquals(Set.of("minecraft:cow", "minecraft:pig"), parsed[0].entityIds());
        assertEquals(Set.of(EntityTypeTags.RAIDERS), parsed[0].tags());
        // Each warning names the bad entry and the list it came from, here blockedEntities.
        assertTrue(log.contains("invalid entity id 'Cow!' in blockedEntities"), log);
        assertTrue(log.contains("unknown entity id 'minecraft:unicorn' in blockedEntities"), log);
        assertTrue(log.contains("invalid tag '#bad tag' in blockedEntities"), log);
    }

    @Test
    void listMatchesItsIdsAndTheTypesInItsTags() {
        EntityListMatcher matcher = EntityListMatcher.createAndGetParsed(List.of("minecraft:cow", "#minecraft:raiders"), "allowedEntities");

        assertTrue(matcher.matches(EntityTypes.COW));
        // The witch is not named, but it is a member of the raiders tag.
        assertTrue(matcher.matches(EntityTypes.WITCH));
        assertFalse(matcher.matches(EntityTypes.ZOMBIE));
    }

    @Test
    void blockListRefusesWhatItNamesWhenTheAllowListIsOff() {
        LeashAllSettings settings = new LeashAllSettings(false, List.of("minecraft:pig"), List.of("#minecraft:raiders"), -1, false);

        // With the allow list off its entries are ignored, so the cow passes although only the pig
        // is named there, and the pillager is refused as a raider.
        assertTrue(isAllowed(EntityTypes.COW, settings));
        assertFalse(isAllowed(EntityTypes.PILLAGER, settings));
    }

    @Test
    void allowListAdmitsOnlyWhatItNamesAndTheBlockListWins() {
        LeashAllSettings settings = new LeashAllSettings(true, List.of("minecraft:cow", "minecraft:witch"), List.of("#minecraft:raiders"), -1, false);

        assertTrue(isAllowed(EntityTypes.COW, settings));
        assertFalse(isAllowed(EntityTypes.PIG, settings));
        // The witch is named in the allow list but is also a raider, and the block list takes
        // precedence.
        assertFalse(isAllowed(EntityTypes.WITCH, settings));
    }

    @Test
    void newSettingsReplaceTheListsOfTheOldOnes() {
        assertFalse(isAllowed(EntityTypes.VINDICATOR, new LeashAllSettings(false, List.of(), List.of("#minecraft:raiders"), -1, false)));
        // The defaults carry no block entries, so the raider refused under the first settings
        // passes here.
        assertTrue(isAllowed(EntityTypes.VINDICATOR, LeashAllSettings.createAndGetDefaults()));
    }

    private boolean isAllowed(EntityType<Mob> type, LeashAllSettings settings) {
        return LeashEntityFilter.isEntityAllowed(type.create(level), settings);
    }
}
