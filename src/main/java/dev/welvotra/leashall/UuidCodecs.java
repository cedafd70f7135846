/*
 * Hands out Minecraft's codec that reads and writes UUIDs in their string form.
 */
package dev.welvotra.leashall;

import com.mojang.serialization.Codec;

import java.util.UUID;

import lombok.experimental.UtilityClass;

import net.minecraft.core.UUIDUtil;

@UtilityClass
public final class UuidCodecs {

    public static Codec<UUID> getStringCodec() {
        return UUIDUtil.STRING_CODEC;
    }
}
