/*
 * Checks LeashFollowController on mobs spawned in a fresh server overworld: which follow profile
 * each type gets, how applyFollowPull sets a held mob's motion, and when shouldBreakLeash is true.
 * Every holder is a pig placed on the x axis at z 0, so the expected motions have no z part and
 * are compared within a small tolerance.
 */
package dev.welvotra.leashall.follow;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class LeashFollowControllerTest {
    private static final double EPSILON = 1.0E-6;
    /**
     * JUnit makes a new instance for each test method by default, so each case gets its own server
     * and no entities carry over between cases.
     */
    private final ServerLevel level = new MinecraftServer(Path.of("world"), Path.of(".")).overworld();

    /**
     * The value "cow," leaves the second column empty, which JUnit passes as null, so the cow is
     * expected to have no follow profile.
     */
    @ParameterizedTest
    @CsvSource({"slime, JUMPING", "magma_cube, JUMPING", "ghast, HEAVY_FLYING", "blaze, HEAVY_FLYING", "ender_dragon, BOSS_HEAVY",
            "phantom, LIGHT_FLYING", "bee, LIGHT_FLYING", "allay, LIGHT_FLYING", "bat, LIGHT_FLYING", "squid, LIGHT_FLYING",
            "glow_squid, LIGHT_FLYING", "cow,"})
    void eachFollowingTypeHasItsProfileAndOthersNone(String type, LeashFollowProfile profile) {
        assertEquals(profile, LeashFollowController.getProfile(mob(type, 0.0, 64.0)));
    }

    // A ghast (slack 4, strong pull past 10) held by a pig that far along x; their anchors level
    // (ghast 64 + 4 * 0.5, pig 65.46 + 0.9 * 0.6).
    @ParameterizedTest
    @CsvSource({"3, 0", "6, 0.10", "15, 0.18"})
    void ghastIsPulledOnlyPastItsSlackAndHarderPastTheStrongDistance(double holderX, double speed) {
        Mob ghast = mob("ghast", 0.0, 64.0);
        // A non-zero fall distance shows whether the pull reset it: the check below expects 0.0
        // when pulled and 3.0 when not.
        ghast.fallDistance = 3.0;

        LeashFollowController.applyFollowPull(ghast, mob("pig", holderX, 65.46), false);

        assertMotion(speed, 0.0, ghast);
        assertEquals(speed == 0 ? 3.0 : 0.0, ghast.fallDistance);
    }

    // A slime (pull 0.10, hop 0.18 on the ground, 0.02 in the air) held by a pig.
    @ParameterizedTest
    @CsvSource({"6, 64, true, 0.10, 0.18", "6, 64, false, 0.10, 0.02", "0, 74, true, 0, 0"})
    void slimeHopsHorizontallyTowardsItsHolder(double holderX, double holderY, boolean onGround, double expectedX, double expectedY) {
        Mob slime = mob("slime", 0.0, 64.0);

        LeashFollowController.applyFollowPull(slime, mob("pig", holderX, holderY), onGround);

        assertMotion(expectedX, expectedY, slime);
    }

    @ParameterizedTest
    @CsvSource({"ghast, 19.9, false", "ghast, 20.1, true", "cow, 100, false"})
    void leashBreaksPastTheBreakDistanceOfTheProfile(String type, double holderX, boolean breaks) {
        assertEquals(breaks, LeashFollowController.shouldBreakLeash(mob(type, 0.0, 64.0), mob("pig", holderX, 64.0)));
    }

    private static void assertMotion(double x, double y, Mob mob) {
        Vec3 motion = mob.getDeltaMovement();
        assertEquals(x, motion.x, EPSILON, motion::toString);
        assertEquals(y, motion.y, EPSILON, motion::toString);
        // z stays 0 because the mob and its holder both sit at z 0.
        assertEquals(0.0, motion.z, EPSILON, motion::toString);
    }

    private Mob mob(String type, double x, double y) {
        // The type is looked up by its minecraft: id and cast to Mob, so only mob types work;
        // setPos comes before addFreshEntity so the mob is added already in place.
        Mob mob = (Mob) EntityTypes.REGISTRY.getValue(Identifier.fromNamespaceAndPath("minecraft", type)).create(level);
        mob.setPos(x, y, 0.0);
        level.addFreshEntity(mob);
        return mob;
    }
}
