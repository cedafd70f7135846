/*
 * Detaches class_1308 mobs from their leash. detachFromPlayer calls method_65894 when the player's
 * method_31549() has field_7477 set and method_5932 otherwise; a distance break always uses
 * method_5932.
 */
package dev.welvotra.leashall;

import net.minecraft.class_1308;
import net.minecraft.class_3222;

public final class FabricLeashCompat {
    private FabricLeashCompat() {
    }

    public static void detachFromPlayer(class_3222 player, class_1308 targetMob) {
        if (player.method_31549().field_7477) {
            targetMob.method_65894();
        } else {
            targetMob.method_5932();
        }
    }

    public static void breakLeashForDistance(class_1308 targetMob) {
        targetMob.method_5932();
    }
}
