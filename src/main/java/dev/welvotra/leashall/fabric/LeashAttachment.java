package dev.welvotra.leashall.fabric;

import dev.welvotra.leashall.LeashAllIds;

import lombok.experimental.UtilityClass;

import net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry;
import net.fabricmc.fabric.api.attachment.v1.AttachmentSyncPredicate;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;

/**
 * Fabric Data Attachment definition for custom leash data. Data is automatically
 * saved to entity NBT and synced to tracking clients when it changes.
 */
@UtilityClass
public class LeashAttachment {
        /**
         * The id is part of saved data, so renaming it orphans stored leashes. copyOnDeath keeps
         * the data across player respawn; every client tracking the entity receives it.
         */
        public static final AttachmentType<LeashAttachmentData> LEASH_DATA = AttachmentRegistry.builder()
                        .persistent(LeashAttachmentCodec.PERSISTENT_CODEC)
                        .copyOnDeath()
                        .syncWith(LeashAttachmentStreamCodec.STREAM_CODEC, AttachmentSyncPredicate.all())
                        .buildAndRegister(LeashAllIds.createAndGet("custom_leash"));

        /** Triggers static initialization to register the attachment. */
        public static void register() {
        }
}
