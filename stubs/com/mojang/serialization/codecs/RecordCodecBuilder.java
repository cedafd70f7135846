// Stand-in for DataFixerUpper's RecordCodecBuilder: a record codec from its fields, kept as a CompoundTag.
package com.mojang.serialization.codecs;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

import java.util.function.Function;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

// One field of the record O: its codec and its getter.
public record RecordCodecBuilder<O, F>(MapCodec<F> field, Function<O, F> getter) {

    public static <O> Codec<O> create(Function<Instance<O>, Codec<O>> builder) {
        return builder.apply(new Instance<>());
    }

    private void encodeField(O value, CompoundTag into) {
        field.encode(getter.apply(value), into);
    }

    public static final class Instance<O> {
        /**
         * Only a four-field group exists in this stub, unlike DataFixerUpper, whose Instance
         * offers groups of one to sixteen fields.
         */
        public <F1, F2, F3, F4> Group4<O, F1, F2, F3, F4> group(RecordCodecBuilder<O, F1> f1, RecordCodecBuilder<O, F2> f2,
                                                                RecordCodecBuilder<O, F3> f3, RecordCodecBuilder<O, F4> f4) {
            return new Group4<>(f1, f2, f3, f4);
        }
    }

    public record Group4<O, F1, F2, F3, F4>(RecordCodecBuilder<O, F1> f1, RecordCodecBuilder<O, F2> f2,
                                            RecordCodecBuilder<O, F3> f3, RecordCodecBuilder<O, F4> f4) {

        public Codec<O> apply(Instance<O> instance, Function4<F1, F2, F3, F4, O> constructor) {
            return new Codec<>(value -> {
                CompoundTag tag = new CompoundTag();
                f1.encodeField(value, tag);
                f2.encodeField(value, tag);
                f3.encodeField(value, tag);
                f4.encodeField(value, tag);
                return tag;
            }, tag -> {
                CompoundTag compound = Tag.as(tag, CompoundTag.class);
                // A field that fails to decode throws at once here instead of giving an error
                // result.
                return constructor.apply(f1.field.decode(compound), f2.field.decode(compound),
                                         f3.field.decode(compound), f4.field.decode(compound));
            });
        }
    }

    @FunctionalInterface
    public interface Function4<T1, T2, T3, T4, R> {
        R apply(T1 t1, T2 t2, T3 t3, T4 t4);
    }
}
