/*
 * Checks NeoForgeLeashRules.canLeash, which joins the entity filter with a per-player cap on held
 * leashes, and isEntityAllowed, which applies the filter alone. A fresh game for each test holds
 * players Pl and Ot, a cow, a pig, a pillager, a boat, a minecart and a fence at 5 64 0.
 */
package dev.welvotra.leashall.config;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.welvotra.leashall.LogCapture;
import dev.welvotra.leashall.NeoForgeConsole;
import dev.welvotra.leashall.custom.NeoForgeCustomLeashData;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Game;

class NeoForgeLeashRulesTest {
    @TempDir
    Path dir;
    Game game;
    Player pl;

    @BeforeEach
    void start() throws IOException {
        // Game.start is called directly, skipping the FML mod loading that NeoForgeConsole.start
        // performs.
        game = Game.start(dir.resolve("world"), false);
        NeoForgeConsole.run(game, "join Pl 0 64 0", "join Ot 0 64 4", "summon cow C 2 64 0", "summon pig P 2 64 2",
                "summon pillager R 3 64 0", "summon oak_boat B -2 64 0", "summon minecart M -2 64 2", "setblock 5 64 0 fence");
        pl = game.player("Pl");
    }

    @Test
    void blockedIdsAndTagsAreRefusedEvenWhenAllowed() {
        LeashAllSettings settings = settings(true, List.of("minecraft:pig", "minecraft:cow", "#minecraft:raiders"),
                List.of("minecraft:pig", "#minecraft:raiders"), -1);

        // The pig is in both lists, and the block list decides.
        assertFalse(NeoForgeLeashRules.canLeash(pl, entity("P"), settings));
        assertFalse(NeoForgeLeashRules.canLeash(pl, entity("R"), settings));
        assertTrue(NeoForgeLeashRules.canLeash(pl, entity("C"), settings));
    }

    @Test
    void activeAllowListAdmitsOnlyItsIdsAndTags() {
        List<String> allowed = List.of("minecraft:cow", "#minecraft:raiders");
        LeashAllSettings active = settings(true, allowed, List.of(), -1);

        assertTrue(NeoForgeLeashRules.canLeash(pl, entity("C"), active));
        assertTrue(NeoForgeLeashRules.canLeash(pl, entity("R"), active));
        assertFalse(NeoForgeLeashRules.canLeash(pl, entity("P"), active));
        // The boat is not named, so the active allow list refuses it too, not only mobs.
        assertFalse(NeoForgeLeashRules.canLeash(pl, entity("B"), active));
        // The same allow list with the switch off restricts nothing.
        assertTrue(NeoForgeLeashRules.canLeash(pl, entity("P"), settings(false, allowed, List.of(), -1)));
    }

    @Test
    void invalidAndUnknownEntriesAreWarnedAboutAndIgnored() {
        LeashAllSettings settings = settings(false, List.of(), List.of("Not An Id", "#Bad Tag", "minecraft:unicorn", " ", " minecraft:pig "), -1);

        // Only this first call runs inside the capture, so the warnings are logged while it checks
        // the pig; the padded " minecraft:pig " still blocks it once trimmed.
        String log = LogCapture.captureStderr(() -> assertFalse(NeoForgeLeashRules.isEntityAllowed(entity("P"), settings)));

        assertTrue(NeoForgeLeashRules.isEntityAllowed(entity("C"), settings));
        assertTrue(log.contains("Ignoring invalid entity id 'Not An Id' in blockedEntities."), log);
        assertTrue(log.contains("Ignoring invalid tag '#Bad Tag' in blockedEntities."), log);
        assertTrue(log.contains("Ignoring unknown entity id 'minecraft:unicorn' in blockedEntities."), log);
    }

    @Test
    void leashLimitCountsTheVanillaAndCustomLeashesThePlayerHolds() {
        LeashAllSettings two = settings(false, List.of(), List.of(), 2);
        ((Mob) entity("C")).setLeashedTo(pl, true);
        // Pl holds only the vanilla-leashed cow, one below the cap of 2.
        assertTrue(NeoForgeLeashRules.canLeash(pl, entity("P"), two));

        NeoForgeCustomLeashData.leashToEntity(entity("B"), pl);
        // The custom-leashed boat brings Pl to 2, so any new target is refused.
        assertFalse(NeoForgeLeashRules.canLeash(pl, entity("P"), two));
        assertFalse(NeoForgeLeashRules.canLeash(pl, entity("M"), two));
        // what the player holds already, and what another player may take, stay allowed
        assertTrue(NeoForgeLeashRules.canLeash(pl, entity("C"), two));
        assertTrue(NeoForgeLeashRules.canLeash(pl, entity("B"), two));
        // The count is per player, and Ot holds nothing.
        assertTrue(NeoForgeLeashRules.canLeash(game.player("Ot"), entity("P"), two));
        // -1 means no cap.
        assertTrue(NeoForgeLeashRules.canLeash(pl, entity("P"), settings(false, List.of(), List.of(), -1)));

        // a leash moved onto a fence no longer counts
        NeoForgeCustomLeashData.leashToFence(entity("B"), game.level(), new BlockPos(5, 64, 0));
        // Pl is back to one held leash, under the cap again.
        assertTrue(NeoForgeLeashRules.canLeash(pl, entity("P"), two));
    }

    private Entity entity(String name) {
        return game.entity(name);
    }

    /**
     * Builds settings with the last flag, disableLeashBreak, left false, so only the lists and the
     * cap vary.
     */
    private static LeashAllSettings settings(boolean useAllowList, List<String> allowed, List<String> blocked, int maxLeashes) {
        return new LeashAllSettings(useAllowList, allowed, blocked, maxLeashes, false);
    }
}
