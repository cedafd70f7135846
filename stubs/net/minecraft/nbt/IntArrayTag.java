// Stand-in for Minecraft's IntArrayTag.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

/**
 * Equality here compares array identity; the game compares contents.
 */
public record IntArrayTag(int[] value) implements Tag {
    @Override
    public byte getId() {
        return TAG_INT_ARRAY;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeInt(value.length);
        for (int element : value) {
            out.writeInt(element);
        }
    }

    @Override
    public IntArrayTag copy() {
        return new IntArrayTag(value.clone());
    }
}
