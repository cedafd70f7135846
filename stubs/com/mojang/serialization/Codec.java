// Stand-in for DataFixerUpper's Codec: turns a value into an NBT tag and back; decode throws on malformed input.
package com.mojang.serialization;

import java.util.Optional;
import java.util.function.Function;

import net.minecraft.nbt.ByteTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

public record Codec<T>(Function<T, Tag> encoder, Function<Tag, T> decoder) {
    public static final Codec<String> STRING = new Codec<>(StringTag::new, tag -> Tag.as(tag, StringTag.class).value());
    public static final Codec<Boolean> BOOL = new Codec<>(value -> new ByteTag((byte) (value ? 1 : 0)),
                                                          tag -> Tag.as(tag, ByteTag.class).value() != 0);

    // Int arrays of exactly that length.
    public static Codec<int[]> intArray(int length) {
        return new Codec<>(IntArrayTag::new, tag -> {
            int[] values = Tag.as(tag, IntArrayTag.class).value();
            if (values.length != length) {
                throw new IllegalArgumentException("Expected " + length + " ints, got " + values.length);
            }
            return values;
        });
    }

    public Tag encode(T value) {
        return encoder.apply(value);
    }

    public T decode(Tag tag) {
        return decoder.apply(tag);
    }

    public <R> Codec<R> xmap(Function<T, R> to, Function<R, T> from) {
        return new Codec<>(value -> encode(from.apply(value)), tag -> to.apply(decode(tag)));
    }

    public MapCodec<T> fieldOf(String name) {
        return optionalFieldOf(name).xmap(
                value -> value.orElseThrow(() -> new IllegalArgumentException("Missing field " + name)),
                Optional::of);
    }

    public MapCodec<Optional<T>> optionalFieldOf(String name) {
        return new MapCodec<>((value, into) -> value.ifPresent(present -> into.put(name, encode(present))),
                              from -> Optional.ofNullable(from.get(name)).map(this::decode));
    }

    public MapCodec<T> optionalFieldOf(String name, T defaultValue) {
        // Encoding here writes the value even when it equals the default, unlike DataFixerUpper,
        // which leaves such a field out.
        return optionalFieldOf(name).xmap(value -> value.orElse(defaultValue), Optional::of);
    }
}
