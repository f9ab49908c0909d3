// Stand-in for the game's OptionInstance (not the real game): only what this project calls, written from its callers.
package net.minecraft.client;

public class OptionInstance<T> {
    /**
     * Fixed value; the game's option can be set.
     */
    private final T value;

    public OptionInstance(T value) {
        this.value = value;
    }

    public T get() {
        return value;
    }
}
