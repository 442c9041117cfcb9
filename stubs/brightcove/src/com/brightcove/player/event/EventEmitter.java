/* Stand-in for the Brightcove Player SDK (not served): only the members that the app calls. */
package com.brightcove.player.event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Hands each emitted event, on the calling thread, to the listeners of its type and of {@link EventType#ANY}. */
public class EventEmitter {
    private final Map<String, List<EventListener>> listeners = new HashMap<>();

    public synchronized void on(String type, EventListener listener) {
        listeners.computeIfAbsent(type, t -> new ArrayList<>()).add(listener);
    }

    public void emit(String type) {
        emit(type, Collections.emptyMap());
    }

    public void emit(String type, Map<String, Object> properties) {
        Event event = new Event(type, new HashMap<>(properties));
        List<EventListener> targets = new ArrayList<>();
        synchronized (this) {
            targets.addAll(listeners.getOrDefault(type, Collections.emptyList()));
            if (!EventType.ANY.equals(type)) targets.addAll(listeners.getOrDefault(EventType.ANY, Collections.emptyList()));
        }
        for (EventListener listener : targets) listener.processEvent(event);
    }
}
