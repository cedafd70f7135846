// Stand-in for DataFixerUpper's MapCodec: one named field of a record codec, kept in a CompoundTag.
package com.mojang.serialization;

import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.function.BiConsumer;
import java.util.function.Function;

import net.minecraft.nbt.CompoundTag;

public record MapCodec<T>(BiConsumer<T, CompoundTag> encoder, Function<CompoundTag, T> decoder) {

    public void encode(T value, CompoundTag into) {
        encoder.accept(value, into);
    }

    public T decode(CompoundTag from) {
        return decoder.apply(from);
    }

    public <R> MapCodec<R> xmap(Function<T, R> to, Function<R, T> from) {
        return new MapCodec<>((value, into) -> encode(from.apply(value), into), tag -> to.apply(decode(tag)));
    }

    public <O> RecordCodecBuilder<O, T> forGetter(Function<O, T> getter) {
        return new RecordCodecBuilder<>(this, getter);
    }
}
