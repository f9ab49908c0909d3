// Stand-in for Minecraft's Holder (not the real game): only what this project calls, written from its callers.
package net.minecraft.core;

import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.tags.TagKey;

/** A registry entry's value. */
public interface Holder<T> {
    T value();

    /** A registered entry with the tags it belongs to. */
    final class Reference<T> implements Holder<T> {
        private final T value;
        private final Set<TagKey<T>> tags;

        public Reference(T value, Set<TagKey<T>> tags) {
            this.value = value;
            this.tags = Set.copyOf(tags);
        }

        public T value() { return value; }

        public Stream<TagKey<T>> tags() { return tags.stream(); }

        public boolean is(TagKey<T> tag) { return tags.contains(tag); }
    }
}
