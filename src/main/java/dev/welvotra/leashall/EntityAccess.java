package dev.welvotra.leashall;

import lombok.experimental.UtilityClass;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

/**
 * Keeps version-sensitive entity reads in one place so the rest of the code does not
 * depend on their exact form.
 */
@UtilityClass
public final class EntityAccess {

    /**
     * Both reads go through here, so a change in how the entity exposes its level or ground state
     * is edited once.
     */
    public static Level getLevel(Entity entity) {
        return entity.level();
    }

    public static boolean isOnGround(Entity entity) {
        return entity.onGround();
    }
}
