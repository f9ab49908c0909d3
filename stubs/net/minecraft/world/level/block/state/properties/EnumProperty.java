// Stand-in for Minecraft's EnumProperty (not the real game): only what this project calls, written from its callers.
package net.minecraft.world.level.block.state.properties;

import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

/** A property whose values are an enum's constants, written in lower case (axis=x|y|z). */
public class EnumProperty<T extends Enum<T>> extends Property<T> {
    private final List<T> values;

    protected EnumProperty(String name, Class<T> type) {
        super(name);
        this.values = List.of(type.getEnumConstants());
    }

    public static <T extends Enum<T>> EnumProperty<T> create(String name, Class<T> type) {
        return new EnumProperty<>(name, type);
    }

    public Collection<T> getPossibleValues() { return values; }

    public String getName(T value) { return value.name().toLowerCase(Locale.ROOT); }

    public Optional<T> getValue(String text) {
        return values.stream().filter(v -> getName(v).equals(text)).findFirst();
    }
}
