// Stand-in for DataFixerUpper's com.mojang.serialization.DynamicOps (not the real class).
package com.mojang.serialization;

import java.util.Map;
import java.util.stream.Stream;

import com.mojang.datafixers.util.Pair;

/** How values of one format (JSON, NBT, ...) are built and taken apart. */
public interface DynamicOps<T> {
    T empty();

    T createNumeric(Number value);

    default T createByte(byte value) {
        return createNumeric(value);
    }

    default T createShort(short value) {
        return createNumeric(value);
    }

    default T createInt(int value) {
        return createNumeric(value);
    }

    default T createLong(long value) {
        return createNumeric(value);
    }

    default T createFloat(float value) {
        return createNumeric(value);
    }

    default T createDouble(double value) {
        return createNumeric(value);
    }

    default T createBoolean(boolean value) {
        return createByte((byte) (value ? 1 : 0));
    }

    T createString(String value);

    T createList(Stream<T> values);

    /** A map value from its entries (keys are string values of this format). */
    T createMap(Map<T, T> entries);

    DataResult<Number> getNumberValue(T input);

    default DataResult<Boolean> getBooleanValue(T input) {
        return getNumberValue(input).map(n -> n.byteValue() != 0);
    }

    DataResult<String> getStringValue(T input);

    DataResult<Stream<T>> getStream(T input);

    DataResult<Stream<Pair<T, T>>> getMapValues(T input);

    /** Converts a value of this format into another format. */
    default <U> U convertTo(DynamicOps<U> outOps, T input) {
        DataResult<Stream<Pair<T, T>>> map = getMapValues(input);
        if (map.result().isPresent()) {
            Map<U, U> out = new java.util.LinkedHashMap<>();
            map.result().get().forEach(p -> out.put(convertTo(outOps, p.getFirst()), convertTo(outOps, p.getSecond())));
            return outOps.createMap(out);
        }
        DataResult<Stream<T>> list = getStream(input);
        if (list.result().isPresent()) {
            return outOps.createList(list.result().get().map(v -> convertTo(outOps, v)));
        }
        DataResult<String> text = getStringValue(input);
        if (text.result().isPresent()) {
            return outOps.createString(text.result().get());
        }
        DataResult<Number> number = getNumberValue(input);
        if (number.result().isPresent()) {
            return createNumber(outOps, number.result().get());
        }
        return outOps.empty();
    }

    /** A number in another format, keeping its kind (whole numbers as int or long). */
    private static <U> U createNumber(DynamicOps<U> outOps, Number n) {
        if (n instanceof Byte b) {
            return outOps.createByte(b);
        }
        if (n instanceof Short v) {
            return outOps.createShort(v);
        }
        if (n instanceof Integer v) {
            return outOps.createInt(v);
        }
        if (n instanceof Long v) {
            return outOps.createLong(v);
        }
        if (n instanceof Float v) {
            return outOps.createFloat(v);
        }
        if (n instanceof Double v) {
            return outOps.createDouble(v);
        }
        // A number of any other class, such as one Gson reads lazily, becomes int or long when
        // whole and double otherwise. DataFixerUpper's JsonOps instead picks the narrowest of
        // byte, short, int and long, and uses float when that is exact.
        String text = n.toString();
        if (text.matches("-?\\d+")) {
            long value = Long.parseLong(text);
            return value == (int) value ? outOps.createInt((int) value) : outOps.createLong(value);
        }
        return outOps.createDouble(n.doubleValue());
    }
}
