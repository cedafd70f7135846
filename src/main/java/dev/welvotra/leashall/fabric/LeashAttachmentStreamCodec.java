/*
 * Network form of custom leash data, sent when the attachment syncs to tracking clients. Nullable
 * fields are each preceded by a presence flag, and the read order must match the write order
 * exactly.
 */
package dev.welvotra.leashall.fabric;

import dev.welvotra.leashall.custom.CustomHolderType;

import java.util.UUID;

import lombok.experimental.UtilityClass;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

@UtilityClass
public class LeashAttachmentStreamCodec {
    public static final StreamCodec<FriendlyByteBuf, LeashAttachmentData> STREAM_CODEC = StreamCodec.of(
            LeashAttachmentStreamCodec::writeData,
            LeashAttachmentStreamCodec::readData
    );

    private static void writeData(FriendlyByteBuf buffer, LeashAttachmentData data) {
        // writeEnum sends the ordinal, so client and server need the same constant order in
        // CustomHolderType.
        buffer.writeEnum(data.holderType());
        buffer.writeBoolean(data.holderUuid() != null);
        if (data.holderUuid() != null) {
            buffer.writeUUID(data.holderUuid());
        }
        // holderIsPlayer sits between the two optional fields. Moving it on one side only would
        // shift every following read.
        buffer.writeBoolean(data.holderIsPlayer());
        buffer.writeBoolean(data.fencePos() != null);
        if (data.fencePos() != null) {
            buffer.writeBlockPos(data.fencePos());
        }
    }

    private static LeashAttachmentData readData(FriendlyByteBuf buffer) {
        // If a presence flag reads false, the matching field stays null, mirroring a null on the
        // writing side.
        CustomHolderType type = buffer.readEnum(CustomHolderType.class);
        UUID holderUuid = null;
        if (buffer.readBoolean()) {
            holderUuid = buffer.readUUID();
        }
        boolean holderIsPlayer = buffer.readBoolean();
        BlockPos fencePos = null;
        if (buffer.readBoolean()) {
            fencePos = buffer.readBlockPos();
        }

        return new LeashAttachmentData(type, holderUuid, fencePos, holderIsPlayer);
    }
}
