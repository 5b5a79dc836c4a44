// Stand-in for Forge 47's net.minecraftforge.common.ForgeConfigSpec (not the real class).
package net.minecraftforge.common;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * A config: values with defaults, kept in a plain TOML file ("[a.b]" sections, "key = value" lines)
 * under the run folder once the spec is registered.
 */
public class ForgeConfigSpec {
    private final List<ConfigValue<?>> values;
    private Path file;

    private ForgeConfigSpec(List<ConfigValue<?>> values) {
        this.values = values;
        values.forEach(v -> v.spec = this);
    }

    public List<ConfigValue<?>> getValues() {
        return List.copyOf(values);
    }

    public boolean isLoaded() {
        return file != null;
    }

    /** Points the spec at its file: reads the values found there, then writes the file back whole. */
    public void setConfigFile(Path file) {
        this.file = file;
        if (Files.isRegularFile(file)) {
            try {
                Map<String, String> read = parse(Files.readAllLines(file, StandardCharsets.UTF_8));
                for (ConfigValue<?> value : values) {
                    String raw = read.get(String.join(".", value.path));
                    if (raw != null) {
                        value.load(raw);
                    }
                }
            } catch (IOException e) {
                throw new IllegalStateException("Cannot read config " + file, e);
            }
        }
        save();
    }

    private static Map<String, String> parse(List<String> lines) {
        Map<String, String> out = new LinkedHashMap<>();
        String section = "";
        for (String line : lines) {
            String s = line.strip();
            if (s.isEmpty() || s.startsWith("#")) {
                continue;
            }
            if (s.startsWith("[") && s.endsWith("]")) {
                section = s.substring(1, s.length() - 1).strip();
                continue;
            }
            int eq = s.indexOf('=');
            if (eq > 0) {
                String key = s.substring(0, eq).strip();
                // Text after a value, such as an inline # comment, stays part of it here, unlike a
                // TOML reader, so such an entry reads wrongly or falls back to its default.
                out.put(section.isEmpty() ? key : section + "." + key, s.substring(eq + 1).strip());
            }
        }
        return out;
    }

    public void save() {
        // Without a file this returns silently, while Forge's save fails its null check when no
        // config is attached.
        if (file == null) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        String section = null;
        for (ConfigValue<?> value : values) {
            String sec = String.join(".", value.path.subList(0, value.path.size() - 1));
            if (!sec.equals(section)) {
                section = sec;
                if (!sec.isEmpty()) {
                    sb.append('\n').append('[').append(sec).append("]\n");
                }
            }
            // Only the builder's own comment lines are written; Forge's spec also adds range and
            // allowed-value lines.
            for (String c : value.comment) {
                sb.append("# ").append(c).append('\n');
            }
            sb.append(value.path.get(value.path.size() - 1)).append(" = ").append(format(value.get())).append('\n');
        }
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, sb.toString(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot write config " + file, e);
        }
    }

    private static String format(Object v) {
        if (v instanceof String s) {
            return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
        }
        if (v instanceof Enum<?> e) {
            return "\"" + e.name() + "\"";
        }
        if (v instanceof List<?> list) {
            List<String> parts = new ArrayList<>();
            list.forEach(o -> parts.add(format(o)));
            return "[" + String.join(", ", parts) + "]";
        }
        return String.valueOf(v);
    }

