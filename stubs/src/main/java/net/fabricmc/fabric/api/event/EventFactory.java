// Stand-in for the host's net.fabricmc.fabric.api.event.EventFactory: holds only what this project calls.
package net.fabricmc.fabric.api.event;

import java.util.function.Function;

public final class EventFactory {
    private EventFactory() {
    }

    /** Makes an event whose invoker is built from the current listener array by the given function. */
    public static <T> Event<T> createArrayBacked(Class<? super T> type, Function<T[], T> invokerFactory) {
        return new Event<>(type, invokerFactory);
    }
}
