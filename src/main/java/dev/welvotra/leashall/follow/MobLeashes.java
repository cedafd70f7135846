/*
 * Detaches a mob's leash, either dropping a lead item or removing the leash without a drop.
 */
package dev.welvotra.leashall.follow;

import lombok.experimental.UtilityClass;

import net.minecraft.world.entity.Mob;

@UtilityClass
public class MobLeashes {
    public static void detachLeash(Mob mob, boolean dropLead) {
        if (dropLead) {
            mob.dropLeash();
        } else {
            mob.removeLeash();
        }
    }
}
