/*
 * Checks writing, reading, clearing and resolving the custom leash stored under
 * LeashAllCustomLeash in an entity's persistent data. Each test starts a fresh game with players
 * Pl and Ot, a cow C, a boat B, a minecart M, a dragon D and a fence at FENCE, then calls
 * NeoForgeCustomLeashData directly and reads back the holder type, UUID, fence position or
 * resolution.
 */
package dev.welvotra.leashall.custom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.welvotra.leashall.NeoForgeConsole;
import dev.welvotra.leashall.custom.NeoForgeCustomLeashData.CustomHolderType;
import dev.welvotra.leashall.custom.NeoForgeCustomLeashData.HolderResolution;

import java.io.IOException;
import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.decoration.LeashFenceKnotEntity;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Game;

// The custom leash kept in an entity's NeoForge persistent data.
class NeoForgeCustomLeashDataTest {
    private static final BlockPos FENCE = new BlockPos(5, 64, 0);

    @TempDir
    Path dir;
    Game game;

    @BeforeEach
    void start() throws IOException {
        game = Game.start(dir.resolve("world"), false);
        run("join Pl 0 64 0", "join Ot 0 64 4", "summon cow C 2 64 0", "summon oak_boat B -2 64 0",
                "summon minecart M -2 64 2", "summon ender_dragon D 0 70 6", "setblock 5 64 0 fence");
    }

    @Test
    void entityHolderIsWrittenOnlyOnSupportedTargets() {
        // The boat and the dragon take a holder; the cow, a minecart given a null holder and a
        // player given itself are all left unleashed.
        NeoForgeCustomLeashData.leashToEntity(entity("B"), entity("Pl"));
        NeoForgeCustomLeashData.leashToEntity(entity("D"), entity("C"));
        NeoForgeCustomLeashData.leashToEntity(entity("C"), entity("Pl"));
        NeoForgeCustomLeashData.leashToEntity(entity("M"), null);
        NeoForgeCustomLeashData.leashToEntity(entity("Ot"), entity("Ot"));

        assertEquals(CustomHolderType.ENTITY, NeoForgeCustomLeashData.getHolderType(entity("B")));
        assertEquals(entity("Pl").getUUID(), NeoForgeCustomLeashData.getHolderUuid(entity("B")));
        assertTrue(NeoForgeCustomLeashData.isHolderPlayer(entity("B")));
        // The holder need not be a player: the dragon is held by the cow, and isHolderPlayer is
        // false.
        assertTrue(NeoForgeCustomLeashData.isHeldByEntity(entity("D"), entity("C")));
        assertFalse(NeoForgeCustomLeashData.isHolderPlayer(entity("D")));
        for (String unleashed : new String[] {"C", "M", "Ot"}) {
            assertFalse(NeoForgeCustomLeashData.isLeashed(entity(unleashed)), unleashed);
        }
    }

    @Test
    void fenceHolderNeedsTheTargetWithin12BlocksAndPlacesOneKnot() {
        // The minecart moves 25 blocks from the fence, past 12, while B at 7 and the player Ot at
        // about 6.4 stay within reach.
        run("tp M 30 64 0");

        assertTrue(NeoForgeCustomLeashData.leashToFence(entity("B"), game.level(), FENCE));
        assertTrue(NeoForgeCustomLeashData.leashToFence(entity("Ot"), game.level(), FENCE));
        assertFalse(NeoForgeCustomLeashData.leashToFence(entity("M"), game.level(), FENCE));

        assertEquals(CustomHolderType.FENCE, NeoForgeCustomLeashData.getHolderType(entity("B")));
        assertEquals(FENCE, NeoForgeCustomLeashData.getFencePos(entity("B")));
        assertFalse(NeoForgeCustomLeashData.isHolderPlayer(entity("B")));
        assertTrue(NeoForgeCustomLeashData.isHeldByFence(entity("Ot"), FENCE));
        assertFalse(NeoForgeCustomLeashData.isLeashed(entity("M")));
        // Two targets tied to one fence share a single knot entity.
        assertEquals(1, game.level().getAllEntities().stream().filter(LeashFenceKnotEntity.class::isInstance).count());
    }

