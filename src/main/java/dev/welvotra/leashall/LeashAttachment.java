/*
 * Registers a per-entity leash record that is saved with the entity, kept across death and synced
 * to clients, and defines its two encodings: a named-field codec for saving and a compact byte
 * layout for syncing. The record holds a holder kind, an optional holder UUID, an optional fence
 * position and whether the holder is a player. The saved form tolerates unknown kinds and missing
 * fields. The synced form relies on the writer and reader agreeing on field order.
 */
package dev.welvotra.leashall;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;
import java.util.UUID;

import net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry;
import net.fabricmc.fabric.api.attachment.v1.AttachmentSyncPredicate;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.minecraft.class_2338;
import net.minecraft.class_2960;
import net.minecraft.class_4844;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public final class LeashAttachment {
    private LeashAttachment() {}

    /**
     * Registration runs in this static initializer under the leashall:custom_leash id; syncing
     * uses STREAM_CODEC with the predicate from AttachmentSyncPredicate.all().
     */
    public static final AttachmentType<LeashAttachmentData> LEASH_DATA = AttachmentRegistry.builder()
            .persistent(LeashAttachmentData.CODEC)
            .copyOnDeath()
            .syncWith(LeashAttachmentData.STREAM_CODEC, AttachmentSyncPredicate.all())
            .buildAndRegister(class_2960.method_60655("leashall", "custom_leash"));

    /**
     * Empty; a call only forces class initialization, which runs the LEASH_DATA registration
     * above.
     */
    public static void bootstrap() {}

    public record LeashAttachmentData(
            FabricCustomLeashData.CustomHolderType holderType,
            UUID holderUuid,
            class_2338 fencePos,
            boolean holderIsPlayer
    ) {
        public static final Codec<LeashAttachmentData> CODEC = RecordCodecBuilder.create(instance ->
                instance.group(
                        Codec.STRING.fieldOf("holderType").forGetter(data -> data.holderType().name()),
                        class_4844.field_41525.optionalFieldOf("holderUuid").forGetter(data -> Optional.ofNullable(data.holderUuid())),
                        class_2338.field_25064.optionalFieldOf("fencePos").forGetter(data -> Optional.ofNullable(data.fencePos())),
                        Codec.BOOL.optionalFieldOf("holderIsPlayer", true).forGetter(LeashAttachmentData::holderIsPlayer)
                ).apply(instance, LeashAttachmentData::create)
        );

        public static final class_9139<class_9129, LeashAttachmentData> STREAM_CODEC = class_9139.method_56437(
                (buf, data) -> {
                    buf.method_10817(data.holderType());
                    buf.method_52964(data.holderUuid() != null);
                    if (data.holderUuid() != null) buf.method_10797(data.holderUuid());
                    buf.method_52964(data.holderIsPlayer());
                    buf.method_52964(data.fencePos() != null);
                    if (data.fencePos() != null) buf.method_10807(data.fencePos());
                },
                buf -> {
                    FabricCustomLeashData.CustomHolderType type = buf.method_10818(FabricCustomLeashData.CustomHolderType.class);
                    UUID holderId = buf.readBoolean() ? buf.method_10790() : null;
                    boolean isPlayer = buf.readBoolean();
                    class_2338 pos = buf.readBoolean() ? buf.method_10811() : null;
                    return new LeashAttachmentData(type, holderId, pos, isPlayer);
                }
        );

        /**
         * A stored name that matches no enum constant decodes as NONE instead of failing the whole
         * record.
         */
        private static LeashAttachmentData create(
                String holderTypeName,
                Optional<UUID> holderUuid,
                Optional<class_2338> fencePos,
                boolean holderIsPlayer
        ) {
            FabricCustomLeashData.CustomHolderType type;
            try {
                type = FabricCustomLeashData.CustomHolderType.valueOf(holderTypeName);
            } catch (IllegalArgumentException ignored) {
                type = FabricCustomLeashData.CustomHolderType.NONE;
            }
            return new LeashAttachmentData(type, holderUuid.orElse(null), fencePos.orElse(null), holderIsPlayer);
        }
    }
}
