// Stand-in for DataFixerUpper's DataResult (the host's codec library); only what the mod and other stand-ins call.
package com.mojang.serialization;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Carries no Lifecycle, unlike the host's DataResult, whose success and error results each hold
 * one.
 */
public final class DataResult<R> {
    private final R value;
    private final boolean success;
    private final Supplier<String> message;

    private DataResult(R value, boolean success, Supplier<String> message) {
        this.value = value;
        this.success = success;
        this.message = message;
    }

    public static <R> DataResult<R> success(R value) {
        return new DataResult<>(value, true, null);
    }

    public static <R> DataResult<R> error(Supplier<String> message) {
        return new DataResult<>(null, false, message);
    }

    public boolean isSuccess() {
        return success;
    }

    public boolean isError() {
        return !success;
    }

    public Optional<R> result() {
        return success ? Optional.ofNullable(value) : Optional.empty();
    }

    public Optional<String> errorMessage() {
        return success ? Optional.empty() : Optional.of(message.get());
    }

    public Optional<R> resultOrPartial(Consumer<String> onError) {
        if (!success) {
            onError.accept(message.get());
        }
        return Optional.ofNullable(value);
    }

    public R getOrThrow() {
        if (!success) throw new IllegalStateException(message.get());
        return value;
    }

    public <T> DataResult<T> map(Function<? super R, ? extends T> fn) {
        if (success) return success(fn.apply(value));
        return new DataResult<>(value == null ? null : fn.apply(value), false, message);
    }

    @SuppressWarnings("unchecked")
    public <T> DataResult<T> flatMap(Function<? super R, ? extends DataResult<T>> fn) {
        if (success) return (DataResult<T>) fn.apply(value);
        return new DataResult<>(null, false, message);
    }

    @Override
    public String toString() {
        return success ? "DataResult.success[" + value + "]" : "DataResult.error[" + message.get() + "]";
    }
}
