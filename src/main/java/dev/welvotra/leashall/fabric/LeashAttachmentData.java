package dev.welvotra.leashall.fabric;

import dev.welvotra.leashall.custom.CustomHolderType;

import java.util.UUID;

import net.minecraft.core.BlockPos;

/**
 * Internal record for Fabric data attachment storage. Holds the fields that are persisted and synced.
 */
public record LeashAttachmentData(
        CustomHolderType holderType,
        UUID holderUuid,
        BlockPos fencePos,
        boolean holderIsPlayer
) {
}
