// Stand-in for NeoForge's DeferredHolder: a holder whose entry is filled in when its DeferredRegister
// registers it during RegisterEvent.
package net.neoforged.neoforge.registries;

import java.util.Optional;
import java.util.function.Supplier;
import java.util.stream.Stream;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

public class DeferredHolder<R, T extends R> implements Holder<R>, Supplier<T> {
    private final ResourceKey<R> key;
    private Holder<R> bound;

    protected DeferredHolder(ResourceKey<R> key) {
        this.key = key;
    }

    public ResourceKey<R> getKey() {
        return key;
    }

    /** The registered entry; fails before the RegisterEvent for its registry has been posted. */
    @Override
    @SuppressWarnings("unchecked")
    public T get() {
        return (T) value();
    }

    @Override
    public R value() {
        if (bound == null) {
            throw new IllegalStateException("Trying to access unbound value: " + key);
        }
        return bound.value();
    }

    @Override
    public boolean is(TagKey<R> tag) {
        return bound != null && bound.is(tag);
    }

    @Override
    public Stream<TagKey<R>> tags() {
        return bound == null ? Stream.empty() : bound.tags();
    }

    @Override
    public Optional<ResourceKey<R>> unwrapKey() {
        return Optional.of(key);
    }

    @Override
    public boolean isBound() {
        return bound != null;
    }

    void bind(Holder<R> holder) {
        this.bound = holder;
    }

    @Override
    public String toString() {
        return "DeferredHolder{" + key + "}";
    }
}