    private static String unquote(String raw) {
        String s = raw.strip();
        if (s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"")) {
            return s.substring(1, s.length() - 1).replace("\\\"", "\"").replace("\\\\", "\\");
        }
        return s;
    }

    public static class Builder {
        private final List<String> currentPath = new ArrayList<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private final List<String> comment = new ArrayList<>();

        public Builder comment(String... lines) {
            comment.addAll(List.of(lines));
            return this;
        }

        public Builder translation(String key) {
            // The key is dropped here, while Forge keeps it on the value spec.
            return this;
        }

        public Builder worldRestart() {
            // Ignored here, while Forge marks the next value as needing a world restart.
            return this;
        }

        public Builder push(String path) {
            // A comment given before push stays pending and lands on the next value defined, while
            // Forge attaches it to the pushed section.
            currentPath.addAll(List.of(path.split("\\.")));
            return this;
        }

        public Builder pop() {
            return pop(1);
        }

        public Builder pop(int count) {
            for (int i = 0; i < count; i++) {
                // Popping more levels than were pushed throws IndexOutOfBoundsException from the
                // list here, while Forge checks the count first and throws
                // IllegalArgumentException.
                currentPath.remove(currentPath.size() - 1);
            }
            return this;
        }

        private <V, C extends ConfigValue<V>> C add(C value, String name) {
            value.path = new ArrayList<>(currentPath);
            value.path.addAll(List.of(name.split("\\.")));
            value.comment = new ArrayList<>(comment);
            comment.clear();
            values.add(value);
            return value;
        }

        public BooleanValue define(String name, boolean defaultValue) {
            return add(new BooleanValue(() -> defaultValue), name);
        }

        public <T> ConfigValue<T> define(String name, T defaultValue) {
            return add(new ConfigValue<>(() -> defaultValue, raw -> castLike(defaultValue, raw)), name);
        }

        public IntValue defineInRange(String name, int defaultValue, int min, int max) {
            return add(new IntValue(() -> defaultValue, min, max), name);
        }

        public LongValue defineInRange(String name, long defaultValue, long min, long max) {
            return add(new LongValue(() -> defaultValue, min, max), name);
        }

        public DoubleValue defineInRange(String name, double defaultValue, double min, double max) {
            return add(new DoubleValue(() -> defaultValue, min, max), name);
        }

        public <V extends Enum<V>> EnumValue<V> defineEnum(String name, V defaultValue) {
            return add(new EnumValue<>(() -> defaultValue, defaultValue.getDeclaringClass()), name);
        }

        public <T> ConfigValue<List<? extends T>> defineList(String name, List<? extends T> defaultValue, Predicate<Object> validator) {
            return add(new ConfigValue<List<? extends T>>(() -> defaultValue, raw -> parseList(raw, validator)), name);
        }

        public ForgeConfigSpec build() {
            return new ForgeConfigSpec(new ArrayList<>(values));
        }

        @SuppressWarnings("unchecked")
        private static <T> T castLike(T defaultValue, String raw) {
            if (defaultValue instanceof Integer) {
                return (T) Integer.valueOf(raw.strip());
            }
            if (defaultValue instanceof Double) {
                return (T) Double.valueOf(raw.strip());
            }
            if (defaultValue instanceof Boolean) {
                return (T) Boolean.valueOf(raw.strip());
            }
            // Defaults of any other type, a Long for example, come back as the unquoted text, so
            // the loaded value is a String here.
            return (T) unquote(raw);
        }

        @SuppressWarnings("unchecked")
        private static <T> List<? extends T> parseList(String raw, Predicate<Object> validator) {
            String s = raw.strip();
            List<Object> out = new ArrayList<>();
            if (s.startsWith("[") && s.endsWith("]")) {
                for (String part : s.substring(1, s.length() - 1).split(",")) {
                    if (!part.isBlank()) {
                        Object item = unquote(part);
                        if (validator.test(item)) {
                            // Each element is kept as a string and each failing one is dropped; an
                            // empty result stays empty, while Forge falls back to the default.
                            out.add(item);
                        }
                    }
                }
            }
            return (List<? extends T>) out;
        }
    }

    public static class ConfigValue<T> implements Supplier<T> {
        private final Supplier<T> defaultSupplier;
        private final java.util.function.Function<String, T> reader;
        List<String> path;
        List<String> comment;
        ForgeConfigSpec spec;
        private T value;
        private boolean set;

        ConfigValue(Supplier<T> defaultSupplier, java.util.function.Function<String, T> reader) {
            this.defaultSupplier = defaultSupplier;
            this.reader = reader;
        }

        public List<String> getPath() {
            return List.copyOf(path);
        }

        @Override
        public T get() {
            return set ? value : defaultSupplier.get();
        }

        public T getDefault() {
            return defaultSupplier.get();
        }

        public void set(T newValue) {
            this.value = newValue;
            this.set = true;
        }

        public void save() {
            if (spec != null) {
                spec.save();
            }
        }

        void load(String raw) {
            try {
                set(check(reader.apply(raw)));
            } catch (RuntimeException e) {
                // An unreadable entry keeps the default, as a corrected config would.
            }
        }

        T check(T candidate) {
            return candidate;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(Supplier<Boolean> defaultSupplier) {
            super(defaultSupplier, raw -> Boolean.valueOf(raw.strip()));
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        private final int min;
        private final int max;

        IntValue(Supplier<Integer> defaultSupplier, int min, int max) {
            super(defaultSupplier, raw -> Integer.valueOf(raw.strip()));
            this.min = min;
            this.max = max;
        }

        @Override
        Integer check(Integer candidate) {
            return candidate < min || candidate > max ? getDefault() : candidate;
        }
    }

    public static class LongValue extends ConfigValue<Long> {
        private final long min;
        private final long max;

        LongValue(Supplier<Long> defaultSupplier, long min, long max) {
            super(defaultSupplier, raw -> Long.valueOf(raw.strip()));
            this.min = min;
            this.max = max;
        }

        @Override
        Long check(Long candidate) {
            return candidate < min || candidate > max ? getDefault() : candidate;
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        private final double min;
        private final double max;

        DoubleValue(Supplier<Double> defaultSupplier, double min, double max) {
            super(defaultSupplier, raw -> Double.valueOf(raw.strip()));
            this.min = min;
            this.max = max;
        }

        @Override
        Double check(Double candidate) {
            return candidate < min || candidate > max ? getDefault() : candidate;
        }
    }

    public static class EnumValue<T extends Enum<T>> extends ConfigValue<T> {
        EnumValue(Supplier<T> defaultSupplier, Class<T> type) {
            super(defaultSupplier, raw -> Enum.valueOf(type, unquote(raw).toUpperCase(Locale.ROOT)));
        }
    }
}
