/*
 * Wraps Fabric's data attachment API for leash data on entities. register must run before the
 * other calls use LeashAttachment.LEASH_DATA, and getData yields null when nothing is attached.
 */
package dev.welvotra.leashall.fabric;

import lombok.experimental.UtilityClass;

import net.minecraft.world.entity.Entity;

@UtilityClass
public final class FabricLeashStorage {
    public static void register() {
        LeashAttachment.register();
    }

    public static LeashAttachmentData getData(Entity entity) {
        return entity.getAttachedOrElse(LeashAttachment.LEASH_DATA, null);
    }

    public static void setData(Entity entity, LeashAttachmentData data) {
        entity.setAttached(LeashAttachment.LEASH_DATA, data);
    }

    public static void removeData(Entity entity) {
        entity.removeAttached(LeashAttachment.LEASH_DATA);
    }

}
