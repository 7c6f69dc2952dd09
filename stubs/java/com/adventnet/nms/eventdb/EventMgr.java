// Stand-in for the host server's event manager (outside code, not in this repository): records
// each event in memory, and the latest severity per entity.
package com.adventnet.nms.eventdb;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EventMgr {
    public static EventMgr emgr = new EventMgr();
    private final List<Event> events = new ArrayList<>();
    private final Map<String, Integer> severities = new HashMap<>();

    public synchronized void addEvent(Event event) {
        events.add(event);
        severities.put(event.getEntity(), event.getSeverity());
    }

    /** The severity of the latest event on that entity; -1 when there was none. */
    public synchronized int getPreviousAlarmSeverity(String entity) {
        Integer severity = severities.get(entity);
        return severity == null ? -1 : severity;
    }

    /** The events recorded so far, oldest first. */
    public synchronized List<Event> getEvents() {
        return new ArrayList<>(events);
    }
}
