// Stand-in for the Hytale codec library (not the real one): decodes keyed text into a new object's fields.
package com.hypixel.hytale.codec.builder;

import com.hypixel.hytale.codec.KeyedCodec;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

public class BuilderCodec<T> {

    private final Supplier<T> factory;
    private final List<Field<T, ?>> fields;

    private BuilderCodec(Supplier<T> factory, List<Field<T, ?>> fields) {
        this.factory = factory;
        this.fields = fields;
    }

    public static <T> Builder<T> builder(Class<T> type, Supplier<T> factory) {
        return new Builder<>(factory);
    }

    public T decode(Map<String, String> data) {
        T value = factory.get();
        fields.forEach(field -> field.read(value, data));
        return value;
    }

    private record Field<T, F>(KeyedCodec<F> codec, BiConsumer<T, F> setter) {
        void read(T target, Map<String, String> data) {
            String text = data.get(codec.getKey());
            if (text != null) setter.accept(target, codec.getCodec().decode(text));
        }
    }

    public static class Builder<T> {
        private final Supplier<T> factory;
        private final List<Field<T, ?>> fields = new ArrayList<>();

        private Builder(Supplier<T> factory) {
            this.factory = factory;
        }

        /** The getter serves encoding, which the stand-in never does. */
        public <F> FieldBuilder<T, F> append(KeyedCodec<F> codec, BiConsumer<T, F> setter, Function<T, F> getter) {
            return new FieldBuilder<>(this, new Field<>(codec, setter));
        }

        public BuilderCodec<T> build() {
            return new BuilderCodec<>(factory, fields);
        }
    }

    public static class FieldBuilder<T, F> {
        private final Builder<T> builder;
        private final Field<T, F> field;

        private FieldBuilder(Builder<T> builder, Field<T, F> field) {
            this.builder = builder;
            this.field = field;
        }

        public Builder<T> add() {
            builder.fields.add(field);
            return builder;
        }
    }
}
