/*
 * Wraps a single SystemEventType; the type passed to the constructor can later be replaced through
 * the setter.
 */
package com.garlator.sdccore.events;

public class SystemEvent {
    private SystemEventType systemEventType;

    public SystemEvent(SystemEventType systemEventType) {
        this.systemEventType = systemEventType;
    }

    public SystemEventType getSystemEventType() {
        return systemEventType;
    }

    public void setSystemEventType(SystemEventType systemEventType) {
        this.systemEventType = systemEventType;
    }
}
