// Stand-in for Minecraft's FriendlyByteBuf: the game's read and write helpers over a netty ByteBuf.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import net.minecraft.core.BlockPos;

/**
 * Wraps the buffer rather than extending ByteBuf as the game's class does.
 */
public class FriendlyByteBuf {
    private final ByteBuf source;

    public FriendlyByteBuf(ByteBuf source) {
        this.source = source;
    }

    // Seven bits a byte, low bits first; the high bit says another byte follows.
    public void writeVarInt(int value) {
        while ((value & ~0x7F) != 0) {
            source.writeByte(value & 0x7F | 0x80);
            value >>>= 7;
        }
        source.writeByte(value);
    }

    public int readVarInt() {
        int value = 0;
        for (int shift = 0; shift < 35; shift += 7) {
            byte next = source.readByte();
            value |= (next & 0x7F) << shift;
            if ((next & 0x80) == 0) {
                return value;
            }
        }
        throw new IllegalStateException("VarInt longer than 5 bytes");
    }

    public void writeBoolean(boolean value) {
        source.writeBoolean(value);
    }

    public boolean readBoolean() {
        return source.readBoolean();
    }

    public void writeEnum(Enum<?> value) {
        writeVarInt(value.ordinal());
    }

    public <T extends Enum<T>> T readEnum(Class<T> type) {
        return type.getEnumConstants()[readVarInt()];
    }

    public void writeUUID(UUID uuid) {
        source.writeLong(uuid.getMostSignificantBits());
        source.writeLong(uuid.getLeastSignificantBits());
    }

    public UUID readUUID() {
        return new UUID(source.readLong(), source.readLong());
    }

    /**
     * Writes three separate ints, twelve bytes, where the game packs the position into one long.
     */
    public void writeBlockPos(BlockPos pos) {
        source.writeInt(pos.getX());
        source.writeInt(pos.getY());
        source.writeInt(pos.getZ());
    }

    public BlockPos readBlockPos() {
        return new BlockPos(source.readInt(), source.readInt(), source.readInt());
    }
}
