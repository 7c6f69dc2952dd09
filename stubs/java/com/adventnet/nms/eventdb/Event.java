// Stand-in for the host server's event (outside code, not in this repository). Severity 1 is
// critical (the default severity), 5 is clear.
package com.adventnet.nms.eventdb;

/**
 * Holds one event's values with no checks, each setter storing its argument as given; a new Event
 * has severity 0 until setSeverity or setDefaultSeverity (which sets 1) is called.
 */
public class Event {
    public static final int DEFAULT_SEVERITY = 1;
    private String source;
    private String displayName;
    private String category;
    private String eventType;
    private int severity;
    private String entity;
    private String text;
    private String alarmCode;

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getEventType() {
        return eventType;
    }

    public void setEventType(String eventType) {
        this.eventType = eventType;
    }

    public int getSeverity() {
        return severity;
    }

    public void setSeverity(int severity) {
        this.severity = severity;
    }

    public void setDefaultSeverity() {
        severity = DEFAULT_SEVERITY;
    }

    public String getEntity() {
        return entity;
    }

    public void setEntity(String entity) {
        this.entity = entity;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getAlarmCode() {
        return alarmCode;
    }

    public void setAlarmCode(String alarmCode) {
        this.alarmCode = alarmCode;
    }
}
