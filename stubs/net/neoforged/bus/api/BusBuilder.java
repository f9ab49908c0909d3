// Stand-in for NeoForge's BusBuilder (not the real loader): builds the plain event bus the dev host and NeoForge.EVENT_BUS use.
package net.neoforged.bus.api;

import net.jodah.typetools.TypeResolver;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public final class BusBuilder {
    private BusBuilder() {}

    public static BusBuilder builder() { return new BusBuilder(); }

    public IEventBus build() { return new Bus(); }

    private static final class Bus implements IEventBus {
        private record Listener(Class<?> type, Consumer<Event> consumer) {}

        private final List<Listener> listeners = new CopyOnWriteArrayList<>();

        @Override
        @SuppressWarnings("unchecked")
        public <T extends Event> void addListener(Consumer<T> listener) {
            Class<?> type = TypeResolver.resolveRawArgument(Consumer.class, listener.getClass());
            if (type == TypeResolver.Unknown.class || !Event.class.isAssignableFrom(type)) {
                throw new IllegalArgumentException("Could not resolve the event type of listener " + listener);
            }
            listeners.add(new Listener(type, (Consumer<Event>) listener));
        }

        @Override
        public <T extends Event> T post(T event) {
            for (Listener l : listeners) {
                if (!l.type().isInstance(event)) continue;
                // Delivery stops at the first cancelled check, whereas NeoForge's bus still calls
                // listeners that are registered to receive cancelled events.
                if (event instanceof ICancellableEvent c && c.isCanceled()) break;
                l.consumer().accept(event);
            }
            return event;
        }
    }
}
