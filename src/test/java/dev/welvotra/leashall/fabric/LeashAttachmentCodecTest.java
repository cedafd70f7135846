/*
 * Round-trips LeashAttachmentData through the persistent NBT codec and the network stream codec,
 * and checks the fallback for a saved holder type that is not recognised. Between them, the two
 * sample leashes have the UUID, the fence position and the boolean each once set and once absent
 * or false.
 */
package dev.welvotra.leashall.fabric;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.welvotra.leashall.LogCapture;
import dev.welvotra.leashall.custom.CustomHolderType;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;

// LeashAttachmentCodec (saved data) and LeashAttachmentStreamCodec (sync to the mod client).
class LeashAttachmentCodecTest {
    private static final UUID HOLDER = UUID.fromString("01234567-89ab-cdef-0123-456789abcdef");

    static Stream<LeashAttachmentData> leashes() {
        return Stream.of(new LeashAttachmentData(CustomHolderType.ENTITY, HOLDER, null, false),
                         new LeashAttachmentData(CustomHolderType.FENCE, null, new BlockPos(3, 65, -7), true));
    }

    @ParameterizedTest
    @MethodSource("leashes")
    void savedLeashComesBackTheSame(LeashAttachmentData leash) {
        // Record equality compares all four components, so a field that is lost or changed by
        // encoding fails the test.
        assertEquals(leash, LeashAttachmentCodec.PERSISTENT_CODEC.decode(LeashAttachmentCodec.PERSISTENT_CODEC.encode(leash)));
    }

    @Test
    void unknownSavedHolderTypeComesBackAsNoneWithAWarning() {
        // The tag is built by hand with only two keys, because no encoder writes an unrecognised
        // type; the boolean and the fence position are left out on purpose.
        CompoundTag saved = new CompoundTag();
        saved.putString("holderType", "ROPE");
        saved.putString("holderUuid", HOLDER.toString());

        // A one-element array lets the lambda store the result, since a lambda can only capture
        // effectively final locals.
        LeashAttachmentData[] decoded = new LeashAttachmentData[1];
        String log = LogCapture.captureStderr(() -> decoded[0] = LeashAttachmentCodec.PERSISTENT_CODEC.decode(saved));

        // a save without holderIsPlayer was made by a player holder
        assertEquals(new LeashAttachmentData(CustomHolderType.NONE, HOLDER, null, true), decoded[0]);
        assertTrue(log.contains("unknown holder type 'ROPE'"), log);
    }

    @ParameterizedTest
    @MethodSource("leashes")
    void syncedLeashComesBackTheSame(LeashAttachmentData leash) {
        // Both FriendlyByteBuf wrappers share this one buffer, so decode starts reading where
        // encode began writing.
        ByteBuf bytes = Unpooled.buffer();

        LeashAttachmentStreamCodec.STREAM_CODEC.encode(new FriendlyByteBuf(bytes), leash);

        assertEquals(leash, LeashAttachmentStreamCodec.STREAM_CODEC.decode(new FriendlyByteBuf(bytes)));
        // Zero leftover bytes shows that decode reads exactly what encode wrote, no less.
        assertEquals(0, bytes.readableBytes());
    }
}
