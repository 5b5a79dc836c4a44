// Stand-in for playerAnimator's dev.kosmx.playerAnim.core.impl.event.Event (not the real class).
package dev.kosmx.playerAnim.core.impl.event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Listeners of one kind, called in registration order by whoever fires the event. */
public class Event<T> {
    private final List<T> listeners = new ArrayList<>();

    public synchronized void register(T listener) {
        listeners.add(listener);
    }

    public synchronized void unregister(T listener) {
        listeners.remove(listener);
    }

    public synchronized List<T> listeners() {
        return Collections.unmodifiableList(new ArrayList<>(listeners));
    }
}
