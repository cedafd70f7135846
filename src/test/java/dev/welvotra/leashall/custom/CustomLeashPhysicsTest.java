/*
 * Checks the follow pull, break distance and anchor points of custom leashes on a boat and an
 * ender dragon placed by hand in a server's overworld, reading motion or anchor right after a
 * single call.
 */
package dev.welvotra.leashall.custom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Arrays;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.enderdragon.EnderDragonPart;
import net.minecraft.world.entity.vehicle.boat.Boat;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

// custom/CustomLeashPhysics and custom/DragonLeashSupport.
class CustomLeashPhysicsTest {
    private static final double EPSILON = 1.0E-9;
    // a boat at the origin on the ground: its anchor is mid box, 0.5625 / 2 up
    private static final double BOAT_ANCHOR_Y = 64.28125;
    private final ServerLevel level = new MinecraftServer(Path.of("world"), Path.of(".")).overworld();

    // Vehicle tuning: slack 4, pull 0.08, strong pull 0.14 past 9, a lift of 0.04 on the ground.
    @ParameterizedTest
    @CsvSource({"3.5, 0, 0", "6, 0.08, 0.04", "12, 0.14, 0.04"})
    void boatIsPulledOnlyPastItsSlackWithALiftOnTheGround(double holderX, double expectedX, double expectedY) {
        Boat boat = boatAtOrigin();
        // A non-zero fall distance lets the test see a pull reset it to 0.
        boat.fallDistance = 2.0;

        // The holder's y equals the anchor's, so the pull points along +x and shows up unchanged
        // in x, and any y motion is the ground lift alone; 3.5 is inside slack 4, 6 gets 0.08, and
        // 12 is past 9 and gets 0.14.
        CustomLeashPhysics.applyFollowPull(boat, new Vec3(holderX, BOAT_ANCHOR_Y, 0.0), CustomLeashPhysics.VEHICLE_TUNING, true);

        assertMotion(expectedX, expectedY, boat);
        boolean pulled = expectedX != 0;
        assertEquals(pulled, boat.syncVelocity);
        assertEquals(pulled ? 0.0 : 2.0, boat.fallDistance);
    }

    @Test
    void dragonIsPulledLikeAFlyerWithoutTheGroundLift() {
        EnderDragon dragon = dragonAt(0.0, 100.0, 0.0);
        // Twenty blocks straight up is past the dragon's slack, so all of the pull is vertical,
        // and the expected 0.036 carries no ground lift.
        Vec3 above = CustomLeashPhysics.getAnchor(dragon).add(0.0, 20.0, 0.0);

        CustomLeashPhysics.applyFollowPull(dragon, above, CustomLeashPhysics.getDragonTuning(dragon), true);

        // dragon tuning: slack 12, pull 0.06, vertical share 0.6
        assertMotion(0.0, 0.06 * 0.6, dragon);
        // The dragon gets the shared tuning instance, and any other entity gets null.
        assertSame(CustomLeashPhysics.DRAGON_TUNING, CustomLeashPhysics.getDragonTuning(dragon));
        assertNull(CustomLeashPhysics.getDragonTuning(boatAtOrigin()));
    }

    @Test
    void leashBreaksPastTheBreakDistanceOfTheTuning() {
        Boat boat = boatAtOrigin();

        // Measured from the boat anchor at y 64.28125, the distances are about 17.902 and 18.102,
        // so the break distance lies between them.
        assertFalse(CustomLeashPhysics.shouldBreak(boat, new Vec3(17.9, 64.0, 0.0), CustomLeashPhysics.VEHICLE_TUNING));
        assertTrue(CustomLeashPhysics.shouldBreak(boat, new Vec3(18.1, 64.0, 0.0), CustomLeashPhysics.VEHICLE_TUNING));
        // Without a tuning the leash does not break at any tested distance, 100 here.
        assertFalse(CustomLeashPhysics.shouldBreak(boat, new Vec3(100.0, 64.0, 0.0), null));
    }

    @Test
    void anchorIsMidBoxOrTheCentreOfTheDragonParts() {
        Boat boat = boatAtOrigin();
        assertEquals(new Vec3(0.0, BOAT_ANCHOR_Y, 0.0), CustomLeashPhysics.getAnchor(boat));
        assertNull(DragonLeashSupport.getAnchor(boat));

        EnderDragon dragon = dragonAt(10.0, 100.0, 20.0);
        EnderDragonPart[] parts = dragon.getSubEntities();
        // All parts sit at one point, so the expected anchor is that point raised by the parts'
        // mean half height.
        Arrays.stream(parts).forEach(part -> part.setPos(13.0, 100.0, 20.0));
        double meanHalfHeight = Arrays.stream(parts).mapToDouble(part -> part.getBbHeight() * 0.5).average().orElseThrow();
        assertVec(new Vec3(13.0, 100.0 + meanHalfHeight, 20.0), DragonLeashSupport.getAnchor(dragon));

        // parts more than 32 blocks from the body are not trusted: mid box of the dragon (8 high) instead
        Arrays.stream(parts).forEach(part -> part.setPos(50.0, 100.0, 20.0));
        // Parts at x 50 are 40 from the body at x 10, past 32, so DragonLeashSupport gives null
        // and getAnchor falls back to 100 + 8 / 2 = 104.
        assertNull(DragonLeashSupport.getAnchor(dragon));
        assertEquals(new Vec3(10.0, 104.0, 20.0), CustomLeashPhysics.getAnchor(dragon));
    }

    private Boat boatAtOrigin() {
        Boat boat = EntityTypes.OAK_BOAT.create(level);
        boat.setPos(0.0, 64.0, 0.0);
        return boat;
    }

    private EnderDragon dragonAt(double x, double y, double z) {
        EnderDragon dragon = EntityTypes.ENDER_DRAGON.create(level);
        dragon.setPos(x, y, z);
        return dragon;
    }

    private static void assertMotion(double x, double y, Entity entity) {
        // Every pull in these tests lies in the x-y plane, so z is expected to be 0.
        assertVec(new Vec3(x, y, 0.0), entity.getDeltaMovement());
    }

    private static void assertVec(Vec3 expected, Vec3 actual) {
        assertEquals(expected.x, actual.x, EPSILON, actual::toString);
        assertEquals(expected.y, actual.y, EPSILON, actual::toString);
        assertEquals(expected.z, actual.z, EPSILON, actual::toString);
    }
}
