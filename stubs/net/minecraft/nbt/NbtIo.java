// Stand-in for Minecraft's NbtIo: writes a CompoundTag to a file and reads it back (plain DataOutputStream form).
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import lombok.experimental.UtilityClass;

@UtilityClass
public class NbtIo {

    /**
     * Writes the entries with no leading root id byte and name, so these files differ from the
     * game's uncompressed NBT files.
     */
    public static void write(CompoundTag tag, Path file) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(file)))) {
            tag.write(out);
        }
    }

    public static CompoundTag read(Path file) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(Files.newInputStream(file)))) {
            return readCompound(in);
        }
    }

    private static CompoundTag readCompound(DataInput in) throws IOException {
        CompoundTag tag = new CompoundTag();
        for (byte id = in.readByte(); id != 0; id = in.readByte()) {
            String key = in.readUTF();
            tag.put(key, readTag(id, in));
        }
        return tag;
    }

    /**
     * Only the six kinds with an id constant are read, and any other id, such as a list, throws.
     */
    private static Tag readTag(byte id, DataInput in) throws IOException {
        switch (id) {
            case Tag.TAG_BYTE:
                return new ByteTag(in.readByte());
            case Tag.TAG_INT:
                return new IntTag(in.readInt());
            case Tag.TAG_DOUBLE:
                return new DoubleTag(in.readDouble());
            case Tag.TAG_STRING:
                return new StringTag(in.readUTF());
            case Tag.TAG_COMPOUND:
                return readCompound(in);
            case Tag.TAG_INT_ARRAY:
                int[] values = new int[in.readInt()];
                for (int i = 0; i < values.length; i++) {
                    values[i] = in.readInt();
                }
                return new IntArrayTag(values);
            default:
                throw new IOException("Unknown tag id " + id);
        }
    }
}
