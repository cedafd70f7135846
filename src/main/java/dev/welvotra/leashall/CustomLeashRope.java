/*
 * Builds the geometry for drawing a leash cord. getSagPoints samples a drooping curve between two
 * ends, getDirectionAt estimates the cord's direction at each sample, and getRibbonOffset turns
 * that direction into a sideways half-width offset that faces the camera. The colour, width and
 * SEGMENTS constants describe the drawn ribbon and how finely it is cut.
 */
package dev.welvotra.leashall;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.Vec3;

public final class CustomLeashRope {

    public static final int SEGMENTS = 24;
    public static final int RED      = 96;
    public static final int GREEN    = 72;
    public static final int BLUE     = 32;
    public static final int ALPHA    = 255;
    public static final double WIDTH = 0.1;

    /**
     * Maximum droop in blocks the visible cord shows at its lowest point.
     */
    private static final double MAX_SAG       = 2.5;

    /**
     * How much the cord droops per block of distance between its two ends.
     * 1.5 blocks: 0.3 blocks of droop; 5 blocks: 1.0 block; capped at MAX_SAG.
     */
    private static final double SAG_PER_BLOCK = 0.2;

    private CustomLeashRope() {
    }

    public static List<Vec3> getSagPoints(Vec3 from, Vec3 to) {
        double distance = from.distanceTo(to);
        // Droop grows linearly with the gap and stops at MAX_SAG: a 20-block gap gives min(2.5,
        // 4.0) = 2.5.
        double sagAmount = Math.min(MAX_SAG, distance * SAG_PER_BLOCK);

        List<Vec3> points = new ArrayList<>(SEGMENTS + 1);
        for (int i = 0; i <= SEGMENTS; i++) {
            double t = (double) i / SEGMENTS;
            // 4t(1-t) is 0 at both ends and 1 at t = 0.5, so with 24 segments the point at i = 12
            // sits the full sagAmount below the straight line.
            double curve = sagAmount * (4.0 * t * (1.0 - t));
            points.add(new Vec3(
                    from.x + (to.x - from.x) * t,
                    from.y + (to.y - from.y) * t - curve,
                    from.z + (to.z - from.z) * t));
        }
        return points;
    }

    public static Vec3 getRibbonOffset(Vec3 segmentRelativeToCamera, Vec3 segmentDirection) {
        Vec3 fromVertexToCamera = segmentRelativeToCamera.scale(-1.0);
        // Crossing the cord direction with the view ray gives a side vector perpendicular to both,
        // so the ribbon is seen flat-on.
        Vec3 side = segmentDirection.cross(fromVertexToCamera);

        if (side.lengthSqr() < 1.0E-6) {
            // Used when the camera looks straight along the cord; the next fallback covers a
            // vertical cord, where crossing with up also vanishes.
            side = segmentDirection.cross(new Vec3(0.0, 1.0, 0.0));
        }

        if (side.lengthSqr() < 1.0E-6) {
            side = new Vec3(1.0, 0.0, 0.0);
        }

        return side.normalize().scale(WIDTH * 0.5);
    }

    public static Vec3 getDirectionAt(List<Vec3> points, int index) {
        // Central difference of the neighbours, clamped at the ends so the first and last points
        // use a one-sided difference.
        Vec3 before = points.get(Math.max(0, index - 1));
        Vec3 after = points.get(Math.min(points.size() - 1, index + 1));
        Vec3 direction = after.subtract(before);

        if (direction.lengthSqr() < 1.0E-6) {
            return new Vec3(0.0, 1.0, 0.0);
        }

        return direction.normalize();
    }
}
