package dev.welvotra.leashall;

import lombok.experimental.UtilityClass;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.component.SwingAnimation;

/**
 * Keeps version-sensitive Minecraft entity calls in one place so the rest of the code does not
 * depend on their exact form.
 */
@UtilityClass
public final class McCompat {

    /**
     * Marks the entity so its changed velocity is sent to clients; call after setting motion
     * directly.
     */
    public static void syncVelocityToClients(Entity entity) {
        entity.syncVelocity = true;
    }

    /**
     * Every swing uses the default animation and passes true.
     */
    public static void swingHand(LivingEntity entity, InteractionHand hand) {
        entity.swing(hand, SwingAnimation.DEFAULT, true);
    }
}
