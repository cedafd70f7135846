// Stand-in for Minecraft's CompoundTag: named tags, read through the Optional getters of modern Minecraft.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public class CompoundTag implements Tag {
    private final Map<String, Tag> tags = new LinkedHashMap<>();

    @Override
    public byte getId() {
        return TAG_COMPOUND;
    }

    // Each entry as its id, name and value; a 0 byte ends the compound.
    @Override
    public void write(DataOutput out) throws IOException {
        for (Map.Entry<String, Tag> entry : tags.entrySet()) {
            out.writeByte(entry.getValue().getId());
            out.writeUTF(entry.getKey());
            entry.getValue().write(out);
        }
        out.writeByte(0);
    }

    @Override
    public CompoundTag copy() {
        CompoundTag copy = new CompoundTag();
        tags.forEach((key, tag) -> copy.put(key, tag.copy()));
        return copy;
    }

    @Override
    public String toString() {
        // Prints the map with each record tag's own text, not the SNBT text the game's CompoundTag
        // gives.
        return tags.toString();
    }

    public Set<String> keySet() {
        return Collections.unmodifiableSet(tags.keySet());
    }

    public boolean contains(String key) {
        return tags.containsKey(key);
    }

    public Tag get(String key) {
        return tags.get(key);
    }

    public Tag put(String key, Tag tag) {
        return tags.put(key, tag);
    }

    public void putString(String key, String value) {
        put(key, new StringTag(value));
    }

    public void putInt(String key, int value) {
        put(key, new IntTag(value));
    }

    public void putDouble(String key, double value) {
        put(key, new DoubleTag(value));
    }

    public void putBoolean(String key, boolean value) {
        put(key, new ByteTag((byte) (value ? 1 : 0)));
    }

    public void remove(String key) {
        tags.remove(key);
    }

    public Optional<String> getString(String key) {
        return get(key, StringTag.class).map(StringTag::value);
    }

    public Optional<Integer> getInt(String key) {
        return get(key, IntTag.class).map(IntTag::value);
    }

    public Optional<Double> getDouble(String key) {
        return get(key, DoubleTag.class).map(DoubleTag::value);
    }

    public Optional<Boolean> getBoolean(String key) {
        return get(key, ByteTag.class).map(tag -> tag.value() != 0);
    }

    public Optional<int[]> getIntArray(String key) {
        return get(key, IntArrayTag.class).map(IntArrayTag::value);
    }

    public Optional<CompoundTag> getCompound(String key) {
        return get(key, CompoundTag.class);
    }

    // The tag under that key when it is of that kind.
    private <T extends Tag> Optional<T> get(String key, Class<T> kind) {
        // Only the exact kind matches here, so getInt finds nothing under a ByteTag or DoubleTag,
        // where the game's CompoundTag converts any numeric tag.
        return Optional.ofNullable(tags.get(key)).filter(kind::isInstance).map(kind::cast);
    }
}
