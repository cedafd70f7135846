/*
 * Saves custom leash data as a map. The holder type is stored by enum name. The UUID and fence
 * position are written only when non-null, and holderIsPlayer defaults to true when a saved entry
 * lacks it.
 */
package dev.welvotra.leashall.fabric;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.welvotra.leashall.UuidCodecs;
import dev.welvotra.leashall.custom.CustomHolderType;

import java.util.Optional;
import java.util.UUID;

import lombok.experimental.UtilityClass;

import net.minecraft.core.BlockPos;

@UtilityClass
public class LeashAttachmentCodec {
    public static final Codec<LeashAttachmentData> PERSISTENT_CODEC = RecordCodecBuilder.create(
            (instance) -> instance.group(
                            Codec.STRING.fieldOf("holderType").forGetter((d) -> d.holderType().name()),
                            UuidCodecs.getStringCodec().optionalFieldOf("holderUuid").forGetter(d -> Optional.ofNullable(d.holderUuid())),
                            BlockPos.CODEC.optionalFieldOf("fencePos").forGetter(d -> Optional.ofNullable(d.fencePos())),
                            Codec.BOOL.optionalFieldOf("holderIsPlayer", true).forGetter(LeashAttachmentData::holderIsPlayer)
                    ).apply(instance, LeashAttachmentCodec::createAndGetData)
    );

    /**
     * The decoder turns absent optional fields back into nulls, matching the record's nullable
     * holderUuid and fencePos.
     */
    private static LeashAttachmentData createAndGetData(
            String holderTypeRaw,
            Optional<UUID> holderUuidOpt,
            Optional<BlockPos> fencePosOpt,
            boolean holderIsPlayer
    ) {
        // An unknown type must not fail the whole decode -- substituting 'none' drops only
        // this leash; every other entity keeps its saved data.
        CustomHolderType type;
        try {
            // valueOf needs the exact constant name, so a renamed or differently cased constant in
            // saved data takes the catch branch.
            type = CustomHolderType.valueOf(holderTypeRaw);
        } catch (IllegalArgumentException unknownType) {
            LeashAllFabric.LOGGER.warn("[LeashAll] a saved custom leash has the unknown holder type '{}'; dropped", holderTypeRaw);
            type = CustomHolderType.NONE;
        }

        // orElse(null) restores the null form the rest of the code stores in the record.
        return new LeashAttachmentData(type, holderUuidOpt.orElse(null), fencePosOpt.orElse(null), holderIsPlayer);
    }
}
