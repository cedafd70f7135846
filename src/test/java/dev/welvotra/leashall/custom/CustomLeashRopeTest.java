/*
 * Checks that getSagPoints returns SEGMENTS + 1 points from one end to the other, dipping below a
 * level line most in the middle.
 */
package dev.welvotra.leashall.custom;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class CustomLeashRopeTest {
    private static final double EPSILON = 1.0E-9;

    // The rope droops 0.2 a block of length, at most 2.5, deepest in the middle.
    @ParameterizedTest
    @CsvSource({"5, 1.0", "20, 2.5"})
    void ropeSagsBetweenItsEndsInProportionToItsLength(double length, double sag) {
        Vec3 from = new Vec3(0.0, 70.0, 0.0);
        Vec3 to = new Vec3(length, 70.0, 0.0);

        // Worked sag: length 5 gives 5 × 0.2 = 1.0, while length 20 would give 4.0 and is capped
        // at 2.5.
        List<Vec3> points = CustomLeashRope.getSagPoints(from, to);

        assertEquals(CustomLeashRope.SEGMENTS + 1, points.size());
        assertEquals(from, points.get(0));
        assertEquals(to, points.get(CustomLeashRope.SEGMENTS));
        Vec3 middle = points.get(CustomLeashRope.SEGMENTS / 2);
        // The middle point keeps its place along the line and only drops.
        assertEquals(length / 2, middle.x, EPSILON);
        assertEquals(70.0 - sag, middle.y, EPSILON);
        // a quarter of the way along: 4 * 0.25 * 0.75 of the sag
        assertEquals(70.0 - sag * 0.75, points.get(CustomLeashRope.SEGMENTS / 4).y, EPSILON);
    }
}
