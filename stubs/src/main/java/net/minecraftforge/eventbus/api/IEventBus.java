// Stand-in for Forge 47's net.minecraftforge.eventbus.api.IEventBus (not the real class).
package net.minecraftforge.eventbus.api;

import java.util.function.Consumer;

public interface IEventBus {
    /** Registers a subscriber: a Class for its static @SubscribeEvent methods, an object for its instance ones. */
    void register(Object target);

    <T extends Event> void addListener(Consumer<T> consumer);

    <T extends Event> void addListener(EventPriority priority, Consumer<T> consumer);

    <T extends Event> void addListener(EventPriority priority, boolean receiveCanceled, Class<T> eventType, Consumer<T> consumer);

    void unregister(Object target);

    /** Runs every listener of the event's type and its supertypes; true when the event ends cancelled. */
    boolean post(Event event);
}
