/*
 * Each entry is written as a varint entity id, the holder type as an enum, a varint holder id, and
 * then a presence flag followed by the block position only when it is set. readEntries reads the
 * fields in that same order, so a change to one side must be made on the other too.
 */
package dev.welvotra.leashall.custom;

import java.util.ArrayList;
import java.util.List;

import lombok.experimental.UtilityClass;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;

// Writes and reads the custom leash entries of a snapshot.
@UtilityClass
public class CustomLeashSnapshotCodec {

    public static void writeEntries(FriendlyByteBuf buffer, List<CustomLeashEntry> entries) {
        buffer.writeVarInt(entries.size());

        for (CustomLeashEntry entry : entries) {
            buffer.writeVarInt(entry.entityId());
            // The enum travels as its ordinal, not its serialized name, so reordering the
            // CustomHolderType constants changes what the reader decodes.
            buffer.writeEnum(entry.holderType());
            buffer.writeVarInt(entry.holderEntityId());
            // The fence position is only written when the entry has one.
            boolean hasFence = entry.fencePos() != null;
            buffer.writeBoolean(hasFence);
            if (hasFence) {
                buffer.writeBlockPos(entry.fencePos());
            }
        }
    }

    public static List<CustomLeashEntry> readEntries(FriendlyByteBuf buffer) {
        int size = buffer.readVarInt();

        List<CustomLeashEntry> entries = new ArrayList<>();

        for (int i = 0; i < size; i++) {
            int entityId = buffer.readVarInt();
            CustomHolderType holderType = buffer.readEnum(CustomHolderType.class);

            int holderEntityId = buffer.readVarInt();
            boolean hasFence = buffer.readBoolean();
            BlockPos fencePos = hasFence ? buffer.readBlockPos() : null;

            entries.add(new CustomLeashEntry(entityId, holderType, holderEntityId, fencePos));
        }

        return entries;
    }
}