    @Test
    void clearDropsALeadOnlyWhenAskedAndOnlyFromALeashedTarget() {
        NeoForgeCustomLeashData.leashToEntity(entity("B"), entity("Pl"));
        NeoForgeCustomLeashData.leashToEntity(entity("M"), entity("Pl"));

        // Only B is both leashed and cleared with the drop flag, so one lead lands; Ot has the
        // flag but no leash and drops nothing, and M is cleared without the flag.
        NeoForgeCustomLeashData.clear(entity("B"), true);
        NeoForgeCustomLeashData.clear(entity("M"), false);
        NeoForgeCustomLeashData.clear(entity("Ot"), true);

        assertFalse(NeoForgeCustomLeashData.isLeashed(entity("B")));
        assertFalse(NeoForgeCustomLeashData.isLeashed(entity("M")));
        assertEquals(1, NeoForgeConsole.droppedLeads(game));
    }

    @Test
    void holderResolvesToItsEntityOrFenceWaitsForAnOfflinePlayerAndIsNoneWhenGone() {
        NeoForgeCustomLeashData.leashToEntity(entity("B"), entity("Pl"));
        NeoForgeCustomLeashData.leashToEntity(entity("M"), entity("Ot"));
        NeoForgeCustomLeashData.leashToEntity(entity("D"), entity("C"));
        NeoForgeCustomLeashData.leashToFence(entity("Pl"), game.level(), FENCE);
        // Ot leaving, the cow dying and the knot being removed set up the unresolved cases checked
        // next.
        run("leave Ot", "kill C", "kill leash_knot");

        assertSame(entity("Pl"), resolve("B").entityHolder());
        // An offline player's leash is kept as waiting rather than dropped, while a holder entity
        // that is gone resolves to none.
        assertTrue(resolve("M").isHolderNotLoaded());
        assertEquals(HolderResolution.none(), resolve("D"));
        // a missing knot on a standing fence is tied again
        HolderResolution fence = resolve("Pl");
        assertEquals(CustomHolderType.FENCE, fence.holderType());
        assertEquals(FENCE, ((LeashFenceKnotEntity) fence.entityHolder()).getPos());

        // Removing the fence block leaves nothing to tie to, so the leash resolves to none.
        run("setblock 5 64 0 air");
        assertEquals(HolderResolution.none(), resolve("Pl"));
    }

    @Test
    void unreadableSavedLeashHasNoHolderTypeOrUuidAndAnOldOneCountsAsHeldByAPlayer() {
        CompoundTag bad = new CompoundTag();
        // An unknown holder type and a string that is not a UUID are written straight into the
        // tag.
        bad.putString("HolderType", "rope");
        bad.putString("HolderUuid", "not-a-uuid");
        entity("B").getPersistentData().put("LeashAllCustomLeash", bad);
        // This entity tag carries only a type and a random UUID; no loaded entity has that UUID,
        // and it resolves to the same waiting state as an offline player.
        CompoundTag old = new CompoundTag();
        old.putString("HolderType", "entity");
        old.putString("HolderUuid", UUID.randomUUID().toString());
        entity("M").getPersistentData().put("LeashAllCustomLeash", old);

        // "rope" is not a known type, so it reads as NONE, and the bad UUID reads as null.
        assertEquals(CustomHolderType.NONE, NeoForgeCustomLeashData.getHolderType(entity("B")));
        assertNull(NeoForgeCustomLeashData.getHolderUuid(entity("B")));
        assertTrue(resolve("M").isHolderNotLoaded());
    }

    private HolderResolution resolve(String name) {
        return NeoForgeCustomLeashData.resolve(game.level(), entity(name));
    }

    private Entity entity(String name) {
        return game.entity(name);
    }

    private void run(String... lines) {
        NeoForgeConsole.run(game, lines);
    }
}
