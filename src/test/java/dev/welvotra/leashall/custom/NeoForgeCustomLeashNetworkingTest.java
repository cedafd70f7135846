/*
 * Round-trips a two-entry leash snapshot through its stream codec. It checks that decoding gives
 * back an equal payload and reads every byte that encoding wrote.
 */
package dev.welvotra.leashall.custom;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.welvotra.leashall.custom.NeoForgeCustomLeashData.CustomHolderType;
import dev.welvotra.leashall.custom.NeoForgeCustomLeashNetworking.CustomLeashEntry;
import dev.welvotra.leashall.custom.NeoForgeCustomLeashNetworking.CustomLeashSnapshotPayload;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;

import org.junit.jupiter.api.Test;

class NeoForgeCustomLeashNetworkingTest {
    @Test
    void snapshotComesBackTheSameThroughItsStreamCodec() {
        // One entry has an entity holder and no position. The other has a fence holder at a block
        // position with negative coordinates. Together they send both holder kinds and a null
        // position through the codec.
        CustomLeashSnapshotPayload snapshot = new CustomLeashSnapshotPayload(List.of(
                new CustomLeashEntry(7, CustomHolderType.ENTITY, 300, null),
                new CustomLeashEntry(12, CustomHolderType.FENCE, 0, new BlockPos(5, -60, -3))));
        ByteBuf bytes = Unpooled.buffer();

        CustomLeashSnapshotPayload.STREAM_CODEC.encode(new RegistryFriendlyByteBuf(bytes), snapshot);

        assertEquals(snapshot, CustomLeashSnapshotPayload.STREAM_CODEC.decode(new RegistryFriendlyByteBuf(bytes)));
        // Zero readable bytes means decode read exactly as much as encode wrote; a field written
        // but never read would leave bytes behind.
        assertEquals(0, bytes.readableBytes());
    }
}
