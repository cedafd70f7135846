// Stand-in for Minecraft's Tag: one NBT value that NbtIo writes and reads back.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public interface Tag {
    byte TAG_BYTE = 1;
    byte TAG_INT = 3;
    byte TAG_DOUBLE = 6;
    byte TAG_STRING = 8;
    byte TAG_COMPOUND = 10;
    byte TAG_INT_ARRAY = 11;

    byte getId();

    void write(DataOutput out) throws IOException;

    default Tag copy() {
        return this;
    }

    // The tag as that kind; throws when it is another.
    static <K extends Tag> K as(Tag tag, Class<K> kind) {
        if (!kind.isInstance(tag)) {
            throw new IllegalArgumentException("Not a " + kind.getSimpleName() + ": " + tag);
        }
        return kind.cast(tag);
    }
}
