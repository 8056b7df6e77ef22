// Stand-in for Minecraft's Holder (the host): a registry entry with its key and tags; only what is called.
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

import java.util.Collection;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

public interface Holder<T> {
    T value();

    boolean is(TagKey<T> tag);

    Stream<TagKey<T>> tags();

    Optional<ResourceKey<T>> unwrapKey();

    /** False for a holder whose entry was never registered. */
    default boolean isBound() {
        return true;
    }

    /** A holder of a value that is in no registry: no key, no tags. */
    static <T> Holder<T> direct(T value) {
        return new Holder<>() {
            @Override
            public T value() {
                return value;
            }

            @Override
            public boolean is(TagKey<T> tag) {
                return false;
            }

            @Override
            public Stream<TagKey<T>> tags() {
                return Stream.empty();
            }

            @Override
            public Optional<ResourceKey<T>> unwrapKey() {
                return Optional.empty();
            }
        };
    }

    final class Reference<T> implements Holder<T> {
        private final ResourceKey<T> key;
        private final T value;
        private Set<TagKey<T>> tags = Set.of();

        Reference(ResourceKey<T> key, T value) {
            this.key = key;
            this.value = value;
        }

        public ResourceKey<T> key() {
            return key;
        }

        @Override
        public T value() {
            return value;
        }

        @Override
        public boolean is(TagKey<T> tag) {
            return tags.contains(tag);
        }

        @Override
        public Stream<TagKey<T>> tags() {
            return tags.stream();
        }

        @Override
        public Optional<ResourceKey<T>> unwrapKey() {
            return Optional.of(key);
        }

        /** Sets the tags of this entry (tags come from data, which the host would load). */
        public void bindTags(Collection<TagKey<T>> tags) {
            this.tags = Set.copyOf(tags);
        }

        @Override
        public String toString() {
            return "Reference{" + key + "=" + value + "}";
        }
    }
}
