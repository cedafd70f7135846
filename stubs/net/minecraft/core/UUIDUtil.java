// Stand-in for Minecraft's UUIDUtil: the UUID codec as a string, and UUIDs kept as four ints.
package net.minecraft.core;

import com.mojang.serialization.Codec;

import java.util.UUID;

import lombok.experimental.UtilityClass;

@UtilityClass
public class UUIDUtil {
    public static final Codec<UUID> STRING_CODEC = Codec.STRING.xmap(UUID::fromString, UUID::toString);

    // Most significant int first.
    public static UUID uuidFromIntArray(int[] ints) {
        return new UUID((long) ints[0] << 32 | ints[1] & 0xFFFFFFFFL, (long) ints[2] << 32 | ints[3] & 0xFFFFFFFFL);
    }
}
