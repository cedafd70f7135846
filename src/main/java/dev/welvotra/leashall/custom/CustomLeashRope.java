package dev.welvotra.leashall.custom;

import java.util.ArrayList;
import java.util.List;

import lombok.experimental.UtilityClass;

import net.minecraft.world.phys.Vec3;

@UtilityClass
public class CustomLeashRope {

    public static final int SEGMENTS = 24;

    public static final int RED = 96;

    public static final int GREEN = 72;

    public static final int BLUE = 32;

    public static final int ALPHA = 255;

    public static final double WIDTH = 0.10;

    private static final double MAX_SAG = 2.5;

    private static final double SAG_PER_BLOCK = 0.2;

    // The points of the sagging rope line between the held entity and its holder.
    public static List<Vec3> getSagPoints(Vec3 from, Vec3 to) {
        // Sag grows 0.2 per block of span and caps at 2.5 from 12.5 blocks on; a 10-block span
        // sags 2.0.
        double sag = Math.min(MAX_SAG, from.distanceTo(to) * SAG_PER_BLOCK);

        // SEGMENTS + 1 points, 25 in all, so both ends are included.
        List<Vec3> points = new ArrayList<>(SEGMENTS + 1);

        for (int i = 0; i <= SEGMENTS; i++) {
            double progress = i / (double) SEGMENTS;
            // 4p(1 - p) is 0 at both ends and 1 at p = 0.5, so the ends stay on the anchors and
            // the middle drops by the full sag.
            double droop = sag * (4.0 * progress * (1.0 - progress));

            points.add(new Vec3(from.x + (to.x - from.x) * progress, from.y + (to.y - from.y) * progress - droop, from.z + (to.z - from.z) * progress));
        }

        return points;
    }

    // Gets the sideways offset of the ribbon edge, perpendicular to the rope and to the view, half the width long.
    public static Vec3 getRibbonOffset(Vec3 pointRelativeToCamera, Vec3 segmentDirection) {
        Vec3 toCamera = pointRelativeToCamera.scale(-1.0);

        Vec3 side = segmentDirection.cross(toCamera);

        // If the rope is nearly parallel to the line of sight, side becomes zero.
        if (side.lengthSqr() < 1.0E-6) {
            // Falls back to world up, then to the x axis, so the offset is never zero.
            side = segmentDirection.cross(new Vec3(0, 1, 0));
            if (side.lengthSqr() < 1.0E-6) {
                side = new Vec3(1, 0, 0);
            }
        }

        // Half the width, 0.05 blocks to each side.
        return side.normalize().scale(WIDTH * 0.5);
    }

    // The tangent direction of the rope at a point.
    public static Vec3 getDirectionAt(List<Vec3> trail, int index) {
        // End points use a one-sided difference and inner points their two neighbours; the trail
        // must not be empty.
        Vec3 previous = trail.get(Math.max(0, index - 1));
        Vec3 next = trail.get(Math.min(trail.size() - 1, index + 1));
        Vec3 segmentDirection = next.subtract(previous);
        // Coinciding neighbours give world up instead of a NaN direction.
        return segmentDirection.lengthSqr() < 1.0E-6 ? new Vec3(0, 1, 0) : segmentDirection.normalize();
    }
}
