// Stand-in for DataFixerUpper's com.mojang.serialization.DataResult (not the real class).
package com.mojang.serialization;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

/** A result or an error message (optionally with a partial result). */
public final class DataResult<R> {
    /**
     * Unlike DataFixerUpper's DataResult, this stub carries no Lifecycle, so its results have no
     * stable, experimental or deprecated marking.
     */
    private final R result;
    private final boolean success;
    private final Supplier<String> message;

    private DataResult(R result, boolean success, Supplier<String> message) {
        this.result = result;
        this.success = success;
        this.message = message;
    }

    public static <R> DataResult<R> success(R result) {
        return new DataResult<>(result, true, null);
    }

    public static <R> DataResult<R> error(Supplier<String> message) {
        return new DataResult<>(null, false, message);
    }

    public static <R> DataResult<R> error(Supplier<String> message, R partial) {
        return new DataResult<>(partial, false, message);
    }

    public boolean isSuccess() {
        return success;
    }

    /** The result when successful. */
    public Optional<R> result() {
        return success ? Optional.ofNullable(result) : Optional.empty();
    }

    /** The error, if any. */
    public Optional<PartialResult<R>> error() {
        return success ? Optional.empty() : Optional.of(new PartialResult<>(message.get(), Optional.ofNullable(result)));
    }

    /** The result, or the partial result after reporting the error. */
    public Optional<R> resultOrPartial(Consumer<String> onError) {
        if (!success) {
            onError.accept(message.get());
        }
        return Optional.ofNullable(result);
    }

    /** The result; on error the message goes to onError, then a partial result is returned if allowed, else an exception is thrown. */
    public R getOrThrow(boolean allowPartial, Consumer<String> onError) {
        if (success) {
            return result;
        }
        String text = message.get();
        onError.accept(text);
        if (allowPartial && result != null) {
            return result;
        }
        throw new RuntimeException(text);
    }

    public <T> DataResult<T> map(Function<? super R, ? extends T> f) {
        if (success) {
            return success(f.apply(result));
        }
        return new DataResult<>(result == null ? null : f.apply(result), false, message);
    }

    public <T> DataResult<T> flatMap(Function<? super R, DataResult<T>> f) {
        if (success) {
            return f.apply(result);
        }
        if (result == null) {
            return new DataResult<>(null, false, message);
        }
        DataResult<T> next = f.apply(result);
        Supplier<String> combined = next.success ? message : () -> message.get() + "; " + next.message.get();
        return new DataResult<>(next.result, false, combined);
    }

    public DataResult<R> mapError(UnaryOperator<String> f) {
        return success ? this : new DataResult<>(result, false, () -> f.apply(message.get()));
    }

    @Override
    public String toString() {
        return success ? "DataResult.Success[" + result + "]" : "DataResult.Error['" + message.get() + "'" + (result == null ? "" : ": " + result) + "]";
    }

    public record PartialResult<R>(String message, Optional<R> partialResult) {
    }
}
