// Stand-in for NeoForge's ModConfigSpec: the values a config defines, with defaults, comments and checks.
package net.neoforged.neoforge.common;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.UnmodifiableConfig;

import org.apache.commons.lang3.tuple.Pair;

public class ModConfigSpec {
    private final List<ConfigValue<?>> values;

    private ModConfigSpec(List<ConfigValue<?>> values) {
        this.values = List.copyOf(values);
    }

    /**
     * Fills {@code out}, in spec order and with the comments, with each value read that passes its check and
     * the default for each one missing or invalid. Returns how many were missing or invalid.
     */
    public int correct(UnmodifiableConfig read, CommentedConfig out) {
        int corrected = 0;
        for (ConfigValue<?> value : values) {
            Object readValue = read.get(value.path);
            boolean valid = readValue != null && value.validator.test(readValue);
            if (!valid) {
                corrected++;
            }
            out.set(value.path, valid ? readValue : value.defaultSupplier.get());
            if (!value.comment.isEmpty()) {
                out.setComment(value.path, String.join("\n", value.comment));
            }
        }
        return corrected;
    }

    /** Makes each value answer what {@code config} holds (a config already corrected). */
    public void acceptConfig(UnmodifiableConfig config) {
        for (ConfigValue<?> value : values) {
            value.accept(config.get(value.path));
        }
    }

    /**
     * Has no push or pop, so values defined from a single name always sit at the top level, unlike
     * NeoForge's builder, which nests each path under the sections pushed before it.
     */
    public static class Builder {
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private List<String> comment = List.of();

        public Builder comment(String... lines) {
            comment = List.of(lines);
            return this;
        }

        // the key of the value's name on a config screen; there is none here
        public Builder translation(String key) {
            return this;
        }

        // a hint for config screens; values are still applied on reload
        public Builder worldRestart() {
            return this;
        }

        public BooleanValue define(String path, boolean defaultValue) {
            return add(new BooleanValue(path, defaultValue, takeComment()));
        }

        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            String range = max == Integer.MAX_VALUE ? "Range: > " + min : "Range: " + min + " ~ " + max;
            List<String> lines = new ArrayList<>(takeComment());
            lines.add("Default: " + defaultValue);
            lines.add(range);
            return add(new IntValue(path, defaultValue, min, max, lines));
        }

        public <T> ConfigValue<List<? extends T>> defineListAllowEmpty(
                List<String> path,
                Supplier<List<? extends T>> defaultSupplier,
                Predicate<Object> elementValidator
        ) {
            Predicate<Object> validator = value -> value instanceof List<?> list && list.stream().allMatch(elementValidator);
            return add(new ConfigValue<>(path, defaultSupplier, validator, takeComment()));
        }

        public <T> Pair<T, ModConfigSpec> configure(Function<Builder, T> consumer) {
            T configuration = consumer.apply(this);
            return Pair.of(configuration, build());
        }

        public ModConfigSpec build() {
            return new ModConfigSpec(values);
        }

        private List<String> takeComment() {
            List<String> taken = comment;
            comment = List.of();
            return taken;
        }

        private <V extends ConfigValue<?>> V add(V value) {
            values.add(value);
            return value;
        }
    }

    public static class ConfigValue<T> implements Supplier<T> {
        private final List<String> path;
        private final Supplier<T> defaultSupplier;
        private final Predicate<Object> validator;
        private final List<String> comment;
        private T value;
        private boolean loaded;

        ConfigValue(List<String> path, Supplier<T> defaultSupplier, Predicate<Object> validator, List<String> comment) {
            this.path = List.copyOf(path);
            this.defaultSupplier = defaultSupplier;
            this.validator = validator;
            this.comment = comment;
        }

        @Override
        public T get() {
            if (!loaded) {
                throw new IllegalStateException("Cannot get config value " + path + " before the config is loaded");
            }
            return value;
        }

        @SuppressWarnings("unchecked")
        private void accept(Object loadedValue) {
            value = (T) loadedValue;
            loaded = true;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(String path, boolean defaultValue, List<String> comment) {
            super(List.of(path), () -> defaultValue, value -> value instanceof Boolean, comment);
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(String path, int defaultValue, int min, int max, List<String> comment) {
            super(List.of(path), () -> defaultValue, value -> value instanceof Integer i && i >= min && i <= max, comment);
        }
    }
}
