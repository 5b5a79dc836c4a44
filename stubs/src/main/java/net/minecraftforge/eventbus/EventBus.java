// Stand-in for Forge 47's event bus implementation, net.minecraftforge.eventbus.EventBus (not the real class).
package net.minecraftforge.eventbus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * A real dispatcher: listeners keyed by event type, run for events of that type and its subtypes,
 * in priority order (registration order within one priority); cancelled events skip listeners that
 * do not receive cancelled ones.
 */
public class EventBus implements IEventBus {
    private final String name;
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private final Map<Class<?>, Integer> deliveries = new ConcurrentHashMap<>();
    private long sequence;

    public EventBus(String name) {
        this.name = name;
    }

    private static final class Listener {
        final Object owner;
        final Class<?> type;
        final EventPriority priority;
        final boolean receiveCanceled;
        final Consumer<Event> action;
        final long order;
        /** For lambdas whose parameter type reflection cannot see: event classes they turned away. */
        final Set<Class<?>> rejected = ConcurrentHashMap.newKeySet();

        Listener(Object owner, Class<?> type, EventPriority priority, boolean receiveCanceled, Consumer<Event> action, long order) {
            this.owner = owner;
            this.type = type;
            this.priority = priority;
            this.receiveCanceled = receiveCanceled;
            this.action = action;
            this.order = order;
        }
    }

    private synchronized void add(Listener listener) {
        listeners.add(listener);
        List<Listener> sorted = new ArrayList<>(listeners);
        sorted.sort(Comparator.comparing((Listener l) -> l.priority).thenComparingLong(l -> l.order));
        listeners.clear();
        listeners.addAll(sorted);
    }

    public int listenerCount() {
        return listeners.size();
    }

    /** How many listeners have run for events of exactly this class so far. */
    public int deliveries(Class<?> eventClass) {
        return deliveries.getOrDefault(eventClass, 0);
    }

    @Override
    public void register(Object target) {
        boolean isClass = target instanceof Class<?>;
        Class<?> cls = isClass ? (Class<?>) target : target.getClass();
        for (Method method : cls.getMethods()) {
            SubscribeEvent sub = method.getAnnotation(SubscribeEvent.class);
            if (sub == null || Modifier.isStatic(method.getModifiers()) != isClass) {
                continue;
            }
            if (method.getParameterCount() != 1 || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                throw new IllegalArgumentException("Method " + method + " has @SubscribeEvent but does not take one Event");
            }
            Object receiver = isClass ? null : target;
            method.setAccessible(true);
            add(new Listener(target, method.getParameterTypes()[0], sub.priority(), sub.receiveCanceled(), event -> {
                try {
                    method.invoke(receiver, event);
                } catch (InvocationTargetException e) {
                    Throwable cause = e.getCause();
                    if (cause instanceof RuntimeException re) {
                        throw re;
                    }
                    if (cause instanceof Error err) {
                        throw err;
                    }
                    throw new RuntimeException(cause);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }, sequence++));
        }
    }

    @Override
    public <T extends Event> void addListener(Consumer<T> consumer) {
        addListener(EventPriority.NORMAL, consumer);
    }

    @Override
    public <T extends Event> void addListener(EventPriority priority, Consumer<T> consumer) {
        // This overload registers the lambda with no event type in this stub, unlike Forge, which
        // reads the event type from the consumer's generic signature and fails when it cannot.
        // Here post instead runs the lambda for every event, and notes each event class whose cast
        // fails so it skips that class afterwards.
        addListener(priority, false, null, consumer);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(EventPriority priority, boolean receiveCanceled, Class<T> eventType, Consumer<T> consumer) {
        add(new Listener(consumer, eventType, priority, receiveCanceled, e -> ((Consumer<Event>) consumer).accept(e), sequence++));
    }

    @Override
    public void unregister(Object target) {
        listeners.removeIf(l -> l.owner == target);
    }

    @Override
    public boolean post(Event event) {
        for (Listener listener : listeners) {
            if (listener.type != null ? !listener.type.isInstance(event) : listener.rejected.contains(event.getClass())) {
                continue;
            }
            if (event.isCanceled() && !listener.receiveCanceled) {
                continue;
            }
            if (listener.type != null) {
                listener.action.accept(event);
                deliveries.merge(event.getClass(), 1, Integer::sum);
                continue;
            }
            try {
                listener.action.accept(event);
                deliveries.merge(event.getClass(), 1, Integer::sum);
            } catch (ClassCastException e) {
                // A lambda's own parameter cast fails before its body runs; its frame is hidden, so the
                // top frame is this dispatcher. Anything thrown deeper is the listener's own fault.
                StackTraceElement[] trace = e.getStackTrace();
                // No trace at all: the JIT's preallocated fast-throw exception, from that same hot cast site.
                if (trace.length == 0
                        || trace.length > 0 && trace[0].getClassName().equals(EventBus.class.getName())
                        || trace.length > 0 && trace[0].getClassName().contains("$$Lambda")) {
                    listener.rejected.add(event.getClass());
                } else {
                    throw e;
                }
            }
        }
        return event.isCanceled();
    }

    @Override
    public String toString() {
        return "EventBus[" + name + "]";
    }
}
