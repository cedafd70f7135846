/*
 * Identifies ender dragons and finds their rope anchor as the mean centre of the dragon's body
 * parts. The anchor is rejected when that centre lies too far from the dragon.
 */
package dev.welvotra.leashall.custom;

import lombok.experimental.UtilityClass;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.enderdragon.EnderDragonPart;
import net.minecraft.world.phys.Vec3;

@UtilityClass
public class DragonLeashSupport {

    /**
     * The farthest the part centre may be from the dragon's position, in blocks. It is compared
     * squared (32 × 32 = 1024), so no square root is taken.
     */
    private static final double MAX_PART_DISTANCE = 32.0;

    public static boolean isDragon(Entity entity) {
        return entity instanceof EnderDragon;
    }

    // Gets the point of the dragon body where the rope attaches, or {@code null} where there is none to use
    public static Vec3 getAnchor(Entity entity) {
        if (!(entity instanceof EnderDragon dragon)) {
            return null;
        }

        EnderDragonPart[] subEntities = dragon.getSubEntities();
        Vec3 centre = subEntities == null ? null : getPartCentre(subEntities);
        // A null result makes CustomLeashPhysics fall back to the middle of the bounding box.
        if (centre == null || centre.distanceToSqr(dragon.position()) > MAX_PART_DISTANCE * MAX_PART_DISTANCE) {
            return null;
        }

        return centre;
    }

    private static Vec3 getPartCentre(Entity[] parts) {
        double x = 0.0;
        double y = 0.0;
        double z = 0.0;
        int counted = 0;

        for (Entity part : parts) {
            if (part == null) {
                continue;
            }

            x += part.getX();
            y += part.getY() + part.getBbHeight() * 0.5;
            z += part.getZ();
            counted++;
        }

        // Null parts are skipped and not counted, so two parts with y-centres of 10 and 14 give
        // 12. No usable parts gives null.
        return counted == 0 ? null : new Vec3(x / counted, y / counted, z / counted);
    }
}
