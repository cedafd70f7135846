package dev.welvotra.leashall;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.enderdragon.EnderDragonPart;
import net.minecraft.world.phys.Vec3;

/**
 * Dragon-specific leash support. Non-dragon entities always resolve to
 * {@code null}/{@code false} from every query.
 */
public final class DragonLeashSupport {

    /** Maximum block distance between the part centre and the dragon's position. */
    private static final double MAX_PART_DISTANCE = 32.0;

    private DragonLeashSupport() {
    }

    public static boolean isDragon(Entity entity) {
        return entity instanceof EnderDragon;
    }

    /**
     * A dragon anchor centred on the dragon's body (mean subpart centre) rather
     * than the parent entity's position.
     *
     * <p>Returns {@code null} for non-dragons, or if no subpart is resolvable or
     * the centre is implausibly far from the parent.
     */
    public static Vec3 getAnchor(Entity entity) {
        if (!(entity instanceof EnderDragon dragon))
            return null;

        // A null part array, or one with no usable parts, yields no anchor.
        EnderDragonPart[] parts = dragon.getSubEntities();
        Vec3 body = parts == null ? null : getPartCentre(parts);
        if (body == null)
            return null;
        // Squared check: 32 blocks -> 1024. Returning null makes callers fall back to the parent
        // position at half box height.
        if (body.distanceToSqr(dragon.position()) > MAX_PART_DISTANCE * MAX_PART_DISTANCE)
            return null;

        return body;
    }

    /** Straight mean of the non-null subpart centres, or null if none resolve. */
    private static Vec3 getPartCentre(Entity[] parts) {
        double sx = 0.0;
        double sy = 0.0;
        double sz = 0.0;
        int count = 0;
        // Null parts are neither summed nor counted, so the mean covers only resolved parts.
        for (Entity part : parts) {
            if (part == null)
                continue;
            sx += part.getX();
            // Uses each part's vertical centre, matching the half-height anchor used for ordinary
            // entities.
            sy += part.getY() + part.getBbHeight() * 0.5;
            sz += part.getZ();
            count++;
        }
        return count == 0 ? null : new Vec3(sx / count, sy / count, sz / count);
    }
}
