// Stand-in for Minecraft's Property (not the real game): only what this project calls, written from its callers.
package net.minecraft.world.level.block.state.properties;

import java.util.Collection;
import java.util.Optional;

/** A named block state property with a fixed set of values. */
public abstract class Property<T extends Comparable<T>> {
    private final String name;

    protected Property(String name) {
        this.name = name;
    }

    public String getName() { return name; }

    public abstract Collection<T> getPossibleValues();

    /** The value's text as written in "id[name=value]". */
    public abstract String getName(T value);

    /** The value written as text, or empty when the property has no such value. */
    public abstract Optional<T> getValue(String text);

    @Override public String toString() { return getClass().getSimpleName() + "{name=" + name + ", values=" + getPossibleValues() + "}"; }
}
